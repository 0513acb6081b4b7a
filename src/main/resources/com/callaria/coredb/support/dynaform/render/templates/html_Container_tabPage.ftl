<#-- 多标签容器中的标签页：子元素按位置（行、列）排成表格 -->
<div id="${tempid}" class="tabPage<#if styleClassName?has_content> ${styleClassName}</#if>">
<table>
<#list 1..<(rows + 1) as r>
<tr>
<#list 1..<(cols + 1) as c>
<td<#if (colWidth[c - 1])?has_content> width="${colWidth[c - 1]}"</#if>><#list childs?values as child><#if child.position.row == r && child.position.col == c>${child.rend(render)}</#if></#list></td>
</#list>
</tr>
</#list>
</table>
</div>
