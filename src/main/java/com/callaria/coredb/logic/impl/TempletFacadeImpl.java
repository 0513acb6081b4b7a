/*
 * Manages templets (types) and their attributes. Each change is saved through the DAOs, applied to
 * the physical tables through the InstanceStorageManager and mirrored in the shared templet cache
 * that CoreDBCacheMgr supplies. Attribute changes are also announced as an AttributeChangedEvent.
 * Schema changes walk the templet hierarchy with Util.visitTemplate, and when a step fails they
 * undo the columns already changed on earlier templets before rethrowing. Templet reads mostly go
 * to the cache, while attribute reads and shortCode lookups go to the DAOs, so the setter-injected
 * collaborators must be set before any call.
 */
package com.callaria.coredb.logic.impl;

import com.callaria.cmdb.api.event.AttributeChangedEvent;
import com.callaria.cmdb.api.event.ObjectChangedType;
import com.callaria.cmdb.api.util.ReferenceMap;
import com.callaria.cmdb.impl.logic.EventPublisher;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.cache.logic.impl.TempletCacheFacadeImpl;
import com.callaria.coredb.cache.manager.CoreDBCacheMgr;
import com.callaria.coredb.dao.AttributeDao;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.dao.TempletDao;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.AttributeBean;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.logic.InstanceStorageManager;
import com.callaria.coredb.logic.PropertyConfig;
import com.callaria.coredb.logic.ReferenceFacade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.logic.internal.InstanceLogic;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TempletFacadeImpl implements TempletFacade {
	private static final transient Log logger = LogFactory.getLog(TempletFacadeImpl.class);

	/**
	 * Comma-separated, upper-case codes that verifyAvailability refuses; it upper-cases the
	 * candidate before the lookup, so "id" or "Desc" is refused as well.
	 */
	public static final String NOT_AVAILABLE_ATTR_CODE = "SEQUENCE,ID,BARCODE,VERSION,CREATETIME,UPDATETIME,"
			+ "RESOURCECHANGEPERSONID,SEQUENCE,TEMPLETID,IDENTIFIER,DESC,STATUS,RESIDS,VALS,TXTAG,"
			+ "OLDSTATUS,DISPLAYNAME,STATUSNAME,TEMPLET,CODE,REAL,SETAPPLYSTATUS,IDINT";
	
	/**
	 * Performs every table, column and index change; stays null until setStorageManager is called.
	 */
	private InstanceStorageManager storageManager = null;
	public void setStorageManager(InstanceStorageManager storageManager) {
		this.storageManager = storageManager;
	}

	private TempletDao templetDao = null;
	public void setTempletDao(TempletDao templetDao) {
		this.templetDao = templetDao;
	}

	private AttributeDao attributeDao = null;
	public void setAttributeDao(AttributeDao attributeDao) {
		this.attributeDao = attributeDao;
	}

	private InstanceDao instanceDao = null;
	private ReferenceFacade referenceFacade;
	private InstanceLogic instanceLogic;

	public void setInstanceDao(InstanceDao instanceDao) {
		this.instanceDao = instanceDao;
	}
	public void setReferenceFacade(ReferenceFacade referenceFacade) {
		this.referenceFacade = referenceFacade;
	}

	@Override
	public synchronized boolean deleteAttributeById(String id) {
		Attribute theAttr = loadAttribute(id);
		
		if(theAttr == null){		
			return false;
		}
		
		// A final copy is captured by the anonymous visitor; matching is by code, because each
		// visited templet holds its own Attribute object.
		final Attribute theAttr1 = theAttr;
		Util.visitTemplate(theAttr.getTemplet(), false, new Util.TemplateVisitor() {
			// Belongs to the visitor instance, so it collects the templets whose column was
			// dropped across all visit calls of this walk.
			List<Templet> tplsDeled = new ArrayList<Templet>();
			@Override
			public void visit(final Templet tpl) {
				Attribute attr = tpl.getAttribute(theAttr1.getCode());
				if (attr != null) {
					try {
						storageManager.dropColumn(attr);
						tplsDeled.add(tpl);
						CoreDBFactory.getInstance().getTempletViewConfFacade()
								.delGloableSortAttr(tpl.getId(), attr.getCode());
					} catch (Exception e) {
						// Rollback re-points the current attribute at each earlier templet and
						// re-adds its column; failures here are only logged, so the original
						// exception is still the one thrown.
						for (Templet t : tplsDeled) {
							try {
								attr.setTemplet(t);
								storageManager.addColumn(attr);
							} catch (Exception ex) {
								logger.warn("恢复被删除的属性列" + attr.getCode() + "失败！");
								if (logger.isDebugEnabled())
									logger.debug(ex);
							}
						}
						throw new RuntimeException("删除" + tpl.getCode() + "的属性" + attr.getCode() + "时出错！", e);
					}
				}
			}
		}, null);

		// Unlike the global sort settings removed per visited templet, the list settings are
		// removed only for the attribute's own templet.
		CoreDBFactory.getInstance().getTempletViewConfFacade()
				.delResListAttr(theAttr.getTemplet().getId(), theAttr.getCode());
				
		// Takes the code out of the templet's key expression and rebuilds its index before the
		// attribute record disappears.
		delTempletKeyword(theAttr.getCode(), theAttr.getTemplet().getId());
		
		attributeDao.deleteAttribute(theAttr.getId());
		
		getTempletCacheFacade().deleteTempletAttribute(theAttr);

		CoreDBFactory.getInstance().getCiGroupFacade()
				.updateCiGroupMapOnDeleteAttribute(theAttr.getId());

		EventPublisher.getDefault().sendModelEvent(
				new AttributeChangedEvent(ObjectChangedType.DELETED, theAttr.getId(), theAttr.getTemplet().getCode(), theAttr
						.getCode()));

		return true;
	}

	@Override
	public void insertAttribute(String templetId, final List<Attribute> attrs) {
		try {
			// Kept because the visitor re-points every attribute at each visited templet; it is
			// restored before events are sent.
			Templet orig = attrs.get(0).getTemplet();
			if (!orig.getId().equals(templetId))
				throw new IllegalArgumentException(String.format("要添加属性[%s]的类型[%s]不同", attrs.get(0), templetId));

			for (Attribute attr : attrs) {
				attributeDao.insertAttribute(attr);
				Map params = attr.getParamsMap();
				// A false result from the data type aborts the whole insert, before any column is
				// added.
				boolean success = attr.getDataType().saveParam(attr.getId(), params);
				if (!success)
					throw new RuntimeException("保存属性引用类型配置错误。");
			}
			
			Util.visitTemplate(orig, false, new Util.TemplateVisitor() {
				List<Templet> tplsAdded = new ArrayList<Templet>();

				@Override
				public void visit(Templet tpl) {
					// addColumn takes the target table from each attribute's templet, so all
					// attributes are pointed at the visited templet first.
					for (Attribute attr : attrs)
						attr.setTemplet(tpl);
					try {
						storageManager.addColumn(attrs);
						tplsAdded.add(tpl);
						for (Attribute attr : attrs) {
							CoreDBFactory.getInstance().getTempletViewConfFacade()
									.addGloableSortAttr(tpl.getId(), attr.getCode());
						}
					} catch (Exception e) {
						// Rollback drops every attribute's column from each templet that was
						// already done, then rethrows with the failing templet's code.
						for (Templet addedTpl : tplsAdded) {
							for (Attribute attr : attrs) {
								try {
									attr.setTemplet(addedTpl);
									storageManager.dropColumn(attr);
								} catch (Exception ex) {
									logger.warn("回复新增列时，删除列" + attr.getCode() + "失败！");
									if (logger.isDebugEnabled())
										logger.debug(e);
								}
							}
						}
						throw new RuntimeException("为" + tpl.getCode() + "添加属性" + attrs + "时出错！", e);
					}
				}
			}, null);

			for (Attribute attr : attrs) {
				// The original templet is restored first, so the CREATED event and the cache entry
				// carry it rather than the last visited one.
				attr.setTemplet(orig);
				EventPublisher.getDefault().sendModelEvent(
						new AttributeChangedEvent(ObjectChangedType.CREATED, attr.getId(), attr.getTemplet().getCode(), attr.getCode()));
				getTempletCacheFacade().addOrUpdateTempletAttribute(attr);
			}
		} catch (Exception e) {
			throw new RuntimeException("插入属性时发生错误: " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized Attribute insertAttribute(final Attribute attr) {
		// Wraps the single attribute in a list. Its own getTempletId() is passed, so the templet
		// check in the list version compares the attribute with itself.
		List<Attribute> attrs = new ArrayList<Attribute>(1);
		attrs.add(attr);
		insertAttribute(attr.getTempletId(), attrs);
		return attr;
	}

	@Override
	public synchronized boolean updateAttribute(final Attribute attr) {
		if (attr == null)
			return false;
		
		if (attr.getTemplet() == null) {
			// A missing templet is taken from the stored attribute; this assumes the id exists.
			attr.setTemplet(loadAttribute(attr.getId()).getTemplet());
		}
		
		Templet origTpl = attr.getTemplet();
		final Attribute oldAttriBute = loadAttribute(attr.getId());
		attributeDao.updateAttribute(attr);

		// The comparison ignores case, so "Name" to "NAME" counts as unchanged and no column is
		// renamed.
		final boolean isAttrCodeChanged = !oldAttriBute.getCode().equalsIgnoreCase(attr.getCode());
		final boolean isAttrCodeChanged_cs = !oldAttriBute.getCode().equals(attr.getCode());
		try {
			Map params = attr.getParamsMap();
			boolean success = attr.getDataType().saveParam(attr.getId(), params);
			if (!success)
				throw new RuntimeException("保存属性引用类型配置错误。");
			// Clob columns are visited only when the code changed, and then only renamed, never
			// modified.
			boolean isClob = "clob".equals(attr.getDataType().getDbDataType(params));
			if (!isClob || isAttrCodeChanged) { // clob字段修改了代码时，也要修改该字段名称
				Util.visitTemplate(attr.getTemplet(), false, new Util.TemplateVisitor() {
					@Override
					public void visit(Templet tpl) {
						if (isAttrCodeChanged) {
							CoreDBFactory.getInstance().getTempletViewConfFacade()
									.updateAttributeCode(tpl.getId(), oldAttriBute.getCode(), attr.getCode());
						}
						attr.setTemplet(tpl);
						if (attr != null && isAttrCodeChanged) {
							// The real table is handled before the main table. A result of 2
							// creates the table with the attribute added, a result of 3 adds just
							// the column, and any other result needs no further step.
							int reNameResult = storageManager.renameColumn(PropertyConfig.getRealTableName(tpl.getCode()),
									oldAttriBute.getCode(), attr.getCode());
							if (reNameResult == 2) {
								tpl.addAttribute(attr);
								storageManager.createRealTable(tpl);
							} else if (reNameResult == 3) {
								storageManager.addRealColumn(attr);
							}
							reNameResult = storageManager.renameColumn(PropertyConfig.getTableName(tpl.getCode()), oldAttriBute.getCode(),
									attr.getCode());
							if (reNameResult == 2) {
								tpl.addAttribute(attr);
								storageManager.createResTable(tpl);
							} else if (reNameResult == 3) {
								storageManager.addResColumn(attr);
							}
						}
						if (!isClob)
							storageManager.modifyColumn(attr);
					}
				}, null);
			}
		} catch (Exception e) {
			throw new RuntimeException("更新属性时发生错误", e);
		} finally {
			// Runs even when the update fails, so the caller's attribute always ends with its
			// original templet.
			attr.setTemplet(origTpl);
		}

		getTempletCacheFacade().addOrUpdateTempletAttribute(attr);
		EventPublisher.getDefault().sendModelEvent(
				new AttributeChangedEvent(ObjectChangedType.UPDATED, attr.getId(), attr.getTemplet().getCode(), attr.getCode()));

		return true;
	}

	@Override
	public Attribute loadAttribute(String attrId) {
		Attribute query = new AttributeBean();
		query.setId(attrId);
		List<Attribute> attrList = attributeDao.selectAttribute(query);
		return attrList.size() == 0 ? null : attrList.get(0);
	}

	@Override
	public Attribute loadAttributeByCode(String attrCode) {
		Attribute query = new AttributeBean();
		query.setCode(attrCode);
		List<Attribute> attrList = attributeDao.selectAttribute(query);
		return attrList.size() == 0 ? null : attrList.get(0);
	}

	@Override
	public List<Attribute> queryAttributes(Attribute attr) {
		return attributeDao.selectAttribute(attr);
	}

	@Override
	public boolean deleteTemplet(String id) {
		Templet templet = loadTemplet(id);
		if (templet == null) {
			logger.warn("根据配置项id:" + id + "找不到要删除的配置库模型！");
			return true;
		}
		List<Templet> tpls = getTempletCacheFacade().getAllChildren(templet);
		tpls.add(templet);
		for (Templet tpl : tpls) {
			instanceDao.deleteInstanceByTemplet(tpl);
			instanceDao.deleteRealInstanceByTemplet(tpl);
			templetDao.deleteTemplet(tpl.getId());
			storageManager.dropTable(tpl);
			
			getTempletCacheFacade().deleteTemplet(tpl);
			
			CoreDBFactory.getInstance().getCiGroupFacade()
					.updateCiGroupMapOnDeleteTemplet(tpl.getCode());
		}

		return true;
	}

	public Templet loadByPath(String path) {
		return getTempletCacheFacade().getTempletByPath(path);
	}

	public Templet loadByKey(String key) {
		// Looked up by shortCode through the DAO, not the cache; returns the first match or null.
		Templet tpl = new Templet();
		tpl.setShortCode(key);
		List<Templet> tpls = templetDao.selectTemplet(tpl);
		if (tpls.size() == 0)
			return null;
		return tpls.get(0);
	}

	@Override
	public Templet loadTemplet(String id) {
		return getTempletCacheFacade().getTempletById(id);
	}

	@Override
	public List<Templet> queryChildren(String id) {
		// A null or empty id asks the cache for children of null, and any other id for children of
		// a templet that carries only that id.
		if (id == null || "".equals(id)) {
			return getTempletCacheFacade().getChildren(null);
		} else {
			Templet templet = new Templet();
			templet.setId(id);
			return getTempletCacheFacade().getChildren(templet);
		}
	}

	@Override
	public Templet insertTemplet(Templet templet) {
		String objPath = "Object/";
		
		storageManager.createTable(templet);
		
		String path = templet.getPath();
		if (path == null)
			path = "";
		if (path.startsWith(objPath)) {
			path = path.substring(objPath.length());
			templet.setPath(path);
		}
		// Example: "Object/Server/Linux" becomes "Server/Linux", pos is 6 and the parent path is
		// "Server"; for "Server" pos is -1 and the parent is the root templet, unless the path is
		// the root code itself.
		int pos = path.lastIndexOf("/");
		// A top-level type's parent is Object, whose (public) attributes it inherits.
		if (pos > -1 || !Templet.ROOT_TEMPLET_CODE.equals(path)) {
			Templet par = loadByPath(pos > -1 ? path.substring(0, pos) : Templet.ROOT_TEMPLET_CODE);
			if (par != null) {
				for (Attribute attr : par.getAttributes()) {
					Attribute attr1 = (Attribute) attr.clone();
					attr1.setInherit(true);
					templet.addAttribute(attr1);
					if (attr.isPublicAttr())
						continue;
					// The parent's attribute is pointed at the new templet so addColumn creates
					// the column in the new templet's table.
					attr.setTemplet(templet);
					storageManager.addColumn(attr);
				}
			}
		}
		
		// 为模板设置默认的关键字表达式
		if(StringUtils.isEmpty(templet.getIdentifierExpr())){
			templet.setIdentifierExpr("${id}");
		}
		
		// 为模板设置默认的显示名表达式
		if(StringUtils.isEmpty(templet.getDisplayExpr())){
			templet.setDisplayExpr("${id}");
		}
		
		templetDao.insertTemplet(templet);
		
		getTempletCacheFacade().addTemplet(templet);
		
		return templet;
	}

	@Override
	public boolean updateTemplet(Templet templet) {
		if (templet == null || StringUtils.isEmpty(templet.getId()))
			throw new RuntimeException("更新配置项类型时发生错误，参数templet为空或templet.id为空，请检查！");

		Templet old = getTempletCacheFacade().getTempletById(templet.getId());
		templet.setTempletAttributes(old.getAttributes());
		
		boolean templetCodeChanged = !old.getCode().equalsIgnoreCase(templet.getCode());
		boolean templetPathChanged = !old.getPath().substring(0,old.getPath().lastIndexOf("/")+1).equalsIgnoreCase(templet.getPath());
		// Runs before changePath, while the templet's path still ends with the code given by the
		// caller.
		updateTempletPath(templet, old);
		if (templetCodeChanged) { //发生改变才需要修改路径
			// Example: with old code "Linux" and new code "Unix", "Server/Linux" becomes
			// "Server/Unix".
			changePath(templet, old.getCode(), templet.getCode());
		}
		templetDao.updateTemplet(templet);
		if (templetCodeChanged) {
			templetDao.bathUpdateTempletPath(templet.getPath(), old.getCode(), templet.getCode());
			storageManager.renameTable(PropertyConfig.getRealTableName(old.getCode()), PropertyConfig.getRealTableName(templet.getCode()));
			storageManager.renameTable(PropertyConfig.getTableName(old.getCode()), PropertyConfig.getTableName(templet.getCode()));
			
			CoreDBFactory.getInstance().getCiGroupFacade()
				.updateCiGroupMapOnModifyTempletCode(old.getCode(), templet.getCode());
		}
		
		// The old path and code are passed so the cache can find and re-key the entry it already
		// holds.
		getTempletCacheFacade().updateTemplet(templet, old.getPath(), old.getCode(), templetCodeChanged);
		
		// 标识表达式发生变化，则重置标识
		if(StringUtils.isNotEmpty(templet.getIdentifierExpr()) &&
				!isEquals(templet.getIdentifierExpr(), old.getIdentifierExpr())){
			instanceLogic.updateIdentifierReset(templet.getId(), false);
		}
		
		// 显示名表达式发生变化，则重置显示名
		if(StringUtils.isNotEmpty(templet.getDisplayExpr()) &&
				!isEquals(templet.getDisplayExpr(), old.getDisplayExpr())){
			instanceLogic.updateDisplayNameReset(templet.getId(), false);
		}
		return true;
	}
	
	/**
	 * Null-safe comparison. When a reference map exists, both strings are lower-cased and the
	 * first map key found as a placeholder in the old expression is replaced by its value.
	 * Example: with key A mapped to b, an old "${A}-x" becomes "${b}-x" and equals a new "${b}-x".
	 * Without a map the comparison is case-sensitive.
	 */
	private boolean isEquals(String newExpr, String oldExpr) {
		if(newExpr == null && oldExpr == null)
			return true;
		
		if(newExpr == null || oldExpr == null)
			return false;

		if(ReferenceMap.getDefault().getReferRelationshipMap() != null){
			// 先忽略大小写，比较表达式字符串
			oldExpr = oldExpr.toLowerCase();
			newExpr = newExpr.toLowerCase();
			for(Map.Entry<String, String> entry : ReferenceMap.getDefault().getReferRelationshipMap().entrySet()){
				String referCode = "${" + entry.getKey().toLowerCase() + "}";
				if(oldExpr.contains(referCode)){
					oldExpr = oldExpr.replaceAll("\\$\\{" + entry.getKey().toLowerCase() + "\\}", 
							"\\$\\{" + entry.getValue().toLowerCase() + "\\}");
					break;
				}
			}
		}
	
		return oldExpr.equals(newExpr);
	}

	/**
	 * 修改模板的父模板：删除与新父模板同名的自有属性，从新父模板补充缺少的属性，
	 * 并把本模板的实例记录写入新父模板及其下级模板的存储表。
	 * 
	 * @param newTemplet
	 * @param oldTemplet
	 */
	private void updateTempletPath(Templet newTemplet, Templet oldTemplet) {
		// Returns early when the path is unchanged or the parent path differs only in case.
		if(newTemplet.getPath().equals(oldTemplet.getPath()))
			return;
		// Example: path "Server/Linux" with code "Linux" gives "Server"; a top-level "Linux" stays
		// "Linux", equal to the code, so the parent is Object.
		final String newParentPath = newTemplet.getPath().replaceAll("/" + newTemplet.getCode() + "", "");
		String oldParentPath = oldTemplet.getPath().replaceAll("/" + oldTemplet.getCode() + "", "");
		if (newParentPath.equalsIgnoreCase(oldParentPath))
			return;
		final Templet newParent;
		if (newParentPath.equals(newTemplet.getCode()))
			newParent = loadTempletByCode("Object");
		else
			newParent = loadByPath(newParentPath);
		if (newParent == null)
			return;

		// An own attribute whose code also exists on the new parent under another id loses its
		// record and cache entry, and a non-inherited clone of the parent's attribute takes its
		// place in the cache; no column changes, since the name is the same.
		List<Attribute> oldAttrs = oldTemplet.getAttrsOfSelf();
		for (Attribute attr : oldAttrs) {
			if (attr == null)
				continue;
			Attribute newAttr = newParent.getAttribute(attr.getCode());
			if (newAttr != null && !newAttr.getId().equals(attr.getId())) {
				this.attributeDao.deleteAttribute(attr.getId());
				
				getTempletCacheFacade().deleteTempletAttribute(attr);
				
				Attribute newAttrClone = (Attribute) newAttr.clone();
				newAttrClone.setInherit(false);
				newAttrClone.setTemplet(oldTemplet);
				
				getTempletCacheFacade().addOrUpdateAttribute(oldTemplet.getId(), newAttrClone);				
			}
		}

		// Parent attributes with no same-code attribute on the templet get a new column and a
		// cache entry.
		for (Attribute newAttr : newParent.getAttributes()) {
			Attribute oldAttr = oldTemplet.getAttribute(newAttr.getCode());
			if (oldAttr == null) {
				Attribute newAttrClone = (Attribute) newAttr.clone();
				newAttrClone.setInherit(false);
				newAttrClone.setTemplet(oldTemplet);
				this.storageManager.addColumn(newAttrClone);
				
				getTempletCacheFacade().addOrUpdateAttribute(oldTemplet.getId(), newAttrClone);				
			}
		}

		// 调整配置项父类型
		InstanceFacade instanceFacade = CoreDBFactory.getInstance().getInstanceFacade();
		// The first pass (i == 0) copies real records and the second normal ones. Each is read in
		// requests of size 200, indexed by j, until a request returns fewer than 200; for 450
		// instances that is 200, 200, 50.
		for (int i = 0; i < 2; i++) {
			Instance inst = new InstanceBean();
			inst.setTemplet(oldTemplet);
			final boolean real = i == 0;
			for (int j = 0; true; j++) {
				List<Instance> instList = null;
				if (!real)
					instList = instanceFacade.queryInstance(inst, new PageInfoWrapper(j, 200), true);
				else
					instList = instanceFacade.selectRealInstance(inst, new PageInfoWrapper(j, 200), true);
				for (final Instance temp : instList) {
					// Each instance is written into the tables of the new parent and of the
					// parent's ancestors, except "Object", whose tables already hold every instance.
					Util.visitTemplate(newParent, true, new Util.TemplateVisitor() {
						@Override
						public void visit(Templet tpl) {
							temp.setTemplet(tpl);
							if (!tpl.getCode().equalsIgnoreCase("Object")) {
								if (!real) {
									instanceDao.insertRecord(temp);
								} else {
									instanceDao.insertRealRecord(temp);
								}
							}
						}
					}, null);
				}
				if (instList.size() < 200)
					break;
			}
		}

	}

	/**
	 * Three cases: the path equal to the old code is replaced ("Linux" becomes "Unix"), a path
	 * ending with it has the end replaced ("Server/Linux" becomes "Server/Unix"), and otherwise
	 * every "Linux/" becomes "Unix/" ("Server/Linux/Sub" becomes "Server/Unix/Sub").
	 */
	static void changePath(Templet t, String oldCode, String newCode) {
		String path = t.getPath();
		if (path.equals(oldCode))
			t.setPath(newCode);
		else if (path.endsWith(oldCode))
			t.setPath(path.substring(0, path.length() - oldCode.length()) + newCode);
		else
			t.setPath(path.replace(oldCode + "/", newCode + "/"));
	}

	@Override
	public int getNextSeqVal(String templetId) {
		return templetDao.getNextSeqVal(templetId);
	}

	/**
	 * Queried through the DAO with a reference configuration holding only the reference type and
	 * target templet ids.
	 */
	public List<Attribute> queryReferSourceAttrs(String targetTempletId,
			String referTypeId) {
		ReferenceConf refConf = new ReferenceConf();
		refConf.setReferTypeId(referTypeId);
		refConf.setTargetTypeId(targetTempletId);
		return this.attributeDao
				.selectAttributeByRefConf(refConf);
	}

	public List<Attribute> queryReferTargetAttrs(String referTypeId,
			String sourceTempletId) {
		// Keeps the source templet's attributes whose id matches a configuration of this reference
		// type; order follows the configurations, and an attribute matched by two configurations
		// appears twice.
		Templet templet = this.loadTemplet(sourceTempletId);
		List<Attribute> attrs = templet.getAttributes();
		List<Attribute> attrsList = new ArrayList<Attribute>();
		ReferenceConf refConf = new ReferenceConf();
		refConf.setReferTypeId(referTypeId);
		List<ReferenceConf> refConfs = this.referenceFacade
				.selectReferenceConf(refConf);
		for (ReferenceConf refc:refConfs){
			for (Attribute attr:attrs){
				if (refc.getAttrId().equals(attr.getId()))
					attrsList.add(attr);
			}
		}
		return attrsList;
	}

	public List<Templet> queryAllSub(String id) {
		// Probes the cache with a templet that carries only the id.
		Templet templet = new Templet();
		templet.setId(id);
		return getTempletCacheFacade().getAllChildren(templet);
	}

	@Override
	public Templet loadTempletByCode(String templetCode) {
		return getTempletCacheFacade().getTempletByCode(templetCode);
	}

	@Override
	public List<Templet> selectTemplet(Templet tpl) {
		return getTempletCacheFacade().selectTemplet(tpl);
	}

	public Instance getAttributeOfInst(Instance inst) {
		// Returns the same instance. It is unchanged when it has no templet id; otherwise each
		// attribute without a value gets its default, and existing values are kept.
		if (inst.getTemplet() == null || StringUtils.isEmpty(inst.getTemplet().getId()))
			return inst;
		Templet templet = loadTemplet(inst.getTemplet().getId());
		List<Attribute> attrList = templet.getAttributes();
		for (Attribute attr : attrList) {
			if (inst.getAttributeValue(attr.getCode()) == null)
				inst.setAttributeValue(attr.getCode(), new AttributeValue(attr, attr.getDefaultValue()));
		}
		return inst;
	}

	@Override
	public List<Attribute> queryKeyAttrs(String templetId) {
		// The key expression lists attribute codes separated by "/": "ip/port" yields the ip and
		// port attributes in that order. A missing templet or empty expression gives an immutable
		// empty list.
		Templet tpl = this.loadTemplet(templetId);
		if (tpl == null || StringUtils.isEmpty(tpl.getIdExpr()))
			return Collections.emptyList();
		List<String> attrIds = Arrays.asList(tpl.getIdExpr().split(String.valueOf('/')));
		List<Attribute> attrs = new ArrayList<Attribute>(attrIds.size());
		Iterator<String> i = attrIds.iterator();
		while (i.hasNext()) {
			attrs.add(tpl.getAttribute(i.next()));
		}
		return attrs;
	}

	@Override
	public List<Templet> selectRootTemplets() {
		return getTempletCacheFacade().getRootTemplets();
	}

	@Override
	public void addTempletKeyword(String attrCode, String templetId) {
		Templet tpl = this.loadTemplet(templetId);
		if (tpl == null)
			return;
			
		String idExpr = tpl.getIdExpr();
		if (StringUtils.isEmpty(idExpr)) {
			tpl.setIdExpr(attrCode);
			this.storageManager.dropIndex(PropertyConfig.getTableName(tpl.getCode()));
			this.storageManager.createIndex(PropertyConfig.getTableName(tpl.getCode()), PropertyConfig.getTableName(tpl.getCode()),
					attrCode);
		} else {
			List<String> list = new ArrayList();
			list.addAll(Arrays.asList(idExpr.split(String.valueOf('/'))));
			if (!list.contains(attrCode)) {
				list.add(attrCode);
				tpl.setIdExpr(StringUtils.join(list.iterator(), String.valueOf('/')));
				this.storageManager.dropIndex(PropertyConfig.getTableName(tpl.getCode()));
				this.storageManager.createIndex(PropertyConfig.getTableName(tpl.getCode()), PropertyConfig.getTableName(tpl.getCode()),
						StringUtils.join(list.iterator(), ","));
			}
		}
		this.templetDao.updateTemplet(tpl);
	}

	@Override
	public void delTempletKeyword(String attrCode, String templetId) {
		Templet tpl = this.loadTemplet(templetId);
		if (tpl == null)
			return;
		String idExpr = tpl.getIdExpr();
		if (StringUtils.isEmpty(idExpr))
			return;
		List<String> list = new ArrayList();
		list.addAll(Arrays.asList(idExpr.split(String.valueOf('/'))));
		list.remove(attrCode);
		tpl.setIdExpr(StringUtils.join(list.iterator(), String.valueOf('/')));
		this.storageManager.dropIndex(PropertyConfig.getTableName(tpl.getCode()));
		if (list.size() > 0)
			this.storageManager.createIndex(PropertyConfig.getTableName(tpl.getCode()), PropertyConfig.getTableName(tpl.getCode()),
					StringUtils.join(list.iterator(), ","));
		this.templetDao.updateTemplet(tpl);
	}

	@Override
	public boolean verifyAvailability(String templetId, String attrCode) {
		if (StringUtils.isEmpty(attrCode)) {
			logger.warn("校验属性code时，属性code不能为空！");
			return false;
		}
		if (StringUtils.isEmpty(templetId)) {
			logger.warn("校验属性code时，配置项类型id不能为空！");
			return false;
		}
		if (Arrays.asList(NOT_AVAILABLE_ATTR_CODE.split(",")).contains(attrCode.toUpperCase())) {
			return false;
		}
		
		//查询类型的“子类”，如果为配置项类型的子类，则需要逐一校验子类是否存在同名
		List<Templet> childList = queryAllSub(templetId);
		if(childList != null && !childList.isEmpty()){
			for(Templet templet : childList){
				for (Attribute tempAttr : templet.getAttributes()) {
					if (attrCode.equalsIgnoreCase(tempAttr.getCode())) {
						return false;
					}
				}
			}
		}else{
			Templet templet = loadTemplet(templetId);
			if (templet == null) {
				logger.warn("校验属性code失败！根据配置项类型：" + templetId + "加载不到配置项类型！");
				return false;
			}
			for (Attribute tempAttr : templet.getAttributes()) {
				if (attrCode.equalsIgnoreCase(tempAttr.getCode())) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean checkExistTemplet(String code) {
		Templet templet = this.loadTempletByCode(code);
		if (templet == null)
			return false;
		return true;
	}
	
	@Override
	public boolean checkExistBarcodeKey(String barcodeKey) {
		if (StringUtils.isEmpty(barcodeKey))
			return false;
		Templet templet = this.loadByKey(barcodeKey);
		if (templet == null)
			return false;
		return true;
	}

	@Override
	public boolean createRealTable(Templet templet) {
		if (templet == null)
			return false;
		if ("Object".equals(templet.getCode())) {
			List<Attribute> attributes = templet.getPublicAttrs();
			for (Attribute attribute : attributes) {
				if (!this.storageManager.checkColumnExist(
						PropertyConfig.getRealTableName(templet.getCode()),
						attribute.getCode()))
					this.storageManager.addRealColumn(attribute);
			}
			return true;
		}
		boolean exist = this.storageManager.checkRealTableExist(templet.getCode());
		if (exist) {
			return true;
		}
		this.storageManager.createRealTable(templet);
		return true;
	}

	@Override
	public Templet getParentTemplet(Templet templet) {
		return getTempletCacheFacade().getParentTemplet(templet);
	}

	@Override
	public Templet findParent(Templet t1, Templet t2) {
		String sPath = t1.getPath();
		String[] sPaths = sPath.split("/");
		String tPath = t2.getPath();
		String[] tPaths = tPath.split("/");
		int count = -1;
		for (int i = 0; i < sPaths.length && i < tPaths.length; i++) {
			if (sPaths[i].equals(tPaths[i])) {
				count = i;
			} else {
				break;
			}
		}
		if (count == -1) {
			return loadTemplet("object");
		}
		StringBuffer path = new StringBuffer();
		for (int i = 0; i <= count; i++) {
			path.append(sPaths[i]);
			path.append("/");
		}
		return loadByPath(path.substring(0, path.length() - 1));
	}

	public void setInstanceLogic(InstanceLogic instanceLogic) {
		this.instanceLogic = instanceLogic;
	}

	/**
	 * Fetched from the manager on every call and cast, so a cache facade of another class fails
	 * with ClassCastException.
	 */
	private TempletCacheFacadeImpl getTempletCacheFacade(){
		return (TempletCacheFacadeImpl)CoreDBCacheMgr.getInstance().getTempletCacheFacade();
	}

	public static void main(String[] args) {
		String path1 = "a/b/c/d";
		String path2 = "a";

		int count = StringUtil.countChar(path1, '/');
 
		System.out.println(count);
		
	}

	@Override
	public Attribute loadAttributeByCode(String templateId, String code) {
		Attribute query = new AttributeBean();
		query.setCode(code);
		List<Attribute> attrList = attributeDao.selectAttribute(query);
		if (attrList.size() == 1) // 数据库中code有且仅有一条记录
			return attrList.get(0);
		// 否则加载模板
		Templet tpl = this.loadTemplet(templateId);
		if (tpl == null)
			throw new RuntimeException(String.format("根据id[%s]加载模板出错。", templateId));
		// 根据该模板的path，取本模板或其上级模板的属性
		String basepath = tpl.getPath();
		for (Attribute candidate : attrList) {
			if (candidate.getClzId().equals(templateId))
				return candidate;
			Templet parent = this.loadTemplet(candidate.getClzId());
			if (basepath.indexOf(parent.getPath()) > -1)
				return candidate;
		}
		return null;
	}
}
