/*
 * Caches Templet objects in three HashMaps keyed by id, code and path. Each write puts the same
 * instance under all three keys, so a change made through one map's value is seen through the
 * others. Lookups return deep clones, while getCatchMap hands out the live maps for callers that
 * must change cached entries directly. Nothing here is synchronized.
 */
package com.callaria.coredb.cache.entity;

import com.callaria.coredb.entity.Templet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 配置项类型缓存
 * 
 */
public class TempletCache {
	private final static transient Log logger = LogFactory
			.getLog(TempletCache.class);
	Map<String, Templet> templetIdMap = new HashMap<String, Templet>();
	Map<String, Templet> templetCodeMap = new HashMap<String, Templet>();
	Map<String, Templet> templetPathMap = new HashMap<String, Templet>();

	/**
	 * Returns a deep clone, so callers can change the result without touching the cached entry; an
	 * unknown code, or a clone failure (which is logged), yields null.
	 */
	public Templet getTempletByCode(String templetCode) {
		Templet t = null;
		try {
			Templet templet = templetCodeMap.get(templetCode);
			if(templet != null){
				t = templet.deepClone();
			}
		} catch (CloneNotSupportedException e) {
			logger.warn("克隆配置项类型出错！");
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
		}
		return t;
	}

	public Templet getTempletById(String templetId) {
		Templet t = null;
		try {
			Templet templet = templetIdMap.get(templetId);
			if(templet != null){
				t = templet.deepClone();
			}
		} catch (CloneNotSupportedException e) {
			logger.warn("克隆配置项类型出错！");
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
		}
		return t;
	}

	public Templet getTempletByPath(String templetPath) {
		Templet t = null;
        try {
        	Templet templet = templetPathMap.get(templetPath);
        	if(templet != null){
        		t = templet.deepClone();
        	}
        } catch (CloneNotSupportedException e) {
            logger.warn("克隆配置项类型出错！");
            if (logger.isDebugEnabled()) {
                logger.debug(e);
            }
        }
		return t;
	}

	/**
	 * Puts the templet under its current keys only; entries under an old code or path stay in
	 * place, so a caller that renames must remove them itself.
	 */
	public void updateTemplet(Templet templet) {
		if (templet == null) {
			return;
		}
		templetIdMap.put(templet.getId(), templet);
		templetCodeMap.put(templet.getCode(), templet);
		templetPathMap.put(templet.getPath(), templet);
	}

	public void addTemplet(Templet templet) {
		templetIdMap.put(templet.getId(), templet);
		templetCodeMap.put(templet.getCode(), templet);
		templetPathMap.put(templet.getPath(), templet);
	}

	/**
	 * Removes by the id, code and path the given object carries now, so these must match the keys
	 * it was stored under.
	 */
	public void deleteTemplet(Templet templet) {
		templetIdMap.remove(templet.getId());
		templetCodeMap.remove(templet.getCode());
		templetPathMap.remove(templet.getPath());
	}

	/**
	 * Returns the live backing map, not a copy; an unrecognised type gets an immutable empty map.
	 */
	public Map<String, Templet> getCatchMap(String type) {
		if ("pathMap".equals(type))
			return templetPathMap;
		if ("idMap".equals(type))
			return templetIdMap;
		if ("codeMap".equals(type))
			return templetCodeMap;
		return Collections.emptyMap();
	}
}
