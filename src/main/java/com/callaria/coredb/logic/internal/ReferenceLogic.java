/*
 * Keeps reference values, which link a source instance's attribute to target instances, in two
 * tables: an audited one (selectReference/deleteReference) and a real-time one
 * (selectRealReference/deleteRealReference). The id given to a batch of reference rows is read
 * from the ReferenceMapping row keyed by source instance id and source attribute id, before the
 * rows are deleted or written. Writing audited references first runs cascadeAuditReferTargets,
 * which may push a target's real instance through stableCiLogic.applyInstance. The shared instance
 * from getInstance has no DAOs or logic collaborators until the setters are called, so they must
 * run before any method that touches them.
 */
package com.callaria.coredb.logic.internal;

import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.dao.ReferenceConfDao;
import com.callaria.coredb.dao.ReferenceDao;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.DataValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.entity.impl.ReferenceDataValueImpl;
import com.callaria.coredb.entity.impl.ReferenceMapping;
import com.callaria.coredb.integrity.CascadeAuditMgr;
import com.callaria.coredb.logic.impl.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReferenceLogic {
	private final static transient Log logger = LogFactory
			.getLog(ReferenceLogic.class);
	private static ReferenceLogic referenceLogic;
	private ReferenceDao referenceDao;
	private ReferenceConfDao referenceConfDao;
	private InstanceDao instanceDao;

	private StableCiLogic stableCiLogic;
	private RealTimeCiLogic realTimeCiLogic;

	/**
	 * Creates the shared instance on the first call only; later calls return that same object with
	 * whatever collaborators were set on it.
	 */
	public static ReferenceLogic getInstance() {
		if (referenceLogic == null) {
			referenceLogic = new ReferenceLogic();
		}
		return referenceLogic;
	}

	/**
	 * Builds one value per target id, all sharing attribute, templet and source; for example ids
	 * {"a","b"} give two values with target ids "a" and "b". A null id array yields an empty
	 * array, not null.
	 */
	public static ReferenceDataValue[] convertToReferDataValues(
			String refer_attr_id, String refer_templet_id, String source_ci_id,
			String[] refer_ci_ids) {
		if (refer_ci_ids == null) {
			return new ReferenceDataValueImpl[0];
		}
		ReferenceDataValue[] result = new ReferenceDataValueImpl[refer_ci_ids.length];
		int index = 0;
		for (String refer_ci_id : refer_ci_ids) {
			ReferenceDataValueImpl rdv = new ReferenceDataValueImpl();
			rdv.setAttrId(refer_attr_id);
			rdv.setTypeId(refer_templet_id);
			rdv.setSourceId(source_ci_id);
			rdv.setTargetId(refer_ci_id);
			result[index++] = rdv;
		}
		return result;
	}

	public void setReferenceDao(ReferenceDao referenceDao) {
		this.referenceDao = referenceDao;
	}

	public void setReferenceConfDao(ReferenceConfDao referenceConfDao) {
		this.referenceConfDao = referenceConfDao;
	}

	public void setInstanceDao(InstanceDao instanceDao) {
		this.instanceDao = instanceDao;
	}

	/**
	 * 为稳定实例服务
	 * 
	 * @param stableCiLogic
	 */
	public void setStableCiLogic(StableCiLogic stableCiLogic) {
		this.stableCiLogic = stableCiLogic;
	}

	/**
	 * 为实时实例服务
	 * 
	 * @param realTimeCiLogic
	 */
	public void setRealTimeCiLogic(RealTimeCiLogic realTimeCiLogic) {
		this.realTimeCiLogic = realTimeCiLogic;
	}

	/**
	 * Queries with a value whose only field set is the id, and returns the first match, or null
	 * when the list is empty.
	 */
	public ReferenceDataValue loadReferById(String referId) {
		ReferenceDataValue ref = new ReferenceDataValueImpl();
		ref.setId(referId);
		List<ReferenceDataValue> list = referenceDao.selectReference(ref);
		return (list.size() == 0) ? null : list.get(0);
	}

	/**
	 * Returns null without writing when the array is null or empty, or when no real-time row
	 * matches the first value. Otherwise the audited id from the mapping is stamped on every
	 * value, and each one is written after a cascade audit check.
	 */
	public String insertReference(final ReferenceDataValue[] values) {
		String refId = null;

		if (values == null || values.length == 0) {
			// 清空操作
			return refId;
		}

		// The first value stands for the whole batch here; a matching real-time row must already
		// exist before audited rows are written.
		List<ReferenceDataValue> tempList = referenceDao
				.selectRealReference(values[0]);
		if (tempList == null || tempList.isEmpty()) {
			// 引用错误： 引用中的引用目标对象不存在。	
			logger.error("无法加载旧的引用！引用源Id："
					+ values[0].getSourceId() + "引用属性Id:"
					+ values[0].getAttribute().getId() + "引用目标Id："
					+ values[0].getTargetId());
			return null;
		}	
		ReferenceMapping refMapping = new ReferenceMapping();
		refMapping.setCiId(tempList.get(0).getSourceId());
		refMapping.setAttrId(tempList.get(0).getSrcAttrId());
		List<ReferenceMapping> referMappingList = referenceDao
				.selectReferenceMapping(refMapping);
		if (referMappingList!=null&&!referMappingList.isEmpty() && referMappingList.get(0) != null)
			refId = referMappingList.get(0).getAuditedReferenceId();
		// If an audited row matching the first value already exists, the batch is treated as
		// already stored and only its id is returned.
		List<ReferenceDataValue> testValue = referenceDao.selectReference(values[0]);
		if(testValue!=null&&!testValue.isEmpty()){
			return refId;
		}
		for (ReferenceDataValue value : values) {
			value.setId(refId);
			insertReference(value);
		}

		return refId;
	}

	/**
	 * The mapping's real-time id seeds the chain, and each insert's return value becomes the id of
	 * the next value. For example, with no mapping row the first value is written with a null id;
	 * if the DAO returns "r1", the second value carries "r1".
	 */
	public String insertRealReference(final ReferenceDataValue[] values) {
		String refId = null;

		if (values == null || values.length == 0) {
			// 清空操作
			return refId;
		}
		refId = lookupReferIdByReferenceMapping(values[0],true);
		// A real-time row already matching the first value means the batch is present, so nothing
		// is written.
		ReferenceDataValue judgeValue = getRealReferDataValue(values[0]);
		if (judgeValue!=null){
			return refId;
		}
		for (ReferenceDataValue value : values) {
			value.setId(refId);
			refId = insertRealReference(value);
		}
		return refId;
	}

	/**
	 * Null or empty values return null before anything is deleted, so existing rows stay.
	 * Otherwise the audited id is read, the audited rows for the clean condition's attribute and
	 * source are removed, and each new value is written with that id after its cascade audit
	 * check.
	 */
	public String updateReference(final ReferenceDataValue[] values,
			ReferenceDataValue cleanCondition) {
		String refId = null;

		// 清空
		if (values == null || values.length == 0) {
			return refId;
		}
		refId = deleteReferenceBySourceId(cleanCondition, false);
		for (ReferenceDataValue value : values) {
			value.setId(refId);
			updateReferDataValue(value);
		}
		return refId;
	}

	/**
	 * Same replace-all flow for the real-time table, but without cascade audit, and ids are
	 * chained through each insert's return value as in insertRealReference.
	 */
	public String updateRealReference(final ReferenceDataValue[] values,
			ReferenceDataValue cleanCondition) {
		String refId = null;

		// 清空
		if (values == null || values.length == 0) {
			return refId;
		}
		refId = deleteReferenceBySourceId(cleanCondition, true);
		if (values.length == 0) {
			return null;
		}
		for (ReferenceDataValue value : values) {
			value.setId(refId);
			refId = insertRealReference(value);
		}
		return refId;
	}

	/**
	 * Returns the id of the row matched by the last value. As soon as one value has no match, the
	 * loop stops and the marker "result_not_find" is returned instead. An empty array gives null.
	 */
	public String getReferenceId(final ReferenceDataValue[] values,
			boolean isReal) {
		String refId = null;

		for (ReferenceDataValue value : values) {
			ReferenceDataValue rdv = getReferDataValue(value, isReal);
			if (rdv == null) {
				refId = "result_not_find";
				break;
			}
			refId = rdv.getId();
		}
		return refId;
	}

	/**
	 * Deletes every row in the chosen table that matches both the attribute and the source
	 * instance.
	 */
	public void deleteReferenceBySourceId(final String attrId,
			final String sourceId, boolean isReal) {
		ReferenceDataValueImpl ref = new ReferenceDataValueImpl();
		ref.setAttrId(attrId);
		ref.setSourceId(sourceId);

		if (isReal)
			referenceDao.deleteRealReference(ref);
		else
			referenceDao.deleteReference(ref);
	}

	public List<ReferenceDataValue> selectReference(ReferenceDataValue ref){
		return referenceDao.selectReference(ref);
	}

	public List<ReferenceDataValue> selectRealReference(ReferenceDataValueImpl ref){
		return referenceDao.selectRealReference(ref);
	}

	public List<ReferenceDataValue> selectReference(String referId){
		return referenceDao.selectReferenceById(referId);
	}
	/**
	 * A null condition is passed to the DAO.
	 */
	public List<ReferType> getReferTypes() {
		return referenceDao.selectReferenceType(null);
	}

	public void insertReferenceConf(ReferenceConf refConf) {
		referenceConfDao.insertReferenceConf(refConf);
	}

	public void deleteReferenceConf(String attrId) {
		referenceConfDao.deleteReferenceConf(attrId);
	}

	/**
	 * 删除指定属性（Id）的所有引用值。
	 * 
	 * @param attrId
	 */
	public void deleteReferenceByattrId(String attrId) {
		ReferenceDataValueImpl ref = new ReferenceDataValueImpl();
		ref.setAttrId(attrId);
		referenceDao.deleteReference(ref);
		// When a reference attribute is deleted, the corresponding real time
		// references are deleted.
		referenceDao.deleteRealReference(ref);
	}

	public void deleteIllegalReferValues(String instId, boolean isReal) {
	}

	/**
	 * Finds real-time references whose target is instId, and for each one blanks the referencing
	 * attribute on the source instance, then writes only that attribute back.
	 */
	private void deleteCascadeRealValue(String instId) {
		ReferenceDataValueImpl rdv = new ReferenceDataValueImpl();
		rdv.setTargetId(instId);
		List<ReferenceDataValue> realRefererList = this
				.selectRealReference(rdv);
		// One bean is reused as the lookup key, with only its id changed for each source.
		Instance sipleInstance = new InstanceBean();
		for (ReferenceDataValue tempRefer : realRefererList) {
			sipleInstance.setId(tempRefer.getSourceId());
			final Instance source = instanceDao.getInstance(sipleInstance);
			final Attribute attr = tempRefer.getAttribute();
			// The empty string stands for the cleared reference value.
			AttributeValue attrValue = new AttributeValue(attr, "");
			String identifier = source.getIdentifier();
			source.setAttributeValue(attr.getCode(), attrValue);
			// setAttributeValue可能改变标识，这里恢复原值
			source.setIdentifier(identifier);
			final List<Attribute> changedAttrs = new ArrayList<Attribute>();
			changedAttrs.add(attr);
			// A non-public attribute is written once per template visited from the source's
			// templet, with the templet reset to that template before each write. A public
			// attribute is written once through updateRealInstance.
			if (!attr.isPublicAttr()) {
				Util.visitTemplate(source.getTemplet(), true,
						new Util.TemplateVisitor() {
							public void visit(Templet tpl) {
								source.setTemplet(tpl);
								instanceDao.updateRealRecord(source, changedAttrs);
							}
						}, null);

			} else {
				instanceDao.updateRealInstance(source, changedAttrs);
			}
		}
	}

	/**
	 * 删除引用。
	 * 
	 * @param instId
	 */
	private void deleteCascadeValue(String instId) {
		// Same clearing flow as deleteCascadeRealValue, applied to the audited table through
		// updateRecord and updateInstance.
		ReferenceDataValueImpl rdv = new ReferenceDataValueImpl();
		rdv.setTargetId(instId);
		List<ReferenceDataValue> auditedReferList = this.selectReference(rdv);
		Instance sipleInstance = new InstanceBean();
		for (ReferenceDataValue tempRefer : auditedReferList) {
			sipleInstance.setId(tempRefer.getSourceId());
			final Instance source = instanceDao.getInstance(sipleInstance);
			final Attribute attr = tempRefer.getAttribute();
			String identifier = source.getIdentifier();
			AttributeValue attrValue = new AttributeValue(attr, "");
			source.setAttributeValue(attr.getCode(), attrValue);
			// setAttributeValue可能改变标识，这里恢复原值
			source.setIdentifier(identifier);
			final List<Attribute> changedAttrs = new ArrayList<Attribute>();
			changedAttrs.add(attr);
			if (!attr.isPublicAttr()) {
				Util.visitTemplate(source.getTemplet(), true,
						new Util.TemplateVisitor() {
							public void visit(Templet tpl) {
								source.setTemplet(tpl);
								instanceDao.updateRecord(source, changedAttrs);
							}
						}, null);

			} else {
				instanceDao.updateInstance(source, changedAttrs);
			}
		}
	}

	/**
	 * Has the same body as insertReference: cascade audit check first, then insert.
	 */
	private void updateReferDataValue(ReferenceDataValue value) {
		this.cascadeAuditReferTargets(value);
		referenceDao.insertReference(value);
	}

	private void insertReference(ReferenceDataValue value) {
		this.cascadeAuditReferTargets(value);
		referenceDao.insertReference(value);
	}

	/**
	 * Returns the DAO's insert result, which the array versions use as the id for the next value.
	 */
	private String insertRealReference(ReferenceDataValue value) {
		return referenceDao.insertReference(value);
	}

	/**
	 * Acts only when the source attribute is configured for cascade audit and the DAO reports that
	 * the target needs it. The target's real instance is then loaded through the thread-local
	 * cache and applied, with version tracing read from config (default true). The success counter
	 * is reached only if applyInstance returns normally.
	 */
	private void cascadeAuditReferTargets(ReferenceDataValue rdv) {
		boolean isAuditAttr = CascadeAuditMgr
				.isAttributeCascadeAudit(rdv.getSrcAttrId());
		if (!isAuditAttr)
			return;
		boolean needCascadeAudit = instanceDao.checkNeedCascadeAuditOrNot(rdv
				.getTargetId());
		if (needCascadeAudit) {

			CascadeCiCounter.count();
			Instance cascadeCi = ThreadLocalInstanceHelper
					.loadRealInstanceInThreadLocal(rdv.getTargetId());
			stableCiLogic.applyInstance(
					cascadeCi,
					null,
					CoreDBConfig.getInstance().getBoolean(
							"coredb.ci.version.tracable", true));
			CascadeCiCounter.countAuditSuccess();
		}
	}

	/**
	 * Returns the first matching row from the chosen table, or null when the result is null or
	 * empty.
	 */
	private ReferenceDataValue getReferDataValue(ReferenceDataValue value,
			boolean isReal) {
		List<ReferenceDataValue> list = isReal ? referenceDao
				.selectRealReference(value) : referenceDao
				.selectReference(value);
		if (list != null && !list.isEmpty())
			return list.get(0);
		else
			return null;
	}
	private ReferenceDataValue getRealReferDataValue(ReferenceDataValue value) {
		List<ReferenceDataValue> list = referenceDao.selectRealReference(value);
		if (list != null && !list.isEmpty())
			return list.get(0);
		else
			return null;
	}

	/**
	 * Matches on attribute and source instance together in the chosen table.
	 */
	private List<ReferenceDataValue> selectReferDataBySource(String attrId,
			String instId, boolean isReal) {
		ReferenceDataValueImpl rdvi = new ReferenceDataValueImpl();
		rdvi.setAttrId(attrId);
		rdvi.setSourceId(instId);
		return isReal ? referenceDao
				.selectRealReference(rdvi) : referenceDao.selectReference(rdvi);
	}

	/**
	 * The id is read before the rows are deleted, so callers can stamp it on the replacement rows.
	 * The mapping is keyed by getSrcAttrId, while the delete uses getAttribute().getId().
	 */
	private String deleteReferenceBySourceId(
			ReferenceDataValue referDataValue, boolean isReal) {
		//look up the reference id from the ReferenceMapping of the SourceId Instance
		String refId = lookupReferIdByReferenceMapping(referDataValue,isReal);
		//delete ReferenceDataValues of the SourceId Instance in the specified table
		deleteReferenceBySourceId(referDataValue.getAttribute().getId(),
				referDataValue.getSourceId(), isReal);
		return refId;
	}

	/**
	 * Clears the references a transferred instance no longer satisfies, using one list fetched up
	 * front for both tables. For each row, every data value of the referencing attribute is set to
	 * null, the source is saved, and the reference row is deleted. Sources that fail to load are
	 * skipped.
	 */
	public void matainReverseReferenceOfTransfer(String instanceId,
			String targetTempletId) {
		List<ReferenceDataValue> badReferList = referenceDao
				.selectBadReverseReferenceAfterTransfer(instanceId,
						targetTempletId);

		boolean isReal = false;
		do {
			for (ReferenceDataValue rdv : badReferList) {
				Instance sourceInstance = isReal ? ThreadLocalInstanceHelper
						.loadRealInstanceInThreadLocal(rdv.getSourceId())
						: ThreadLocalInstanceHelper
								.loadInstanceInThreadLocal(rdv.getSourceId());
				if (sourceInstance == null)
					continue;

				String attrCode = rdv.getAttribute().getCode();
				AttributeValue attrValue = sourceInstance
						.getAttributeValue(attrCode);
				for (DataValue dv : attrValue.getDataValues()) {
					dv.setValue(null);
				}
				if (!isReal) {
					stableCiLogic.updateInstance2DB(sourceInstance);
					referenceDao.deleteReference(rdv);
				} else {
					realTimeCiLogic.updateRealInstance2DB(sourceInstance);
					referenceDao.deleteRealReference(rdv);
				}
			}
		} while ((isReal = !isReal) == true);
	}

	/**
	 * Returns null for a null value or when no mapping exists. Otherwise it reads the real-time or
	 * audited id from the first mapping row.
	 */
	private String lookupReferIdByReferenceMapping(
			ReferenceDataValue referDataValue, boolean isReal) {
		if (referDataValue == null) {
			return null;
		}
		ReferenceMapping referMapping = new ReferenceMapping();
		referMapping.setAttrId(referDataValue.getSrcAttrId());
		referMapping.setCiId(referDataValue.getSourceId());
		List<ReferenceMapping> referMappingList = referenceDao
				.selectReferenceMapping(referMapping);
		if (referMappingList!=null&&!referMappingList.isEmpty() && referMappingList.get(0) != null) {
			if (isReal) 
				return referMappingList.get(0).getRealReferenceId();
			else
				return referMappingList.get(0).getAuditedReferenceId();	
		}
		return null;
	}

	/**
	 * Re-applies the real instances of sources that reference inst, but only through attributes
	 * listed for reverse audit on inst's templet. It returns early when inst lacks an id or
	 * templet, or when either list is empty.
	 */
	public void cascadeAuditReverseRefResource(Instance inst) {
		if (inst == null || inst.getId() == null || inst.getTemplet() == null)
			return;
		List<String> attrIds = CascadeAuditMgr.getReverseAuditAttrs(inst
				.getTemplet().getId());
		if (attrIds == null || attrIds.isEmpty())
			return;
		ReferenceDataValue rdv = new ReferenceDataValueImpl();
		rdv.setTargetId(inst.getId());
		List<ReferenceDataValue> rdvs = referenceDao
				.selectRealReferenceOfN2R(rdv);
		if (rdvs == null || rdvs.isEmpty())
			return;
		for (ReferenceDataValue rdv1 : rdvs) {
			// Rows whose source attribute is not in the templet's reverse audit list are skipped.
			if (!attrIds.contains(rdv1.getSrcAttrId()))
				continue;
			Instance real = ThreadLocalInstanceHelper
					.loadRealInstanceInThreadLocal(rdv1.getSourceId());
			if (real != null) {
				CascadeCiCounter.count();
				stableCiLogic.applyInstance(real, null,
						CoreDBConfig.getInstance().getBoolean(
								"coredb.ci.version.tracable", true));
				CascadeCiCounter.countAuditSuccess();
			}
		}
	}

	public void deleteReferenceMapping(ReferenceMapping mapping) {
		referenceDao.deleteReferenceMapping(mapping);
	}

	public void updateReverseRefWhenInstIdChanged(String oldInstId,
			String newInstId) {
		referenceDao.updateReverseRefWhenInstIdChanged(oldInstId, newInstId);
	}


}
