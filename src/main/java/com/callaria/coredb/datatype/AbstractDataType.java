/*
 * Supplies default behavior for data types. Registration code fills in identity, per-database
 * column types, templates and the query flag through setters, and the rendering, query and
 * persistence paths read them back. Parameters travel as a delimited string: asParamMap splits it
 * into a map with nested validate and params sub-maps, and asParamString flattens a map back into
 * a string. parseHtmlStr picks a template name through getTemplateName and passes the enriched
 * parameter map to the FreeMarker builder. The storage and deletion hooks return pass-through or
 * neutral results, so subclasses override only what they need.
 */
package com.callaria.coredb.datatype;

import com.callaria.common.util.TextUtil;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.ValidationException;
import com.callaria.coredb.render.AttributeHtmlComponentBuilder;
import com.callaria.coredb.render.HtmlComponentBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 抽象的DataType接口，提供默认的实现。
 * 
 */
public abstract class AbstractDataType implements DataType {
	private static final transient Log logger = LogFactory.getLog(AbstractDataType.class);

	private String id;

	private String name;

	private String javaDataType;

	/**
	 * Maps a database kind such as DBTYPE_ORACLE to the column type for that database; it stays
	 * null until the first addDbDataType call creates it.
	 */
	private Map<String, String> dbDataTypes;

	/**
	 * 用于查询、编辑、显示、隐藏和数据项的模板。
	 */
	private Map<String, String> templates = new HashMap<String, String>();

	/**
	 * 表示是否可以作为查询条件
	 */
	private boolean queryCondition;

	/**
	 * 将参数的字符串形式转换为Map的形式。 如果有子[key=value]形式的结构，则使用子Map表示。
	 * 如：字符串：a$^$1$?$b$^$2$?$validate.c$^$3这样的字符串，a和b放主Map，c需放在名称为validate的子Map里边。
	 *  这样可以以子Map的形式组合各模块的参数。
	 * 
	 * @param params
	 *            保存参数的字符串。
	 * @return Map形式的参数。
	 */
	public Map asParamMap(String params) {
		// Null or empty input yields a fresh empty map, without the validate and params sub-maps
		// that a parsed string always gets.
		if (StringUtils.isEmpty(params))
			return new HashMap();
		Map map = null;
		// If the split yields no items, the map stays null and null is returned. Example:
		// a$^$1$?$params.size$^$20 gives {a=1, validate={}, params={size=20}}.
		String[] items = TextUtil.split(params, ITEM_DELIMITER);
		if (items != null && items.length > 0) {
			map = new HashMap();
			String[] keyValue = null;
			Map validateMap = new HashMap();
			Map paramsMap = new HashMap();
			for (int i = 0; i < items.length; i++) {
				// Empty items, such as those left by doubled delimiters, are skipped. An item
				// without a key-value delimiter splits into one part and is dropped by the length
				// check below.
				if (StringUtils.isEmpty(items[i]))
					continue;
				keyValue = TextUtil.split(items[i], KEYVALUE_DELIMITER);
				if (keyValue != null && keyValue.length > 1) {
					if (keyValue[0].startsWith("validate.")) {
						// substring(9) removes the nine-character prefix validate., and
						// substring(7) below removes params., so validate.c is stored as c in the
						// sub-map.
						validateMap.put(keyValue[0].substring(9), keyValue[1]);
					} else if (keyValue[0].startsWith("params.")) {
						paramsMap.put(keyValue[0].substring(7), keyValue[1]);
					} else {
						map.put(keyValue[0], keyValue[1]);
					}
				}
			}
			// Put after the loop, so a plain top-level key named validate or params is replaced by
			// the sub-map.
			map.put("validate", validateMap);
			map.put("params", paramsMap);
		}
		return map;
	}

