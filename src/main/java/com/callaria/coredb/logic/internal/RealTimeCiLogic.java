/*
 * Writes live configuration instances to the database and keeps their version copies, audit status
 * and change events in step. The insert, update and delete primitives write the instance row plus
 * records for the template and its parents, and each sends a RealInstanceChangedEvent afterwards.
 * The higher-level updateRealInstance and deleteRealInstance use the status on the live copy and
 * on the version copy to choose between plain status changes, tracked changes and audit, which may
 * apply the instance straight away. Instances whose template path lies under "Relationship/" also
 * trigger checks on the instance named by their "src" attribute. Merging records per-attribute
 * history as values joined with "$^$".
 */
package com.callaria.coredb.logic.internal;

import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceChangeStatus;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.impl.entity.RealInstanceChangedEvent;
import com.callaria.cmdb.impl.logic.EventPublisher;
import com.callaria.common.util.UUID;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.dao.TempletDao;
import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.datatype.dataTypeTool.AttachedFileDataTypeTool;
import com.callaria.coredb.datatype.impl.ReferDataType;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.AttributeValueMergeInfo;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.InstanceMergeInfo;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.environment.CoreDBContext;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.integrity.entity.AuditPolicyItem;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.impl.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has no per-call state apart from the two DAOs. Both are used without null checks, so they must
 * be injected through the setters before any method runs.
 */
public class RealTimeCiLogic {

	private static final transient Log logger = LogFactory
			.getLog(RealTimeCiLogic.class);

	private InstanceDao instanceDao = null;

	public void setInstanceDao(InstanceDao instanceDao) {
		this.instanceDao = instanceDao;
	}

	private TempletDao templetDao = null;

	public void setTempletDao(TempletDao templetDao) {
		this.templetDao = templetDao;
	}

	/**
	 * 将实时实例inst插入到数据库中（完成实时表和canonical表的插入操作）。
	 * 
	 * @param inst
	 *            实时实例。
	 * @return 返回插入数据库中实例文档（添加了流水号、自动生成name等属性）。
	 */
	public Instance insertRealInstance2DB(Instance inst) {

		// A fresh insert resets the attachment tool state, whereas updateRealInstance2DB only
		// counts when called for a node-attribute deletion.
		AttachedFileDataTypeTool.clear();

		// Never returns null: it either returns the argument it was given or throws
		// IllegalArgumentException.
		if (inst != null && inst.getTemplet() != null) {
			// 设置流水号
			if (inst.getSequence() == 0) {
				// A sequence of 0 means unassigned, so the next value is drawn from the template's
				// own sequence.
				Templet t = inst.getTemplet();
				inst.setSequence(templetDao.getNextSeqVal(t.getId()));
			}

			inst.setReal(true);

			// 实例名称是否自动生成
			if (inst.isDisplayNameAutoGen()) {
				inst.setDisplayName(null);
			}

			// 标识属性是否自动生成
			if (inst.isIdentifierAutoGen()) {
				inst.setIdentifier(null);
			}

			instanceDao.insertRealInstance(inst);

			// The real record is written for the template together with its parent templates from
			// Util.getTempletParent, after the instance row.
			Templet[] templets = Util.getTempletParent(inst.getTemplet());
			instanceDao.insertRealRecord(inst, templets);

			// 添加完成以后，如果发现是关系型模板，则需要对参与关系的实例进行刷新，如果该实例是需要自动审核的，
			// 则进行相关实例的审核操作
			if (isRelation(inst))
				checkSourceAutoUpdate(inst);

			// CREATED is published only after every write and the relationship check have
			// finished, carrying template code, id and change person.
			EventPublisher
					.getDefault()
					.sendRealDataEvent(
							new RealInstanceChangedEvent(ObjectChangedType.CREATED, inst.getTempletCode(), inst
									.getId(), inst.getResourceChangePersonId()));
		} else
			throw new IllegalArgumentException("不允许inst及inst.getTemplet()为null！");
		return inst;
	}

