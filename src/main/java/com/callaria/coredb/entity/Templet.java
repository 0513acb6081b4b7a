/*
 * Templet describes an object template: its code, path, flags and an ordered set of Attribute
 * definitions from which Instance objects are built. Attributes are held twice: in attributeMap,
 * keyed by lower-cased code for lookups, and in the attributes list for ordered iteration.
 * addAttribute, removeAttribute and setTempletAttributes each update both. createInstance,
 * parseInstance and parseThinInstance build an InstanceBean bound to this template and copy map
 * values into its bean properties or attribute values. Parent, children and the grid and query
 * attribute lists are worked out on first access, partly through facades from CoreDBFactory, and
 * then cached in fields.
 */
package com.callaria.coredb.entity;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BeanMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基础对象模版实现
 * 
 */
public class Templet implements Cloneable {

	/**
	 * 日志记录器
	 */
	private static final transient Log logger = LogFactory
			.getLog(Templet.class);
	/**
	 * 根模板编码
	 */
	public static final String ROOT_TEMPLET_CODE = "Object";

	/**
	 * 模板path分割符
	 */
	public static final char PATH_SPLITOR = '/';

	/**
	 * 模板资源Id
	 */
	public static final String RESOURCE_ID = "resourceId";

	/**
	 * 分隔idExpr字段的分隔符
	 */
	public static final char IDEXPR_SPLIT_CHAR = '/';

	private static final long serialVersionUID = 1L;

	/**
	 * 唯一Id
	 */
	private String id;

	/**
	 * 对象toString值
	 */
	private String toStr;

	/**
	 * 编码
	 */
	private String code;

	/**
	 * 简短编码
	 */
	private String shortCode;

	/**
	 * 路径
	 */
	private String path;

	/**
	 * 名字
	 */
	private String name;

	/**
	 * 描述
	 */
	private String descr;

	/**
	 * 排序编号
	 */
	private int sortIdx;

	/**
	 * 标识列表达式
	 */
	private String identifierExpr;

	/**
	 * id表达式
	 */
	private String idExpr;

	/**
	 * displayName表达式
	 */
	private String descExpr;

	/**
	 * 是否为抽象对象
	 */
	private boolean abstr;

	/**
	 * 是否为内置对象
	 */
	private boolean builtin;

	/**
	 * 模板的上次的序列值
	 */
	private int seqLastVal;

	/**
	 * 属性集合
	 */
	private LinkedHashMap<String, Attribute> attributeMap;

	/**
	 * 父模板
	 */
	private Templet parent;

	/**
	 * 排序的属性
	 */
	private String order;

	/**
	 * 属性列表
	 */
	private List<Attribute> attributes;

	/**
	 * 模板多条件查询语句
	 */
	private String extQuerySql;

	/**
	 * 子模板
	 */
	private List<Templet> children;

	/**
	 * 模板视图配置，用户前台列表中
	 */
	private List<Attribute> resultListAttr;

	/**
	 * 模板视图配置，用户前台查询
	 */
	private List<Attribute> queryCondition;

	/**
	 * 标识符是否可修改
	 */
	private boolean identifierModifiable;

	/**
	 * 中文名是否可修改
	 */
	private boolean displayNameModifiable;

	/**
	 * 标识符是否可查询
	 */
	private boolean identifierQueryAble;

	/**
	 * 中文名是否可查询
	 */
	private boolean displayNameQueryAble = true;

	/**
	 * Of the view flags, displayNameQueryAble and listDisplayName start true and all the others
	 * start false.
	 */
	private boolean listIdentifier;// 标识符是否在列表中显示
	private boolean listDisplayName = true;// 名称是否在列表中显示

	/**
	 * 默认构造函数
	 */
	public Templet() {
	}

	/**
	 * 用唯一Id、编码实例化
	 * 
	 * @param id
	 * @param code
	 */
	public Templet(String id, String code) {
		this.id = id;
		this.code = code;
	}