	/**
	 * 将Map形式的参数转换为字符串形式的参数。
	 * 
	 * @param params
	 *            Map形式的参数。
	 * @return 字符串形式的参数。
	 */
	public String asParamString(Map params) {
		// Null or empty maps give an empty string, which asParamMap turns back into an empty map.
		if (params == null || params.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sb.append(entry.getKey()).append(KEYVALUE_DELIMITER);
			//系统的参数可以是一个字符串也可以是字符串数组，如：属性定义编辑界面中，选择validateType参数或选择数据来源只 只能有一个，
			//而选择通用校验器类型的参数则可以为多个，它为一个字符串数组类型。
			Object value = entry.getValue();
			// Array values are joined with MULITPLEVALUE_DELIMITER, so {a, b} becomes a,b. An
			// empty array appends nothing after the key-value delimiter.
			if (value instanceof String[]) {
				String[] temp = (String[]) value;
				for (int i = 0, end = temp.length - 1; i <= end; i++) {
					sb.append(temp[i]);
					if (i != end) {
						sb.append(MULITPLEVALUE_DELIMITER);
					}
				}
			}else {
				// Any other value type, including a nested Map, is logged and rejected with
				// IllegalArgumentException, which aborts the whole conversion.
				if(!(value instanceof String)){
					logger.warn("系统无法接受的值类型:" + value.getClass().getName());
					throw new IllegalArgumentException(
							"系统无法接受的值类型:" + value.getClass().getName());
				}
				sb.append(value);
			}			
			// The item delimiter goes only between entries, so there is no trailing separator;
			// entry order follows the map's iteration order.
			if (it.hasNext())
				sb.append(ITEM_DELIMITER);
		}
		return sb.toString();
	}

	/**
	 * 获得数据类型在oracle数据库中实际的类型。
	 * 
	 * @param params
	 *            配置参数。
	 * @return 数据类型在oracle数据库中实际的类型。
	 */
	public String getDbDataType(Map params) {
		// Fixes the database kind to DBTYPE_ORACLE; params is passed along, but the two-argument
		// lookup does not read it.
		return getDbDataType(params, DBTYPE_ORACLE);
	}

    /**
     * 获得数据类型在某种数据库中实际的类型。
     * 
     * @param params
     *            配置参数。
     * @param dbType
     *            数据库类型。
     * @return 数据类型在数据库中实际的类型。
     */
    public String getDbDataType(Map params, String dbType) {
		// Plain lookup by dbType; a database kind never registered through addDbDataType returns
		// null.
		return dbDataTypes.get(dbType);
	}

	/**
	 * 给数据类型添加实际的数据库类型信息。
	 * 
	 * @param dbType
	 *            数据库类型。
	 * @param dataType
	 *            在dbType数据库中的实际类型。
	 */
	public void addDbDataType(String dbType, String dataType) {
		// Created lazily on the first registration; a second call with the same dbType replaces
		// the earlier column type.
		if (dbDataTypes == null) {
			dbDataTypes = new HashMap<String, String>();
		}
		dbDataTypes.put(dbType, dataType);
	}

	/**
	 * 获取数据类型Id。
	 * 
	 * @return 数据类型Id。
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置数据类型Id。
	 * 
	 * @param id
	 *            设置的数据类型Id。
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获取该数据类型在java中实际的类型。
	 * 
	 * @return 该数据类型在java中实际的类型。
	 */
	public String getJavaDataType() {
		return javaDataType;
	}

	/**
	 * 设置该数据类型在java中实际的类型。
	 * 
	 * @param javaDataType
	 *            该数据类型在java中实际的类型。
	 */
	public void setJavaDataType(String javaDataType) {
		this.javaDataType = javaDataType;
	}

	/**
	 * 获取数据类型的名称。
	 * 
	 * @return 数据类型的名称。
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置数据类型的名称。
	 * 
	 * @param name
	 *            数据类型的名称。
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获得数据类型模板。
	 * 
	 * @return 数据类型模板。
	 */
	public Map<String, String> getTemplates() {
		return templates;
	}

	/**
	 * 添加数据类型模板。
	 * 
	 * @param kind
	 *            模板类型：edit、query、view、hiddent、define或optionalvalues
	 * @param templateName
	 *            模板名称。
	 */
	public void addTemplate(String kind, String templateName) {
		// A later template for the same kind overwrites the earlier one. getTemplateName reads
		// entries by the kind strings edit, query, view, hiddent, define and optionalvalues.
		templates.put(kind, templateName);
	}

	/**
	 * 判断该数据类型能否设置为查询条件。
	 * 
	 * @return 是否可以设置为查询条件。
	 */
	public boolean isQueryCondition() {
		return queryCondition;
	}

	/**
	 * 设置该数据类型能否设置为查询条件。
	 * 
	 * @param queryCondition
	 *            是否可以设置为查询条件。
	 */
	public void setQueryCondition(boolean queryCondition) {
		this.queryCondition = queryCondition;
	}

