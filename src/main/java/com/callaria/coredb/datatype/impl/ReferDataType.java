/*
 * Implements the "refer" attribute type, whose values name one or more target instances by id.
 * Nearly every method starts from parseReferTargets, which turns a comma-separated string or an
 * object array into ids. If the first id keys stored reference rows, it returns those rows' target
 * ids instead. The resolved ids are then loaded through StableCiLogic to build display text,
 * instance arrays sorted by display name, HTML value maps and per-index field maps. saveParam and
 * delParam keep the per-attribute reference configuration, and saveDataValue writes, replaces or
 * queries reference rows according to the "command" parameter.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.cmdb.api.datatype.ServerDataType;
import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.ModelChecker;
import com.callaria.cmdb.impl.logic.BeanConverter;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.entity.impl.ReferenceDataValueImpl;
import com.callaria.coredb.logic.internal.ReferenceLogic;
import com.callaria.coredb.logic.internal.StableCiLogic;
import com.callaria.coredb.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReferDataType extends AbstractDataType implements ServerDataType {
	/**
	 * Set only through setService; while it is null, getConverter takes the model service from the
	 * default CMDBServiceFactory instead.
	 */
	private CMDBModelService modelService;
	private CMDBDataService dataService;
	private static final Log log = LogFactory.getLog(ReferDataType.class);

	private ReferenceLogic getReferenceLogic() {
		return ReferenceLogic.getInstance();
	}

	@Override
	public String parseDisplayValue(final Map params, final Object value) {
		// Ids are sorted as strings before loading, so the names follow id order: "b,a" lists a's
		// name before b's.
		final String[] ids = parseReferTargets(value);
		if (ids == null || ids.length == 0)
			return "";
		if (ids.length > 1)
			Arrays.sort(ids);
		Instance[] inst = new Instance[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// This uses the simple load rather than the full load in parseTargetValue; ids that
			// load nothing leave null slots, which the join below skips.
			inst[i] = StableCiLogic.getInstance().loadSimpleInstanceAuditedPrior(ids[i]);
		}
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < inst.length; i++) {
			Instance instance = (Instance) inst[i];
			if (instance != null)
				str.append(instance.getDisplayName()).append(",");
		}
		// Drops the trailing comma; if no instance loaded, the result is "" rather than null.
		return str.length() == 0 ? "" : str.substring(0, str.length() - 1);
	}

	@Override
	public String[] parseIds(Map params, Object value) {
		return parseReferTargets(value);
	}

	//依赖了StableCiLogic
	@Override
	public Instance[] parseTargetValue(Map params, Object value) {
		// Each loaded instance is inserted in display-name order by addToInstanceArrays, so slot i
		// does not match targetIds[i]; unloaded ids end up as null entries.
		final String[] targetIds = parseReferTargets(value);
		if (targetIds == null || targetIds.length == 0)
			return null;
		Instance[] insts = new Instance[targetIds.length];
		for (int i = 0; i < targetIds.length; i++) {
			final Instance inst = StableCiLogic.getInstance().loadInstanceAuditedPrior(targetIds[i]);
			addToInstanceArrays(inst, insts, i);
		}
		return insts;
	}

	@Override
	public String parseHtmlStr(int renderType, Map params, Object value) {
		// Render type 6 passes the raw value straight to the base renderer, type 5 only adds the
		// reference type list to params, and every other type gets a valueMap with realValue,
		// targetValues and displayValue.
		if (6 == renderType) {
			try {
				return super.parseHtmlStr(renderType, params, value);
			} catch (Exception e) {
				log.error("解析数据类型" + getName() + "html显示字符串发生错误！", e);
				throw new RuntimeException("解析数据类型" + getName() + "html显示字符串发生错误！", e);
			}
		}
		try {
			if (params == null)
				params = new HashMap();
			Map valueMap = new HashMap();
			if (5 == renderType) {
				List referTypes = getReferenceLogic().getReferTypes();
				params.put("referTypes", referTypes);

			} else {
				Map configParams = (Map) params.get("params");
				if (configParams != null) {
					// Only the text "true", in any case, enables multi mode; a missing or other
					// value means single.
					boolean multi = Boolean.parseBoolean((String) configParams.get("referMultiple"));
					Object obj = parseTargetValue(params, value);
					if (obj != null) {
						if (multi) {
							Object[] targetValue = null;
							if (obj.getClass().isArray())
								targetValue = (Object[]) obj;
							else {
								targetValue = new Object[1];
								targetValue[0] = obj;
							}
							// Slots for unloaded instances stay null, and StringUtils.join writes
							// them as empty text, so [A, null] gives "idA,".
							String[] tempArr = new String[targetValue.length];
							for (int i = 0; i < targetValue.length; i++) {
								Instance inst = (Instance) targetValue[i];
								if (inst != null)
									tempArr[i] = inst.getId();
							}
							valueMap.put("realValue", StringUtils.join(tempArr, ","));
							valueMap.put("targetValues", targetValue);
						} else {
							// Single mode keeps only the first entry, which after sorting is the
							// instance with the smallest display name.
							Instance inst = null;
							if (obj.getClass().isArray()) {
								if (((Object[]) obj).length > 0)
									inst = (Instance) ((Object[]) obj)[0];
							} else
								inst = (Instance) obj;
							if (inst != null)
								valueMap.put("realValue", inst.getId());
						}
					}
				}
				// displayValue is filled even when the nested "params" map is absent, in which
				// case realValue is never set.
				valueMap.put("displayValue", parseDisplayValue(params, value));
			}
			return super.parseHtmlStr(renderType, params, valueMap);
		} catch (Exception e) {
			log.error("解析数据类型" + getName() + "html显示字符串发生错误！", e);
			throw new RuntimeException("解析数据类型" + getName() + "html显示字符串发生错误！", e);
		}
	}

	@Override
	public String getDbDataType(Map params, String dbType) {
		String str = super.getDbDataType(params, dbType);
		// The base type string has its ${length} placeholder replaced: valueMaxLength "128" gives
		// a 128-wide column, and a missing or empty setting gives 64; params itself must not be
		// null.
		String length = "64";
		Map map = (Map) params.get("params");
		if (map != null) {
			String temp = (String) map.get("valueMaxLength");
			if (StringUtils.isNotEmpty(temp))
				length = temp;
		}
		return str.replace("${length}", length);
	}

	@Override
	public boolean saveParam(String attrId, Map param) {
		try {
			// The reference settings are read from the nested "params" map, and referMultiple is
			// stored as "1" for "true" and "0" for anything else.
			Map params = (Map) param.get("params");
			ReferenceConf refconf = new ReferenceConf();
			refconf.setAttrId(attrId);
			refconf.setTargetTypeId((String) params.get("referTargetType"));
			refconf.setReferTypeId((String) params.get("referType"));
			refconf.setDirection((String) params.get("referTypeDirection"));
			boolean multi = Boolean.parseBoolean((String) params.get("referMultiple"));
			refconf.setMultiValue(multi ? "1" : "0");
			// The old configuration is deleted before the insert, so an insert failure returns
			// false after the earlier rows have already been removed.
			delParam(attrId);
			getReferenceLogic().insertReferenceConf(refconf);
			return true;
		} catch (Exception e) {
			log.error("保存属性引用类型配置错误", e);
			return false;
		}
	}

	@Override
	public boolean delParam(String attrId) {
		try {
			getReferenceLogic().deleteReferenceConf(attrId);
			return true;
		} catch (Exception e) {
			log.error("删除属性引用类型配置信息错误", e);
			return false;
		}
	}

	@Override
	public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
		String command = (String) param.get("command");
		// Empty values return null without touching storage, except for "update", which still runs
		// with whatever parseReferTargets gives for the empty input.
		if ((value != null && !"".equals(value)) || "update".equals(command)) {
			ReferenceDataValue[] rdvs;

			String[] targetIds = parseReferTargets(value);
			Map params = (Map) param.get("params");
			String typeId = (String) params.get("referType");
			rdvs = ReferenceLogic.convertToReferDataValues(attrId, typeId, instance.getId(), targetIds);
			if ("update".equals(command)) {
				// The condition selects the rows of this attribute, reference type and source
				// instance that the update replaces with rdvs.
				ReferenceDataValueImpl cleanCondition = new ReferenceDataValueImpl();
				cleanCondition.setAttrId(attrId);
				cleanCondition.setTypeId(typeId);
				cleanCondition.setSourceId(instance.getId());
				// Real instances go to the "real" variants of update and insert; any command other
				// than update or query inserts.
				return instance.isReal() ? getReferenceLogic().updateRealReference(rdvs, cleanCondition) : getReferenceLogic().updateReference(rdvs, cleanCondition);
			} else if ("query".equals(command))
				return getReferenceLogic().getReferenceId(rdvs, instance.isReal());
			else
				return instance.isReal() ? getReferenceLogic().insertRealReference(rdvs) : getReferenceLogic().insertReference(rdvs);
		} else
			return null;
	}

	@Override
	public int delDataValueByAttrId(String attrId) {
		getReferenceLogic().deleteReferenceByattrId(attrId);
		// Returns 0 whatever the delete removed.
		return 0;
	}

	@Override
	public int delDataValueByInst(Instance inst) {
		return 0;
	}

	@Override
	public String getSqlQueryStr(String dbtype, Map params, Object value) {
		Map attrBeanMap = (Map) params.get("attr");
		String attrCode = (String) attrBeanMap.get("code");
		String attrId = (String) attrBeanMap.get("id");
		String[] values = parseReferTargets(value);
		String referTargetIds = "";
		// Returns "" when there are no ids or the first one is blank, so no condition is added.
		if (values == null || values.length == 0 || values[0] == null || "".equals(values[0]))
			return "";
		// Ids are joined with commas, quotes are doubled, and each comma becomes "','", so ids a
		// and b give targetId in('a','b').
		referTargetIds = values[0];
		for (int i = 1; i < values.length; i++) {
			referTargetIds += "," + values[i];
		}
		return '(' + attrCode + " in (select distinct id from res_reference where attr_id='" + attrId + "' and targetId in('" + referTargetIds.replace("'", "''").replaceAll(",", "','") + "')))";
	}

	@Override
	public boolean compareValue(Object newObj, Object dbObj, String[] ids, Map params) {
		String[] newids = null;
		String[] oldids = null;
		boolean eq = false;
		// Stored ids are parsed from dbObj only when no ids array is given; otherwise the given
		// ids are compared with the new value.
		if ((ids == null || ids.length == 0) && dbObj != null) {
			oldids = parseIds(null, dbObj);
			newids = parseIds(null, newObj);
			eq = compareArray(oldids, newids);
		} else {
			newids = parseIds(null, newObj);
			eq = compareArray(ids, newids);
		}
		return eq;
	}

	@Override
	public Map getValueMap(Map params, Object value) {
		// A null value gives null, and a value that resolves to no targets gives an empty map.
		if (value == null)
			return null;
		final Object targetValue = parseTargetValue(params, value);
		if (targetValue == null)
			return Collections.EMPTY_MAP;

		if (!(targetValue instanceof Object[])) {
			log.warn("无法由引用标识:" + value + "获取引用对象信息。");
			return Collections.EMPTY_MAP;
		}

		// Keys take the form "[index].field", for example "[0].id" or "[1].<attribute code>". The
		// index counts only the non-null instances, so skipped slots leave no gaps.
		int index = 0;
		Map valueMap = new HashMap();
		Object[] instances = (Object[]) targetValue;
		for (Object item : instances) {
			if (item == null)
				continue;
			Instance instance = (Instance) item;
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

	/**
	 * Array elements are turned into strings with toString, so any null element throws; a string
	 * is split on commas.
	 */
	private String[] parseReferTargets(Object value) {
		if (value == null)
			return null;
		String[] arr;
		if (value instanceof Object[]) {
			Object[] val = (Object[]) value;
			arr = new String[val.length];
			for (int i = 0; i < val.length; i++) {
				arr[i] = val[i].toString();
			}
		} else {
			String str = (String) value;
			if (StringUtils.isEmpty(str))
				return null;
			arr = str.split(",");
		}
		arr = ArrayUtil.trimStringArray(arr);
		// An array that is empty after trimming is returned as is, with no reference lookup.
		if (arr.length == 0)
			return arr;

		// Only the first id is looked up. If rows exist, their targets replace the whole input: a
		// value "r1" whose rows point to t1 and t2 yields [t1, t2], and otherwise the ids come
		// back unchanged.
		List<ReferenceDataValue> refList = getReferenceLogic().selectReference(arr[0].toString());
		if (refList != null && !refList.isEmpty()) {
			final String[] tgts = new String[refList.size()];
			for (int i = 0; i < refList.size(); i++) {
				tgts[i] = refList.get(i).getTargetId();
			}
			return tgts;
		}
		return arr;
	}

	//instArray 有序的集合，根据displayName排序
	private static void addToInstanceArrays(Instance inst, Instance[] instArray, int index) {
		// Performs one insertion-sort step, with slots 0..index-1 already ordered by display name
		// (null names count as ""). Inserting C at index 2 into [B, D] finds D > C at i=1, shifts
		// D right and gives [B, C, D]. A null inst, or a null entry, never triggers a shift, so it
		// lands at the end.
		if (index == 0) {
			instArray[0] = inst;
			return;
		}
		Instance swapInst = null;
		Instance targetInst = inst;
		for (int i = 0; i <= index; i++) {
			if (i == index) {//如果全没找着就插到最后一个
				instArray[index] = inst;
				return;
			}
			if (inst != null && instArray[i] != null && StringUtils.defaultString(instArray[i].getDisplayName()).compareTo((inst.getDisplayName() == null ? "" : inst.getDisplayName())) > 0) {
				for (int j = i; j <= index; j++) {
					swapInst = instArray[j];
					instArray[j] = targetInst;
					targetInst = swapInst;
				}
				return;
			}
		}
	}

	public static void main(String[] args) {
		String attrId = "属性Id";
		String attrCode = "属性Code";
		String referTargetIds = "引用目标配置项id";
		System.out.println('(' + attrCode + " in (select distinct id from res_reference where attr_id='" + attrId + "' and targetId in('" + referTargetIds.replaceAll(",", "','") + "')))");
	}

	public String getCode() {
		return "refer";
	}

	/**
	 * Goes through loadFromService to loadFromSource with the "displayText" type, so it gives the
	 * same comma-joined names as parseDisplayValue.
	 */
	public String getDisplayText(AttributeParamSet param, Object value) {
		if (value == null)
			return "";
		Object result = loadFromService(param, value, "displayText");
		if (result == null)
			return "";
		return (String) result;
	}

	public Object loadFromService(AttributeParamSet param, Object value, String type) {
		return loadFromSource(param, value, type);
	}

	public void setService(CMDBModelService modelService, CMDBDataService dataService) {
		this.modelService = modelService;
		this.dataService = dataService;
	}

	public String getDBDataType(AttributeParamSet param) {
		// Returns a fixed column type, unlike getDbDataType, which uses the configured length.
		return "varchar2(36)";
	}

	private BeanConverter converter = null;

	/**
	 * Built once on first use; a setService call after that does not rebuild it.
	 */
	private BeanConverter getConverter() {
		if (converter == null) {
			if (modelService != null) {
				converter = new BeanConverter(new ModelChecker(modelService));
			} else {
				converter = new BeanConverter(new ModelChecker(CMDBServiceFactory.getDefault().getModelService()));
			}
		}
		return converter;
	}

	/**
	 * "full" converts the loaded instances into API instances and returns null when none loaded;
	 * "displayText" returns the joined names; any other type throws IllegalParameterException.
	 */
	public Object loadFromSource(AttributeParamSet param, Object value, String type) {
		if (value == null || "".equals(value))
			return null;
		if ("full".equals(type)) {
			Instance[] instances = parseTargetValue(null, value);
			if (instances == null || instances.length == 0)
				return null;
			List<com.callaria.cmdb.api.data.Instance> apiInstance = new ArrayList<com.callaria.cmdb.api.data.Instance>();
			for (Instance inst : instances) {
				if (inst != null) {
					apiInstance.add(getConverter().toInstance(inst));
				}
			}
			if (apiInstance.size() == 0)
				return null;
			return apiInstance.toArray(new com.callaria.cmdb.api.data.Instance[0]);
		} else if ("displayText".equals(type))
			return parseDisplayValue(null, value);
		else {
			throw new IllegalParameterException("不识别的加载类型：" + type);
		}
	}

}
