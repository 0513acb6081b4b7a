/*
 * Manages the stable (audited) copy of configuration items alongside the real-time copy kept by
 * RealTimeCiLogic. The public delete, insert and update calls change the real-time data first and,
 * when the apply decision allows it, hand the reloaded record to applyInstance. applyInstance
 * branches on the instance's change status, optionally takes a version from the bean-trace facade,
 * and calls the private audit method, which writes stable rows through insertInstance2DB,
 * updateInstance2DB or deleteInstanceFromDB. It then records the traced result and publishes
 * change events, and audit also applies the item's pending relationship instances. The DAOs and
 * RealTimeCiLogic arrive through setters and must be set before any of this runs.
 */
package com.callaria.coredb.logic.internal;

import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceChangeStatus;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.event.InstanceChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.impl.entity.RealInstanceChangedEvent;
import com.callaria.cmdb.impl.logic.EventPublisher;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.dao.TempletDao;
import com.callaria.coredb.datatype.dataTypeTool.AttachedFileDataTypeTool;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.InstanceMergeInfo;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.entity.impl.ReferenceMapping;
import com.callaria.coredb.environment.CoreDBContext;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.integrity.entity.AuditPolicy;
import com.callaria.coredb.integrity.entity.AuditPolicyItem;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.impl.Util;
import com.callaria.module.beantrace.bean.Information4Trace;
import com.callaria.module.beantrace.bean.Traceable;
import com.callaria.module.beantrace.bean.TracedResult;
import com.callaria.module.beantrace.logic.BeanTraceFacade;
import com.callaria.module.beantrace.logic.BeanTraceFacadeMgr;
import com.callaria.module.beantrace.logic.BeanTraceSupport;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 稳态配置项逻辑。
 */
public class StableCiLogic implements BeanTraceSupport {
  private static final transient Log logger = LogFactory.getLog(StableCiLogic.class);
  /**
   * Shared instance handed out by getInstance; its DAO and RealTimeCiLogic fields stay null until
   * the setters are called on it.
   */
  private static StableCiLogic _instance;
  
  /**
   * Creates the shared instance on the first call and returns that same object on later calls.
   */
  public static StableCiLogic getInstance() {
    if (_instance == null)
      _instance = new StableCiLogic();
    return _instance;
  }
  
  /**
   * Used for both real-time reads (the loadReal/selectReal methods) and stable-table reads and
   * writes.
   */
  private InstanceDao instanceDao = null;
  
  public void setInstanceDao(InstanceDao instanceDao) {
    this.instanceDao = instanceDao;
  }
  
  private TempletDao templetDao = null;
  
  public void setTempletDao(TempletDao templetDao) {
    this.templetDao = templetDao;
  }
  
  /**
   * Looks up the facade through the manager on every call; it supplies version numbers, records
   * traced results and deletes them after a stable delete.
   */
  private BeanTraceFacade getBTF() {
  	return BeanTraceFacadeMgr.getInstance().getBeanTraceFacade();
  }
  
  /**
   * Owns the real-time side: inserting, updating and deleting real-time records and detecting
   * template transfers.
   */
  private RealTimeCiLogic realTimeCiLogic = null;
	public void setRealTimeCiLogic(RealTimeCiLogic realTimeCiLogic) {
		this.realTimeCiLogic = realTimeCiLogic;
	}

	/**
   * 删除配置项，并根据版本追踪参数和审核策略对变更内容进行审核。
   * @param instId 要删除的配置项标识
	 * @param applyNowInt 是否立即应用
	 *   <li>1为立即应用，不检查审核策略，强制变更立即应用；</li>
	 *   <li>-1为由审核策略决定是否立即应用；</li>
	 *   <li>0为不立即应用；</li>
   * @param versionTracableInt 是否记录版本追踪信息
	 *   <li>1为记录版本，不检查审核策略，强制记录；</li>
	 *   <li>-1为由审核策略决定是否记录；</li>
	 *   <li>0为不立即记录；</li>
   * @return boolean，返回true表示删除成功，否则表示删除失败。
   * @throws EnvironmentException 如果要删除的配置项是审核中的配置项，则抛出异常。
   */
  public boolean deleteInstance(String instId, int applyNowInt, int versionTracableInt) {
    // Reads the real-time record through the per-thread cache; an unknown id makes the method
    // return false with nothing changed.
    Instance inst = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(instId);
    if (inst == null)
      return false;
    AuditPolicy policy = RuleMgr.getInstance().getAuditPolicy(inst.getTempletCode());
    // Example: applyNowInt -1 with a policy whose isAuditNow is true gives applyNow true;
    // applyNowInt 0 gives false whatever the policy says.
    boolean applyNow = applyNowInt == 1 || applyNowInt == -1 && policy.isAuditNow();
    boolean versionTracable = versionTracableInt == 1 || versionTracableInt == -1 && policy.isVersionTraceable();
    // The check runs before deleteRealInstance, so an item under audit is left untouched in the
    // real-time data as well.
    if (inst.getApplyStatus() == InstanceApplyStatus.APPLYING.getCode()) 
      throw new EnvironmentException("配置项" + inst.getDisplayName() + "正在审核，不允许删除。");
    realTimeCiLogic.deleteRealInstance(inst);
    // Applies a freshly loaded real-time record rather than inst. Passing no cascade type lets the
    // template's audit policy decide cascading.
    if (applyNow)
    	applyInstance(this.loadInstance(inst.getId(), true), null, versionTracable);
    return true;
  }
  