	/**
	 * 获取渲染模版定义的方法。首先寻找xml定义，如果失败，使用“数据类型id_模板类型”的命名规则。 如：code_edit
	 * ，code_view。
	 * 
	 * @param renderType
	 *            渲染类型。
	 * @return 渲染模板的id。
	 */
	protected String getTemplateName(int renderType) {
		String result = null;
		// Each render type looks up its own kind and falls back to id plus a suffix when the entry
		// is missing or empty. With id code and no query template, the result is code_query.
		// Unknown render types return the bare id.
		switch (renderType) {
		case HtmlComponentBuilder.RENDERTYPE_EDIT:
			result = templates.get("edit");
			if (StringUtils.isEmpty(result))
				result = id + "_edit";
			break;
		case HtmlComponentBuilder.RENDERTYPE_QUERY:
			result = templates.get("query");
			if (StringUtils.isEmpty(result))
				result = id + "_query";
			break;
		case HtmlComponentBuilder.RENDERTYPE_VIEW:
			result = templates.get("view");
			if (StringUtils.isEmpty(result))
				result = id + "_view";
			break;
		case HtmlComponentBuilder.RENDERTYPE_HIDDENT:
			result = templates.get("hiddent");
			if (StringUtils.isEmpty(result))
				result = id + "_hiddent";
			break;
		case HtmlComponentBuilder.RENDERTYPE_DEFINE:
			result = templates.get("define");
			if (StringUtils.isEmpty(result))
				result = id + "_define";
			break;
		case HtmlComponentBuilder.RENDERTYPE_OPTIONALVALUES:
			result = templates.get("optionalvalues");
			if (StringUtils.isEmpty(result))
				result = id + "_optionalvalues";
			break;
		default:
			result = id;
		}
		return result;
	}

	/**
	 * 将传入的数据对象，转换为HTML显示字符串。
	 * 
	 * @param renderType
	 *            渲染的类型，包括编辑、查询、视图、隐藏、定义和可选值。
	 * @param params
	 *            渲染模版的相关参数。
	 * @param value
	 *            数据对象。
	 * @return HTML字符串。
	 */
	public String parseHtmlStr(int renderType, Map params, Object value) {
		// The caller's map is modified in place: a params sub-map is added when absent, and value
		// and renderType are written over any existing entries so the template can read them.
		if (params == null) {
			params = new HashMap();
		}
		if (params.get("params") == null) {
			params.put("params", new HashMap());
		}
		params.put("value", value);
		// renderType is autoboxed to an Integer for the template model.
		params.put("renderType", renderType);
		try {
			String templateName = getTemplateName(renderType);
			return AttributeHtmlComponentBuilder.getInstance().dealFreeMarker(
					templateName, params);
		} catch (Exception e) {
			// Any failure, from template lookup or rendering, is logged with the data type name
			// and rethrown as RuntimeException; the original exception is written only at debug
			// level.
			logger.warn("解析数据类型" + name + "html显示字符串发生错误！");
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
			throw new RuntimeException("解析数据类型" + name + "html显示字符串发生错误！");
		}
	}

	/**
	 * 将传入的数据对象，转换为数据库存储对象。 默认不需要转换。
	 * 
	 * @param params
	 *            渲染模版的相关参数。
	 * @param value
	 *            数据对象。
	 * @return 数据库存储对象。
	 */
	public Object parseTargetValue(Map params, Object value) {
		// Pass-through default. getValueMap relies on this result to decide between a single-value
		// map and a bean property map.
		return value;
	}

	/**
	 * 格式化显示。
	 */
	public String parseDisplayValue(Map params, Object value) {
		// String.valueOf gives the text null for a null value rather than throwing.
		return String.valueOf(value);
	}

	/**
	 * 校验。
	 */
	public void validate(Map params, Object value) throws ValidationException {
		// 默认为成功。
	}

	/**
	 * 通过校验后，用于保存属性值的钩子方法。 默认返回所传的值value，即直接保存该值至数据库。
	 * 
	 * @param attrId
	 *            属性id。
	 * @param param
	 *            数据类型参数集
	 * @param instance
	 *            该属性值所属的实例。
	 * @param value
	 *            传入的属性值。
	 * @return 用来存入数据库的值。
	 */
	public Object saveDataValue(String attrId, Map param, Instance instance,
			Object value) {
		// The default hook stores the incoming value unchanged; attrId, param and instance are not
		// used here.
		return value;
	}

	/**
	 * 通过校验后，用于保存属性配置参数的钩子方法。
	 * 
	 * @param attrId
	 *            属性id。
	 * @param param
	 *            配置的属性参数Map。
	 * @return 返回是否反回成功。默认返回true。
	 */
	public boolean saveParam(String attrId, Map param) {
		return true;
	}

	/**
	 * The default deletion hooks do nothing: they report zero affected records here, and delParam
	 * reports false.
	 */
	public int delDataValueByAttrId(String attrId) {
		return 0;
	}

	public int delDataValueByInst(Instance inst) {
		return 0;
	}

