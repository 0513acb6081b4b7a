/*
 * An ordered list of relationships whose backing list is created on the first add. Every lookup
 * and removal selects entries by comparing each relationship's template code with the given type.
 * Before any add, the queries return null or zero, and removal does nothing.
 */
package com.callaria.cmdb.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 关系容器类
 */
public class RelationshipList implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Relationship> relationships;

	/**
	 * 添加关系
	 * 
	 * @param relationship
	 *            关系
	 */
	public void add(Relationship relationship) {
		if (relationships == null)
			relationships = new ArrayList<Relationship>();
		relationships.add(relationship);
	}

	/**
	 * 获取某个关系（如果存在多个此类关系则返回其中第一个）
	 * 
	 * @param relationshipTypeId
	 *            关系类型ID
	 * @return 关系，如果未找到返回null
	 */
	public Relationship getFirstByTypeId(String relationshipTypeId) {
		if (relationships == null)
			return null;
		for (Relationship relationship : relationships) {
			// Each stored relationship needs a template code, because equals is called on it and
			// not on the argument.
			if (relationship.getTemplateCode().equals(relationshipTypeId))
				return relationship;
		}
		return null;
	}

	/**
	 * 获取该关系类型的所有关系
	 * 
	 * @param relationshipTypeId
	 *            关系类型ID
	 * @return 关系，如果未找到返回null
	 */
	public Relationship[] getAllByTypeId(String relationshipTypeId) {
		if (relationships == null)
			return null;
		final List<Relationship> result = new ArrayList<Relationship>(relationships.size());
		for (Relationship relationship : relationships) {
			if (relationship.getTemplateCode().equals(relationshipTypeId))
				result.add(relationship);
		}
		// When nothing matches the result is null rather than an empty array, so callers must
		// check for null.
		if (result.size() == 0)
			return null;
		else
			return result.toArray(new Relationship[0]);
	}

	/**
	 * 清除所有关系
	 */
	public void clear() {
		if (relationships == null)
			return;
		relationships.clear();
	}

	/**
	 * 获取关系的个数
	 */
	public int size() {
		if (relationships == null)
			return 0;
		return relationships.size();
	}

	public Relationship get(int index) {
		// Going through size() keeps the check valid before the first add, when the list is still
		// null and the bound is 0.
		if (index >= 0 && index < size())
			return relationships.get(index);
		throw new IndexOutOfBoundsException(String.format("访问无效的数组下标[%d]，当前数组长度[%d]", index, size()));
	}

	/**
	 * 删除该关系类型的所有关系
	 * 
	 * @param relationshipTypeId
	 *            关系类型ID
	 */
	public void removeAllByTypeId(String relationshipTypeId) {
		if (relationships == null)
			return;
		final List<Relationship> result = new ArrayList<Relationship>(relationships.size());
		for (Relationship relationship : relationships) {
			if (relationship.getTemplateCode().equals(relationshipTypeId))
				result.add(relationship);
		}
		// removeAll matches through BaseObject.equals, so any other entry that shares a non-null
		// id with a collected one is removed as well.
		relationships.removeAll(result);
	}

}
