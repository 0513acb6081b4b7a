/*
 * Holds two lookup tables keyed by reference code: one maps to a relationship type code, the other
 * to a display name. Each table comes from a configured setting of semicolon-separated code=value
 * pairs with built-in defaults, and lookups ignore the case of the code. A single shared instance
 * is available through getDefault.
 */
package com.callaria.cmdb.api.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 引用关系映射，有些对象属性字段内含了引用类型标识字段，根据引用类型将属性字段转换为对应关系
 */

public class ReferenceMap {
	private final static Log logger = LogFactory.getLog(ReferenceMap.class);

	private static volatile ReferenceMap instance;

	public static ReferenceMap getDefault() {
		if (instance == null)
			synchronized (ReferenceMap.class) {
				if (instance == null)
					instance = new ReferenceMap();
			}
		return instance;
	}


	// 关系映射：引用编号 -> 关系类型编号
	private Map<String, String> relationshipTypeCodeMap =
			loadProperty(
					"coredb.referMap",
					"belongto=ComponentOf;belongToDevice=ComponentOf;db=ComponentOf;downlinkDevice=DownlinkTo;downlinkInterface=DownlinkTo;downlinkPort=DownlinkTo;installedIn=RunningOn;mw=ComponentOf;os=RunningOn;uplinkDevice=UplinkTo;uplinkInterface=UplinkTo;uplinkPort=UplinkTo;virtualCluster=VirtualizedBy");

	// 关系映射：引用编号 -> 引用名称
	private Map<String, String> referenceNameMap;

	/**
	 * The field initializer has already filled the relationship map when this constructor runs, so
	 * that map can be logged first.
	 */
	public ReferenceMap() {
		if (logger.isDebugEnabled())
			logger.debug(String.format("加载引用对关系的映射[%s]", relationshipTypeCodeMap));

		referenceNameMap= loadProperty("coredb.referMapName", "belongto=属于;belongToDevice=所属设备;db=数据库;downlinkDevice=下联设备;downlinkInterface=下联端口;downlinkPort=下联端口;installedIn=安装于;mw=中间件;os=操作系统;uplinkDevice=上联设备;uplinkInterface=上联端口;uplinkPort=上联端口;virtualCluster=虚拟化");
		if (logger.isDebugEnabled())
			logger.debug(String.format("加载引用对属性名的映射[%s]", referenceNameMap));
	}

	private static Map<String, String>	 loadProperty(String name, String defValue){
		Map<String, String> result = new HashMap<String, String>();
		String text = SystemProperties.getString(name, defValue);
		// Entries without exactly one '=' are skipped silently. Keys are lowercased and values
		// kept, so installedIn=RunningOn is stored as installedin mapped to RunningOn.
		String[] items = text.split(";");
		for (String item : items) {
			String[] fields = item.split("=");
			if (fields.length != 2)
				continue;
			result.put(fields[0].toLowerCase(), fields[1]);
		}
		return result;
	}



	/**
	 * Returns the internal map itself, keyed by lowercased codes.
	 */
	public Map<String, String> getReferRelationshipMap() {
		return relationshipTypeCodeMap;
	}

	/**
	 * 获取指定引用类型对应的关系类型
	 * 
	 * @param referenceCode
	 *            引用类编号
	 * @return 关系类型编号
	 */
	public String getRelationshipTypeCode(String referenceCode) {
		if (relationshipTypeCodeMap == null)
			return null;
		// referenceCode must be non-null. With the default setting, UPLINKPORT and uplinkPort both
		// resolve to UplinkTo.
		return relationshipTypeCodeMap.get(referenceCode.toLowerCase());
	}


	/**
	 * 指定引用类型对应的属性名称
	 *
	 * @param referenceCode
	 *            引用类编号
	 * @return 属性名称
	 */
	public String getReferenceName(String referenceCode){
		if (referenceNameMap == null)
			return null;
		return referenceNameMap.get(referenceCode.toLowerCase());
	}
}
