/*
 * Stores links between processes and configuration items through iBatis statements in one
 * namespace. Each method passes the entity or condition straight to a single statement.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.common.util.UUID;
import com.callaria.coredb.dao.ProcCIRelateDao;
import com.callaria.coredb.entity.ProcCIRelate;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisProcCIRelateDao extends SqlMapClientDaoSupport implements ProcCIRelateDao{

	//配置文件用的前缀
	public static final String NAME_SPACE = "coredb.procCIRelate."; 

	public boolean deleteRelate(ProcCIRelate cond) {
		int c = getSqlMapClientTemplate().delete(NAME_SPACE + "deleteRelate", cond);
		// Returns true when at least one row matched the condition, and false otherwise.
		if(c > 0){
			return true;
		}else{
			return false;
		}	
	}

	public ProcCIRelate insertRelate(ProcCIRelate relate) {

		// A missing ID is filled with a fresh UUID before the write. The same object is returned,
		// so the caller sees the ID.
		if(StringUtils.isEmpty(relate.getId())){
			relate.setId(UUID.getUUID());
		}
		getSqlMapClientTemplate().delete(NAME_SPACE + "insertRelate", relate);
		return relate;
	}
	
	public List<ProcCIRelate> queryRelate(ProcCIRelate cond) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectRelate", cond);
	}

	public void updateRelate(ProcCIRelate relate) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateRelate", relate);
	}

}