	/**
	 * 更新实时实例到数据库（完成canonical表和实时表的相关信息）。
	 * 
	 * @param inst
	 *            要更新的实时实例信息。
	 * @return 实例的变化标记。
	 */
	public ChangedFlag updateRealInstance2DB(Instance inst) {
		// Passing false means the attachment tool is cleared instead of counted.
		return updateRealInstance2DB(inst, false);
	}

	/**
	 * 更新实时实例到数据库。
	 * 
	 * @param inst
	 *            要更新的实时实例信息。
	 * @param isDeleteReal
	 *            是否是节点的属性删除引发的更新
	 * @return 实例的变化标记。
	 */
	public ChangedFlag updateRealInstance2DB(Instance inst, boolean isDeleteReal) {

		/*
		 * 更新之前调用计数
		 */
		if (isDeleteReal) {
			AttachedFileDataTypeTool.countSaveCounter();
		} else {
			AttachedFileDataTypeTool.clear();
		}

		inst.setReal(true);

		// The stored copy comes from the thread-local cache. A missing instance is an error, not
		// an insert.
		InstanceBean instOfDB = (InstanceBean) ThreadLocalInstanceHelper
				.loadRealInstanceInThreadLocal(inst.getId());
		if (instOfDB == null)
			throw new IllegalStateException("数据库中不存在对应的实例！");

		// All later edits go to the object returned by cloneInstance, not to instOfDB.
		Instance dbInst = InstanceLogicHelper.cloneInstance(instOfDB);

		// The flag decides whether anything is written. It also splits the changed attributes into
		// public ones for the instance row and non-public ones for the per-template records.
		final ChangedFlag changedFlag = InstanceLogicHelper.checkChanged(inst, dbInst);

		if (changedFlag.needUpdate()) {
			// 实例名称是否自动生成
			if (inst.isDisplayNameAutoGen()) {
				dbInst.setDisplayName(null);
			} else
				dbInst.setDisplayName(inst.getDisplayName());

			// 标识属性是否自动生成
			if (inst.isIdentifierAutoGen()) {
				// With an identifier expression containing "${sequence}", such as
				// "HOST-${sequence}", the stored combined identifier is kept. Any other auto
				// expression clears it.
				if (inst.getTemplet().getIdentifierExpr() != null
						&& inst.getTemplet().getIdentifierExpr().indexOf("${sequence}") != -1)
					dbInst.setIdentifier(dbInst.getCombineIdentifier());
				else
					dbInst.setIdentifier(null);
			} else
				dbInst.setIdentifier(inst.getIdentifier());
			// _inst is a separate object whose template the visitor can overwrite at each level.
			// dbInst therefore keeps its own template for the updateRealInstance call below.
			final Instance _inst = InstanceLogicHelper.cloneInstance(dbInst);

			// 对于继承关系的处理，先处理父模板，可能父模板的属性及对应的实例表等均需要更新
			Util.visitTemplate(dbInst.getTemplet(), true, new Util.TemplateVisitor() {
				@Override
				public void visit(Templet tpl) {
					_inst.setTemplet(tpl);
					instanceDao.updateRealRecord(_inst,
							changedFlag.getChangedNonePublicAttributeList());
				}
			}, null);

			// Public attribute changes go to the instance row using dbInst, whose template was
			// never reassigned.
			instanceDao.updateRealInstance(dbInst,
					changedFlag.getChangedPublicAttributeList());

			// 修改完成以后，如果发现是关系型模板，则需要对参与关系的实例进行刷新，如果该实例是需要自动审核的，
			// 则进行相关实例的审核操作
			if (isRelation(dbInst))
				checkSourceAutoUpdate(inst);

		}

		// UPDATED is sent even when checkChanged found nothing to write.
		EventPublisher
				.getDefault()
				.sendRealDataEvent(
						new RealInstanceChangedEvent(ObjectChangedType.UPDATED, inst.getTempletCode(), inst.getId(),
								inst.getResourceChangePersonId()));
		// 跟踪审核临时目录中的内容是否有数据,如果changeFlag没有更改/该实例有附件
		if (!changedFlag.changed && changedFlag.hasAttachment) {
			// needTraced is otherwise left as checkChanged set it.
			changedFlag.setNeedTraced(AttachedFileDataTypeTool.isContainAttachFile());
		}
		return changedFlag;
	}