  /**
   * 根据配置项标识，删除一批配置项。
   * @param ids 要删除的配置项标识
   * @param applyNow 是否立即应用，取值同deleteInstance
   * @param versionTracable 是否记录版本追踪信息，取值同deleteInstance
   * @return 统计结果：[0]处理数，[1]成功数，[2]失败数，[3]不存在数，[4]审核中数，[5]立即应用数
   */
  public int[] deleteInstanceByIds(String[] ids, int applyNow, int versionTracable) {
  	
  	// Slot meanings are in the Javadoc. A null or empty array returns all zeros, and blank ids are
  	// skipped without being counted in any slot.
  	int[] resultCount = new int[6];
		if (ids == null || ids.length == 0)
			return resultCount;
		for (String id : ids) {
			if (StringUtil.isNullOrBlank(id))
				continue;
      
      // Loaded only to detect a missing item and to get its template code. A missing id is counted
      // in [3] but not in [0].
      Instance realInstance = this.loadInstance(id, true);
      
      if (realInstance == null) {
      	resultCount[3] ++;
				logger.debug("无法删除配置项，配置项不存在！配置项id：" + id);
				continue;
      }
			
			try {
				// Any exception counts as a failure in [2]. An EnvironmentException, which
				// deleteInstance throws for an item under audit, is also counted in [4].
				deleteInstance(id, applyNow, versionTracable);
				resultCount[1] ++;
				
				boolean aplyNow = RuleMgr.getInstance().getAuditPolicy(realInstance.getTempletCode()).isAuditNow();
				// Repeats deleteInstance's apply decision so that [5] counts the deletes that were
				// applied at once. Example: applyNow -1 with isAuditNow false is not counted.
				boolean actul = applyNow == 1 || applyNow == -1 && aplyNow; 
	      if (actul)
	      	resultCount[5] ++;
	      
			} catch (Exception e) {
				String resultMessage = "";
				resultCount[2] ++;
				if (e instanceof EnvironmentException) {
					resultCount[4] ++;
					resultMessage = " 是审核中的配置项";
				}
				
				logger.warn("删除配置项失败，配置项Id：" + id + resultMessage);
				
				if (logger.isDebugEnabled()) 
					logger.debug(e);
			}
			
			// Reached for every existing id whether or not its delete succeeded, so [0] equals [1]
			// plus [2].
			resultCount[0] ++;
		}
		return resultCount;
	}
  
  /**
   * 根据模板删除配置项，按页读取该模板下的全部实时配置项后逐个删除。
   * 
   * @param templetId 配置项类型标识
   * @param applyNow 是否立即应用，取值同deleteInstance
   * @param versionTracable 是否记录版本追踪信息，取值同deleteInstance
   * @return 统计结果，含义同deleteInstanceByIds
   */
  public int[] deleteInstanceByTempletId(String templetId, int applyNow, int versionTracable) {
  	// A blank id gives all zeros, while a non-blank id with no template throws
  	// IllegalArgumentException.
  	int[] resultCount = new int[6];
  	if (StringUtil.isNullOrBlank(templetId)) {
  		return resultCount;
  	}
  	Templet templet = templetDao.loadTemplet(templetId);
  	if (templet == null) {
  		throw new IllegalArgumentException(String.format("根据配置项标识%s查找不到配置项类型", templetId));
  	}
  	Instance cond = new InstanceBean();
  	cond.setTemplet(templet);
  	// Example: 450 instances come back as pages 0, 1 and 2 with sizes 200, 200 and 50, and the
  	// short third page ends the loop. With exactly 400, page 2 returns no rows, its size 0 is
  	// below 200, and the loop ends.
  	int pageSize = 200;
  	int page = 0;
  	// All ids are read page by page before any delete, so deletes that remove rows cannot shift
  	// later pages.
  	List<String> ids = new ArrayList<String>();
  	while (true) {
  		List<Instance> instanceList = instanceDao.selectRealInstance(cond, new PageInfoWrapper(page, pageSize), false);
  		if (instanceList == null) {
  			break;
  		}
  		for (Instance inst : instanceList)
  			ids.add(inst.getId());
  		if (instanceList.size() < pageSize) {
  			break;
  		}
  		page++;
  	}
  	// The policy is the same for every instance of one template, so slot [5] is decided once.
  	boolean aplyNow = RuleMgr.getInstance().getAuditPolicy(templet.getCode()).isAuditNow();
		// Same formula as in deleteInstance, evaluated once with the template's policy.
		boolean actul = applyNow == 1 || applyNow == -1 && aplyNow; 
  	// No existence check is made here, so slot [3] always stays zero for this method.
  	for (String id : ids) {
				try {
					deleteInstance(id, applyNow, versionTracable);
					resultCount[1] ++;
					if (actul)
		      	resultCount[5] ++;
				} catch (Exception e) {
					String resultMessage = "";
					resultCount[2] ++;
					if (e instanceof EnvironmentException) {
						resultCount[4] ++;
						resultMessage = " 是审核中的配置项";
					}						
					logger.warn("删除配置项失败，配置项Id：" + id + resultMessage);
					if (logger.isDebugEnabled()) 
						logger.debug(e);
				}
				resultCount[0]++;
			}
  	return resultCount;
  }
  
  /**
   * 向稳态数据中插入一个配置项。
   * @param inst 要插入的配置项。
   * @param applyNow 是否立即应用变更。
   * @param versionTracable 是否进行版本追踪。
   * @return 返回插入的实例。如果插入失败，则返回null。
   */
  public Instance insertInstance(Instance inst, boolean applyNow, boolean versionTracable) {
    // A null from the real-time insert stops here, and nothing is applied.
    Instance newInstance = realTimeCiLogic.insertRealInstance(inst);
    if (newInstance == null)
      return null;
    
    // Applies the real-time record reloaded by the new id, passing a null cascade type so the
    // audit policy decides cascading.
    if (applyNow)
    	applyInstance(instanceDao.loadRealInstanceById(newInstance.getId()), null, versionTracable);
    return inst;
  }
  
