/*
 * Loads per-class integrity rules from an XML file when the manager is constructed, and answers
 * lookups that combine a class's rule with the rules of its ancestor classes. Each lookup first
 * builds the class's ancestor chain from the CMDB model service, with "Object" first, then merges
 * rules along it. Keys come from the topmost definition, audit policies from the nearest class
 * (borrowing a default item from an ancestor), auto-fill items from the nearest definition per
 * attribute, and controls accumulate from the root down until one allows. Results are cached per
 * class or per class and source, with sentinel objects so that empty answers are cached too.
 */
package com.callaria.coredb.integrity;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.entity.AuditPolicy;
import com.callaria.coredb.integrity.entity.AuditPolicyItem;
import com.callaria.coredb.integrity.entity.AutoFill;
import com.callaria.coredb.integrity.entity.AutoFillItem;
import com.callaria.coredb.integrity.entity.Control;
import com.callaria.coredb.integrity.entity.Keys;
import com.callaria.coredb.integrity.entity.Rule;
import com.callaria.coredb.logic.internal.ChangedFlag;
import com.callaria.coredb.util.XMLUtil;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 配置项定义规则管理器。 <br>
 * 可通过此类完成规则的加载和使用。
 */
public class RuleMgr {
	private static final Log logger = LogFactory.getLog(RuleMgr.class);

	/**
	 * Assigned by each constructor before its file is loaded; getInstance throws until some
	 * manager has been constructed, and afterwards returns the most recently constructed one.
	 */
	private static RuleMgr instance;
	private CMDBModelService cmdbModelService;
	private PMDBModelService pmdbModelService;
	private IndictorFacade indictorFacade;

	/**
	 * Rules keyed by templet code, filled only by load(Document) and then read by every lookup.
	 */
	private Map<String, Rule> rules = new HashMap<String, Rule>();
	/**
	 * Merged lookup results keyed by templet code, or by "templet-source" for auto-fill and
	 * control; a stored entry is returned without walking the ancestor chain again.
	 */
	private Map<String, Keys> cacheTempletKeys = new HashMap<String, Keys>();
	private Map<String, AuditPolicy> cacheAuditPolicy = new HashMap<String, AuditPolicy>();
	private Map<String, AutoFill> cacheSourceAutoFill = new HashMap<String, AutoFill>();
	private Map<String, Control> cacheSourceControl = new HashMap<String, Control>();
	/**
	 * Sentinels stored in the caches when a lookup finds nothing, so empty results are remembered;
	 * the public getters compare by identity and return null for them.
	 */
	private Keys nullKeys = new Keys();
	private AutoFill nullAutoFill = new AutoFill();
	private Control nullControl = new Control();
	/**
	 * Fallback used when no class in the chain defines any audit items; it already carries the
	 * global default item.
	 */
	private AuditPolicy defaultPolicy = new AuditPolicy(new AuditPolicyItem[] { AuditPolicyItem.defaultPolicyItem });

	/**
	 * 获取活动的规则管理器
	 * 
	 * @return
	 */
	public static RuleMgr getInstance() {
		if (instance == null)
			throw new EnvironmentException("未完成对RuleMgr的初始化");
		return instance;
	}

	/**
	 * 使用缺省的配置文件及指定服务构造规则管理器
	 * 
	 * @param cmdbModelService
	 * @param pmdbModelService
	 * @param indictorFacade
	 */
	public RuleMgr(CMDBModelService cmdbModelService, PMDBModelService pmdbModelService, IndictorFacade indictorFacade) {
		RuleMgr.instance = this;
		// The config key coredb.ci.rules.path overrides the default path, conf/ci-rules.xml under
		// the user directory.
		String filename = CoreDBConfig.getInstance().getString("coredb.ci.rules.path");
		if (filename == null)
			filename = CoreDBConfig.getUserDir() + "/conf/ci-rules.xml";

		this.cmdbModelService = cmdbModelService;
		this.pmdbModelService = pmdbModelService;
		this.indictorFacade = indictorFacade;
		// A failure to read or parse the file as a whole is rethrown unchecked, so construction
		// fails; a single malformed rule element is only logged inside load(Document).
		try {
			load(filename);
		} catch (Exception e) {
			throw new RuntimeException(String.format("解析同步配置文件[%s]失败，将无法启动任何同步项", filename), e);
		}
	}

