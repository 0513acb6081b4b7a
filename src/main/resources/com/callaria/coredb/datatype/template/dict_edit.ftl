<#assign real = value.realValue!""><#if real?is_sequence><#assign real = real?join(",")></#if>
<#assign model = params.displayModel!"">
<#if attr.readonly == "true" || !value.options??>
<input type="hidden" id="${attr.code}" name="${attr.code}" value="${real?html}"/><input type="text" value="${(value.displayValue!)?html}" readonly="readonly"/>
<#elseif model == "checkbox">
<#assign checked = value.targetValues!""><#if !checked?is_sequence><#assign checked = checked?split(",")></#if>
<#list value.options?keys as k><label><input type="checkbox" name="${attr.code}" value="${k?html}"<#if checked?seq_contains(k)> checked="checked"</#if>/>${value.options[k]?html}</label></#list>
<#else>
<select id="${attr.code}" name="${attr.code}"<#if (validate.dataType)??> dataType="${validate.dataType?html}" msg="${(validate.msg!)?html}"</#if>><option value=""></option><#list value.options?keys as k><option value="${k?html}"<#if k == real> selected="selected"</#if>>${value.options[k]?html}</option></#list></select>
</#if>
