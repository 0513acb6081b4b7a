<#assign real = value.realValue!""><#if real?is_sequence><#assign real = real?join(",")></#if>
<input type="hidden" name="${attr.code}" value="${real?html}"/>
