<#list value.targetValues![] as file><a href="${file.fileContent?html}">${(file.fileName!)?html}</a><#sep> </#list>
