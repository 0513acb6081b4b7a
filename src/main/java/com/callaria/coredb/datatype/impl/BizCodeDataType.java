/*
 * Converts dictionary-code attribute values between their id, object, display, HTML and SQL forms.
 * getRealValues turns any accepted input into an id array: an id string, an id array, BizCode,
 * DictItem, or arrays of either. parseTargetValue loads each of those ids through the
 * BizCodeFacadeMgr facade. parseDisplayValue, parseIds and getValueMap derive labels, ids and
 * property maps from the loaded codes. saveDataValue uses the same id normalization, rejects any
 * id that does not load, and stores the ids comma-joined.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.cmdb.api.error.UniqueViolationException;
import com.callaria.cmdb.api.model.DictItem;
import com.callaria.component.bizcode.bean.BizCode;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 字典的数据类型
 */
public class BizCodeDataType extends AbstractDataType {

	private static final transient Log logger = LogFactory.getLog(BizCodeDataType.class);

	/**
	 * Returns null when nothing resolves, including a single id that fails to load. For several
	 * codes, full labels of the loaded ones are joined: labels A and B build ",A,B", and
	 * substring(1) returns "A,B".
	 */
	public String parseDisplayValue(Map params, Object value) {
		Object tgtValue = parseTargetValue(params, value);
		if (tgtValue == null)
			return null;
		if (tgtValue instanceof BizCode) {
			return ((BizCode) tgtValue).getFullLabel();
		} else {
			BizCode[] bizs = (BizCode[]) tgtValue;
			StringBuffer sb = new StringBuffer();
			for (BizCode biz : bizs) {
				if (biz != null) {
					sb.append(",").append(biz.getFullLabel());
				}
			}
			if (sb.length() == 0) {
				return null;
			} else {
				return sb.substring(1);
			}
		}
	}

	/**
	 * Fills the ${length} placeholder in the inherited type string with
	 * params.params.valueMaxLength, or with 64 when that entry is absent or empty; valueMaxLength
	 * "128" puts 128 in its place.
	 */
	public String getDbDataType(Map params, String dbType) {
		String dataType = super.getDbDataType(params, dbType);
		String length = "64";
		Map map = (Map) params.get("params");
		if (map != null) {
			String maxLength = (String) map.get("valueMaxLength");
			if (StringUtils.isNotEmpty(maxLength))
				length = maxLength;
		}
		return dataType.replace("${length}", length);
	}

