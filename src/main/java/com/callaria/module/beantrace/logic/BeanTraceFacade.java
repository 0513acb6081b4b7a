/*
 * Records versions of Traceable objects as snapshots of their properties, and reads, withdraws or
 * deletes them through BeanTraceDao. recordTracedResult flattens a bean's simple, composite and
 * dynamic properties into rows linked by parentId and compIndex, and getTracedHistory rebuilds the
 * same tree from those rows. BeanTraceSupport objects registered per bean type through setSupports
 * are told when versions are withdrawn or deleted. The DAO must be injected before any call, and
 * supports registered before deleteTracedResult if notification is wanted.
 */
package com.callaria.module.beantrace.logic;

import com.callaria.common.util.UUID;
import com.callaria.module.beantrace.bean.Information4Trace;
import com.callaria.module.beantrace.bean.PropertyTraced;
import com.callaria.module.beantrace.bean.Traceable;
import com.callaria.module.beantrace.bean.TracedResult;
import com.callaria.module.beantrace.dao.BeanTraceDao;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对象的版本追踪：记录版本（对象属性的快照）、生成版本号、查询和删除版本历史。
 */
public class BeanTraceFacade {
	private static final transient Log logger = LogFactory.getLog(BeanTraceFacade.class);

	private BeanTraceDao beanTraceDao;

	public void setBeanTraceDao(BeanTraceDao beanTraceDao) {
		this.beanTraceDao = beanTraceDao;
	}

	/**
	 * 对象类型到其支持者
	 */
	private Map<String, BeanTraceSupport> supports = new HashMap<String, BeanTraceSupport>();

	/**
	 * 登记各类型对象的支持者
	 */
	public void setSupports(List<BeanTraceSupport> list) {
		// Builds a fresh map and swaps it in, so each call replaces all earlier registrations; if
		// two supports report the same bean type, the later one in the list wins.
		Map<String, BeanTraceSupport> map = new HashMap<String, BeanTraceSupport>();
		for (BeanTraceSupport support : list)
			map.put(support.getBeanType(), support);
		supports = map;
	}

	/**
	 * 对象的下一个版本号：已用过的数字版本号的最大值加一，从"1"开始
	 */
	public String getNextVersion(String beanType, String beanId) {
		TracedResult cond = new TracedResult();
		cond.setBeanType(beanType);
		cond.setBeanId(beanId);
		long max = 0;
		// Versions that are null or not numeric throw inside the try and are skipped: "1", "3" and
		// "v2" give max 3 and the result "4"; with no versions the result is "1".
		for (String version : beanTraceDao.queryVersions(cond)) {
			try {
				max = Math.max(max, Long.parseLong(version.trim()));
			} catch (Exception e) {
				// 非数字的版本号不参与计算
			}
		}
		return String.valueOf(max + 1);
	}

