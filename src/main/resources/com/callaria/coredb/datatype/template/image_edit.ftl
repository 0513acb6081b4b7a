<#if value.targetValue??><img src="${value.targetValue.fileContent?html}" alt="${(value.targetValue.fileName!)?html}"/></#if>
<input type="hidden" id="${attr.code}" name="${attr.code}" value="${(value.targetValue.id)!}"/>
<#if attr.readonly != "true"><input type="file" name="__up_${attr.id}"/></#if>