	/**
	 * 将inst实时实例从数据库中删除（完成canonical表和实时表的相关信息）。
	 * 
	 * @param inst
	 *            实时实例。
	 * @return 如果删除成功则返回true，否则返回false。
	 */
	public boolean deleteRealInstanceFromDB(final Instance inst) {

		// A null argument is the only false result; every other path returns true or throws.
		if (inst == null)
			return false;

		inst.setReal(true);

		// 删除指向该实例的非法引用值
		ReferenceLogic.getInstance().deleteIllegalReferValues(inst.getId(), true);

		// 对于继承关系的处理，先处理父模板，可能父模板的属性及对应的实例表等均需要更新
		Templet originalTemplet = inst.getTemplet();
		Util.visitTemplate(inst.getTemplet(), true, new Util.TemplateVisitor() {
			@Override
			public void visit(Templet tpl) {
				inst.setTemplet(tpl);
				instanceDao.deleteRealRecord(inst);
			}
		}, null);
		inst.setTemplet(originalTemplet);

		instanceDao.deleteRealInstance(inst);

		EventPublisher
				.getDefault()
				.sendRealDataEvent(
						new RealInstanceChangedEvent(ObjectChangedType.DELETED, inst.getTempletCode(), inst.getId(),
								inst.getResourceChangePersonId()));

		return true;

	}

	/**
	 * 
	 * @param inst
	 *            新入库的实例
	 * @return 如果成功则返回同一个实例引用， 否则返回null。
	 */
	public Instance insertRealInstance(Instance inst) {
		// A missing id gets a new UUID. A null inst reaches insertRealInstance2DB and is rejected
		// there.
		if (inst != null && StringUtils.isEmpty(inst.getId())) {
			inst.setId(UUID.getUUID());
		}
		if (insertRealInstance2DB(inst) == null) {
			return null;
		}
		return inst;
	}

