<#assign real = value.realValue!""><#if real?is_sequence><#assign real = real?join(",")></#if>
<input type="hidden" id="${attr.code}" name="${attr.code}" value="${real?html}"/><input type="text" value="${(value.displayValue!)?html}" readonly="readonly"/>
