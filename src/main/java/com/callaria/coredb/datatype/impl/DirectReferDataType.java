/*
 * Implements a data type whose value is a comma-separated list of referenced instance IDs, or an
 * array of them. parseReferTargets turns any such value into an ID array. The display, target,
 * HTML and value-map methods build on that array and load each instance through StableCiLogic.
 * Search conditions become SQL fragments that compare the attribute column with quoted strings,
 * and compareValue checks two ID lists through compareArray. Cleanup of reference configuration
 * and reference rows goes through ReferenceLogic, while saving returns the value untouched.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.logic.internal.ReferenceLogic;
import com.callaria.coredb.logic.internal.StableCiLogic;
import com.callaria.coredb.render.HtmlComponentBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//类型描述：直接引用数据类型
public class DirectReferDataType extends AbstractDataType {
	private static final Log log = LogFactory.getLog(DirectReferDataType.class);
	
	/**
	 * 获取引用关系逻辑操作组件
	 */
	private ReferenceLogic getReferenceLogic() {
		return ReferenceLogic.getInstance();
	}
	
	//解析字符串用来显示名
	@Override
	public String parseDisplayValue(Map params, Object value) {
		// Instances are loaded with the simple loader in stored ID order, so names are not sorted.
		// IDs with no instance are skipped: with ids a,b,c where b is missing, the result is
		// "nameA,nameC". If nothing loads, the result is an empty string.
		String[] ids = parseReferTargets(value);
		if (ids == null || ids.length == 0)
			return "";
		Instance[] inst = new Instance[ids.length];
		for (int i = 0; i < ids.length; i++) {
			inst[i] = StableCiLogic.getInstance().loadSimpleInstanceAuditedPrior(ids[i]);
		}
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < inst.length; i++) {
			Instance instance = inst[i];
			if (instance != null)
				str.append(instance.getDisplayName()).append(",");
		}
		return (str.length() == 0 ? "" : str.substring(0, str.length() - 1));
	}
	
	//解析出对象ID
	@Override
	public String[] parseIds(Map params, Object value) {
		return parseReferTargets(value);
	}

	/**
	 * 获取目标配置项，实际是一个基础配置项数组
	 */
	@Override
	public Object parseTargetValue(Map params, Object value) {
	    String[] targetIds = parseReferTargets(value);
		if (targetIds == null || targetIds.length == 0)
			return null;
		// Each instance is fully loaded and placed by addToInstanceArrays, so the returned array
		// is ordered by display name rather than by ID.
		Instance[] insts = new Instance[targetIds.length];
		for (int i = 0; i < targetIds.length; i++) {
			Instance inst = StableCiLogic.getInstance().loadInstanceAuditedPrior(targetIds[i]);
			addToInstanceArrays(inst, insts, i);
		}
		return insts;
	}
	
	/**
	 * Passes either the raw value (render type 6) or a map of prepared values to the superclass.
	 * Any exception is logged and rethrown as a RuntimeException that carries the data type name.
	 */
	@Override
	public String parseHtmlStr(int renderType, Map params, Object value) {
		// 添加和修改
		if (6 == renderType) {
			try {
				return super.parseHtmlStr(renderType, params, value);
			} catch (Exception e) {
				log.error("解析数据类型" + getName() + "html显示字符串发生错误！", e);
				throw new RuntimeException("解析数据类型" + getName()
						+ "html显示字符串发生错误！", e);
			}
		}
		
		// ext类型的列表数据
		try {
			if (params == null)
				params = new HashMap();
			Map valueMap = new HashMap();
			// In definition mode no value is rendered: the value map stays empty and the available
			// reference types reach the template through params.
			if (renderType == HtmlComponentBuilder.RENDERTYPE_DEFINE) {
            	List referTypes = getReferenceLogic().getReferTypes();
				params.put("referTypes", referTypes);
			} else {
				Map configParams = (Map) params.get("params");
				if (configParams != null) {
					// A missing or non-"true" referMultiple flag parses to false, so single
					// reference is the default. Without a nested params map no realValue is set,
					// but displayValue still is.
					boolean multi = Boolean.parseBoolean((String) configParams.get("referMultiple"));  //是否属性中定义了多引用
					Object obj = parseTargetValue(params, value);
					if (obj != null) {
						if (multi) { //多引用
							Object[] targetValue = null;
							if (obj.getClass().isArray()) {
								targetValue = (Object[]) obj;
							} else {
								targetValue = new Object[1];
								targetValue[0] = obj;
							}
							// Slots for null instances stay null, and StringUtils.join renders
							// them as empty text, so instances [x, null] give realValue "x,". The
							// IDs follow parseTargetValue's display-name order.
							String[] tempArr = new String[targetValue.length];
							for (int i = 0; i < targetValue.length; i++) {
								Instance inst = (Instance) targetValue[i];								
								if (inst != null)
									tempArr[i] = inst.getId();
							}
							valueMap.put("realValue", StringUtils.join(tempArr, ","));
							valueMap.put("targetValues", targetValue);
						} else {  //单引用
							Instance inst = null;
							if (obj.getClass().isArray()) {
								// Only the first element is kept. Because parseTargetValue sorts
								// by display name, this is the instance whose name sorts first,
								// not necessarily the first stored ID.
								if (((Object[]) obj).length > 0)
									inst = (Instance) ((Object[]) obj)[0];
							} else {
								inst = (Instance) obj;
							}
							if (inst != null) {
								valueMap.put("realValue", inst.getId());
							}
						}
					}
				}
				valueMap.put("displayValue", parseDisplayValue(params, value));
			}
			return super.parseHtmlStr(renderType, params, valueMap);
		} catch (Exception e) {
			log.error("解析数据类型" + getName() + "html显示字符串发生错误！", e);
			throw new RuntimeException("解析数据类型" + getName()
					+ "html显示字符串发生错误！", e);
		}
	}

	@Override
	public String getDbDataType(Map params, String dbType) {
		// Any ${length} placeholder in the superclass type string is filled from the
		// valueMaxLength parameter, or with 64 when that parameter is absent or empty.
		String str = super.getDbDataType(params, dbType);
		String length = "64";
		Map map = (Map) params.get("params");
		if (map != null) {
			String temp = (String) map.get("valueMaxLength");
			if (StringUtils.isNotEmpty(temp))
				length = temp;
		}
		return str.replace("${length}", length);
	}
	
	//保存参数的选项
	@Override
	public boolean saveParam(String attrId, Map param) {
		return true;
	}
	
	//删除引用配置参数
	@Override
	public boolean delParam(String attrId) {
		//可返回false控制不可删除
		try {
			//应删除属性引用相关配置信息
			getReferenceLogic().deleteReferenceConf(attrId);
		} catch (Exception e) {
			log.error("删除属性引用类型配置信息错误", e);
			return false;
		}
		return true;
	}

	// 引用属性值原样保存
	@Override
	public Object saveDataValue(String attrId, Map param, Instance instance,
			Object value) {
		return value;
	}

	// 删除某属性的引用关系
	@Override
	public int delDataValueByAttrId(String attrId) {
		// The returned count is always 0, however many reference rows were deleted.
		getReferenceLogic().deleteReferenceByattrId(attrId);
		return 0;
	}

	// 删除某子类实例相关联的引用关系
	@Override
	public int delDataValueByInst(Instance inst) {
		// 什么都不做
		return 0;
	}

	// 获得取属性值的SQL查询语句片段
	@Override
	public String getSqlQueryStr(String dbtype, Map params, Object value) {
		if (value == null)
			return null;

		Map attrBeanMap = (Map) params.get("attr");
		String attrCode = (String) attrBeanMap.get("code");

		String startValue = null;
		String endValue = null;
		Object[] values = null;
		// A non-empty String gives only a start value. An array gives a start from its first
		// element and an end from its second. An empty string or any other type leaves both null,
		// so the method returns null.
		if (value instanceof String && !("".equals(value.toString()))) {
			startValue = (String) value;
		} else if (value instanceof Object[]) {
			values = (Object[]) value;
			startValue = (String) values[0];
			if (values.length > 1)
				endValue = (String) values[1];
		}

		boolean hasStartValue = startValue != null;
		boolean hasEndValue = endValue != null;

		// 单引号转义，避免值拼入SQL时破坏语句
		if (hasStartValue)
			startValue = startValue.replace("'", "''");
		if (hasEndValue)
			endValue = endValue.replace("'", "''");

		int comparator = -1;
		if (params.get("comparator") == null) {
			comparator = SearchCondition.COMPARATOR_EQUAL;
		} else {
			comparator = ((Integer) params.get("comparator")).intValue();
		}

		// Each comparator needs a start value, and BETWEEN also needs an end value. LIKE
		// lowercases both sides and wraps the value in %: code c with "Ab" gives "(lower(c) like
		// '%ab%')".
		if (hasStartValue
				&& (SearchCondition.COMPARATOR_EQUAL == comparator))
			return new StringBuilder().append("(").append(attrCode)
					.append("='").append(startValue).append("')").toString();
		else if (hasStartValue
				&& (SearchCondition.COMPARATOR_GREATER == comparator))
			return new StringBuilder().append("(").append(attrCode)
					.append(">'").append(startValue).append("')").toString();
		else if (hasStartValue
				&& (SearchCondition.COMPARATOR_SMALLER == comparator))
			return new StringBuilder().append("(").append(attrCode)
					.append("<'").append(startValue).append("')").toString();
		else if (hasStartValue
				&& (SearchCondition.COMPARATOR_LIKE == comparator))
			return new StringBuilder().append("(lower(").append(attrCode)
					.append(") like '%").append(startValue.toLowerCase())
					.append("%')").toString();
		else if (hasStartValue
				&& hasEndValue
				&& (SearchCondition.COMPARATOR_BETWEEN == comparator))
			return new StringBuilder().append("(").append(attrCode).append(
					" between '").append(startValue).append("' and '").append(
					endValue).append("')").toString();
		else if (hasStartValue
				&& (SearchCondition.COMPARATOR_IN == comparator)) {
			if (!hasEndValue)
				return new StringBuilder().append("(").append(attrCode)
						.append("='").append(startValue).append("')")
						.toString();
			String valuesStr = "";
			// With two or more values, every non-null element of the whole array is quoted and
			// escaped: ["a","b'c"] yields "(code in ('a','b''c'))".
			values = (Object[]) value;
			for (Object obj : values) {
				if (obj != null)
					valuesStr = new StringBuilder().append(valuesStr).append(
							"'").append(obj.toString().replace("'", "''")).append("',")
							.toString();
			}
			return new StringBuilder().append("(").append(attrCode).append(
					" in (").append(
					valuesStr.substring(0, valuesStr.length() - 1)).append("))")
					.toString();
		}

		return null;
	}

	@Override
	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map params) {
		String[] newids = null;
		String[] oldids = null;
		boolean eq = false;
		// If the caller passes the current IDs, or no value is stored, the new value is compared
		// with those IDs. Otherwise both values are turned into ID lists. Any exception, including
		// one from a null newObj, makes the result false.
		try {
			//如果传入了当前属性值对应的所有ID，则直接采用这些ID进行比较
			if (ids != null && ids.length != 0 || dbObj == null) {
				if (newObj.getClass().isArray()) {
					newids = (String[]) newObj;
				} else {
					newids = parseIds(params, newObj);
				}
				eq = compareArray(ids, newids);
			} else {
				if (newObj.getClass().isArray()) {
					newids = (String[]) newObj;
				} else if (newObj instanceof String) {
					String str = newObj.toString();
					// An empty string means no IDs. Unlike parseIds, this plain split keeps empty
					// segments, so "a,,b" gives three entries.
					if (str != null && str.length() == 0)
						newids = new String[0];
					else
						newids = str.split(",");
				} else {
					if (log.isDebugEnabled())
						log.debug("引用数据类型值比较时接收到无效的参数" + newObj);
					return false;
				}
				if (dbObj.getClass().isArray()) {
					oldids = (String[]) dbObj;
				} else {
					String str = (String) dbObj;
					if (str != null && str.length() == 0)
						oldids = new String[0];
					else
						oldids = str.split(",");
				}
				eq = compareArray(oldids, newids);
			}
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("引用数据类型值比较时发现异常：比较的数据为" + newObj + "," + dbObj);
			return false;
		}
		return eq;
	}
	
	//返回以 属性编码=属性显示值 格式构成key-value的Map
	@Override
	public Map getValueMap(Map params, Object value) {
		if (value == null)
			return null;
		Object targetValue = parseTargetValue(params, value);
		if (targetValue == null)
			return Collections.EMPTY_MAP;
		if (!(targetValue instanceof Object[])) {
			//目标引用类型值无法转型成对应的配置项数组
			log.warn("无法由引用标识:" + value + "获取引用对象信息。");
			return Collections.EMPTY_MAP;
		}
		Object[] instances = (Object[]) targetValue;
		// The index advances only for non-null instances, so keys stay consecutive, such as
		// "[0].id" and "[1].<attribute code>". An attribute whose code matches a fixed name such
		// as "id" overwrites that entry.
		int index = 0;
		Map valueMap = new HashMap();
		for (Object instObj : instances) {
			Instance instance = (Instance) instObj;
			if (instance == null)
				continue;
			valueMap.put(String.format("[%s].%s", index, "id"), instance.getId());
			valueMap.put(String.format("[%s].%s", index, "idInt"), instance.getIdInt());
			valueMap.put(String.format("[%s].%s", index, "identifier"), instance.getIdentifier());
			valueMap.put(String.format("[%s].%s", index, "classCode"), instance.getTempletCode());
			valueMap.put(String.format("[%s].%s", index, "createTime"), instance.getCreateTime());
			valueMap.put(String.format("[%s].%s", index, "updateTime"), instance.getUpdateTime());
			List<AttributeValue> avs = instance.getAttributeValues();
			for (AttributeValue av : avs) {
				String attrCode = av.getAttribute().getCode();
				String attrValue = av.getDisplayValue();
				valueMap.put(String.format("[%s].%s", index, attrCode), attrValue);
			}
			index++;
		}
		return valueMap;
	}
	
	//将字符串解析成引用ID对象
	private String[] parseReferTargets(Object value) {
		// Array elements are converted with toString. Null, empty text or an empty result gives
		// null rather than an empty array.
		if (value == null)
			return null;
		String[] arr = null;
		if (value instanceof Object[]){
			Object[] val = (Object[]) value;
			arr = new String[val.length];
			for (int i = 0; i < val.length; i++) {
				arr[i] = val[i].toString();
			}
		}else{
			String str = (String) value;
			if (StringUtils.isEmpty(str))
				return null;
			arr = str.split(",");
			//解决当值中有多个,的时候的解析
			if(arr.length >1){
				StringBuffer valueBuffer = new StringBuffer();
				for(int i = 0; i< arr.length;i++){
					if(!"".equals(arr[i])){
						valueBuffer.append(arr[i]);
						valueBuffer.append(",");
					}
				}
				// Non-empty parts are rejoined and split again, so "a,,b" becomes [a, b] and ",a"
				// becomes [a].
				arr = valueBuffer.substring(0, valueBuffer.length() - 1).split(",");
			}
		}
		if (arr.length == 0 || arr[0] == null)
			return null;
		return arr;
	}
	
	//按显示名称顺序插入实例
	private static void addToInstanceArrays(Instance inst, Instance[] instArray, int index) {
		// Insertion step of a sort by display name, with null names counted as empty text. A later
		// instance goes before the first filled slot whose name compares greater, and the entries
		// from that slot up to index shift one place right. For example, [B] plus A gives [A, B].
		// A null inst is never compared and lands at index.
		if (index == 0) {
			instArray[0] = inst;
			return;
		} 
		Instance swapInst = null, targetInst = inst;
		for (int i = 0; i <= index; i++) {
			if (i == index) {
				instArray[index] = inst;
				return;
			}
			if (inst != null && instArray[i] != null && StringUtils.defaultString(instArray[i].getDisplayName()).compareTo(inst.getDisplayName() == null ? "" : inst.getDisplayName()) > 0) {
				for (int j = i; j <= index; j++) {
					swapInst = instArray[j];
					instArray[j] = targetInst;
					targetInst = swapInst;
				}
				return;
			}
		}
	}
	
	/**
	 * Prints a sample subquery that selects reference rows by attribute ID and target IDs, quoting
	 * each comma-separated ID.
	 */
	public static void main(String[] args) {
		//1、将传入的标准属性ID和配置项ID进行加单引号包装
		String attrId = "属性Id";
		String attrCode = "属性Code"; //TODO 测试要改成配置项属性里的属性编码
		String referTargetIds = "引用目标配置项id";  //配置项ID之间用逗号分开
		//2、创建查询条件，拼装属性查询条件
		//(#attrCode# in (select distinct id from res_reference where attr_id='#attrId#' and targetId in('#referTargetIds#')))
		System.out.println(new StringBuilder().append('(').append(
				attrCode).append(" in (select distinct id from res_reference where attr_id='")
				.append(attrId).append("' and targetId in('")
				.append(referTargetIds.replaceAll(",", "','")).append("')))").toString());
	}
}