  /**
   * 更新配置项的实时数据。
   * @param inst 要更新的配置项对象
   * @param applyNow 未使用
   * @param versionTracable 未使用
   * @return 始终返回true。
   */
  public boolean updateInstance(Instance inst, int applyNow, int versionTracable) {
  	// Only the real-time data changes; applyInstance must be called separately to move the change
  	// into the stable tables.
  	realTimeCiLogic.updateRealInstance(inst);
    return true;
  }
  
  /**
   * 用于审核时向数据库中插入一条记录，不进行安全性验证、完整性验证等操作。
   * @param inst 要插入的配置项
   * @return 插入的配置项
   */
  public Instance insertInstance2DB(Instance inst) {
		AttachedFileDataTypeTool.clear();
    if (inst == null || inst.getTemplet() == null)
      throw new IllegalArgumentException("不允许inst及inst.getTemplet()为null！");
    
    // A sequence of 0 means none is assigned yet. The templet was checked non-null above, so the
    // value comes from templetDao.getNextSeqVal for the instance's own templet id.
    if (inst.getSequence() == 0) {
    	Templet t = inst.getTemplet();
      Templet root = t;
      if (t == null)
    	  inst.setSequence(templetDao.getNextSeqVal(root.getId()));
      else
    	  inst.setSequence(templetDao.getNextSeqVal(t.getId()));
    }
    
    ((InstanceBean)inst).setReal(false);
		// The main instance row is written first, followed by the records for each templet that
		// Util.getTempletParent returns for the instance's templet.
		instanceDao.insertInstance(inst);
    
    Templet[] templets = Util.getTempletParent(inst.getTemplet());
    instanceDao.insertRecord(inst, templets);
    
    return inst;
  }
  
  /**
   * 用于审核时在数据库中更新一条配置项，不进行安全性验证、完整性验证等操作。
   * @param inst 要更新的配置项
   * @return 返回变更标志；如果克隆数据库中的配置项失败，则返回null。
   */
  public ChangedFlag updateInstance2DB(final Instance inst) {
		AttachedFileDataTypeTool.clear();
  	inst.setStatus(InstanceChangeStatus.MODIFY.getCode()); //仅为审核使用，不作为实际库中更新的依据。
    // Reads the stable copy, not the real-time one; an unknown id throws IllegalStateException
    // before anything is written.
    InstanceBean instOfDB = (InstanceBean) ThreadLocalInstanceHelper.loadInstanceInThreadLocal(inst.getId());
    if (instOfDB == null)
      throw new IllegalStateException("数据库中不存在对应的实例！");
    
    // 这个变量名字起得不太合适，这个变量通过InstanceLogicHelper.cloneInstance从insOfDB克隆来的，逻辑上不是DB中的部分。
    final Instance dbInst = InstanceLogicHelper.cloneInstance(instOfDB);
    // A failed clone returns null and leaves the stable tables unchanged.
    if (dbInst == null)
      return null;
    
    // 从inst向dbInst中拷贝属性，并记录属性变更信息。
    final ChangedFlag changedFlag = InstanceLogicHelper.checkChanged(inst, dbInst);
    // Only when checkChanged reports a change: the identifier, display name and version are taken
    // from inst, public attributes go through updateInstance, and non-public attributes go through
    // one updateRecord per visited templet.
    if (changedFlag.needUpdate()) {
      ((InstanceBean)dbInst).setReal(false);
      dbInst.setIdentifier(inst.getInnerIdentifier());
      dbInst.setDisplayName(inst.getInnerDisplayName());
      dbInst.setVersion(inst.getVersion());
      instanceDao.updateInstance(dbInst, changedFlag.getChangedPublicAttributeList());
      final Templet originalTemplet = inst.getTemplet();
      // The visitor sets each visited templet on dbInst in turn, so updateRecord writes the
      // non-public changed attributes into that templet's record.
      Util.visitTemplate(dbInst.getTemplet(), true, new Util.TemplateVisitor() {
    		public void visit(Templet tpl) {
    			dbInst.setTemplet(tpl);
          instanceDao.updateRecord(dbInst, changedFlag.getChangedNonePublicAttributeList());
    		}
      }, null);
      inst.setTemplet(originalTemplet);
    } else {
      // With nothing changed, only the stored status columns are moved to APPLY.
      instanceDao.updateInstanceStatus(inst.getId(), 3, 3, InstanceApplyStatus.APPLY.getCode(), InstanceChangeStatus.APPLY.getCode());
    }
    return changedFlag;
  }

  /**
   * 用于审核时在数据库中删除一条配置项，不进行安全性验证、完整性验证等操作。
   * @param inst 要删除的配置项；
   * @return bool，删除成功返回true，否则返回false；
   */
  public boolean deleteInstanceFromDB(final Instance inst) {
    if (inst == null) 
      return false;
    // A transfer keeps reference values because audit re-inserts the same id under its new templet
    // right after this delete; other deletes clear illegal reference values first.
    if (!InstanceChangeStatus.TRANSFER.getCode().equals(inst.getStatus()))
    	ReferenceLogic.getInstance().deleteIllegalReferValues(inst.getId(), false);
      
    inst.setReal(false);
    final Templet originalTemplet = inst.getTemplet();
    // Templet records are deleted for each visited templet before the main row. The templet is
    // restored afterwards so deleteInstance and the caller see the original one.
    Util.visitTemplate(inst.getTemplet(), true, new Util.TemplateVisitor() {
  		public void visit(Templet tpl) {
  			inst.setTemplet(tpl);
        instanceDao.deleteRecord(inst);
  		}
    }, null);
    inst.setTemplet(originalTemplet);
    instanceDao.deleteInstance(inst);
    // Returns true whenever inst is non-null; failures can only surface as exceptions from the
    // calls above.
    return true;
  }

