<#-- 普通容器：子元素按位置（行、列）排成表格 -->
<div id="${tempid}"<#if styleClassName?has_content> class="${styleClassName}"</#if>>
<#if title?has_content><h3>${title?html}</h3></#if>
<table>
<#list 1..<(rows + 1) as r>
<tr>
<#list 1..<(cols + 1) as c>
<td<#if (colWidth[c - 1])?has_content> width="${colWidth[c - 1]}"</#if>><#list childs?values as child><#if child.position.row == r && child.position.col == c>${child.rend(render)}</#if></#list></td>
</#list>
</tr>
</#list>
</table>
<#if showHR><hr/></#if>
</div>
