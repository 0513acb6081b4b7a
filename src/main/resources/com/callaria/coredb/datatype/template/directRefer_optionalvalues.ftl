<#assign options = value![]><#if !options?is_sequence><#assign options = options?string?split(multiple_value_delimite)></#if>
<select id="${attr.code}" name="${attr.code}"><#list options as v><option value="${v?html}">${v?html}</option></#list></select>