	/**
	 * 
	 * @param inst
	 *            修改后的实例
	 * @return 如果成功则返回true， 否则返回false。
	 */
	public boolean updateRealInstance(Instance inst) {

		// The instance must already exist in the live table. One under audit (APPLYING) cannot be
		// updated.
		Instance tempInstance = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(inst.getId());

		if (tempInstance.getApplyStatus() == InstanceApplyStatus.APPLYING.getCode())
			throw new EnvironmentException("配置项" + inst.getDisplayName() + "正在审核，不允许更新。");

		// A live copy left in a merge status is handed to the facade's deleteRealInstance before
		// the update goes on.
		if (tempInstance.getStatus() != null
				&& (InstanceChangeStatus.MERGE_DELETE.getCode().equals(tempInstance.getStatus()) || InstanceChangeStatus.MERGE_UPDATE
						.getCode().equals(tempInstance.getStatus()))) {
			CoreDBFactory.getInstance().getInstanceFacade().deleteRealInstance(tempInstance);
		}

		// For a transferred instance whose template changed, the loaded snapshot becomes the
		// instance to save and only incoming non-null values overwrite its attributes, so attributes
		// missing in the new input keep their old values.
		if (InstanceChangeStatus.TRANSFER.getCode().equals(tempInstance.getStatus())) {

			tempInstance = InstanceLogicHelper.cloneInstance(tempInstance);
			// 1、模板不变,直接更新
			// 2、模板变化
			if (!inst.getTempletCode().equals(tempInstance.getTempletCode())) {
				List<AttributeValue> avList = tempInstance.getAttributeValues();
				for (AttributeValue av : avList) {
					String attrCode = av.getAttribute().getCode();
					if (inst.getAttributeValue(attrCode) != null
							&& inst.getAttributeValue(attrCode).getValue() != null) {
						tempInstance.setAttributeValue(attrCode, inst.getAttributeValue(attrCode));
					}
				}
				inst = tempInstance;
			} else {
				// Same template: the input keeps the TRANSFER status instead of being marked
				// MODIFY.
				inst.setStatus(tempInstance.getStatus());
			}
		} else {
			// Every non-transfer update is recorded as a modification.
			inst.setStatus(InstanceChangeStatus.MODIFY.getCode());
		}

		// 更新实时表
		ChangedFlag realChanged = updateRealInstance2DB(inst);

		// The live copy is reloaded after the update. INSERT or TRANSFER items only get their
		// status set and return without version tracking.
		Instance real = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(inst.getId());
		if (InstanceChangeStatus.INSERT.getCode().equals(real.getStatus()) || InstanceChangeStatus.TRANSFER.getCode().equals(real.getStatus())) {
			// 只改状态，不跟踪。
			instanceDao.updateInstanceStatus(inst.getId(), 2, 3,
					InstanceApplyStatus.NOTAPPLY.getCode(), real.getStatus());
			return true;

		}

		// 只有修改，才执行如下操作
		// 只有成功更新实时表，才更新版本表！
		boolean notChanged = false;
		// Only a real change is compared against the version copy, because that copy is what
		// tracking and audit work on.
		if (realChanged.changed) {

			// 增加版本表
			Instance instOfDB = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(inst.getId());
			if (instOfDB == null)
				throw new IllegalStateException("数据库中不存在对应的实例！");

			Instance dbInst = InstanceLogicHelper.cloneInstance(instOfDB);
			if (dbInst == null) {
				return false;
			}

			ChangedFlag changedFlag = InstanceLogicHelper.checkChanged(inst, dbInst);

			// 如果版本表版本跟实时表版本一样，不更新版本表。 跟踪版本也没有更新。
			if (!changedFlag.needTraced()) {

				// The live copy matches the version copy, so the item is marked applied and
				// nothing is traced.
				instanceDao.updateInstanceStatus(dbInst.getId(), 3, 3,
						InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());

				notChanged = true;
			} else {

				// When tracing is needed, the audit policy for this change decides. Without audit,
				// the freshly loaded live copy is applied at once, keeping history only if the
				// policy asks for it.
				if (!notChanged) {
					// 检查对应的实例是否需要审核
					AuditPolicyItem applyPolicyItem = RuleMgr.getInstance().getAuditPolicyItem(inst, changedFlag);

					// 如果不需要审核，直接审核
					if (!applyPolicyItem.isAudit()) {
						CoreDBFactory
								.getInstance()
								.getInstanceFacade()
								.applyInstance(instanceDao.loadRealInstanceById(inst.getId()),
										applyPolicyItem.isHistoryVersion());
					}
				}
			}
		}
		return true;
	}

