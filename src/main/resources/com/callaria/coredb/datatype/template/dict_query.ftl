<#assign real = value.realValue!""><#if real?is_sequence><#assign real = real?join(",")></#if>
<#if value.options??>
<select id="${attr.code}" name="${attr.code}"><option value=""></option><#list value.options?keys as k><option value="${k?html}"<#if k == real> selected="selected"</#if>>${value.options[k]?html}</option></#list></select>
<#else>
<input type="hidden" id="${attr.code}" name="${attr.code}" value="${real?html}"/><input type="text" value="${(value.displayValue!)?html}" readonly="readonly"/>
</#if>
