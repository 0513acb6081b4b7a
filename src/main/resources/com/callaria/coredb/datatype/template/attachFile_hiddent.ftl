<input type="hidden" name="${attr.code}" value="<#list value.targetValues![] as file>${file.id}<#sep>,</#list>"/>