	/**
	 * 根据配置项ID删除数据库中实例，如果该实例为最近版本则删除数据，同时实时表状态为删除
	 * 
	 * @param real
	 *            要删除的实时配置项
	 * @return 如果删除成功则返回true，否则返回false。
	 */
	public boolean deleteRealInstance(Instance real) {

		// An empty id is logged and treated as success without touching the database.
		if (StringUtils.isEmpty(real.getId())) {
			logger.debug("请指定要删除的实例标识。");
			return true;
		}

		// As in updateRealInstance, a live copy in a merge status is first handed to the facade's
		// deleteRealInstance.
		if (InstanceChangeStatus.MERGE_DELETE.getCode().equals(real.getStatus())
				|| InstanceChangeStatus.MERGE_UPDATE.getCode().equals(real.getStatus())) {
			CoreDBFactory.getInstance().getInstanceFacade().deleteRealInstance(real);
		}

		// With no version copy the item was never applied, so its live rows are removed outright.
		// Otherwise it is kept and marked DELETE.
		Instance dbInst = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(real.getId());
		// 新增且未提交的配置项和最近版本配置项相同，直接删除（不做跟踪，也不需要审核）
		if (dbInst == null) {

			// 该实例为关系的情况
			if (isRelation(real)) {
				// 此关系所参与的实例则需要修改__status属性（这个属性在配置项版本表中）
				checkSrcInstanceStatus(real);
			}

			deleteRealInstanceFromDB(real);

		} else {

			// 所删除的实例是线下人工处理的转移实例，数据库中已将保存在IC_INS_V中，但需使用配置项的快照信息进行更新
			// 否则易出现脏数据。
			Instance dbRealInst = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(real.getId());
			// A transferred live copy is replaced by the version snapshot, deleted and
			// re-inserted, before being marked deleted.
			if (InstanceChangeStatus.TRANSFER.getCode().equals(dbRealInst.getStatus())) {
				deleteRealInstanceFromDB(dbRealInst);
				insertRealInstance2DB(dbInst);
			}
			// 将状态改为DELETE
			instanceDao.updateInstanceStatus(dbInst.getId(), 3, 3,
					InstanceApplyStatus.NOTAPPLY.getCode(), InstanceChangeStatus.DELETE.getCode(), false, true,
					null);

			if (isRelation(real)) {
				// 此关系所参与的实例则需要修改__status属性（这个属性在配置项版本表中）
				instanceDao.updateSourceStatus(dbInst);
				checkSourceAutoUpdate(dbInst);
			}

			// UPDATED rather than DELETED is sent because the rows remain with a DELETE status.
			EventPublisher
					.getDefault()
					.sendRealDataEvent(
							new RealInstanceChangedEvent(ObjectChangedType.UPDATED, dbInst.getTempletCode(), dbInst
									.getId(), dbInst.getResourceChangePersonId()));
		}
		return true;
	}

	private static String relationPath = "Relationship/";

	/**
	 * Appending '/' before the prefix test makes "Relationship" and "Relationship/Link" match
	 * while "Relationships" does not. The instance and its template must be non-null.
	 */
	public static boolean isRelation(Instance inst) {

		return ((inst.getTemplet().getPath() + '/').startsWith(relationPath));
	}

	/**
	 * 检查关系所参与的实例的状态，查询其参与的关系版本数量，如果次数为1，则变化该实例的__status、__trace、__apply属性 解决当删除关系时信息不更新的问题。
	 * 
	 * @param relation
	 */
	private void checkSrcInstanceStatus(Instance relation) {

		// The relation must carry a non-null "src" value. A count of exactly 1 means this is the
		// last changed relationship, so the source is reset to applied. Counts of 0 or more than 1
		// leave it unchanged.
		String srcInstId = relation.getAttributeValue("src").getValue().toString();

		// 参与的关系个数
		int affactedRelationCount = instanceDao.selectChangedRelationShipCount(srcInstId);

		// 如果参与的关系数目大于1，则说明，这个正在删除的关系是正确的，不需要做任何处理
		if (affactedRelationCount == 0 || affactedRelationCount > 1)
			return;
		// 否则，删除的是最后一个关系，则需要更新参与关系的实例的状态
		instanceDao.updateInstanceStatus(srcInstId, 3, 3,
				InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());
	}

	public boolean isTransfer(Instance inst) {

		// Transfer is detected either by status or by the version copy having a different template
		// id. No version copy means no transfer.
		if (InstanceChangeStatus.TRANSFER.getCode().equals(inst.getStatus()))
			return true;

		Instance dbInst = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(inst.getId());
		if (dbInst == null) {
			return false;
		} else {
			// 未考虑其他状态的转移，如版本状态暂不考虑。
			if(dbInst.getTemplet().getId().equals(inst.getTemplet().getId())){
				return false;
			}else{
				return true;
			}
		}

	}