  /**
   * 根据配置项版本追踪参数和审核策略对配置项进行审核。
   * @param cascadeAuditType 级联审核策略
   *        <li>new-audit为只审核新建的资源</li>
   *        <li>null为无级联审核策略</li>
   * @param versionTracableInt 是否进行版本追踪
   *        <li>1为进行版本追踪，不检查审核策略，强制进行；</li>
   *        <li>-1为检查审核策略，由审核策略决定是否进行版本追踪；</li>
   *        <li>0为不进行版本追踪；</li>
   * @param version 指定审核版本号。
   *        <li>当某个操作需要同时在事务日志、审核表和资源视图中插入一行数据时，需要让这三处的版本号一致。如果该参数为null，
   *            则交由beantrace自动生成新的版本号，并应用于稳态更新；否则使用该参数值应用于稳态更新。
   *        </li> 
   */
  public void applyInstance(Instance real, String cascadeAuditType, int versionTracableInt, String version) {
    // A null instance is a no-op, which also covers an unknown id passed in from
    // checkRelationIntegrity or applyRelatctionship.
    if (real == null)
      return;
    
    String changeStatus = real.getStatus();
    // Only 1 forces tracing and only -1 consults the policy. Example: 0 or 2 both leave
    // versionTracable false.
    boolean versionTracable = versionTracableInt == 1;
    if (versionTracableInt == -1) {
      AuditPolicy auditPolicy = RuleMgr.getInstance().getAuditPolicy(real.getTempletCode());
      versionTracable = auditPolicy.isVersionTraceable();
    }

   	int applyStatus = real.getApplyStatus();
	  // An instance under audit is accepted only when it carries a transaction tag; otherwise an
	  // EnvironmentException stops the whole apply.
	  if (applyStatus == InstanceApplyStatus.APPLYING.getCode()) {
	  	// 审核中但交易号不为空时，说明是事务中的变更，可以再次应用。
	  	if (StringUtils.isEmpty(real.getTxTag()))
	      throw new EnvironmentException(String.format("配置项%s正在审核中。", real.getDisplayName()));
	  }
	  
	  // An instance whose change status is already APPLY but whose apply status is not has only
	  // its status columns set to APPLY.
	  if (applyStatus != InstanceApplyStatus.APPLY.getCode()) {
	  	if (InstanceChangeStatus.APPLY.getCode().equals(changeStatus)) {
	  	  instanceDao.updateInstanceStatus(real.getId(), 3, 2, InstanceApplyStatus.APPLY.getCode(), null);
	  	}
	  }

	  // Appending "/" makes the bare path "Relationship" and anything under "Relationship/" match,
	  // while a path such as "RelationshipX" becomes "RelationshipX/" and does not.
	  if((real.getTemplet().getPath()+"/").startsWith("Relationship/"))
	  	checkRelationIntegrity(real);
	  else{
	  	// With a null cascade type the template's audit policy decides; otherwise only
	  	// "new-audit", in any letter case, counts as cascade-new.
	  	boolean isCascadeAuditNew = false;   
	  	boolean nullCascadeAuditType  = cascadeAuditType == null;
	    if (nullCascadeAuditType) {
	      AuditPolicy auditPolicy = RuleMgr.getInstance().getAuditPolicy(real.getTempletCode());
	      isCascadeAuditNew = auditPolicy.isCascadeAuditNew();
	    } else {
	    	isCascadeAuditNew = "new-audit".equalsIgnoreCase(cascadeAuditType);
	    }
	    // Outside cascade-new mode, an item with an unaudited target is skipped. A log line is
	    // written only when the caller passed an explicit cascade type.
	    if (!isCascadeAuditNew) {
	      // 如果关联的目标配置项还未审核，则本次审核的对象放弃审核
	      boolean hasNewTarget = instanceDao.checkNeedCascadeAuditDest(real.getId());
	      if (hasNewTarget) {
	      	if (!nullCascadeAuditType)
	      	  logger.info(String.format("根据审核策略，放弃审核配置项%s，它关联的目标配置项还未审核！", real.getDisplayName()));
	        return;
	      }
	    }
	  }
	  // These operation strings are the exact values audit and restore branch on, so they must
	  // match there.
	  String operType = null;
	  // A version passed by the caller is reused; otherwise a new one is fetched. It is stored on
	  // both the trace info and the instance before audit writes the stable row.
	  if (InstanceChangeStatus.INSERT.getCode().equals(changeStatus)) {
	  	operType = "新增";
	    if (versionTracable) {
	      Information4Trace info = makeBeanTraceInfo(real.getTxTag(), operType);
	      
	      //版本号生成规则遵循参数不为null，则直接选用此参数，不再调用beantrace取版本号
		    if (version == null)
		    	version = getBTF().getNextVersion(real.getBeanType(), real.getBeanId());
		    
		    info.setVersion(version);
		    real.setVersion(version);
	      this.audit(operType, real, version);
	      getBTF().recordTracedResult(real, info);
	    } else {
	    	this.audit(operType, real, null);
	    }
	    // An insert publishes a CREATED data event plus an UPDATED real-time event.
	    EventPublisher.getDefault().sendDataEvent(new InstanceChangedEvent(ObjectChangedType.CREATED, real.getTempletCode(), 
        	real.getId(), real.getResourceChangePersonId()));
	    EventPublisher.getDefault().sendRealDataEvent(new RealInstanceChangedEvent(ObjectChangedType.UPDATED, real.getTempletCode(), 
	    		real.getId(), real.getResourceChangePersonId()));
	    
	  } else if (InstanceChangeStatus.MODIFY.getCode().equals(changeStatus)) {
	  	operType = "修改";
	  	boolean updateVersionTracable = true;
	  	// This branch tests versionTracableInt directly, so -1 takes the versioned path even when
	  	// the policy disables tracing. Whether a traced result is recorded then depends on the
	  	// policy item's isHistoryVersion for the changed attributes.
	  	if (versionTracableInt == 0){
	  		this.audit(operType, real, null);
	      updateVersionTracable = false;
	  	} else {
	      //不需要每次都对傳遞值進行版本號的控制，所以把版本號函數拿出來，生成在有需要版本號的函數中
	  		Information4Trace info = makeBeanTraceInfo(real.getTxTag(), operType);
	      if (version == null)
		    	version = getBTF().getNextVersion(real.getBeanType(), real.getBeanId());
	      info.setVersion(version);
	      real.setVersion(version);
	      //这里需要根据实际修改的属性与审核策略做比较！
	  		ChangedFlag chgFlag = this.audit(operType, real, version);
	  		// audit returns null for a template transfer, and in that case no traced result is
	  		// recorded.
	  		if (chgFlag != null) {
	  			AuditPolicyItem policyItem = RuleMgr.getInstance().getAuditPolicyItem(real, chgFlag);
	  	    if (policyItem.isHistoryVersion()) {
	  	      getBTF().recordTracedResult(real, info);
	  	    }
	  		}
	  	}
	  	EventPublisher.getDefault().sendDataEvent(new InstanceChangedEvent(ObjectChangedType.UPDATED, real.getTempletCode(), 
        	real.getId(), real.getResourceChangePersonId()));
	  	EventPublisher.getDefault().sendRealDataEvent(new RealInstanceChangedEvent(ObjectChangedType.UPDATED, real.getTempletCode(), 
	    		real.getId(), real.getResourceChangePersonId()));
	  } else if (InstanceChangeStatus.DELETE.getCode().equals(changeStatus)) {
	  	// A delete publishes only a DELETED data event and no real-time event.
	  	operType = "删除";
	    if (versionTracable) {
	      Information4Trace info = makeBeanTraceInfo(real.getTxTag(), operType);
	      //版本号生成规则遵循参数不为null，则直接选用此参数，不再调用beantrace取版本号
		    if (version == null)
		    	version = getBTF().getNextVersion(real.getBeanType(), real.getBeanId());
		    info.setVersion(version);
		    real.setVersion(version);
	      this.audit(operType, real, version);
	      getBTF().recordTracedResult(real, info);
	    } else {
	    	this.audit(operType, real, null);
	    }
	    
	    EventPublisher.getDefault().sendDataEvent(new InstanceChangedEvent(ObjectChangedType.DELETED, real.getTempletCode(), 
        	real.getId(), real.getResourceChangePersonId()));
	  	
	  } else if (InstanceChangeStatus.TRANSFER.getCode().equals(changeStatus)) {
	    // A transfer is audited as a modify; audit's modify branch detects the transfer through
	    // realTimeCiLogic.isTransfer and deletes and re-inserts the row.
	    operType = "修改";
	    if (versionTracable) {
	      Information4Trace info = makeBeanTraceInfo(real.getTxTag(), operType);
	
	      //版本号生成规则遵循参数不为null，则直接选用此参数，不再调用beantrace取版本号
		    if (version == null)
		    	version = getBTF().getNextVersion(real.getBeanType(), real.getBeanId());
		    info.setVersion(version);
		    real.setVersion(version);
	      this.audit(operType, real, version);
	      getBTF().recordTracedResult(real, info);
	    } else {
	    	this.audit(operType, real, null);
	    }
	    EventPublisher.getDefault().sendDataEvent(new InstanceChangedEvent(ObjectChangedType.UPDATED, real.getTempletCode(), 
        	real.getId(), real.getResourceChangePersonId()));
	    
	  } else if (changeStatus != null && changeStatus.startsWith("merge")) {
	    InstanceMergeInfo mergeInfo = null;
	    Instance merge_delete = null;
	    Instance merge_update = null;
	    boolean isMergeDelete = false;
	    if (InstanceChangeStatus.MERGE_DELETE.getCode().equals(changeStatus)) {
	      mergeInfo = instanceDao.getInstMergeInfoBySrcId(real.getId());
	      isMergeDelete = true;
	    } else if (InstanceChangeStatus.MERGE_UPDATE.getCode().equals(real.getStatus())) {
	      mergeInfo = instanceDao.getLastInstMergeInfoByTgtId(real.getId());
	    }
	    
	    if (mergeInfo == null) {
	      logger.warn("审核配置项合并失败！根据配置项id：" + real.getId() + "未加载到配置项合并记录！");
	      return;
	    }
	    
	    // The instance being applied is one side of the merge; the other side is loaded from the
	    // real-time cache and cloned. A missing source on the update side ends the apply without a
	    // log line.
	    if (isMergeDelete) {
	      merge_delete = real;
	      merge_update = InstanceLogicHelper.cloneInstance(ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(mergeInfo.getTgtInstId()));
	
	    } else {
	      merge_update = real;
	      Instance mergeSource = ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(mergeInfo.getSrcInstId());
	      if (mergeSource == null) {
	        return;
	      }
	      merge_delete = InstanceLogicHelper.cloneInstance(mergeSource);
	    }

	    operType = "修改"; // 合并操作中包含的是修改、删除、变更连接三种操作，而上报过滤掉的只有修改操作。
	    if (versionTracable) {
	      // If version starts as null, the value fetched here is reused for the deleted side
	      // below, so both halves share one version.
	      Information4Trace info = makeBeanTraceInfo(merge_update.getTxTag(), operType);
	
	      //版本号生成规则遵循参数不为null，则直接选用此参数，不再调用beantrace取版本号
		    if (version == null)
		    	version = getBTF().getNextVersion(merge_update.getBeanType(), merge_update.getBeanId());
		    info.setVersion(version);
		    merge_update.setVersion(version);
		    audit(operType, merge_update, version);
	      getBTF().recordTracedResult(merge_update, info);
	    } else {
	   		this.audit(operType, merge_update, null);
	    }
      // 更新反向依赖资源视图中配置项id
      ReferenceLogic.getInstance().updateReverseRefWhenInstIdChanged(mergeInfo.getSrcInstId(), mergeInfo.getTgtInstId());
	    
	    operType = "删除";
	    if (versionTracable) {
	      // 被合并配置项的版本追踪信息按修改操作记录
	      Information4Trace info = makeBeanTraceInfo(merge_delete.getTxTag(), "修改");
	      
	      //版本号生成规则遵循参数不为null，则直接选用此参数，不再调用beantrace取版本号
		    if (version == null)
		    	version = getBTF().getNextVersion(merge_delete.getBeanType(), merge_delete.getBeanId());
		    info.setVersion(version);
		    merge_delete.setVersion(version);
	      audit(operType, merge_delete, version);
	      getBTF().recordTracedResult(merge_delete, info);
	    } else {
	    	this.audit(operType, merge_delete, null);
	    }
	    // The merge record and the merged attribute values are marked as applied only after both
	    // halves are audited.
	    instanceDao.updateInstanceMergeInfo_r2a(mergeInfo.getMergeId());
	    instanceDao.updateAttributeValueMergeStatus(mergeInfo.getMergeId(), "apply");
	    // A merge publishes UPDATED for the surviving item and DELETED for the merged-away one,
	    // with no real-time events.
	    EventPublisher.getDefault().sendDataEvent(new InstanceChangedEvent(ObjectChangedType.UPDATED, merge_update.getTempletCode(), 
        	merge_update.getId(), merge_update.getResourceChangePersonId()));
	    EventPublisher.getDefault().sendDataEvent(new InstanceChangedEvent(ObjectChangedType.DELETED, merge_delete.getTempletCode(), 
        	merge_delete.getId(), merge_delete.getResourceChangePersonId()));
	    
	  } else if (InstanceChangeStatus.RELATIONSHIP_CHANGE.getCode().equals(changeStatus)) {
	    // A relationship change is audited as a plain modify, with the same tracing rules as the
	    // insert branch.
	    operType = "修改";
	    if (versionTracable) {
	      Information4Trace info = makeBeanTraceInfo(real.getTxTag(), operType);
	      
	      //版本号生成规则遵循参数不为null，则直接选用此参数，不再调用beantrace取版本号
		    if (version == null)
		    	version = getBTF().getNextVersion(real.getBeanType(), real.getBeanId());
		    info.setVersion(version);
		    real.setVersion(version);
	      this.audit(operType, real, version);
	      getBTF().recordTracedResult(real, info);
	    } else {
	    	this.audit(operType, real, null);
	    }
	    EventPublisher.getDefault().sendDataEvent(new InstanceChangedEvent(ObjectChangedType.UPDATED, real.getTempletCode(), 
        	real.getId(), real.getResourceChangePersonId()));
	    EventPublisher.getDefault().sendRealDataEvent(new RealInstanceChangedEvent(ObjectChangedType.UPDATED, real.getTempletCode(), 
	    		real.getId(), real.getResourceChangePersonId()));
	  }
	}

