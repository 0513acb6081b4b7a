<input type="hidden" name="${attr.code}" value="${(value!)?html}"/>