	// 人工干预。
	public void transferInstance(Instance targetInstance, boolean applyNow, boolean versionTraced) {

		if (!targetInstance.isReal()) {
			targetInstance.setReal(true);
		}

		// 设置流水号
		if (targetInstance.getSequence() == 0) {
			// Sequence and identifier are prepared the same way as in insertRealInstance2DB.
			Templet t = targetInstance.getTemplet();
			targetInstance.setSequence(templetDao.getNextSeqVal(t.getId()));
		}

		// 标识属性是否自动生成
		if (targetInstance.isIdentifierAutoGen()) {
			targetInstance.setIdentifier(null);
		}

		Instance currentRealInstance = instanceDao.loadRealInstanceById(targetInstance.getId());
		// The old status is read before being overwritten with TRANSFER, because it picks the
		// final status below.
		String status = currentRealInstance.getStatus();

		// 删除原模板的实例
		currentRealInstance.setStatus(InstanceChangeStatus.TRANSFER.getCode());
		// currentRealInstance still has the source template, so this removes the records of the
		// old template chain.
		deletRealRecord(currentRealInstance);

		// 插入目标模板的实例
		insertRealRecord(targetInstance);
		// 修改目标模板的实例
		targetInstance.setStatus(InstanceChangeStatus.TRANSFER.getCode());
		// An empty changed-attribute list is passed, so this call writes the instance row for the
		// TRANSFER status.
		instanceDao.updateRealInstance(targetInstance, Collections.EMPTY_LIST);

		// 修改审核状态。
		if (InstanceChangeStatus.INSERT.getCode().equals(status)) {
			instanceDao.updateInstanceStatus(targetInstance.getId(), 2, 3,
					InstanceApplyStatus.NOTAPPLY.getCode(), InstanceChangeStatus.INSERT.getCode());
		} else {
			instanceDao.updateInstanceStatus(targetInstance.getId(), 2, 3,
					InstanceApplyStatus.NOTAPPLY.getCode(), InstanceChangeStatus.TRANSFER.getCode());
		}
		return;
	}

	/**
	 * 删除实时表和模板表的记录
	 * 
	 * @param inst
	 */
	public void deletRealRecord(final Instance inst) {

		// Same swap-and-restore pattern as in deleteRealInstanceFromDB, so the caller's instance
		// ends with its original template.
		Templet originalTemplet = inst.getTemplet();
		Util.visitTemplate(inst.getTemplet(), true, new Util.TemplateVisitor() {
			public void visit(Templet tpl) {
				inst.setTemplet(tpl);
				instanceDao.deleteRealRecord(inst);
			}
		}, null);
		inst.setTemplet(originalTemplet);
	}

	/**
	 * 插入实时表和模板表的记录
	 * 
	 * @param inst
	 */
	public void insertRealRecord(final Instance inst) {

		// Each template level gets its own record; the original template is restored afterwards.
		Templet originalTemplet = inst.getTemplet();
		Util.visitTemplate(inst.getTemplet(), true, new Util.TemplateVisitor() {
			public void visit(Templet tpl) {
				inst.setTemplet(tpl);
				instanceDao.insertRealRecord(inst);
			}
		}, null);
		inst.setTemplet(originalTemplet);
	}

