/*
 * Stores, lists and deletes attribute records through the Spring-supplied iBatis
 * SqlMapClientTemplate, which needs its SqlMapClient set before any call. Each method forms a
 * statement id as NAME_SPACE plus a name and passes its argument through as the parameter object.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.common.util.UUID;
import com.callaria.coredb.dao.AttributeDao;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.ReferenceConf;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisAttributeDao extends SqlMapClientDaoSupport implements AttributeDao {
	public static final String NAME_SPACE = "instance.attribute.";

	public void deleteAttribute(String id) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteAttribute", id);
	}

	public void insertAttribute(Attribute attribute) {
		// isEmpty is true for null or "", so an id set by the caller is kept, and a generated one
		// is written onto the passed object, where the caller can read it after the insert.
		if(StringUtils.isEmpty(attribute.getId()))
			attribute.setId(UUID.getUUID());
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertAttribute", attribute);
	}

	@SuppressWarnings("unchecked")
	public List<Attribute> selectAttribute(Attribute attribute) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAttribute", attribute);
	}

	public void updateAttribute(Attribute attribute) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateAttribute", attribute);
	}

	@SuppressWarnings("unchecked")
	public List<Attribute> selectAttributeByRefConf(ReferenceConf refConf) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAttributeByReferConf", refConf);
	}
}
