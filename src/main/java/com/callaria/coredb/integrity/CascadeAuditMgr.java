/*
 * Loads cascade-audit settings from an XML file into static lists and a map that every instance
 * shares, and answers lookups through static methods. init reads a root default type and a
 * cascadeType for each attribute. It checks each attribute and its reference configuration through
 * the CoreDBFactory facades and records forward and reverse entries. parseDefaultAttributes then
 * gives the default type to each refer-type attribute that the file did not cover. Types act as
 * bit flags: 1 is forward to the reference target, 2 is reverse from the target template, 3 is
 * both and 0 is neither.
 */
package com.callaria.coredb.integrity;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.AttributeBean;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 业务含义 配置项级联审核是提供目标配置项或源配置项其中一个级联审核操作的同时，能够对相关的其它配置项一起做相同的操作。
 * 
 */
public class CascadeAuditMgr {
	private static final transient Log logger = LogFactory.getLog(CascadeAuditMgr.class);
	private static final int CASCADE_AUDIT_NONE = 0;
	private static final int CASCADE_AUDIT_TARGET = 1; // 级联审核目标类型
	private static final int CASCADE_AUDIT_SOURCE = 2; // 级联审核逆向审核类型
	private static final int CASCADE_AUDIT_ALL = 3;
	/**
	 * A valid root defaultCascadeAuditType overwrites this, and clear() does not reset it, so a
	 * value read by an earlier load stays in force when a later file omits the attribute.
	 */
	private static int CASCADE_AUDIT_DEFAULT = CASCADE_AUDIT_TARGET; // 默认级联审核类型
	private static List<String> cascadeAuditAttrList = new ArrayList<String>(); // 目标配置项级联审核配置列表
	private static List<String> reverseCascadeAuditAttrList = new ArrayList<String>(); // 源配置项逆向级联审核属性列表
	/**
	 * Keyed by template ID, covering the reference target type and each of its sub-templates; each
	 * key maps to the attribute IDs that cascade back from that template.
	 */
	private static Map<String, List<String>> reverseCascadeAudit = new HashMap<String, List<String>>(); // 逆向级联审核属性列表（按模板ID）
	private static File configFile = null;// 级联审核的配置文件
	/**
	 * Set by the no-argument constructor and at the end of every init, even one whose XML read
	 * failed; it stays false if the file-path constructor finds no file.
	 */
	private static boolean inited = false;

	public CascadeAuditMgr() {
		inited = true;
	}

	/*
	 * 构造函数，从指定的配置文件初始化
	 * 
	 * @param filename 需要读取的配置文件名称（包括路径）
	 */
	public CascadeAuditMgr(String filename) {
		// configFile is static, so a later init() call reads the path given to the newest
		// instance.
		configFile = new File(filename);
		if (!configFile.exists()) {
			logger.fatal(String.format("配置文件%1$s不存在，配置项级联审核控制失效！将采用默认配置-只级联审核状态为新增的引用目标配置项!", filename));
			// Returns before init, which leaves the shared lists and map as they were and keeps
			// only the current default type in effect.
			return;
		}
		logger.info(new StringBuilder("读取配置项级联审核配置文件：").append(configFile.getPath()).toString());
		init();
	}