	public void mergeInstance(String srcId, String tgtId, List<AttributeValue> valueList) {

		// Both sides must exist as live copies. Any unapplied pending change is discarded first.
		readyMerge(srcId);
		readyMerge(tgtId);
		List<Instance> allSource = new ArrayList<Instance>();
		Instance tgtnstance = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(tgtId);

		Date date = new Date();
		// The target update carries only the merged values, under the target's id and template.
		// Failure to read the current user leaves the change person unset.
		InstanceBean newInst = new InstanceBean();
		{
			newInst.setId(tgtId);
			newInst.setTemplet(tgtnstance.getTemplet());
			try {
				newInst.setResourceChangePersonId(CoreDBContext.getInstance().getCurrentUser().getUserId());
			} catch (Exception exp) {

			}
			for (AttributeValue av : valueList) {
				newInst.setAttributeValue(av.getAttribute().getCode(), av);
			}
		}

		// The source is marked MERGE_DELETE before the target is updated, and the target is marked
		// MERGE_UPDATE only afterwards, overriding the status that updateRealInstance left.
		instanceDao.updateInstanceStatus(srcId, 3, 3,
				InstanceApplyStatus.NOTAPPLY.getCode(), InstanceChangeStatus.MERGE_DELETE.getCode());

		updateRealInstance(newInst);

		instanceDao.updateInstanceStatus(tgtId, 3, 3,
				InstanceApplyStatus.NOTAPPLY.getCode(), InstanceChangeStatus.MERGE_UPDATE.getCode());
		// History is written last, from the version copies of both sides.
		processAttributeValueMergeInfo(srcId, tgtId, valueList);
	}

	private void readyMerge(String id) {

		Instance inst = new InstanceBean();
		inst.setId(id);
		// Only the live copy is checked. A missing one aborts the merge with EnvironmentException.
		inst = instanceDao.getRealInstance(inst);

		if (inst == null) {
			String msg = "合并配置项失败！根据配置项id：" + id + "未加载到实时配置项！";
			logger.warn(msg);
			throw new EnvironmentException(msg);
		}
		// An applied item needs nothing. Otherwise its live copy goes to the facade's
		// deleteRealInstance.
		if (InstanceChangeStatus.APPLY.getCode().equals(inst.getStatus())) {
			return;
		} else {
			Instance real = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(id);
			CoreDBFactory.getInstance().getInstanceFacade().deleteRealInstance(real);
		}
	}

	private void processAttributeValueMergeInfo(String srcId, String tgtId, List<AttributeValue> valueList) {
		List<AttributeValueMergeInfo> historyMergeList = null;
		Instance srcInstance = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(srcId);
		Instance tgtInstance = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(tgtId);
		// An earlier merge of the same pair reuses its id and history. Otherwise a new random id
		// is made.
		String mergeId = instanceDao.getInstanceMergeId(srcId, tgtId);
		if (mergeId == null) {
			mergeId = java.util.UUID.randomUUID().toString();
		} else {
			historyMergeList = instanceDao.getAttributeValueMergeInfo(mergeId, false);
		}
		for (AttributeValue av : valueList) {
			String attrCode = av.getAttribute().getCode();
			String attrId = av.getAttribute().getId();
			DataType dt = av.getAttribute().getDataType();

			AttributeValue srcValue = srcInstance.getAttributeValue(attrCode);
			AttributeValue tgtValue = tgtInstance.getAttributeValue(attrCode);
			String defaultValue = "";
			String finalValue = "";
			// Reference values are joined from target ids; other values are joined as strings. For
			// example, source "A" and target "B" give "A$^$B", and an empty source gives "$^$B".
			if (dt instanceof ReferDataType) {
				finalValue = getReferTgtIds(srcValue);
				finalValue += "$^$" + getReferTgtIds(tgtValue);
				defaultValue = getReferTgtIds(av);
			} else {
				defaultValue = av.getDisplayValue();
				if (srcValue != null && srcValue.getValue() != null) {
					finalValue += srcValue.getValue() + "$^$";
				} else {
					finalValue += "$^$";
				}
				if (tgtValue != null && tgtValue.getValue() != null) {
					finalValue += tgtValue.getValue();
				}
			}
			boolean needUpdate = false;
			// 已有合并历史时，将历史值拼接在前面
			if (historyMergeList != null && !historyMergeList.isEmpty()) {
				for (AttributeValueMergeInfo info : historyMergeList) {
					if (info == null)
						continue;
					if (info.getAttributeId().equals(attrId)) {
						finalValue = info.getAttributeValues() + "$^$" + finalValue;
						needUpdate = true;
						break;
					}
				}
			}

			if (needUpdate) {
				AttributeValueMergeInfo mergeInfo = new AttributeValueMergeInfo(mergeId, attrId, finalValue, defaultValue,
						"update");
				instanceDao.updateAttributeValueMergeInfo(mergeInfo, true);
			} else {
				AttributeValueMergeInfo mergeInfo = new AttributeValueMergeInfo(mergeId, attrId, finalValue, defaultValue,
						"insert");
				instanceDao.insertAttributeValueMergeInfo(mergeInfo, true);
			}

		}
		// One merge row is added on every call, even when the merge id was reused.
		InstanceMergeInfo mergeInfo = new InstanceMergeInfo(mergeId, srcId, srcInstance.getIdInt(), tgtId, new Date());
		instanceDao.insertInstMergeInfo(mergeInfo);
		return;
	}