	/**
	 * 使用指定配置文件和指定服务构造规则管理器
	 * 
	 * @param cmdbModelService
	 * @param pmdbModelService
	 * @param indictorFacade
	 * @param filename
	 *            配置文件路径
	 */
	public RuleMgr(CMDBModelService cmdbModelService, PMDBModelService pmdbModelService, IndictorFacade indictorFacade,
			String filename) {
		RuleMgr.instance = this;
		this.cmdbModelService = cmdbModelService;
		this.pmdbModelService = pmdbModelService;
		this.indictorFacade = indictorFacade;

		try {
			load(filename);
		} catch (Exception e) {
			throw new RuntimeException(String.format("解析同步配置文件[%s]失败，将无法启动任何同步项", filename), e);
		}
	}

	private void load(String filename) throws SAXException, IOException, ParserConfigurationException {
		load(XMLUtil.parseXmlFile(filename));
		if (logger.isDebugEnabled())
			logger.debug("CI完整性规则加载完成，文件：" + filename);
	}

	private void load(Document doc) {
		rules.clear();

		// decode xml
		Element root = XMLUtil.checkElement(doc, "rules");
		Element[] elements = XMLUtil.getElements(root, "rule");
		for (Element element : elements) {
			try {
				Rule rule = Rule.decode(cmdbModelService, indictorFacade, element);
				if (rules.containsKey(rule.getTempletCode())) {
					if (logger.isDebugEnabled())
						logger.debug(String.format("CI类[%s]的规则已经存在，第2个将被忽略。", rule.getTempletCode()));
				}
				rules.put(rule.getTempletCode(), rule);
			} catch (Exception e) {
				// Describes the failed element as its node name followed by each attr=value pair,
				// so the warning shows which rule was dropped.
				StringBuffer elementDescr = new StringBuffer(element.getNodeName());
				for (int j = 0; j < element.getAttributes().getLength(); j++) {
					Node attr = element.getAttributes().item(j);
					elementDescr.append(" ").append(attr.getNodeName()).append("=").append(attr.getNodeValue());
				}
				logger.warn(String.format("CI定位规则[%s]解析失败，将忽略此规则。错误：%s", elementDescr, e));
				logger.debug("堆栈：", e);
			}
		}
	}

	/**
	 * Follows parent codes upward from the given class and stops at null or at "Object"
	 * (case-insensitive), then reverses the list so the root comes first. For example, Server with
	 * parent Computer with parent Object collects Server and Computer, appends Object, and returns
	 * [Object, Computer, Server]. Passing null or "Object" itself yields an empty array.
	 */
	private Template[] getTemplateParentTreeByCode(String templateCode) {
		List<Template> result = new ArrayList<Template>();
		while (templateCode != null && !"Object".equalsIgnoreCase(templateCode)) {
			Template template = cmdbModelService.getTemplateByCode(templateCode);
			result.add(template);
			templateCode = template.getParentCode();
		}
		// Object is appended only when the walk ended on a null parent, so chains that reach
		// Object do not list it twice.
		if (result.size() != 0 && !"Object".equalsIgnoreCase(result.get(result.size() - 1).getCode()))
			result.add(cmdbModelService.getTemplateByCode("Object")); // 做兼容：无间接父的逻辑提供间接父Object
		Collections.reverse(result);
		return result.toArray(new Template[0]);
	}

	/**
	 * 获取类的定位规则主键属性
	 * 
	 * @param templetCode
	 * @return 返回空表示不设主键，不存在表示参数错误。
	 */
	public Keys getTempletKeys(String templetCode) {
		// The fast path reads the cache without locking; on a miss the lock is taken and the cache
		// is checked again, so only one thread builds the entry.
		Keys keys = cacheTempletKeys.get(templetCode);
		if (keys == null) {
			synchronized (cacheTempletKeys) {
				keys = cacheTempletKeys.get(templetCode);
				if (keys == null) {
					// 按继承关系查找
					Template[] templets = getTemplateParentTreeByCode(templetCode);
					if (templets == null || templets.length == 0)
						throw new ObjectNotFoundException("配置项类型", templetCode);
					// The walk runs from root to leaf, so the highest ancestor whose rule returns
					// non-null keys wins and its descendants' rules are skipped. A rule returning
					// null keys lets the next class down supply them.
					for (Template templet : templets) {
						Rule rule = rules.get(templet.getCode());
						if (rule == null)
							continue;
						if (keys != null) {
							if (logger.isDebugEnabled())
								logger.debug(String.format("CI类[%s]的规则keys已经由父类[%s]定义，其所有子类都将被忽略", rule.getTempletCode(),
										keys.getTempletCode()));
							continue;
						}
						keys = rule.getKeys();
					}

					// 缓存
					if (keys == null)
						keys = nullKeys;
					cacheTempletKeys.put(templetCode, keys);
				}
			}
		}
		// The nullKeys sentinel means no class in the chain defines keys, which callers see as
		// null; an unknown class instead throws above.
		if (keys == nullKeys)
			return null;
		return keys;
	}