	/**
	 * 记录对象的一个版本：保存其可读写的简单属性、组合属性和动态属性。未指定版本号时生成下一个版本号。
	 */
	public void recordTracedResult(Traceable bean, Information4Trace info) {
		TracedResult result = new TracedResult();
		result.setId(UUID.getUUID());
		result.setBeanType(bean.getBeanType());
		result.setBeanId(bean.getBeanId());
		// Only a null version triggers generation; any given version is stored unchanged, even if
		// already used.
		result.setVersion(info.getVersion() == null ? getNextVersion(bean.getBeanType(), bean.getBeanId()) : info
				.getVersion());
		result.setOperType(info.getOperType());
		result.setAuditorId(info.getAuditorId());
		result.setAuditorName(info.getAuditorName());
		result.setRecorderId(info.getRecorderId());
		result.setRecorderName(info.getRecorderName());
		result.setTrunkType(info.getTrunkType());
		result.setTrunkId(info.getTrunkId());
		result.setRecordTime(new Date());
		result.setStatus(TracedResult.STATUS_ACTIVE);

		List<PropertyTraced> props = new ArrayList<PropertyTraced>();
		// Simple properties come first, then composite, then dynamic ones, which fixes their
		// propOrder; any failure while collecting them is wrapped in a RuntimeException naming the
		// bean type and id.
		try {
			props.addAll(getSimpleProps(bean));
			props.addAll(bean.getCompositeProps());
			props.addAll(bean.getTracedDynaProperties());
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取对象[%s:%s]的追踪属性失败！", bean.getBeanType(), bean.getBeanId()), e);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// One counter for the whole version, so sub-property rows are numbered right after their
		// parent: a parent at 0 with two groups of two gives its subs 1 to 4 and the next
		// top-level property 5.
		int order = 0;
		for (PropertyTraced prop : props) {
			String propId = addRow(rows, result.getId(), null, null, order++, prop);
			// Counts groups within one parent and restarts at 0 for each parent; getTracedHistory
			// uses it to put sub-properties back into the same group.
			int compIndex = 0;
			for (PropertyTraced.CompositeProperty comp : prop.getComposites()) {
				for (PropertyTraced sub : comp.getProperties())
					addRow(rows, result.getId(), propId, compIndex, order++, sub);
				compIndex++;
			}
		}
		// The version row goes in before its property rows, which point to it through resultId.
		beanTraceDao.insertTracedResult(result);
		beanTraceDao.insertTracedProperties(rows);
		if (logger.isDebugEnabled())
			logger.debug(String.format("已记录对象[%s:%s]的版本%s", result.getBeanType(), result.getBeanId(), result.getVersion()));
	}

	/**
	 * Builds one property row under a fresh UUID and returns that id, which sub-property rows
	 * carry as parentId; top-level rows pass null for parentId and compIndex. Only top-level
	 * properties have their groups walked, so rows nest one level deep.
	 */
	private String addRow(List<Map<String, Object>> rows, String resultId, String parentId, Integer compIndex, int order,
			PropertyTraced prop) {
		Map<String, Object> row = new HashMap<String, Object>();
		String id = UUID.getUUID();
		row.put("id", id);
		row.put("resultId", resultId);
		row.put("parentId", parentId);
		row.put("compIndex", compIndex);
		row.put("propOrder", order);
		row.put("name", prop.getName());
		row.put("label", prop.getLabel());
		// Stored as text through getValueAsString, so a Date is kept as "yyyy-MM-dd HH:mm:ss" and
		// reads back from history as that string.
		row.put("value", prop.getValueAsString());
		row.put("displayValue", prop.getDisplayValue());
		// Stored as 1 or 0; getTracedHistory reads 1 back as true.
		row.put("dynamic", prop.isDynamic() ? 1 : 0);
		rows.add(row);
		return id;
	}

	/**
	 * 对象可读写的简单类型属性，显示值由对象给出
	 */
	private List<PropertyTraced> getSimpleProps(Traceable bean) {
		List<PropertyTraced> props = new ArrayList<PropertyTraced>();
		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(bean)) {
			// Needs both a getter and a setter and a simple type, which leaves out read-only
			// properties such as getClass.
			if (pd.getReadMethod() == null || pd.getWriteMethod() == null || !isSimpleType(pd.getPropertyType()))
				continue;
			Object value;
			try {
				value = PropertyUtils.getSimpleProperty(bean, pd.getName());
			} catch (Exception e) {
				if (logger.isDebugEnabled())
					logger.debug(String.format("读取属性%s失败，不记录该属性。", pd.getName()), e);
				// A property whose getter throws is skipped and logged at debug level only, so one
				// bad getter does not stop the version.
				continue;
			}
			PropertyTraced prop = new PropertyTraced();
			prop.setName(pd.getName());
			// The property name also serves as its label.
			prop.setLabel(pd.getName());
			prop.setValue(value);
			Object display = bean.getDisplayValue(pd.getName(), value);
			// A null display or the very same value object falls back to getValueAsString;
			// anything else uses its toString, for example a status 1 that the bean displays as
			// "Active".
			prop.setDisplayValue(display == null || display == value ? prop.getValueAsString() : display.toString());
			props.add(prop);
		}
		return props;
	}

	private static boolean isSimpleType(Class<?> type) {
		// Accepts primitives, String, any Number subtype, Boolean, Character and Date or its
		// subclasses; arrays, collections and other beans are not captured here.
		return type != null
				&& (type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
						|| type == Boolean.class || type == Character.class || Date.class.isAssignableFrom(type));
	}

