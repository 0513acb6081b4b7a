<#if value.targetValue??><a href="${value.targetValue.fileContent?html}"><img src="${value.targetValue.fileContent?html}" alt="${(value.targetValue.fileName!)?html}"/></a></#if>