	/*
	 * 初始化函数
	 */
	public void init() {
		// Clearing first lets init run again as a reload without duplicating entries from the
		// previous load.
		clear();// 清空已经加载的信息
		List<String> configedAttrs = new ArrayList<String>();
		try {
			Document doc = new SAXReader().read(configFile);
			// 获取默认级联审核类型
			Element root = doc.getRootElement();
			String defaultCascadeType = root.attributeValue("defaultCascadeAuditType");
			// A value outside 0..3, or one that is not a number, leaves the previous default
			// unchanged.
			if (!StringUtil.isNullOrBlank(defaultCascadeType)) {
				try {
					int defaultType = Integer.parseInt(defaultCascadeType);
					if (CascadeAuditMgr.CASCADE_AUDIT_ALL == defaultType || CascadeAuditMgr.CASCADE_AUDIT_SOURCE == defaultType
							|| CascadeAuditMgr.CASCADE_AUDIT_TARGET == defaultType || CascadeAuditMgr.CASCADE_AUDIT_NONE == defaultType) {
						CASCADE_AUDIT_DEFAULT = defaultType;
					}
				} catch (Exception e) {
					logger.warn(String.format("默认级联审核类型配置无法解析！请确认为数字！【默认级联审核类型：%s】", defaultCascadeType));
				}
			}
			// Each attribute element needs an id that names an existing attribute with a reference
			// configuration; other elements are skipped and later fall back to the default.
			List<Element> el = doc.selectNodes("cascadeAudit/attribute");
			for (Element e : el) {
				String attrId = e.attributeValue("id");
				String cascadeAuditType = e.attributeValue("cascadeType");
				Attribute attr = CoreDBFactory.getInstance().getTempletFacade().loadAttribute(attrId);
				if (attr == null) {
					logger.warn(String.format("发现无效的级联审核属性配置！属性不存在！将忽略该配置项【属性ID：%s】", attrId));
					if (logger.isDebugEnabled())
						logger.debug(e);
					continue;
				}
				// 判断属性是否为引用关系配置的属性
				ReferenceConf refConf = new ReferenceConf();
				refConf.setAttrId(attrId);
				List<ReferenceConf> refConfList = CoreDBFactory.getInstance().getReferenceFacade().selectReferenceConf(refConf);
				// Only the first returned reference configuration is used, and its target type ID
				// drives the reverse map.
				if (null != refConfList && !refConfList.isEmpty() && null != refConfList.get(0)) {
					refConf = refConfList.get(0);
				} else {
					logger.info(String.format("根据属性Id加载不到引用关系配置！将忽略该引用属性的级联审核！【属性ID：%s】", attrId));
					if (logger.isDebugEnabled())
						logger.debug(e);
					continue;
				}
				int type = -1;
				try {
					if (StringUtil.isNullOrBlank(cascadeAuditType)) {
						logger.warn(String.format("级联审核类型未配置！将采用默认配置！【配置项ID：%s】", cascadeAuditType));
						// Skipping here keeps the attribute out of configedAttrs, so
						// parseDefaultAttributes later gives it the default type.
						continue;
					}
					type = Integer.parseInt(cascadeAuditType);
				} catch (Exception ex) {
					// type stays -1, which fails the check below, so this attribute is also left
					// for the default pass.
					logger.warn(String.format("无效的级联审核类型！将采用默认配置！【配置项ID：%s】", cascadeAuditType));
				}
				// Type 0 passes this check and sets no bits, yet still lands in configedAttrs, so
				// it explicitly turns cascading off instead of taking the default.
				if (CascadeAuditMgr.CASCADE_AUDIT_ALL == type || CascadeAuditMgr.CASCADE_AUDIT_SOURCE == type
						|| CascadeAuditMgr.CASCADE_AUDIT_TARGET == type || CascadeAuditMgr.CASCADE_AUDIT_NONE == type) {
					// 设置逆向级联审核的数据
					if ((type & CascadeAuditMgr.CASCADE_AUDIT_SOURCE) == CascadeAuditMgr.CASCADE_AUDIT_SOURCE) {
						// Reached only for types 2 and 3, since 3 & 2 = 2; the attribute is listed
						// under the reference target type, and a repeated element adds it again.
						List<String> list = reverseCascadeAudit.get(refConf.getTargetTypeId());
						if (null == list) {
							list = new ArrayList<String>();
							reverseCascadeAudit.put(refConf.getTargetTypeId(), list);
						}
						list.add(attr.getId());
						// Registering under every sub-template lets getReverseAuditAttrs find the
						// attribute when it is called with a derived template's ID.
						List<Templet> subTemplets = CoreDBFactory.getInstance().getTempletFacade().queryAllSub(refConf.getTargetTypeId());
						if (null != subTemplets && !subTemplets.isEmpty()) {
							for (Templet t : subTemplets) {
								List<String> list2 = reverseCascadeAudit.get(t.getId());
								if (null == list2) {
									list2 = new ArrayList<String>();
									reverseCascadeAudit.put(t.getId(), list2);
								}
								list2.add(attr.getId());
							}
						}
						reverseCascadeAuditAttrList.add(attr.getId());
					}
					// 设置级联审核的数据
					if ((type & CascadeAuditMgr.CASCADE_AUDIT_TARGET) == CascadeAuditMgr.CASCADE_AUDIT_TARGET) {
						// Reached for types 1 and 3, since 3 & 1 = 1.
						cascadeAuditAttrList.add(attrId);
					}
					configedAttrs.add(attr.getId());// 计入已配置列表，在后面补全缺省数据时排除该属性
				}
			}
		} catch (DocumentException e) {
			// A parse failure is only printed; the finally block still fills in defaults, so
			// lookups fall back entirely to the default type.
			e.printStackTrace();
		} finally {
			// Runs on every exit from the try, including a DocumentException; an unchecked
			// exception from a facade call still reaches the caller after this block.
			parseDefaultAttributes(configedAttrs);// 补全默认级联审核数据设置
			Collections.sort(cascadeAuditAttrList);
			Collections.sort(reverseCascadeAuditAttrList);
			inited = true;
		}
	}

