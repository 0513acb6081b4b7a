<#-- 定义引用属性：选择引用类型 -->
<select id="${attr.code}" name="params.referType"><option value=""></option><#list referTypes![] as type><option value="${type.id?html}"<#if type.id == (params.referType!"")> selected="selected"</#if>>${(type.name!)?html}</option></#list></select>
