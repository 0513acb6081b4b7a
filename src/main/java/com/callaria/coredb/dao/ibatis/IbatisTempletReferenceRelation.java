/*
 * Turns rows of template relation configuration into a key/value map and loads instances picked by
 * a caller-supplied subquery, both through statements in the "instance.templateRelation."
 * namespace.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.coredb.dao.TempletReferenceRelationDao;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.TemepletReferenceRelation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisTempletReferenceRelation extends SqlMapClientDaoSupport implements
		TempletReferenceRelationDao {
	public final String NAME_SPACE = "instance.templateRelation.";
	
	//获取模型间关系的配置信息
	@SuppressWarnings("unchecked")
	public Map<String, String> getTemplateRelations()
	{
		List<TemepletReferenceRelation> relations = getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectTemplateRelation");
		Map<String, String> relationMap = new HashMap<String, String>();
		// An empty result gives an empty map; rows sharing a key overwrite one another, so the
		// last row read wins.
		for (TemepletReferenceRelation tmpRelation : relations)
		{
			relationMap.put(tmpRelation.getKey(), tmpRelation.getValue());
		}
		return relationMap;
	}

	//通过给定的子查询，获取其关联的instance对象信息
	@SuppressWarnings("unchecked")
	public List<Instance> getAssociatedInstance(String value) {
		// The caller's text is embedded verbatim as an inner subquery, e.g. "select id from x"
		// becomes "select * from res_object where id in (select id from (select id from x))", and
		// that full SQL string is the statement parameter.
		value = "select * from res_object where id in (select id from ("+value+"))";
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAssociatedInstance", value);
	}
}
