/*
 * Helpers for instance logic. It keeps a per-thread list of ids collected during cascade audits
 * and clones instances. checkChanged merges incoming attribute values into the stored instance and
 * reports what changed. getInstance looks an instance up by id, and setupInstance assigns values
 * by attribute code or by an OGNL path.
 */
package com.callaria.coredb.logic.internal;

import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.datatype.dataTypeTool.AttachedFileDataTypeTool;
import com.callaria.coredb.datatype.impl.AttachFileDataType;
import com.callaria.coredb.datatype.impl.ImageDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.logic.impl.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ognl.Ognl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstanceLogicHelper {
	private static final transient Log logger = LogFactory.getLog(InstanceLogicHelper.class);	
	
	/**
	 * Each thread gets its own list, created lazily on first access; it may contain duplicate ids.
	 */
	private static ThreadLocal<List<String>> cascadeAuditInstance = new ThreadLocal<List<String>>();
	
	public static void addCascadeAuditInstance(String ciId) {
		if (cascadeAuditInstance.get() == null) {
			cascadeAuditInstance.set(new ArrayList<String>());
		}
		cascadeAuditInstance.get().add(ciId);
	}
	
	public static List<String> getCascadeAuditInstance() {
		if (cascadeAuditInstance.get() == null) {
			cascadeAuditInstance.set(new ArrayList<String>());
		}
		return cascadeAuditInstance.get();
	}
	
	public static void clearCascadeAuditInstance() {
		// Setting null makes the next add or get start a fresh empty list.
		cascadeAuditInstance.set(null);
	}
	
	/**
	 * 复制配置项实例。
	 * 
	 * @param instOfDB
	 *            需要复制的配置项实例。
	 * @return 复制得到的配置项实例，复制失败时返回null。
	 */
	public static Instance cloneInstance(Instance instOfDB) {
		try {
			// Any exception is logged and turns into a null return, so callers must check for
			// null.
			return (Instance)instOfDB.clone();
		} catch (Exception e) {
			logger.warn("\u514b\u9686\u914d\u7f6e\u9879\u5b9e\u4f8b\u65f6\u53d1\u751f\u9519\u8bef\uff1a");
			if (logger.isDebugEnabled())
				logger.debug(e);
		}
		return null;
	}
	
	/**
	 * 检查实例是否已修改。
	 */
	static ChangedFlag checkChanged(Instance inst, Instance dbInst) {
		// dbInst must be non-null and is modified in place: it takes the identifier, the data
		// values and, when an update is needed, the change person. The returned flag describes
		// those changes.
		boolean needTrace = false;
		boolean containAttachement = false;
		
		List<Attribute> changedNonePublicAttributeList = new LinkedList<Attribute>();
		List<Attribute> changedPublicAttributeList = new LinkedList<Attribute>();

		if (!inst.isIdentifierAutoGen()
				&& StringUtils.isNotEmpty(inst.getIdentifier())
				&& !inst.getIdentifier().equals(dbInst.getIdentifier())) {
			dbInst.setIdentifier(inst.getIdentifier());
			needTrace = true;
		}

		// Only attributes present on the incoming instance are compared; attributes found only on
		// dbInst are left untouched.
		for (AttributeValue av : inst.getAttributeValues()) {
			AttributeValue dbValue = dbInst.getAttributeValue(av
					.getAttribute().getCode());

			// 如果是附件数据，则检查附件文件是否发生变更。
			DataType dt = av.getAttribute().getDataType();
			// Attachment and image values are compared by the attached-file tool, and a change
			// there sets both the trace and attachment flags.
			if (dt != null
					&& (dt instanceof AttachFileDataType || dt instanceof ImageDataType)) {
				boolean attachedFileChanged = 
					AttachedFileDataTypeTool.checkAttachFileChanged((AbstractDataType) dt, av, dbValue);
				if (attachedFileChanged) {
					if (av.getAttribute().isPublicAttr()) {
						changedPublicAttributeList.add(av.getAttribute());
					} else {
						changedNonePublicAttributeList.add(av.getAttribute());
					}
					containAttachement = true;
					needTrace = true;
				}
			} else if (!(dt instanceof AttachFileDataType)
					&& !(dt instanceof ImageDataType) && !av.equals(dbValue)) {// 否则直接比较值。
				if (logger.isDebugEnabled())
					logger
							.debug(new StringBuilder("Instance Templet->").append(
									dbInst.getTemplet().getId()).append(
									" Instance id->").append(
									dbInst.getId()).append("  \u5c5e\u6027\u7f16\u7801->").append(
									av.getAttribute().getCode()).append(
									"  \u9700\u8981\u503c\u8ddf\u8e2a\u3002").toString());
				needTrace = true;
				if (av.getAttribute().isPublicAttr()) {
					changedPublicAttributeList.add(av.getAttribute());
				} else {
					changedNonePublicAttributeList.add(av.getAttribute());
				}
			}
			// An incoming value with no stored counterpart may still mark the instance as changed,
			// but it is not added to dbInst.
			if (dbValue == null) // 原实例值不存在时跳过；否则用传进来的实例值覆盖它。
				continue;
			// Data values are copied even when they compared equal.
			dbValue.setDataValues(av.getDataValues());
		}
		// 查看修改后的配置项实例是否需要更新。
		ChangedFlag chgFlag = new ChangedFlag(needTrace, containAttachement,
				changedPublicAttributeList, changedNonePublicAttributeList);
		if (chgFlag.needUpdate()) {
			dbInst.setResourceChangePersonId(inst.getResourceChangePersonId());
		}
		return chgFlag;
	}
	
	/**
	 * 根据配置项实例id获取该配置项实例，如果没找到，则返回null。
	 * 
	 * @param instanceDao
	 *            配置项实例访问对象。
	 * @param id
	 *            配置项id。
	 * @return 该id对应的配置项实例或者null。
	 */
	public static Instance getInstance(InstanceDao instanceDao, String id) {
		// A null or blank id returns null without querying the DAO.
		if (Util.isEmpty(id))
			return null;

		// The query bean carries only the id, so the DAO looks the instance up by that field.
		Instance condition = new InstanceBean();
		condition.setId(id);
		return instanceDao.getInstance(condition);
	}
	
	/**
	 * 为配置项实例设置值。如果需要简单实例值，则可以直接传属性编码；如果需要复杂值，则需要为Ognl
	 * 提供访问复杂属性的表达式作为关键字，如"attributeValue.value1.value2"，
	 * 以达到为子属性赋值的目的。如果表达式有误或者为子属性赋值失败，则该属性视为未设置。
	 * 
	 * @param ib 需要更新的配置项实例。
	 * @param vals 需要更新的属性值集合。
	 * @param propMustMatch
	 *            属性必须与配置项实例保持一致，即需要更新的属性Key必须能够设置成功，否则本函数返回false。
	 * @return 是否设置了任何属性。
	 */
	public static boolean setupInstance(Instance ib, Map<String, Object> vals, boolean propMustMatch){
		// A key matching an attribute code sets that attribute's single data value, and any other
		// key goes to OGNL; for example "attributeValue.value1" sets a nested property. When
		// propMustMatch is set, the method returns false at the first failing key. Entries already
		// applied stay applied, and which ones those are depends on the map's iteration order.
		boolean setted = false;
		if (vals != null)
			for (Map.Entry<String, Object> e : vals.entrySet()) {
				// 先用简单方法进行处理。
				AttributeValue av = ib.getAttributeValue(e.getKey());
				if (av != null) {
					av.getDataValue().setValue(e.getValue());
					setted = true;
				} else {
					boolean setSuccess = setProperty(ib, e.getKey(), e.getValue());
					if(propMustMatch && !setSuccess)
						return false;
					if(setSuccess)
						setted = true;
				}
			}
		return setted;
	}
	
	private static boolean setProperty(Object bean, String prop, Object val){
		try{
			// Any exception, including an unparsable expression, is swallowed and reported as
			// false.
			Ognl.setValue(prop, bean, val);
			return true;
		}catch(Exception e){
			return false;
		}
	}
}
