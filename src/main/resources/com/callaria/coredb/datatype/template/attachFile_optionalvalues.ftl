<#list value.targetValues![] as file><label><input type="checkbox" name="${attr.code}" value="${file.id}"/><a href="${file.fileContent?html}">${(file.fileName!)?html}</a></label></#list>