	/**
	 * Reads the relationship's "dest" attribute as a string. If the destination still needs audit,
	 * it is applied in "new-audit" mode so that its own unaudited targets don't block it. Tracing
	 * comes from the "coredb.ci.version.tracable" setting, which defaults to true.
	 */
	private void checkRelationIntegrity(Instance relationship){
		String destId = relationship.getAttributeValue("dest").getValue().toString();
		boolean needCascadeAuditDest = instanceDao.checkNeedCascadeAuditOrNot(destId);
		if(needCascadeAuditDest){
			Instance dest = loadInstance(destId, true);
			applyInstance(dest,
					"new-audit", CoreDBConfig.getInstance().getBoolean("coredb.ci.version.tracable", true));
		}
	
	}

  /**
   * 根据配置项版本追踪参数和审核策略对配置项进行审核。
   * @param cascadeAuditType 级联审核策略
   *        <li>new-audit为只审核新建的资源</li>
   *        <li>null为无级联审核策略</li>
   * @param versionTracable 是否进行版本追踪
   *        <li>true为进行版本追踪，不检查审核策略，强制进行；</li>
   *        <li>false为不进行版本追踪；</li>
   */
  public void applyInstance(Instance real, String cascadeAuditType, boolean versionTracable) {
  	// Maps true to 1 and false to 0, never -1, so the audit policy is not consulted for tracing,
  	// and a null version lets a new one be generated.
  	applyInstance(real, cascadeAuditType, versionTracable ? 1 : 0, null);
  }
    
