<textarea id="${attr.code}" name="${attr.code}">${(value!)?html}</textarea>