	/**
	 * @return the displayNameModifiable
	 */
	public boolean isDisplayNameModifiable() {
		return displayNameModifiable;
	}

	/**
	 * @param displayNameModifiable
	 *            the displayNameModifiable to set
	 */
	public void setDisplayNameModifiable(boolean displayNameModifiable) {
		this.displayNameModifiable = displayNameModifiable;
	}

	/**
	 * @return the displayNameQueryAble
	 */
	public boolean isDisplayNameQueryAble() {
		return displayNameQueryAble;
	}

	/**
	 * @param displayNameQueryAble
	 *            the displayNameQueryAble to set
	 */
	public void setDisplayNameQueryAble(boolean displayNameQueryAble) {
		this.displayNameQueryAble = displayNameQueryAble;
	}

	/**
	 * @return the identifierQueryAble
	 */
	public boolean isIdentifierQueryAble() {
		return identifierQueryAble;
	}

	/**
	 * @param identifierQueryAble
	 *            the identifierQueryAble to set
	 */
	public void setIdentifierQueryAble(boolean identifierQueryAble) {
		this.identifierQueryAble = identifierQueryAble;
	}

	/**
	 * 获取指定编码的属性
	 * 
	 * @param attrCode
	 *            : 编码
	 * @return 属性
	 */
	public Attribute getAttribute(String attrCode) {
		// The lookup ignores case because keys are stored lower-cased, so "Name" and "NAME" find
		// the same attribute; once the map exists, a null attrCode throws NullPointerException.
		return attributeMap == null ? null : attributeMap.get(attrCode
				.toLowerCase());
	}

	/**
	 * 获取模版中所有属性
	 * 
	 * @return 返回属性列表
	 */
	public List<Attribute> getAttributes() {
		// This returns the stored list itself, so changes made through it do not reach
		// attributeMap.
		if (attributes != null)
			return attributes;
		// When no attributes were set, the result is an immutable empty list.
		return Collections.emptyList();
	}

	/**
	 * 获取模板中所有自定义属性的列表
	 * 
	 * @return
	 */
	public List<Attribute> getAttrsOfSelf() {
		// This filters attributeMap rather than the list, so the result follows the map's
		// insertion order and holds one attribute per case-insensitive code.
		if (attributeMap == null)
			return Collections.EMPTY_LIST;
		List<Attribute> l = new ArrayList<Attribute>();
		for (Attribute attr : attributeMap.values()) {
			if (!attr.isInherit())
				l.add(attr);
		}
		return l;
	}

	/**
	 * 获取模板中从父模版继承的属性的列表
	 * 
	 * @return
	 */
	public List<Attribute> getAttrsOfInherit() {
		if (attributeMap == null)
			return Collections.EMPTY_LIST;
		List<Attribute> l = new ArrayList<Attribute>();
		for (Attribute attr : attributeMap.values()) {
			if (attr.isInherit())
				l.add(attr);
		}
		return l;
	}

