/*
 * Reads and writes references between configuration-item instances, their mapping rows and their
 * reference types, through iBatis statements in one namespace. Inserting a new reference also
 * records a mapping row that ties the reference ID to a separately generated ID, the source
 * attribute and the source instance. The other methods pass an entity, an ID or a small parameter
 * map to a single statement. Generated IDs come from the shared UUID utility.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.common.util.UUID;
import com.callaria.coredb.dao.ReferenceDao;
import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.entity.impl.ReferenceMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisReferenceDao extends SqlMapClientDaoSupport implements ReferenceDao {

	// 配置文件用的前缀
	public static final String NAME_SPACE = "instance.reference.";

	public void deleteReference(String id) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteReferenceById", id);
	}

	public String insertReference(ReferenceDataValue ref) {
		
		// Only a reference without an ID gets a mapping row. A reference that already has an ID
		// skips the mapping and is only inserted.
		if(StringUtils.isEmpty(ref.getId())){   //如果Id为空,则表示是添加一条新记录
			ref.setId(UUID.getUUID());  //新的引用ID
			ReferenceMapping referenceMapping = new ReferenceMapping();
			referenceMapping.setRealReferenceId(ref.getId());   //引用ID
			referenceMapping.setAuditedReferenceId(UUID.getUUID()); //另行生成的唯一UUID
			referenceMapping.setAttrId(ref.getSrcAttrId());  //属性ID
			referenceMapping.setCiId(ref.getSourceId());   //源实例ID
			// The mapping row is written before the reference itself, so it already exists when
			// the reference insert runs.
			getSqlMapClientTemplate().insert(NAME_SPACE + "insertReferenceMapping", referenceMapping);
		}
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertReference", ref);
		
		return ref.getId();   //引用ID
	}

	public List<ReferenceDataValue> selectReferenceById(String refId) {
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectReferenceById", refId);
	}

	public List<ReferenceDataValue> selectReference(ReferenceDataValue ref) {
		// Matches by the fields of the given reference, unlike selectReferenceById, which takes
		// only an ID.
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectReferenceByCondition", ref);
	}
	
	
	public List<ReferenceDataValue> selectRealReference(ReferenceDataValue ref) {
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectRealReferenceByCondition", ref);
	}

	public void deleteReferenceType(String id) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteReferenceType", id);
	}

	public void insertReferenceType(ReferType referenceType) {
		// As in insertReference, a missing ID gets a fresh UUID, which stays on the caller's
		// object.
		if(StringUtils.isEmpty(referenceType.getId())){
			referenceType.setId(UUID.getUUID());
		}
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertReferenceType", referenceType);
	}

	public List<ReferType> selectReferenceType(ReferType referenceType) {
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectReferenceType", referenceType);
	}

	public void updateReferType(ReferType referType) {
		this.getSqlMapClientTemplate().update(
				NAME_SPACE + "updateReferenceType", referType);

	}

	@Override
	public void deleteReference(ReferenceDataValue ref) {
		this.getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteReferenceByCondition", ref);
		
	}

	public List<ReferenceDataValue> selectRealReferenceOfR2N(ReferenceDataValue ref) {
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectRealReferenceOfR2N", ref);
	}
	
	public List<ReferenceDataValue> selectRealReferenceOfN2R(ReferenceDataValue ref) {
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectRealReferenceOfN2R", ref);
	}

	@Override
	public List<ReferenceDataValue> selectBadReverseReferenceAfterTransfer(String instanceId, String targetTempletid) {
		// Both values are passed in one map under the key names the statement reads.
		Map map = new HashMap();
		map.put("instanceId", instanceId);
		map.put("targetTempletId", targetTempletid);
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectBadReferenceAfeterTransfer", map);
	}

	@Override
	public void deleteRealReference(ReferenceDataValue ref) {
		this.getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteRealReferenceByCondition", ref);
		
	}

	@Override
	public List<ReferenceMapping> selectReferenceMapping(ReferenceMapping referenceMapping) {
		return this.getSqlMapClientTemplate()
				.queryForList(NAME_SPACE + "selectReferenceMapping", referenceMapping);
	}

	@Override
	public void deleteReferenceMapping(ReferenceMapping referenceMapping) {
		// A null mapping is ignored instead of running a delete with no condition.
		if(referenceMapping == null){
			return;
		}
		this.getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteReferenceMapping", referenceMapping);
		
	}

	@Override
	public void updateReverseRefWhenInstIdChanged(String oldInstId,
			String newInstId) {
		// The old and new instance IDs go into one map, so a single update statement rewrites the
		// reverse references.
		Map<String,String> map = new HashMap<String,String>();
		map.put("oldInstId", oldInstId);
		map.put("newInstId", newInstId);
		this.getSqlMapClientTemplate().update(
				NAME_SPACE + "updateReverseRefWhenInstIdChanged", map);
		
	}

}