	/**
	 * 获取类的异动审核计划。注意1）类的Audit和FailPolicy都是作为一个整体对待。 <br>
	 * 2）检查到无父类的定义时查找缺省策略。<br>
	 * 3）应保证返回的AuditPolicy存在缺省审核项，<br>
	 * 对AuditPolicy的分解和合并由上层完成。
	 * 
	 * @param templetCode
	 * @return
	 */
	public synchronized AuditPolicy getAuditPolicy(String templetCode) {
		// The whole lookup runs under the manager's lock, so the cache and the shared policies
		// are only read and modified by one thread at a time.
		AuditPolicy policy = cacheAuditPolicy.get(templetCode);
		if (policy != null)
			return policy;

		// 检查本类是否有定义
		Rule rule = rules.get(templetCode);
		// The class's own policy is used directly only when it has items and a default item;
		// otherwise the ancestor walk both finds items and fills in a missing default.
		if (rule == null || rule.getAuditPloicy() == null || rule.getAuditPloicy().getAuditPolicyItems().length == 0
				|| !checkDefaultPolicy(rule.getAuditPloicy())) {

			// 按继承关系查找
			Template[] templets = getTemplateParentTreeByCode(templetCode);
			// Walks from the class itself toward the root. The first policy with items is kept,
			// and the first later one that has a default item lends it, then the loop stops. For
			// example, if Server has items but no default and Computer has default item D, then at
			// i=2 Server's policy is kept, and at i=1 D is added to it.
			for (int i = templets.length - 1; i > -1; i--) {
				rule = rules.get(templets[i].getCode());
				if (rule == null || rule.getAuditPloicy() == null
						|| rule.getAuditPloicy().getAuditPolicyItems().length == 0)
					continue;
				AuditPolicy _policy = rule.getAuditPloicy();

				if (policy == null)
					policy = _policy;
				// Once the kept policy has a default, or the current one cannot supply one, the
				// loop continues without changing anything.
				if (checkDefaultPolicy(policy) || !checkDefaultPolicy(_policy))
					continue;
				// This adds to the policy object held by the rule, so the borrowed default stays
				// on it for later lookups too.
				policy.addDefaultAuditPolicy(_policy.getDefaultAuditItem());
				break;
			}
		} else {
			policy = rule.getAuditPloicy();
		}
		// The global policy applies only when the chain yields no policy with items.
		if (policy == null || policy.getAuditPolicyItems().length == 0)
			policy = this.defaultPolicy;
		// Adds the global default item to a policy whose chain supplied none.
		if (!checkDefaultPolicy(policy))
			policy.addDefaultAuditPolicy(AuditPolicyItem.defaultPolicyItem);

		// 缓存
		cacheAuditPolicy.put(templetCode, policy);
		return policy;
	}

	private boolean checkDefaultPolicy(AuditPolicy policy) {
		if (policy.getDefaultAuditItem() != null)
			return true;
		return false;
	}