	/**
	 * 加载稳态或审核表中的配置项记录，稳态库中被优先返回。
	 *  
	 * @param id
	 *            配置项标识
	 * @return 配置项实例对象
	 */
	public Instance loadInstanceAuditedPrior(String id) {
		// Tries the stable record first and falls back to the real-time record only when no stable
		// one exists.
		Instance inst = instanceDao.loadInstanceById(id);
		if (inst == null)
			inst = instanceDao.loadRealInstanceById(id);
		return inst;
	}

	/**
	 * 加载简单配置项信息，稳态库中被优先返回。
	 * 
	 * @param id 配置项主键
	 * @return 匹配的配置项
	 */
	public Instance loadSimpleInstanceAuditedPrior(String id) {
		// A null or empty id returns null. The lookup uses a condition carrying only the id,
		// stable first and then real-time.
		if (id == null || "".equals(id))
			return null;

		Instance cond = new InstanceBean();
		cond.setId(id);
		Instance inst = instanceDao.getInstance(cond);
		if (inst == null)
			inst = instanceDao.getRealInstance(cond);
		return inst;
	}

	/**
	 * Null or empty ids return null; isReal picks the real-time table over the stable one.
	 */
	public Instance loadInstance(String id, boolean isReal) {
		if (id == null || "".equals(id))
			return null;

		if (isReal)
			return instanceDao.loadRealInstanceById(id);
		else
			return instanceDao.loadInstanceById(id);
	}

