<#-- 多标签容器：各标签页的标题，随后是各标签页 -->
<#assign pages = childs?values?sort_by(["position", "col"])?sort_by(["position", "row"])>
<div id="${tempid}" class="tab<#if styleClassName?has_content> ${styleClassName}</#if>">
<ul>
<#list pages as page><li><a href="#${page.tempid}">${(page.title!"")?html}</a></li></#list>
</ul>
<#list pages as page>${page.rend(render)}</#list>
</div>
