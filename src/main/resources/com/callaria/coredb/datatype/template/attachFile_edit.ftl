<#assign files = value.targetValues![]>
<#list files as file><a href="${file.fileContent?html}">${(file.fileName!)?html}</a> </#list>
<input type="hidden" id="${attr.code}" name="${attr.code}" value="<#list files as file>${file.id}<#sep>,</#list>"/>
<#if attr.readonly != "true"><input type="file" name="__up_${attr.id}"/></#if>