	/**
	 * 获取类的自动填充规则。 <br>
	 * 注意：按继承顺序，子类的定义将不被父类覆盖 <br>
	 * 
	 * @param templetCode
	 *            类
	 * @param source
	 *            源
	 * @return
	 */
	public AutoFill getSourceAutoFill(String templetCode, String source) {
		// 检查缓存
		String key = templetCode + "-" + source;
		// Auto-fill results depend on the source, so the cache key joins the class code and the
		// source, e.g. "Server-agent".
		AutoFill autoFill = cacheSourceAutoFill.get(key);
		if (autoFill == null) {
			synchronized (cacheSourceAutoFill) {
				autoFill = cacheSourceAutoFill.get(key);
				if (autoFill == null) {

					// 按继承关系查找
					Template[] templets = getTemplateParentTreeByCode(templetCode);
					if (templets == null || templets.length == 0)
						throw new ObjectNotFoundException("配置项类型", templetCode);
					autoFill = new AutoFill();
					// Walks from the class toward the root and keeps the first item seen per
					// attribute code, so subclass definitions win. For example, if Server fills ip
					// and Computer fills ip and name, the result has Server's ip and Computer's
					// name.
					for (int i = templets.length - 1; i >= 0; i--) {
						Template templet = templets[i];
						Rule rule = rules.get(templet.getCode());
						if (rule == null)
							continue;
						AutoFill sourceAutoFill = rule.getAutoFill(source);
						if (sourceAutoFill == null)
							continue;
						for (AutoFillItem item : sourceAutoFill.getItems()) {
							if (autoFill.contains(item.getCode())) {
								if (logger.isDebugEnabled())
									logger.debug(String.format("CI类[%s]的自动填充规则[属性：%s]已经由某子类定义，将忽略父类定义", rule.getTempletCode(), item.getCode()));
								continue;
							}
							autoFill.add(item);
						}
					}

					// 缓存
					if (autoFill == null || autoFill.getItems().length == 0)
						autoFill = nullAutoFill;
					// An empty merge is stored as the nullAutoFill sentinel and returned as null,
					// so classes without auto-fill are not recomputed.
					cacheSourceAutoFill.put(key, autoFill);
				}

			}
		}
		if (autoFill == nullAutoFill)
			return null;
		return autoFill;
	}

	/**
	 * 获取类的控制规则。 <br>
	 * 按继承顺序从父类到子类合并，遇到允许的定义时停止。 <br>
	 * 返回null表示无控制规则。
	 * 
	 * @param templetCode
	 * @param source
	 * @return
	 */
	public Control getSourceControl(String templetCode, String source) {
		// 检查缓存
		String key = templetCode + "-" + source;
		Control control = cacheSourceControl.get(key);
		if (control == null) {
			synchronized (cacheSourceControl) {
				control = cacheSourceControl.get(key);
				if (control == null) {
					// 按继承关系查找
					Template[] templets = getTemplateParentTreeByCode(templetCode);
					if (templets == null || templets.length == 0)
						throw ObjectNotFoundException.createTemplateNotFound(templetCode);
					control = new Control();
					// Walks from the root down; each denying control is merged with allow set to
					// false. The first allowing control is merged with allow set to true and ends
					// the walk, so classes below it are not consulted.
					for (Template templet : templets) {
						Rule rule = rules.get(templet.getCode());
						if (rule == null)
							continue;
						Control sourceControl = rule.getControl(source);
						if (sourceControl == null)
							continue;

						if (sourceControl.isAllow()) {
							control.setAllow(true);
							control.merge(sourceControl);
							break;
						} else {
							control.setAllow(false);
							control.merge(sourceControl);
						}
					}

					// 缓存
					if (control == null || control.isEmpty())
						control = nullControl;
					// A merged control that is empty is stored as the nullControl sentinel, so the
					// getter returns null, meaning no control rule.
					cacheSourceControl.put(key, control);
				}
			}
		}

		// 返回
		if (control == nullControl)
			return null;
		return control;
	}

	/**
	 * 获取一个有效的异动项。 <br>
	 * 逻辑：整理CI所有变更，按变更属性定位审核项。
	 * 
	 * @param inst
	 * @param changedFlag
	 * @return
	 */
	public AuditPolicyItem getAuditPolicyItem(Instance inst, ChangedFlag changedFlag) {
		// Uses the merged, cached policy of the instance's class, which always carries a default
		// item set by getAuditPolicy.
		AuditPolicy policy = getAuditPolicy(inst.getTempletCode());
		List<Attribute> notPublicAttrs = changedFlag.getChangedNonePublicAttributeList();
		List<Attribute> publicAttrs = changedFlag.getChangedPublicAttributeList();
		List<String> changedAttrCodes = new ArrayList<String>();
		for (Attribute attr : notPublicAttrs)
			changedAttrCodes.add(attr.getCode());
		for (Attribute attr : publicAttrs)
			changedAttrCodes.add(attr.getCode());
		// Non-public changed attribute codes come first, then public ones; the policy chooses the
		// best matching item for the whole set.
		return policy.getBestAuditPolicyItem(changedAttrCodes.toArray(new String[0]));
	}

}
