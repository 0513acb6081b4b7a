/*
 * Gives thin iBatis access to reference configuration entries. Insert and query take a
 * ReferenceConf, while delete takes only an attribute ID string as its parameter.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.coredb.dao.ReferenceConfDao;
import com.callaria.coredb.entity.ReferenceConf;

import java.util.List;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisReferenceConfDao extends SqlMapClientDaoSupport implements ReferenceConfDao {

	//配置文件用的前缀
	public static final String NAME_SPACE = "instance.referenceConf."; 
	
	/* (non-Javadoc)
	 * @see com.callaria.coredb.dao.ReferenceConfDao#insertReferenceConf(com.callaria.coredb.entity.ReferenceConf)
	 */
	public void insertReferenceConf(ReferenceConf referenceConf) {
		// The whole entity is passed as the statement parameter; no ID is generated here.
		this.getSqlMapClientTemplate().insert(NAME_SPACE + "insertRefConf", referenceConf);
	}

	/* (non-Javadoc)
	 * @see com.callaria.coredb.dao.ReferenceConfDao#deleteReferenceConf(java.lang.String)
	 */
	public void deleteReferenceConf(String attrId) { 
		// Deletion is keyed on the attribute ID alone, not on a full ReferenceConf condition.
		this.getSqlMapClientTemplate().delete(NAME_SPACE + "deleteRefConf", attrId);
	}

	/* (non-Javadoc)
	 * @see com.callaria.coredb.dao.ReferenceConfDao#selectReferenceConf(com.callaria.coredb.entity.ReferenceConf)
	 */
	@SuppressWarnings("unchecked")
	public List<ReferenceConf> selectReferenceConf(ReferenceConf refConf) { 
		// The same condition object serves as the query parameter; the returned list holds
		// whatever rows the statement maps.
		return this.getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectRefConf", refConf);
	}

}
