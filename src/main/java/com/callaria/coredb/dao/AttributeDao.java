/*
 * Declares attribute storage as whole Attribute objects: insert and update take one, delete takes
 * an attribute id string, and both selects return lists, one keyed by an Attribute and one by a
 * ReferenceConf.
 */
package com.callaria.coredb.dao;

import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.ReferenceConf;

import java.util.List;

/**
 * 属性存储管理器. 屏蔽各种数据库的差异性，为管理控制面提供统一的、跨数据库的访问能力。
 * 该对象不负责监护CMDB的完整性、一致性，仅实现单纯的访问功能。
 */
public interface AttributeDao {

	public void insertAttribute(Attribute attribute);
	
	/**
	 * 查询属性表内容
	 */
	public List<Attribute> selectAttribute(Attribute attribute);
	
	public void updateAttribute(Attribute attribute);
	
	public void deleteAttribute(String attributeId);
	
	public List<Attribute> selectAttributeByRefConf(ReferenceConf referenceConf);
}
