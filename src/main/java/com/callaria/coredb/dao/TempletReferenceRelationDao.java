/*
 * Reads templet relations as a map of String to String and, for one templet id, the Instance
 * objects associated with it.
 */
package com.callaria.coredb.dao;

import com.callaria.coredb.entity.Instance;

import java.util.List;
import java.util.Map;

public interface TempletReferenceRelationDao {

	/**
	 * 获取所有模板关系
	 */
	Map<String, String> getTemplateRelations();

	/**
	 * 获取模板关联的实例
	 */
	List<Instance> getAssociatedInstance(String templetId);
}
