<input type="file" disabled="disabled"/>
