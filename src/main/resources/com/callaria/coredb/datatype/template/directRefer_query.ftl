<input type="hidden" id="${attr.code}" name="${attr.code}" value="${(value.realValue!)?html}"/><input type="text" value="${(value.displayValue!)?html}" readonly="readonly"/>