  /**
   * Returns true without doing any work; stable writes happen in audit, which applyInstance calls
   * directly.
   */
  public boolean apply(String operType, Traceable everTraced, String version) {
    return true;
  }

  /**
   * 根据审核记录的操作类型和配置项的数据，执行审核动作。
   * @param operType 操作类型
   * @param everTraced 生效版本或操作记录版本。
   * @param version 执行此操作的版本号。
   * @return 变更标志，如果是修改操作，返回修改的情况；否则，返回null。
   */
  private ChangedFlag audit(String operType, Traceable everTraced, String version) {
    // The argument must be an InstanceBean, or the cast throws. Before the stable write, the
    // previous status is saved as the old status, the status is set to APPLY, the given version
    // (possibly null) is set, and the transaction tag is cleared, so the stored row carries those
    // values.
    InstanceBean inst = (InstanceBean)everTraced;
    inst.setOldStatus(inst.getStatus());
    inst.setStatus(InstanceChangeStatus.APPLY.getCode());
    inst.setVersion(version);
    inst.setTxTag(null);
    
    ChangedFlag flag = null;
    if ("新增".equals(operType)) {
    	// 若经调用者判断，该实例确实是新增操作，但是发现稳态中已经存在了该配置项。
    	// 则不再报错，跳过插入
	    if(InstanceLogicHelper.getInstance(instanceDao, inst.getId())==null){
	    	insertInstance2DB(inst);
        ReferenceLogic.getInstance().cascadeAuditReverseRefResource(inst);
	    }
    } else if ("修改".equals(operType)) {
      // 配置项类型发生转移时，先删除原记录，再按新类型插入
      if(realTimeCiLogic.isTransfer(inst)){
        // The stable copy is cloned and marked TRANSFER so that deleteInstanceFromDB keeps its
        // reference values. inst is then marked TRANSFER and inserted under its new templet.
        Instance dbInst = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(inst.getId());
        dbInst = InstanceLogicHelper.cloneInstance(dbInst);
        dbInst.setStatus(InstanceChangeStatus.TRANSFER.getCode());

        // 维护反向依赖附带的引用计数属性
        ReferenceLogic.getInstance().matainReverseReferenceOfTransfer(inst.getId(), inst.getTemplet().getId());
        deleteInstanceFromDB(dbInst);
        inst.setStatus(InstanceChangeStatus.TRANSFER.getCode());
        insertInstance2DB(inst);
      }else
        flag = updateInstance2DB(inst);
      // Reverse-reference resources are cascaded after both the transfer path and the plain update
      // path.
      ReferenceLogic.getInstance().cascadeAuditReverseRefResource(inst);
    } else if ("删除".equals(operType)) {
      // Tightly dependent items are deleted and applied first. Then come the stable rows, the
      // real-time rows, the reference mapping and, last, the traced results for this id.
      matainTightReferenceRelationWhenDelete(inst.getId());
      deleteInstanceFromDB(inst);
      realTimeCiLogic.deleteRealInstanceFromDB(inst); // 维护引用计数属性
      
      ReferenceMapping mapping = new ReferenceMapping();
      mapping.setCiId(inst.getId());
      ReferenceLogic.getInstance().deleteReferenceMapping(mapping);
      
      // 增加物理删除操作
      TracedResult tr = new TracedResult();
      tr.setBeanType(this.getBeanType());
      tr.setBeanId(inst.getId());
      this.getBTF().deleteTracedResult(tr, true, true);
    } else {
      throw new IllegalArgumentException("参数operType的值无效：" + operType);
    }
    // Here the template code is tested rather than the path that applyInstance tests. Only
    // non-relationship items trigger applyRelatctionship with the same version.
    if(!(inst.getTemplet().getCode()+"/").startsWith("Relationship/")){
    	applyRelatctionship(inst, operType, version);
    }

    // Non-null only for a modify that went through updateInstance2DB; inserts, deletes and
    // transfers return null.
    return flag;
  }
  
  /**
   * 根据审核记录的操作类型和配置项的数据，执行回滚动作。
   * @param operType 操作类型，包括“新增”、“修改”、“删除”；
   * @param everTraced 回滚的对象；
   */
  public void restore(String operType, Traceable everTraced, String version) {
    // Each operation is undone by its opposite stable write: an insert by a delete, a modify by
    // rewriting the given state, and a delete by a re-insert. Any other value throws.
    Instance inst = (Instance)everTraced;
    inst.setVersion(version);

    if ("新增".equals(operType)) {
      this.deleteInstanceFromDB(inst);
    } else if ("修改".equals(operType)) {
      this.updateInstance2DB(inst);
    } else if ("删除".equals(operType)) {
      this.insertInstance2DB(inst);
    } else {
      throw new IllegalArgumentException("参数operType的值无效：" + operType);
    }
  }
  
  /**
   * The bean type under which traced results are removed in audit's delete branch.
   */
  public String getBeanType() {
  	return "CoreDB";
  }
  
  /**
   * Returns the stable copy through the per-thread cache.
   */
  public Traceable loadTracedBean(String beanId) {
    return ThreadLocalInstanceHelper.loadInstanceInThreadLocal(beanId);
  }
  
  public void onRestractTracedResult(String beanId, String version) {
  }
  
