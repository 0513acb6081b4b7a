/*
 * Holds two lists of relationship type codes, one for impact flowing from source to target and one
 * from target to source, each read from a system property with a built-in default when the object
 * is created. getDefault lazily creates one shared instance.
 */
package com.callaria.cmdb.impl.logic;

import com.callaria.cmdb.api.util.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 影响关系参数：哪些关系类型的影响方向是从源到目标，哪些是从目标到源
 */
public class ImpactRelationshipParams {
	private final static Log logger = LogFactory.getLog(ImpactRelationshipParams.class);

	/**
	 * Volatile for the double-checked locking in getDefault.
	 */
	private static volatile ImpactRelationshipParams instance;

	public static ImpactRelationshipParams getDefault() {
		if (instance == null)
			synchronized (ImpactRelationshipParams.class) {
				if (instance == null)
					instance = new ImpactRelationshipParams();
			}
		return instance;
	}

	// 影响方向为源到目标的关系类型编号
	private String[] srcToDestTypeCode = loadProperty("coredb.impact.srcToDest", "ComponentOf;RunningOn");

	// 影响方向为目标到源的关系类型编号
	private String[] destToSrcTypeCode = loadProperty("coredb.impact.destToSrc", "Use");

	public ImpactRelationshipParams() {
		if (logger.isDebugEnabled())
			logger.debug(String.format("加载影响关系类型[源->目标：%s 目标->源：%s]", 
					Arrays.toString(srcToDestTypeCode), Arrays.toString(destToSrcTypeCode)));
	}

	/**
	 * Codes come from a system property with the built-in default used when it is absent; they
	 * are separated by ";" and blank items are skipped.
	 */
	private static String[] loadProperty(String name, String defValue) {
		List<String> result = new ArrayList<String>();
		String text = SystemProperties.getString(name, defValue);
		// E.g. " ComponentOf; ;RunningOn" splits into three items, and trimming and skipping
		// blanks leaves ComponentOf and RunningOn; an empty property text yields an empty array.
		for (String item : text.split(";")) {
			item = item.trim();
			if (item.length() > 0)
				result.add(item);
		}
		return result.toArray(new String[0]);
	}

	public String[] getSrcToDestTypeCode() {
		return srcToDestTypeCode;
	}

	public String[] getDestToSrcTypeCode() {
		return destToSrcTypeCode;
	}
}