	/**
	 * Render type 6 passes the raw value to the inherited renderer. Every other type passes a map
	 * holding realValue, plus displayValue when the ids resolve, options for non-tree display
	 * models and targetValues for checkbox. Any failure is logged and rethrown as a
	 * RuntimeException naming the data type.
	 */
	public String parseHtmlStr(int renderType, Map params, Object value) {
		// 设置过滤查询器的显示类型
		if (6 == renderType) {
			try {
				return super.parseHtmlStr(renderType, params, value);
			} catch (Exception e) {
				logger.warn("解析数据类型" + getName() + "html显示字符串发生错误！");
				if (logger.isDebugEnabled())
					logger.debug(e);
				throw new RuntimeException("解析数据类型" + getName() + "html显示字符串发生错误！");
			}
		}

		try {
			// Makes sure params and its nested params map exist so the lookups below never see
			// null; a supplied params map gets the empty nested map added in place.
			if (params == null) {
				params = new HashMap();
			}
			if (params.get("params") == null) {
				params.put("params", new HashMap());
			}
			Map valueMap = new HashMap();
			Map paramsConf = (Map) params.get("params");
			String dispalyModel = (String) paramsConf.get("displayModel");

			/**
			 * 这里要解决字典数据类型没有设置默认值时，录入或修改默认显示为空的问题。
			 */
			if (value == null) {
				Map<String, String> atributeMap = (Map) params.get("attr");
				if (atributeMap != null && atributeMap.get("defaultValue") != null)
					value = atributeMap.get("defaultValue");
			}
			valueMap.put("realValue", value);
			// Render type 5 only shows the value, so it needs the label but no option list; an id
			// with no label is dropped from realValue.
			if (5 == renderType) {
				String displayValue = parseDisplayValue(params, value);
				if (displayValue == null) {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("解析Html字符串时，发现无效的字典Id：%s,将忽略该值", value));
					}
					valueMap.put("realValue", null);
				} else
					valueMap.put("displayValue", displayValue);
			} else {
				if (!"tree".equals(dispalyModel)) {
					String bizCodeType = (String) ((Map) params.get("params")).get("bizCodeType");
					// Lists every child code of the configured bizCodeType in the facade's order,
					// which the LinkedHashMap keeps, mapping id to full label, or to the plain
					// label when the full label is empty.
					Map options = new LinkedHashMap();
					BizCodeBean bean = new BizCodeBean();
					bean.setDsBusinessName(bizCodeType);
					bean.setFullLabel("true");
					List list = BizCodeFacadeMgr.getInstance().getBizCodeFacade().getAllChildsBizCodes(bean);
					for (Iterator it = list.iterator(); it.hasNext();) {
						BizCode bizCode = (BizCode) it.next();
						options.put(bizCode.getId(),
								StringUtils.isNotEmpty(bizCode.getFullLabel()) ? bizCode.getFullLabel() : bizCode.getLabel());
					}
					valueMap.put("options", options);
				}
				String displayValue = parseDisplayValue(params, value);
				if (displayValue == null) {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("解析Html字符串时，发现无效的字典Id：%s,将忽略该值", value));
					}
					valueMap.put("realValue", null);
				} else
					valueMap.put("displayValue", displayValue);

				if ("checkbox".equals(dispalyModel)) {
					valueMap.put("targetValues", value);
				}
			}
			return super.parseHtmlStr(renderType, params, valueMap);
		} catch (Exception e) {
			logger.warn("解析数据类型" + getName() + "html显示字符串发生错误！");
			if (logger.isDebugEnabled())
				logger.debug(e);
			throw new RuntimeException("解析数据类型" + getName() + "html显示字符串发生错误！");
		}
	}

	// 将值转换为单个BizCode，多个值时转换为BizCode数组
	public Object parseTargetValue(Map params, Object value) {
		String[] values = getRealValues(value, null, null);
		if (values == null)
			return null;
		// One id yields a single BizCode, null if it did not load; several ids yield an array that
		// may hold nulls.
		BizCode[] bizCodes = new BizCode[values.length];
		for (int i = 0; i < bizCodes.length; i++) {
			bizCodes[i] = BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade().loadBizCode(values[i], null);
		}
		if (bizCodes.length == 1) {
			return bizCodes[0];
		} else {
			return bizCodes;
		}
	}

	public String[] parseIds(Map params, Object value) {
		Object obj = parseTargetValue(params, value);
		// A single loaded code gives a one-element array. An array drops null codes and null or
		// empty ids and can return an empty array. Anything else, including a single id that did
		// not load, gives null.
		if (obj instanceof BizCode) {
			BizCode bizCode = (BizCode) obj;
			if (bizCode == null)
				return null;
			String[] ids = new String[1];
			ids[0] = bizCode.getId();
			return ids;
		} else if (obj instanceof BizCode[]) {
			List<String> ids = new ArrayList<String>();
			BizCode[] bizCodes = (BizCode[]) obj;
			for (BizCode bizcode : bizCodes) {
				if (bizcode != null && bizcode.getId() != null && !"".equals(bizcode.getId())) {
					ids.add(bizcode.getId());
				}
			}
			if (ids.isEmpty()) {
				return new String[0];
			}
			String[] returnIds = new String[ids.size()];
			ids.toArray(returnIds);
			return returnIds;
		} else {
			return null;
		}
	}

	/**
	 * dbObj is only tested for null; the comparison is between the caller's ids and newObj's ids,
	 * through the inherited compareArray. A non-array newObj is split on commas, so "a,b" becomes
	 * {a, b}; an array newObj must be a String[].
	 */
	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map params) {
		if (newObj == null || dbObj == null) {
			return newObj == dbObj;
		}
		String[] newIds = null;
		if (newObj.getClass().isArray()) {
			newIds = (String[]) newObj;
		} else {
			String newString = newObj.toString();
			newIds = newString.split(",");
		}
		return compareArray(ids, newIds);
	}

	/**
	 * A null value gives null, and ids that do not resolve give an empty map. Several codes become
	 * indexed keys such as "[0].id", "[0].name", "[0].code" and "[0].type", with elements cast to
	 * BizCodeBean. One code becomes a DictItem described as a property map, falling back to
	 * singleResultMap if describing fails.
	 */
	public Map getValueMap(Map params, Object value) {
		if (value == null)
			return null;
		Object targetValue = this.parseTargetValue(params, value);
		if (targetValue == null)
			return Collections.EMPTY_MAP;
		if (targetValue.getClass().isArray()) {
			BizCode[] bizCodeBeans = (BizCode[]) targetValue;
			Map result = new HashMap();
			for (int i = 0; i < bizCodeBeans.length; i++) {
				BizCodeBean bizCodeBean = (BizCodeBean) bizCodeBeans[i];
				result.put(String.format("[%s].%s", i, "id"), bizCodeBean.getId());
				result.put(String.format("[%s].%s", i, "name"), bizCodeBean.getLabel());
				result.put(String.format("[%s].%s", i, "code"), bizCodeBean.getDsCode());
				result.put(String.format("[%s].%s", i, "type"), bizCodeBean.getDsBusinessName());
			}
			return result;
		} else {
			BizCodeBean bizCodeBean = (BizCodeBean) targetValue;
			DictItem dictItem = new DictItem(bizCodeBean.getDsBusinessName(), bizCodeBean.getId(), bizCodeBean.getDsCode(),
					bizCodeBean.getLabel());
			try {
				return BeanUtils.describe(dictItem);
			} catch (Exception e) {
				logger.warn("获取属性值时发生错误，将单一值的Map做为结果返回。" + e.getMessage());
				if (logger.isDebugEnabled())
					logger.debug(e);
				return singleResultMap(dictItem);
			}
		}
	}

	/**
	 * Builds an IN condition on the attribute's code column, with single quotes doubled: value
	 * "a,b'c" gives (code in ('a','b''c')). A String is split on commas and array elements go
	 * through toString. Null, empty or all-null input gives null. params must hold an attr map.
	 */
	public String getSqlQueryStr(String dataType, Map params, Object value) {
		if (value == null) {
			return null;
		}
		Map attrBeanMap = (Map) params.get("attr");
		String attrCode = (String) attrBeanMap.get("code");
		String values[] = null;
		if (value instanceof String && !"".equals(value.toString())) {
			values = ((String) value).split(",");
		} else if (value instanceof Object[]) {
			Object[] objArray = (Object[]) value;
			values = new String[objArray.length];
			for (int i = 0; i < objArray.length; i++) {
				values[i] = objArray[i].toString();
			}
		}
		if (values == null || values.length == 0)
			return null;
		String bizIdStr = "";
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				bizIdStr = bizIdStr + "'" + values[i].replace("'", "''") + "',";
			}
		}
		if ("".equals(bizIdStr)) {
			return null;
		}
		return "(" + attrCode + " in (" + bizIdStr.substring(0, bizIdStr.length() - 1) + "))";
	}

	/**
	 * 为保存数据库提供值
	 * 
	 * @param attrId
	 * @param param
	 * @param instance
	 * @param value
	 * @return 以逗号连接的字典id
	 */
	public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
		if (value == null || "".equals(value.toString().trim()))
			return null;
		String[] values = getRealValues(value, attrId, instance);
		// Every id must load as a code, or checkAvalible throws UniqueViolationException before
		// anything is joined.
		checkAvalible(values, attrId, instance);
		return ArrayUtil.joinStringArray(values, ",");
	}

	/**
	 * Gives null for an empty value or an array with no non-null elements. A String is taken whole
	 * as one id, without splitting on commas. Unknown types throw UniqueViolationException; attrId
	 * and instance only add detail to that message.
	 */
	private String[] getRealValues(Object value, String attrId, Instance instance) {
		if (value == null || "".equals(value)) {
			return null;
		}
		String[] values;
		if (value instanceof String) {
			values = new String[] { (String) value };
		} else if (value instanceof String[]) {
			values = ArrayUtil.trimStringArray((String[]) value);
		} else if (value instanceof BizCode) {
			values = new String[] { ((BizCode) value).getId() };
		} else if (value instanceof BizCode[]) {
			StringBuffer sb = new StringBuffer();
			for (BizCode biz : (BizCode[]) value) {
				if (biz != null) {
					sb.append(",").append(biz.getId());
				}
			}
			if (sb.length() == 0) {
				return null;
			} else {
				values = ArrayUtil.trimStringArray((sb.toString()).split(","));
			}
		}
		// 处理自定义字典
		else if (value instanceof DictItem) {
			values = new String[] { ((DictItem) value).getId() };
		} else if (value instanceof DictItem[]) {
			StringBuffer sb = new StringBuffer();
			for (DictItem biz : (DictItem[]) value) {
				if (biz != null) {
					sb.append(",").append(biz.getId());
				}
			}
			if (sb.length() == 0) {
				return null;
			} else {
				values = ArrayUtil.trimStringArray((sb.substring(1)).split(","));
			}
		} else {
			String attrStr = attrId == null ? "" : " 属性Id：" + attrId;
			throw new UniqueViolationException("不可识别的字典属性值：" + value + " 属性值类型：" + value.getClass().toString() + getTempletNameStr(instance)
					+ attrStr);
		}
		return values;
	}

	private void checkAvalible(String[] ids, String attrId, Instance instance) {
		if (ids == null)
			return;
		for (String id : ids) {
			BizCode biz = BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade().loadBizCode(id, null);
			if (biz == null) {
				String attrStr = attrId == null ? "" : " 属性Id：" + attrId;
				throw new UniqueViolationException("错误的字典id!根据字典id找不到字典!字典id：" + id + getTempletNameStr(instance) + attrStr);
			}
		}
	}

	/**
	 * Builds the message suffix naming the instance's templet, or an empty string when there is no
	 * instance, templet or name.
	 */
	private String getTempletNameStr(Instance inst) {
		String templetName = null;
		if (inst != null && inst.getTemplet() != null) {
			templetName = inst.getTemplet().getName();
		}
		if (templetName == null)
			return "";
		return " 配置项类型：" + templetName;
	}

	/**
	 * Prints 12,23,34,45; no other member here calls it.
	 */
	public static void main(String args[]) {
		String[] s = new String[] { "12", "23", "34", "45" };
		System.out.println(StringUtils.join(s, ","));
	}
}