	/**
	 * Target ids are concatenated with no separator, so targets "i1" and "i2" give "i1i2". A null
	 * value or an empty target array gives "".
	 */
	private String getReferTgtIds(AttributeValue av) {
		String finalValue = "";
		if (av != null && av.getValue() != null) {
			Instance[] insts = (Instance[]) av.getTargetValue();
			if (insts == null || insts.length == 0)
				return finalValue;
			for (Instance inst : insts) {
				if (inst != null)
					finalValue += inst.getId();
			}
		}
		return finalValue;
	}

	public void updateInstanceMergeCheck(Instance real) {
		// Without a merge id for this instance there is nothing to check.
		String instMergeId = instanceDao.getInstanceMergeId(real.getId());
		if (instMergeId == null)
			return;
		List<AttributeValue> attributeValues = real.getAttributeValues();
		List<AttributeValueMergeInfo> mergeInfoList = instanceDao.getAttributeValueMergeInfo(instMergeId, false);
		for (AttributeValueMergeInfo info : mergeInfoList) {
			if (info == null)
				continue;
			for (AttributeValue av : attributeValues) {
				if (info.getAttributeId().equals(av.getAttribute().getId())) {
					// A current value already found in the merge history is treated as
					// merge-originated and removed from the instance; null values are kept.
					if (av.getValue() != null
							&& Arrays.asList(StringUtils.splitByWholeSeparator(info.getAttributeValues(), "$^$"))
									.contains(av.getValue().toString())) {
						real.removeAttributeValue(av.getAttribute().getCode());
					}
					// Each history entry matches at most one attribute, so the search stops at the
					// first match.
					break;
				}
			}
		}

	}

	public Instance insertInstanceMergeCheck(String id) {
		// Looks up the most recent merge where this id was the source and returns the target's
		// live copy, or null if there was none.
		InstanceMergeInfo info = instanceDao.getLastInstMergeInfoBySrcId(id);
		if (info != null) {
			return ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(info.getTgtInstId());
		}
		return null;

	}

	/**
	 * 检查新增或修改的关系，操作后参与其本身的对方实例是否需要审核，如果需要则进行相关的审核操作
	 * 
	 * @param inst
	 *            新增或修改的配置项
	 */
	public void checkSourceAutoUpdate(Instance inst) {

		// The relation's "src" value names the participating instance. It is applied at once only
		// when its template's audit policy says audit now.
		String sourceId = inst.getAttributeValue("src").getValue().toString();
		if (isInstanceAutoAudit(sourceId))
			CoreDBFactory.getInstance().getInstanceFacade().applyInstance(instanceDao.loadRealInstanceById(sourceId));
	}

	/**
	 * 检查某个实例是否需要自动审核
	 * 
	 * @param sourceId
	 *            配置项的标识
	 * @return 需要立即审核则返回true
	 */
	private boolean isInstanceAutoAudit(String sourceId) {

		// The policy is looked up by the source instance's template code, not by the relation's
		// template.
		String tplCode = instanceDao.getInstanceTempletCode(sourceId);
		return RuleMgr.getInstance().getAuditPolicy(tplCode).isAuditNow();
	}
}