	public boolean delParam(String attrId) {
		return false;
	}

	/**
	 * params must hold an attr map with a code entry, which becomes the column name in the
	 * condition.
	 */
	public String getSqlQueryStr(String dbType, Map params, Object value) {
		if (value == null)
			return "";

		Map attrBeanMap = (Map) params.get("attr");
		String attrCode = (String) attrBeanMap.get("code");
		String strValue = "";
		// Non-null array elements are cast to String and joined with commas. Value types other
		// than arrays and strings leave strValue empty and produce no condition.
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (Object obj : values) {
				if (obj != null) {
					strValue += (String) obj + ",";
				}
			}
			// Strips the trailing comma added after the last element. strValue is never null here,
			// and an all-null array leaves it empty.
			if (strValue != null && strValue.length() > 1) {
				strValue = strValue.substring(0, strValue.length() - 1);
			}

		} else if (value instanceof String) {
			strValue = (String) value;
		}

		if ("".equals(strValue)) {
			return "";
		}
		// 转义单引号，防止查询值破坏SQL字符串字面量
		strValue = strValue.replace("'", "''");
		// A comma switches to an exact-match list, also for a single string containing commas.
		// Values a and b give code in ('a','b'), while x alone gives code like '%x%'.
		if (strValue.contains(",")) {
			strValue = strValue.replaceAll(",", "','");
			return attrCode + " in ('" + strValue + "')";
		} else {
			return attrCode + " like '%" + strValue + "%'";
		}

	}

	/**
	 * 根据{@code params}和{@code value}，获得相应的SQL查询字符串。
	 * 此处使用的是{@code DBTYPE_ORACLE}所表示的{@code oracle}数据库语句。
	 * @param params 配置参数。
	 * @param value 查询值。
	 * @return SQL查询语句。
	 */
	public String getSqlQueryStr(Map params, Object value) {
		// Same as the three-argument form with DBTYPE_ORACLE; the null check here repeats the one
		// done there.
		if (value == null)
			return "";
		return getSqlQueryStr(DBTYPE_ORACLE, params, value);
	}

	/**
	 * The default reports no referenced ids by returning null.
	 */
	public String[] parseIds(Map params, Object value) {
		return null;
	}

	public boolean compareValue(Object newObj, Object dbObj, String[] ids,
			Map params) {
		// Two nulls count as equal and exactly one null as different; otherwise dbObj.equals
		// decides. ids and params do not affect the result.
		if (newObj == null) {
			if (dbObj == null)
				return true;
			return false;
		}
		if (dbObj == null)
			return false;
		if (!dbObj.equals(newObj))
			return false;
		return true;
	}

	/**
	 * Compares the arrays as multisets: they must have equal length and equal elements after
	 * sorting, so order does not matter. Sorting happens in place, so both caller arrays come back
	 * reordered.
	 */
	public boolean compareArray(String[] array1, String[] array2) {
		if (array1 == null && array2 == null)
			return true;
		if (array1 == null || array2 == null)
			return false;
		if (array1.length != array2.length)
			return false;
		Arrays.sort(array1);
		Arrays.sort(array2);
		for (int i = 0; i < array1.length; i++) {
			if (!ObjectUtils.equals(array1[i], array2[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取属性值的Map对象。
	 * 
	 * @param params
	 *            参数。
	 * @param value
	 *            属性值。
	 * @return 属性值的Map对象。
	 */
	public Map getValueMap(Map params, Object value) {
		if (value == null)
			return null;
		
		// Subclasses may turn the value into a bean through parseTargetValue. A String result
		// means there is nothing to describe, so the original value is wrapped under the key
		// value.
		Object targetValue = parseTargetValue(params, value);
		if (targetValue instanceof String)
			return singleResultMap(value);
		try {
			// BeanUtils.describe returns each readable property as a name-to-string map, which
			// includes a class entry. If introspection throws, the single-value map is returned
			// instead.
			return BeanUtils.describe(targetValue);
		} catch (Exception e) {
			logger.warn("获取属性值时发生错误，将单一值的Map做为结果返回。");
			if(logger.isDebugEnabled()){
				logger.debug(e);
			}
			return singleResultMap(value);
		}
	}

	
	/**
	 * 将单一值包装为以"value"为键的Map。
	 * 
	 * @param value
	 *            属性值。
	 * @return 包含该值的Map。
	 */
	protected Map singleResultMap(Object value) {
		// A fresh map is built on each call, so callers may add entries without sharing state.
		Map result = new HashMap(); 
		result.put("value", value);
		return result;
	}
}
