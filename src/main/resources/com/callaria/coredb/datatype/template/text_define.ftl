<input type="text" id="${attr.code}" name="${attr.code}" value="${(value!)?html}"<#if (params.valueMaxLength)??> maxlength="${params.valueMaxLength}"</#if>/>