  /**
   * If looking up the current user throws or gives a null id, "admin" is recorded as both auditor
   * and recorder. A non-empty transaction tag links the trace to a "CoreDB_TX" trunk.
   */
  private Information4Trace makeBeanTraceInfo(String trunkId, String operType) {
    Information4Trace i4t = new Information4Trace();
    String auditUserId = null;
    
    try {
  	  auditUserId = CoreDBContext.getInstance().getCurrentUser().getUserId();
    } catch (Exception e) {
    	auditUserId = null;
    }
  	if (auditUserId == null) {
      i4t.setAuditorId("admin");
      i4t.setAuditorName("顶级管理员");
      i4t.setRecorderId("admin");
      i4t.setRecorderName("顶级管理员");
  	} else {
      String userName = CoreDBContext.getInstance().getCurrentUser().getUserName();
      i4t.setAuditorId(auditUserId);
      i4t.setAuditorName(userName);
      i4t.setRecorderId(auditUserId);
      i4t.setRecorderName(userName);
  	}
    if (StringUtils.isNotEmpty(trunkId)) {
      i4t.setTrunkType("CoreDB_TX");
      i4t.setTrunkId(trunkId);
    }
    i4t.setOperType(operType);
    return i4t;
  }
  

  /**
   * Called from audit for non-relationship items. "apply" and any unknown operation return without
   * work.
   */
  private void applyRelatctionship(Instance real,String operType, String version){
  	//Relationship关系审核更新稳态表
  	if(operType.equals("apply")){
  		return;
  	}else{
  		Templet t = CoreDBFactory.getInstance().getTempletFacade().loadTempletByCode("Relationship");
  		// getAllRelations also sets extQuerySql on t to keep only relations whose change status
  		// isn't 'apply' and whose src is this item.
  		List<Instance> relations = getAllRelations(real, t, "asSrc");//同时更新SRC是该CI的Relation
  		if(operType.equals("新增")||operType.equals("修改")){
  			for (Instance inst : relations) {
  				 inst = getFullValueInstance(inst, t, true);//读取完整的实时配置项
  				 // Each pending relation is applied with tracing forced on and the item's version,
  				 // so the relations share that version.
  				 applyInstance(inst, null, 1, version);
  			 }
  		}else if("删除".equals(operType)){
  			// 删除配置项时，以其为源或目标的关系（含已审核的）一并删除
  			List<Instance> all = new ArrayList<Instance>();
  			// getAllRelations sets extQuerySql on t, so it is cleared here to let both queries
  			// return relations of any change status, including audited ones.
  			t.setExtQuerySql(null);
  			for (String end : new String[] { "src", "dest" }) {
  				Instance cond = new InstanceBean();
  				cond.setTemplet(t);
  				cond.setAttributeValue(end, new AttributeValue(t.getAttribute(end), real.getId()));
  				all.addAll(instanceDao.selectRealInstance(cond, new PageInfoWrapper(0, Integer.MAX_VALUE), true));
  			}
  			for (Instance inst : all) {
  				inst = getFullValueInstance(inst, t, true);
  				// Relations not already marked "delete" are deleted in the real-time data first.
  				// The reloaded real-time record is then applied with tracing on and a newly
  				// generated version.
  				if(!"delete".equals(inst.getStatus())){
  					realTimeCiLogic.deleteRealInstance(inst);
  				}
  				applyInstance(loadInstance(inst.getId(), true), null, true);
  			}
  		}else{
  			return;
  		}
  	}
}
  
  public Instance getFullValueInstance(Instance inst, Templet queryTemplet, boolean real){
		if(inst==null) return inst;
		if(inst.getTemplet()==null) return inst;
		// Returned unchanged when its templet has the query templet's code or the same attribute
		// count; otherwise it is reloaded by id from the real-time or stable table to get all
		// attribute values.
		if(inst.getTemplet().getCode().equals(queryTemplet.getCode())||inst.getTemplet().getAttributes().size()==queryTemplet.getAttributes().size()){
			return inst;
		}else if(real){
			return instanceDao.loadRealInstanceById(inst.getId());
		}else{
			return instanceDao.loadInstanceById(inst.getId());
		}
	}
  
  /**
   * A null instance gives an empty immutable list. The filter is stored in relaitonType's
   * extQuerySql and stays there after the call. "asSrc" matches src, "asDest" matches dest, and
   * any other type matches either end.
   */
  public List<Instance> getAllRelations(Instance inst, Templet relaitonType, String type) {
		if (inst == null)
			return Collections.emptyList();

		// 转义单引号，避免拼接到查询条件中时破坏SQL
		String instId = StringUtils.replace(inst.getId(), "'", "''");
		Instance condition = new InstanceBean();
		if ("asSrc".equals(type)) {
			relaitonType.setExtQuerySql("change_status!='apply' and " + "src='" + instId+"'");
		} else if ("asDest".equals(type)) {
			relaitonType.setExtQuerySql("change_status!='apply' and " + "dest='" + instId+"'");
		} else {
			relaitonType.setExtQuerySql("change_status!='apply' and "
					+ "(dest='" + instId + "' or " + "src='"
					+ instId + "')");
		}
		condition.setTemplet(relaitonType);
		// A page size of Integer.MAX_VALUE returns every matching real-time relation in one query.
		return instanceDao.selectRealInstance(condition, new PageInfoWrapper(
				0, Integer.MAX_VALUE), true);
	}

  /**
   * 根据影响类型维护紧依赖关联资源变更情况，并自动应用。
   * @param instanceId 被删除的配置项标识
   */
  public void matainTightReferenceRelationWhenDelete(String instanceId) {
	// Finds the items affected by this one through dependency impact. Each is marked DELETE in the
	// real-time data and then applied, and applying that delete runs this method again for its own
	// dependents, so chains cascade.
	List<String> relayIds = instanceDao.selectAffectedCiIdByImpactType(instanceId, ImpactType.依存关系影响);
	if (relayIds.isEmpty()) {
		return;
	}
	for (String s : relayIds) {
		// 要先把实时状态置为delete，然后调用审核方法对该实例变更审核
		instanceDao.updateInstanceRealStatus(s, InstanceChangeStatus.DELETE.getCode());
		applyInstance(ThreadLocalInstanceHelper.loadRealInstanceInThreadLocal(s), null, CoreDBConfig.getInstance().getBoolean("coredb.ci.version.tracable", true));
	}
  }
}