	/**
	 * 对象的版本历史，按记录时间排序，含各版本的属性
	 * 
	 * @param flag 版本状态，如"A"（有效），为空时返回全部
	 */
	public List<TracedResult> getTracedHistory(String beanType, String beanId, String flag) {
		TracedResult cond = new TracedResult();
		cond.setBeanType(beanType);
		cond.setBeanId(beanId);
		// An empty flag means no status filter, so both active and withdrawn versions are
		// returned.
		cond.setStatus(StringUtils.isEmpty(flag) ? null : flag);
		List<TracedResult> results = beanTraceDao.queryTracedResults(cond);
		// Returns the empty list at once and skips the property query.
		if (results.isEmpty())
			return results;
		// Lets each property row be attached to its version by resultId.
		Map<String, TracedResult> resultMap = new HashMap<String, TracedResult>();
		for (TracedResult result : results)
			resultMap.put(result.getId(), result);
		// 组合属性行id到其各组子属性
		Map<String, PropertyTraced> propMap = new HashMap<String, PropertyTraced>();
		// Relies on rows ordered by version and propOrder, so a composite parent row arrives
		// before its sub-rows; a sub-row whose parent is not yet in propMap is dropped.
		for (Map<String, Object> row : beanTraceDao.queryTracedProperties(cond)) {
			TracedResult result = resultMap.get(row.get("resultId"));
			// Rows belonging to versions not in results are ignored.
			if (result == null)
				continue;
			PropertyTraced prop = new PropertyTraced();
			prop.setName((String) row.get("name"));
			prop.setLabel((String) row.get("label"));
			prop.setValue(row.get("value"));
			prop.setDisplayValue((String) row.get("displayValue"));
			// The dynamic column is read as a Number; null counts as false.
			prop.setDynamic(row.get("dynamic") != null && ((Number) row.get("dynamic")).intValue() == 1);
			// Every row is registered under its own id, so any row can later serve as a parent.
			propMap.put((String) row.get("id"), prop);
			String parentId = (String) row.get("parentId");
			if (parentId == null) {
				result.getProperties().add(prop);
			} else {
				PropertyTraced parent = propMap.get(parentId);
				if (parent == null)
					continue;
				// Missing groups are created up to compIndex: compIndex 2 on a parent with no
				// groups creates three groups and adds the property to the third.
				int compIndex = ((Number) row.get("compIndex")).intValue();
				while (parent.getComposites().size() <= compIndex)
					parent.addComposite(new PropertyTraced.CompositeProperty());
				parent.getComposites().get(compIndex).addProperty(prop);
			}
		}
		return results;
	}

	/**
	 * 删除符合条件的版本
	 * 
	 * @param cond 条件：id、beanType、beanId、version、trunkType、trunkId、status中非空的项，须含id、beanId或trunkId
	 * @param physical true为从数据库中删除版本及其属性，false为将版本标记为已撤销
	 * @param notify 是否通知对象类型的支持者（BeanTraceSupport.onRestractTracedResult）
	 */
	public void deleteTracedResult(TracedResult cond, boolean physical, boolean notify) {
		// At least one of id, beanId or trunkId is required, so a condition with only beanType or
		// status cannot reach every object's versions.
		if (StringUtils.isEmpty(cond.getId()) && StringUtils.isEmpty(cond.getBeanId())
				&& StringUtils.isEmpty(cond.getTrunkId()))
			throw new IllegalArgumentException("删除版本追踪记录时，须指定id、beanId或trunkId！");
		// The matching versions are loaded first, both to return early when nothing matches and to
		// know which ones to notify after deleting.
		List<TracedResult> results = beanTraceDao.queryTracedResults(cond);
		if (results.isEmpty())
			return;
		if (physical) {
			// Physical deletion reuses the condition rather than the loaded list, removing
			// versions and their property rows.
			beanTraceDao.deleteTracedResults(cond);
		} else {
			// Withdrawal keeps the rows and updates each matched version's status to
			// STATUS_RESTRACTED one at a time.
			for (TracedResult result : results) {
				result.setStatus(TracedResult.STATUS_RESTRACTED);
				beanTraceDao.updateTracedResultStatus(result);
			}
		}
		if (notify) {
			// Each affected version is reported to the support of its own bean type; types without
			// a registered support are skipped.
			for (TracedResult result : results) {
				BeanTraceSupport support = supports.get(result.getBeanType());
				if (support != null)
					support.onRestractTracedResult(result.getBeanId(), result.getVersion());
			}
		}
	}
}
