<input type="text" id="${attr.code}" name="${attr.code}" value="${(value!)?html}"/>