	/*
	 * 判断属性对级联审核是否为开启，当前始终返回FALSE
	 * 
	 * @param attrId 要判断的属性ID
	 * 
	 * @return boolean 始终为FALSE
	 */
	public static boolean isAttributeCascadeAudit(String attrId) {
		return false;
	}

	/*
	 * 判断属性的逆向级联审核是否为开启，当前始终返回FALSE
	 * 
	 * @param attrId 要判断的属性ID
	 * 
	 * @return boolean 始终为FALSE
	 */
	public static boolean isAttributeReverseCascadeAudit(String attrId) {
		return false;
	}

	/*
	 * 查询逆向级联审核的属性列表
	 * 
	 * @param templetId 模板ID（用于提取逆向级联审核属性列表）
	 * 
	 * @return List<String> 如果没有配置任何属性返回null
	 */
	public static List<String> getReverseAuditAttrs(String templetId) {
		// Returns the stored list itself rather than a copy, or null when no attribute cascades
		// back to templetId, so callers must not modify it.
		return reverseCascadeAudit.get(templetId);
	}

	public static boolean isInited() {
		return inited;
	}

	/*
	 * 补全默认级联审核还原的配置项 configedAttrs 配置文件中已经配置的属性 <br>
	 * 例如 级联审核-逆向级联审核 配置文件中只配置了10个 <br>
	 * 而数据库中有20个 <br>
	 * 那么 该程序将补充剩下的10个配置到内存中作为默认的级联审核数据。
	 */
	private void parseDefaultAttributes(List<String> configedAttrs) {
		// 补齐剩下的引用控件属性
		Attribute attr = new AttributeBean();
		// The binarySearch below needs configedAttrs sorted; on an unsorted list it could report
		// configured attributes as missing.
		Collections.sort(configedAttrs);
		attr.setDataType(DataTypeMgr.getInstance().getDataType("refer"));
		// The bean acts as a filter, selecting every attribute whose data type is refer.
		List<Attribute> attrs = CoreDBFactory.getInstance().getTempletFacade().queryAttributes(attr);
		for (Attribute attr1 : attrs) {
			// Example: with configedAttrs [a1, a3] and refer attributes a1, a2 and a3, only a2
			// takes the default type.
			if (Collections.binarySearch(configedAttrs, attr1.getId()) < 0) {
				// Same bit tests as init, but applied to CASCADE_AUDIT_DEFAULT; with the built-in
				// value 1, only the forward list grows.
				if ((CascadeAuditMgr.CASCADE_AUDIT_DEFAULT & CascadeAuditMgr.CASCADE_AUDIT_SOURCE) == CascadeAuditMgr.CASCADE_AUDIT_SOURCE) {
					// 判断属性是否为引用关系配置的属性
					ReferenceConf refConf = new ReferenceConf();
					refConf.setAttrId(attr1.getId());
					List<ReferenceConf> refConfList = CoreDBFactory.getInstance().getReferenceFacade().selectReferenceConf(refConf);
					if (null != refConfList && !refConfList.isEmpty() && null != refConfList.get(0)) {
						refConf = refConfList.get(0);
					} else {
						logger.warn(String.format("根据属性Id加载不到引用关系配置！将忽略该引用属性！【属性ID：%s】", attr1.getId()));
					}
					List<String> list = reverseCascadeAudit.get(refConf.getTargetTypeId());
					if (null == list) {
						list = new ArrayList<String>();
						reverseCascadeAudit.put(refConf.getTargetTypeId(), list);
					}
					list.add(attr1.getId());
					List<Templet> subTemplets = CoreDBFactory.getInstance().getTempletFacade().queryAllSub(refConf.getTargetTypeId());
					if (null != subTemplets && !subTemplets.isEmpty()) {
						for (Templet t : subTemplets) {
							List<String> list2 = reverseCascadeAudit.get(t.getId());
							if (null == list2) {
								list2 = new ArrayList<String>();
								reverseCascadeAudit.put(t.getId(), list2);
							}
							list2.add(attr1.getId());
						}
					}
					reverseCascadeAuditAttrList.add(attr1.getId());
				}
				if ((CascadeAuditMgr.CASCADE_AUDIT_DEFAULT & CascadeAuditMgr.CASCADE_AUDIT_TARGET) == CascadeAuditMgr.CASCADE_AUDIT_TARGET) {
					cascadeAuditAttrList.add(attr1.getId());
				}
			}
		}
	}

	private void clear() {
		cascadeAuditAttrList.clear();
		reverseCascadeAuditAttrList.clear();
		reverseCascadeAudit.clear();
	}
}
