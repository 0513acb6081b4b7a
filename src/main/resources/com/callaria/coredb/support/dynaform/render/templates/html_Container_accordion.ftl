<#-- 可收合容器：标题及其内容 -->
<div id="${tempid}" class="accordion<#if styleClassName?has_content> ${styleClassName}</#if>">
<h3>${(title!"")?html}</h3>
<div>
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
</div>