	/**
	 * 获取模板中公有字段的属性的列表
	 * 
	 * @return
	 */
	public List<Attribute> getPublicAttrs() {
		// This works from the attributes list and returns a new mutable list, even when it is
		// empty.
		List<Attribute> l = new ArrayList<Attribute>();
		if (attributes == null || attributes.isEmpty())
			return l;
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attr = attributes.get(i);
			if (attr.isPublicAttr())
				l.add(attr);
		}
		return l;
	}

	/**
	 * 获取模板中私有字段的属性的列表
	 * 
	 * @return
	 */
	public List<Attribute> getPrivateAttrs() {
		List<Attribute> l = new ArrayList<Attribute>();
		if (attributes == null || attributes.isEmpty())
			return l;
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attr = attributes.get(i);
			if (!attr.isPublicAttr())
				l.add(attr);
		}
		return l;
	}

	/**
	 * 获取模板中关系字段的属性的列表
	 * 
	 * @return
	 */
	public List<Attribute> getRelationAttrs() {
		List<Attribute> l = new ArrayList<Attribute>();
		if (attributes == null || attributes.isEmpty())
			return l;
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attr = attributes.get(i);
			// An attribute counts as a relation only when DataTypeMgr reports its data type id as
			// a reference type; attributes with no data type are skipped.
			if (attr.getDataType() != null
					&& DataTypeMgr.isReferType(attr.getDataType().getId()))
				l.add(attr);
		}
		return l;
	}

	/**
	 * 获取模版中属性的个数
	 * 
	 * @return int
	 */
	public int getAttrSize() {
		// The count comes from the map, so two attributes whose codes differ only in case are
		// counted once.
		if (attributeMap == null)
			return 0;
		return attributeMap.size();
	}

	/**
	 * 获取模版自有属性的个数
	 * 
	 * @return int
	 */
	public int getAttrSizeOfSelf() {
		return getAttrsOfSelf().size();
	}

	/**
	 * 增加属性
	 * 
	 * @param attr
	 */
	public void addAttribute(Attribute attr) {
		if (attributeMap == null)
			attributeMap = new LinkedHashMap<String, Attribute>();
		// An attribute already bound to a template keeps that binding; only an unbound one is
		// bound to this template.
		if (attr.getTemplet() == null)
			attr.setTemplet(this);
		// The map entry replaces any earlier attribute with the same code, ignoring case.
		attributeMap.put(attr.getCode().toLowerCase(), attr);

		// The list matches by id instead of code: a non-null id equal to an existing entry's id
		// replaces that entry in place and keeps its position; otherwise the attribute is
		// appended. Example: adding two attributes with null ids and code "name" gives two list
		// entries but one map entry.
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				Attribute _attr = attributes.get(i);
				if (attr.getId() != null && attr.getId().equals(_attr.getId())) {
					attributes.set(i, attr);
					return;
				}
			}
			attributes.add(attr);
		} else {
			attributes = new ArrayList<Attribute>();
			attributes.add(attr);
		}
	}

	/**
	 * 删除指定属性
	 * 
	 * @param attrCode
	 *            : 属性编码
	 * 
	 * @return 删除的属性
	 */
	public Attribute removeAttribute(String attrCode) {
		Attribute attribute = null;
		if (attributeMap != null)
			attribute = attributeMap.remove(attrCode.toLowerCase());
		if (attributes != null && attributes.size() > 0) {
			// The first list entry whose code matches, ignoring case, is removed and returned at
			// once; returning right after the removal ends the for-each before it can step on and
			// throw ConcurrentModificationException.
			for (Attribute attr : attributes) {
				if (attr.getCode().equalsIgnoreCase(attrCode)) {
					attributes.remove(attr);
					return attr;
				}
			}
		}
		// When no list entry matched, the result is whatever the map held, or null.
		return attribute;
	}

	/**
	 * 根据模版创建实体对象
	 * 
	 * @return 创建的实体
	 */
	public Instance createInstance() {
		// Each non-null attribute in the list gets an AttributeValue built from it and stored
		// under its code, so later map values in extraceInstance find a holder to fill.
		Instance inst = new InstanceBean();
		inst.setTemplet(this);
		if (this.attributes != null) {
			for (int i = 0; i < this.attributes.size(); i++) {
				Attribute attr = this.attributes.get(i);
				if (attr != null)
					inst.setAttributeValue(attr.getCode(), new AttributeValue(
							attr));
			}
		}
		return inst;
	}

	/**
	 * 根据Map对象创建实体对象
	 * 
	 * @param attrs
	 *            : Map结构的属性键值集合
	 * @return 创建的实体对象
	 */
	public Instance parseInstance(Map<String, Object> attrs) {
		// The full instance gets holders for every attribute before the map values are applied.
		Instance inst = this.createInstance();
		return extraceInstance(inst, attrs);
	}

	/**
	 * 通过map对象值设置Instance对象
	 * 
	 * @param inst
	 * @param attrs
	 * @return
	 */
	private Instance extraceInstance(Instance inst, Map<String, Object> attrs) {
		// A null map leaves the instance as it was.
		if (attrs == null)
			return inst;
		// A "sort" key that names a bean property of the instance or an attribute of its template
		// sets the order. Example: sort "name" with dir "desc" gives order "name DESC"; any other
		// dir, missing ones included, gives "ASC". A non-String sort value throws
		// ClassCastException.
		String sort = (String) attrs.get("sort");
		if (!StringUtil.isNullOrBlank(sort) && isSortableField(inst, sort)) {
			Templet temp = null;
			try {
				// The order is set on a shallow clone so that the shared template keeps its own
				// order; the clone still shares the attribute collections with the original.
				temp = (Templet) inst.getTemplet().clone();
			} catch (CloneNotSupportedException e) {
				logger.warn(new StringBuilder("克隆Templet时出现异常！").append(
						e.getMessage()).toString());
				if (logger.isDebugEnabled())
					logger.debug(e);
			}
			// If cloning failed, the caller gets null instead of an instance.
			if (temp == null)
				return null;
			String dir = "DESC".equalsIgnoreCase(String.valueOf(attrs.get("dir"))) ? "DESC"
					: "ASC";
			temp.setOrder(sort + " " + dir);
			inst.setTemplet(temp);
		}
		// BeanMap exposes the instance's JavaBean properties; a key that matches one is written
		// through the setter and skips attribute handling.
		BeanMap beanMap = new BeanMap(inst);
		String idetnifier = null;
		String displayName = null;
		for (Iterator<Map.Entry<String, Object>> i = attrs.entrySet().iterator(); i
				.hasNext();) {
			Map.Entry<String, Object> e = i.next();
			if (beanMap.containsKey(e.getKey())) {
				beanMap.put(e.getKey(), e.getValue());
				// The identifier and displayName values are kept here and applied after the loop.
				if (e.getKey().equals("identifier")) {
					idetnifier = (String) e.getValue();
				} else if (e.getKey().equals("displayName")) {
					displayName = (String) e.getValue();
				}
				continue;
			}
			// Any other key sets the value of the instance's existing AttributeValue. If there is
			// none, as in a thin instance, one is created only when the template has an attribute
			// with that code, ignoring case; other keys are dropped.
			AttributeValue av = inst.getAttributeValue(e.getKey());
			if (av != null) {
				DataValue dv = av.getDataValue();
				dv.setValue(e.getValue());
			} else {
				Attribute attr = (attributeMap == null) ? null : attributeMap
						.get(e.getKey().toLowerCase());
				if (attr != null)
					inst.setAttributeValue(e.getKey(), new AttributeValue(attr,
							e.getValue()));
			}
		}
		// When the map lacks either key, null is passed here.
		inst.setIdentifier(idetnifier);
		inst.setDisplayName(displayName);
		return inst;
	}

	/**
	 * 判定字段是否为实体属性或模板属性，可用于排序
	 * 
	 * @param inst
	 * @param field
	 * @return
	 */
	private boolean isSortableField(Instance inst, String field) {
		// A field is sortable if it is a bean property of the instance or an attribute of its
		// template, the latter matched ignoring case.
		if (new BeanMap(inst).containsKey(field))
			return true;
		Templet t = inst.getTemplet();
		return t != null && t.getAttribute(field) != null;
	}

	/**
	 * 创建不带属性值的实体对象，并用Map中的值为其赋值
	 * @param attrs
	 * @return
	 */
	public Instance parseThinInstance(Map<String, Object> attrs) {
		// Unlike parseInstance, no attribute holders are made up front, so the instance gets
		// values only for the template attributes named in the map.
		Instance inst = new InstanceBean();
		inst.setTemplet(this);
		return extraceInstance(inst, attrs);
	}

	/**
	 * 获取唯一Id
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置唯一Id
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获取模板代码
	 * 
	 * @return
	 */
	public String getCode() {
		return code;
	}

	/**
	 * 设置模板代码
	 * 
	 * @param code
	 *            : 模板代码
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * 获取简短编码
	 * @return
	 */
	public String getShortCode() {
		return shortCode;
	}

	/**
	 * 设置简短编码
	 * @param shortCode
	 */
	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	/**
	 * 获取模板路径
	 * 
	 * @return
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 设置模板路径
	 * 
	 * @param path
	 *            : 模板路径
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 获取模板名称
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置模板名称
	 * 
	 * @param name
	 *            : 模板名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取模板描述
	 * 
	 * @return
	 */
	public String getDesc() {
		return this.descr;
	}

	/**
	 * 获取模版描述(和getDesc实现一样)
	 * 
	 * @return 返回模板描述
	 */
	public String getDescr() {
		return this.descr;
	}

	/**
	 * 设置描述
	 * 
	 * @param descr
	 *            : 模版描述
	 */
	public void setDescr(String descr) {
		this.descr = descr;
	}

	/**
	 * 获取排序索引
	 * 
	 * @return
	 */
	public int getSortIdx() {
		return sortIdx;
	}

	/**
	 * 设置排序索引
	 * 
	 * @param sortIdx
	 */
	public void setSortIdx(int sortIdx) {
		this.sortIdx = sortIdx;
	}

	/**
	 * 获取显示名的表达式
	 * 
	 * @return
	 */
	public String getDisplayExpr() {
		return this.descExpr;
	}

	/**
	 * 设置显示名表达式
	 * 
	 * @param displayExpr
	 *            : 表达式
	 */
	public void setDisplayExpr(String displayExpr) {
		// The display expression and the description expression share the descExpr field, so
		// setting either one changes both getters.
		this.descExpr = displayExpr;
	}

	/**
	 * 获取标识符的表达式
	 * 
	 * @return
	 */
	public String getIdentifierExpr() {
		return identifierExpr;
	}

	/**
	 * 设置标识符的表达式
	 * 
	 * @param identifierExpr
	 *            : 表达式
	 */
	public void setIdentifierExpr(String identifierExpr) {
		this.identifierExpr = identifierExpr;
	}

	/**
	 * 获取Id表达式
	 * 
	 * @return
	 */
	public String getIdExpr() {
		return idExpr;
	}

	/**
	 * 设置Id表达式
	 * 
	 * @param idExpr
	 *            : 表达式
	 */
	public void setIdExpr(String idExpr) {
		this.idExpr = idExpr;
	}

	/**
	 * 模版是否为抽象
	 * 
	 * @return boolean
	 */
	public boolean isAbstr() {
		return abstr;
	}

	/**
	 * 设置模版的抽象标识
	 * 
	 * @param abstr
	 *            : boolean
	 */
	public void setAbstr(boolean abstr) {
		this.abstr = abstr;
	}

	/**
	 * 模版是否为内置对象
	 * 
	 * @return boolean
	 */
	public boolean isBuiltin() {
		return builtin;
	}

	/**
	 * 设置模版的内置对象标识
	 * 
	 * @param builtin
	 *            : boolean
	 */
	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	/**
	 * 获取描述表达式（与getDisplayExpr相同）
	 * 
	 * @return
	 */
	public String getDescExpr() {
		return this.descExpr;
	}

	/**
	 * 设置描述表达式
	 * 
	 * @param descExpr
	 *            : 描述表达式
	 */
	public void setDescExpr(String descExpr) {
		this.descExpr = descExpr;
	}

	/**
	 * 获取序列值
	 * 
	 * @return int
	 */
	public int getSeqLastVal() {
		return seqLastVal;
	}

	/**
	 * 设置序列值
	 * 
	 * @param seqlastval
	 *            : 序列值
	 */
	public void setSeqLastVal(int seqlastval) {
		this.seqLastVal = seqlastval;
	}

	/**
	 * 获取父模版，未设置时按路径的上一级加载
	 */
	public Templet getParent() {
		// An unset parent is loaded by the path cut at its last '/'. Example: path
		// "Object/Person/Staff" loads "Object/Person". A path without '/' loads nothing. A null
		// result is not cached, so the next call tries again.
		if (parent == null && StringUtils.isNotEmpty(this.path)) {
			int pos = this.path.lastIndexOf("/");
			if (pos > -1)
				parent = CoreDBFactory.getInstance().getTempletFacade()
						.loadByPath(this.path.substring(0, pos));
		}
		return parent;
	}

	/**
	 * 设置父模版
	 * 
	 * @param parent
	 *            : 父模版
	 */
	public void setParent(Templet parent) {
		this.parent = parent;
	}

	/**
	 * 获取子模版，未设置时按id查询
	 */
	public List<Templet> getChildren() {
		// Children are queried by this template's id on first call and cached; with an empty id
		// the result is null.
		if (children == null && StringUtils.isNotEmpty(this.id))
			children = CoreDBFactory.getInstance().getTempletFacade()
					.queryChildren(this.id);
		return children;
	}

	/**
	 * 设置子模版
	 * 
	 * @param children
	 */
	public void setChildren(List children) {
		this.children = children;
	}

	/**
	 * 设置多个TempletAttribute
	 * 
	 * @param attributes
	 *            : 模版属性列表
	 */
	public void setTempletAttributes(List<Attribute> attributes) {
		// The given list is stored as is, and the map is rebuilt from it; among codes that differ
		// only in case, the later attribute wins. A null list empties the map and leaves
		// attributes null. Any cached grid or query list is kept.
		this.attributes = attributes;
		if (attributeMap == null)
			attributeMap = new LinkedHashMap<String, Attribute>();
		attributeMap.clear();
		if (attributes != null)
			for (Attribute attr : attributes)
				attributeMap.put(attr.getCode().toLowerCase(), attr);
	}

	/**
	 * 获得要界面list页面需求的属性
	 * 
	 * @return
	 */
	public List<Attribute> getAttributesAsGrid() {
		// Built once by asking the view-config facade about each attribute, one call per
		// attribute, and then cached until deepClone copies it.
		if (resultListAttr == null) {
			resultListAttr = new LinkedList<Attribute>();
			Attribute attr = null;
			Iterator<Attribute> it = getAttributes().iterator();
			while (it.hasNext()) {
				attr = it.next();
				if (isResListAttr(attr.getCode()))
					resultListAttr.add(attr);
			}
		}
		return resultListAttr;
	}

	/**
	 * 判定一个属性是否是主键
	 * 
	 * @param attrCode
	 * @return
	 */
	public boolean isKeyword(String attrCode) {
		// The id expression is split on '/' and matched exactly and case-sensitively. Example: for
		// idExpr "code/version", "version" is a keyword and "Version" is not.
		if (StringUtils.isEmpty(this.idExpr)
				|| StringUtils.isEmpty(attrCode))
			return false;

		@SuppressWarnings("rawtypes")
		List list = Arrays.asList(this.idExpr.split("/"));
		return list.contains(attrCode);
	}

	/**
	 * 判定某一个属性是否要在列表界面上展现
	 * 
	 * @param attrCode
	 * @return
	 */
	public boolean isResListAttr(String attrCode) {
		// The answer comes from the view-config facade for this template's id.
		if (StringUtils.isEmpty(attrCode))
			return false;
		else
			return CoreDBFactory.getInstance().getTempletViewConfFacade()
					.isResListAttr(this.id, attrCode);
	}

	/**
	 * 判定一个属性在查询中是否作为条件
	 * 
	 * @param attrCode
	 * @return
	 */
	public boolean isQueryCondition(String attrCode) {
		if (StringUtils.isEmpty(attrCode))
			return false;
		else
			return CoreDBFactory.getInstance().getTempletViewConfFacade()
					.isQueryCondition(this.id, attrCode);
	}

	/**
	 * 获得属性条件
	 * 
	 * @return
	 */
	public List<Attribute> getQueryCondition() {
		// Built and cached the same way as getAttributesAsGrid, through isQueryCondition.
		if (queryCondition == null) {
			queryCondition = new ArrayList<Attribute>();
			Attribute attr = null;
			Iterator<Attribute> it = getAttributes().iterator();
			while (it.hasNext()) {
				attr = it.next();
				if (isQueryCondition(attr.getCode()))
					queryCondition.add(attr);
			}
		}
		return queryCondition;
	}

	/**
	 * 获取模板默认排序字段
	 * 
	 * @return
	 */
	public String getOrder() {
		return order;
	}

	/**
	 * 设置默认排序字段
	 * 
	 * @param order
	 *            : 排序字段
	 */
	public void setOrder(String order) {
		this.order = order;
	}

	/**
	 * 判定标识符是否可以被修改
	 * 
	 * @return
	 */
	public boolean isIdentifierModifiable() {
		return identifierModifiable;
	}

	public void setIdentifierModifiable(boolean identifierModifiable) {
		this.identifierModifiable = identifierModifiable;
	}

	/**
	 * 克隆模板（浅克隆）
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy shares attributeMap, attributes, children and the cached lists with the
		// original.
		return super.clone();
	}

	/**
	 * 深度克隆
	 * 
	 * @return
	 * @throws CloneNotSupportedException
	 */
	public Templet deepClone() throws CloneNotSupportedException {
		// The map copy holds the original Attribute objects, but setTempletAttributes then
		// rebuilds the map from the cloned attributes, so the copy survives only when attributes
		// is null.
		Templet t = (Templet) super.clone();
		if (this.attributeMap != null)
			t.attributeMap = new LinkedHashMap<String, Attribute>(this.attributeMap);
		if (this.attributes != null) {
			List<Attribute> _attrbutes = new ArrayList<Attribute>();
			for (Attribute attr : this.attributes)
				_attrbutes.add((Attribute) attr.clone());
			t.setTempletAttributes(_attrbutes);
		}
		if (this.queryCondition != null) {
			List<Attribute> queryAttrs = new ArrayList<Attribute>();
			for (Attribute attr : queryCondition)
				queryAttrs.add((Attribute) attr.clone());
			t.queryCondition = queryAttrs;
		}

		// Only children that are already loaded are cloned, recursively; each cloned child keeps
		// its parent field, which still refers to the original parent, and parent and toStr are
		// shared too.
		if (this.children != null) {
			List<Templet> cl = new ArrayList<Templet>();
			for (Templet child : this.children)
				cl.add(child.deepClone());
			t.setChildren(cl);
		}

		if (this.resultListAttr != null) {
			List<Attribute> _cl = new ArrayList<Attribute>();
			for (Attribute attr : this.resultListAttr)
				_cl.add((Attribute) attr.clone());
			t.resultListAttr = _cl;
		}

		return t;
	}

	/**
	 * 复合查询sql
	 */
	public String getExtQuerySql() {
		return extQuerySql;
	}

	public void setExtQuerySql(String extQuerySql) {
		this.extQuerySql = extQuerySql;
	}

	public boolean isListDisplayName() {
		return listDisplayName;
	}

	public void setListDisplayName(boolean listDisplayName) {
		this.listDisplayName = listDisplayName;
	}

	public boolean isListIdentifier() {
		return listIdentifier;
	}

	public void setListIdentifier(boolean listIdentifier) {
		this.listIdentifier = listIdentifier;
	}

	/**
	 * 获取对象实例的字符串
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		// The string is cached on first call, so later changes to code or name do not show.
		// Example: code "Person" and name "Staff" give "Templet【code: Person name: Staff】".
		if (toStr == null)
			toStr = String.format("Templet【code: %s name: %s】", code, name);
		return toStr;
	}
}
