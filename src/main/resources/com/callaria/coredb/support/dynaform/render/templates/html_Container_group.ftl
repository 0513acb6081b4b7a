<#-- 组容器：带边框和标题的分组 -->
<fieldset id="${tempid}"<#if styleClassName?has_content> class="${styleClassName}"</#if>>
<#if title?has_content><legend>${title?html}</legend></#if>
<table>
<#list 1..<(rows + 1) as r>
<tr>
<#list 1..<(cols + 1) as c>
<td<#if (colWidth[c - 1])?has_content> width="${colWidth[c - 1]}"</#if>><#list childs?values as child><#if child.position.row == r && child.position.col == c>${child.rend(render)}</#if></#list></td>
</#list>
</tr>
</#list>
</table>
</fieldset>
