<#-- 组件：标签及其字段（由数据类型的模板呈现）；隐藏的组件只输出字段 -->
<#if displayType == "hidden">
<span style="display:none">${this.rendContent(render)}</span>
<#else>
<#if !hideLabel><label for="${bizFieldId!}" title="${(labelTitle!"")?html}">${(label!"")?html}</label></#if>
${this.rendContent(render)}
</#if>
