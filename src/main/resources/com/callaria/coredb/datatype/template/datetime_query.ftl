<#-- 时间范围：起、止两个值 -->
<input type="text" id="${attr.code}" name="${attr.code}" value="${(value!)?html}"/> - <input type="text" name="${attr.code}" value=""/>
