/*
 * Implements the configuration-item group DAO over iBatis: groups and their group maps are stored
 * and read through mapped statements named under a shared namespace, and members of a group are
 * found by SQL built here at run time. A group map holds filters per target class, and each filter
 * holds items. prepareQuerySql turns these filters, plus optional extra search conditions, into
 * one union query of resource ids. queryBaseInstances hands that query to the instance facade
 * under the common parent template of all the maps, and getNodeInstanceCount passes it to a count
 * statement.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.common.util.TextUtil;
import com.callaria.common.util.UUID;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.dao.CIGroupDao;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.CIGroup;
import com.callaria.coredb.entity.CIGroupMap;
import com.callaria.coredb.entity.Comparator;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.SearchConditionItem;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.environment.spring.PagedSqlMapClientDaoSupport;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.PropertyConfig;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 采用了ibatis实现的CIGroupDao接口
 * 
 * 
 */
public class IbatisCIGroupDao extends PagedSqlMapClientDaoSupport implements CIGroupDao {
	private static final Log log = LogFactory.getLog(IbatisCIGroupDao.class);
	/**
	 * Prefix joined to every statement id, so each call here resolves to an entry in the
	 * "coredb.cigroup." mapping namespace.
	 */
	public static final String NAME_SPACE = "coredb.cigroup.";
	// 引用类型条件时使用的sql模板
	private static final String COND_REFER = "@col in ( select distinct id "
			+ "   from res_reference " + "   where attr_id='@propId' and "
			+ "(sourceId @oper @val or targetId @oper @val))";

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#delete(java.lang.String)
	 */
	public void delete(String id) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteCiGroup", id);

	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#queryRoots()
	 */
	@SuppressWarnings("unchecked")
	public List<CIGroup> queryRoots() {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectRoots");
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#insert(com.callaria.coredb.entity.CIGroup)
	 */
	public void insert(CIGroup grp) {
		// An id is generated only when the caller left it empty, so a preset id is kept as given.
		if (StringUtils.isEmpty(grp.getId()))
			grp.setId(UUID.getUUID());
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertCiGroup", grp);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#load(java.lang.String)
	 */
	public CIGroup load(String grpId) {
		return (CIGroup) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "loadCiGroup",
				grpId);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#loadByPath(java.lang.String)
	 */
	public CIGroup loadByPath(String path) {
		return (CIGroup) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "loadCiGroupByPath",
				path);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#queryAllSubs(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List<CIGroup> queryAllSubs(String path) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAllSubs", path);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#queryChilds(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List<CIGroup> queryChilds(String path) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectChilds", path);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#update(com.callaria.coredb.entity.CIGroup)
	 */
	public void update(CIGroup grp) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateCiGroup", grp);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#deleteGroupMap(java.lang.String)
	 */
	public void deleteGroupMap(String ciGroupMapId) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteGroupMap", ciGroupMapId);

	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#insertGroupMap(com.callaria.coredb.entity.CIGroupMap)
	 */
	public void insertGroupMap(CIGroupMap ciGroupMap) {
		// The owning group id is required before insert; a missing one fails at once with a
		// RuntimeException instead of a database error.
		if (StringUtils.isEmpty(ciGroupMap.getCiGroupId()))
			throw new RuntimeException("缺少所属CIGroup的ID值！");
		if (StringUtils.isEmpty(ciGroupMap.getId()))
			ciGroupMap.setId(UUID.getUUID());
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertGroupMap", ciGroupMap);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#queryGroupMaps(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List<CIGroupMap> queryGroupMaps(String ciGroupId) {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectGroupMap", ciGroupId);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#loadGroupMap(java.lang.String)
	 */
	public CIGroupMap loadGroupMap(String id) {
		return (CIGroupMap) getSqlMapClientTemplate().queryForObject(NAME_SPACE + "loadGroupMap",
				id);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#updateGroupMap(com.callaria.coredb.entity.CIGroupMap)
	 */
	public void updateGroupMap(CIGroupMap ciGroupMap) {
		getSqlMapClientTemplate().update(NAME_SPACE + "updateGroupMap", ciGroupMap);
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#queryBaseInstances(java.util.List,
	 *      com.callaria.coredb.entity.SearchCondition,
	 *      com.callaria.component.pagination.PageInfoWrapper, boolean)
	 */
	@SuppressWarnings("unchecked")
	public List<Instance> queryBaseInstances(List<CIGroupMap> groupMaps, SearchCondition extCond,
			PageInfoWrapper page, boolean changed) {
		// Null or empty maps give an empty list without touching the database or the template
		// facade.
		if (groupMaps == null || groupMaps.size() == 0)
			return Collections.emptyList();
		Map<String, String> cond = new HashMap<String, String>();
		try {
			// All instances are fetched under the closest common parent of the maps' base classes,
			// so that one query can return every member type.
			Templet baseTemplet = getBaseTemplet(groupMaps);
			if (baseTemplet == null)
				return Collections.emptyList();
			// Relationship classes are excluded only when that parent is the "Object" template.
			String sql = prepareQuerySql(groupMaps, extCond, changed, baseTemplet.getCode().equals(
					"Object"));
			cond.put("subQuery", sql);
			// The union query's select column is renamed, and the result becomes an IN filter on
			// the base template. For example, "select ... a.id resourceId ..." becomes "resourceId
			// in(select ... a.id differName ...)".
			sql = sql.replaceAll("resourceId", "differName");
			sql = new StringBuilder("resourceId in(").append(sql).append(")").toString();			
			baseTemplet.setExtQuerySql(sql);
			// Sorting is applied only when a sort attribute code is given; the direction is
			// appended as it stands, e.g. "name desc".
			if (baseTemplet != null && extCond != null && extCond.getSortAttributeCode() != null 
					&& !"".equals(extCond.getSortAttributeCode())) {
				baseTemplet.setOrder(new StringBuilder(extCond.getSortAttributeCode()).append(" ")
						.append(extCond.getSortDirection()).toString());
			}
			Instance inst = new InstanceBean();
			inst.setTemplet(baseTemplet);
			// The changed flag selects the working copy ("real") query; otherwise the plain
			// instance query with paging is used.
			if(changed)
				return CoreDBFactory.getInstance().getInstanceFacade()
					.selectChangedRealInstance(inst, page, false);
			else
				return CoreDBFactory.getInstance().getInstanceFacade()
				.queryInstance(inst, page);
		} catch (Exception e) {
			throw new RuntimeException("查询时出错！", e);
		}
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#getNodeInstanceCount(java.util.List,
	 *      com.callaria.coredb.entity.SearchCondition, boolean)
	 */
	@SuppressWarnings("unchecked")
	public int getNodeInstanceCount(List<CIGroupMap> groupMaps, SearchCondition extCond, boolean changed) {
		// The count uses the same query but never adds the relationship-class filter.
		String querySql = prepareQuerySql(groupMaps, extCond, changed, false);
		return (Integer) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "selectInstancesCount", querySql);
	}

	/**
	 * Builds an exclusion on class_id for the Relationship template and all of its sub-templates,
	 * e.g. " and class_id not in ('t1','t2','Relationship')". The substring(1) drops the leading
	 * comma, and the list is never empty because 'Relationship' is always added.
	 */
	private String getRelationshipFilterSql() {
		List<Templet> templetList = CoreDBFactory.getInstance().getTempletFacade()
				.queryAllSub("Relationship");
		StringBuffer sb = new StringBuffer();
		for (Templet t : templetList) {
			sb.append(",'").append(t.getId()).append("'");
		}
		sb.append(",'").append("Relationship").append("'");
		return new StringBuilder(" and class_id not in (").append(sb.substring(1)).append(")")
				.toString();
	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#changeParentPath(java.lang.String,
	 *      java.lang.String)
	 */
	public void changeParentPath(String ciGroupPath, String newParentPath) {
		// Passes the group path, the new parent prefix and an offset to the changeParentPath
		// statement, which rewrites paths there.
		Map map = new HashMap();
		int oldParentPathLength = 0;
		// The offset is one-based and points just past the last slash. For "a/b/c" the parent
		// "a/b" has length 3, so the offset is 5, the position of "c" counted from one. A path
		// without a slash keeps the offset at 0.
		if (ciGroupPath.lastIndexOf('/') != -1)
			oldParentPathLength = ciGroupPath.substring(0, ciGroupPath.lastIndexOf('/')).length() + 2;
		// A blank new parent becomes "", which moves the group to the root; otherwise a trailing
		// "/" is added so that it can be prefixed to the remaining name.
		if (StringUtil.isNullOrBlank(newParentPath))
			newParentPath = "";
		else
			newParentPath = newParentPath + "/";
		map.put("ciGroupPath", ciGroupPath);
		map.put("newParentPath", StringUtil.isNullOrBlank(newParentPath) ? "" : newParentPath);
		map.put("oldParentPathLength", oldParentPathLength);
		getSqlMapClientTemplate().update(NAME_SPACE + "changeParentPath", map);
	}

	// 构造条件式：是NULL则返回null，是引用则构造引用查询字符串，其他则返回【列名 比较符
	// 值】格式字符串。
	private static String makeCondition(Attribute attr, CIGroupMap.FilterItem item) {
		// Returns null when no condition applies, and callers skip empty results in different
		// ways. In the general branch this method can change the item's operator and value.
		String dtid = attr.getDataType().getId();
		boolean isIdRef = isIdRefType(dtid);
		if (isIdRef) { // 引用型属性
			if (item.getTargetValue() == null)
				return null;
			boolean isRefer = isIdRef && ("refer".equals(dtid));
			// Quotes inside the value are doubled before quoting. A comma-separated value such as
			// "x,y" switches to " in ('x','y') ", and a single value stays "= 'x'".
			String oper = "=", val = packStr(item.getTargetValue());
			String[] vals = item.getTargetValue().replace("'", "''").split(",");
			if (vals.length > 1) {
				oper = " in ";
				val = new StringBuilder(" ('").append(StringUtils.join(vals, "','")).append("') ")
						.toString();
			}
			// Only "refer" goes through the res_reference subquery; other reference types compare
			// the column directly.
			if (isRefer) {
				String[] olds = { "@propId", "@col", "@oper", "@val" };
				String[] news = { attr.getId(), attr.getCode(), oper, val };
				return TextUtil.replaceMuch(COND_REFER, olds, news);
			} else {
				return new StringBuilder(attr.getCode()).append(oper).append(val).toString();
			}
		} else if ("datetime".equals(dtid)) { // 日期型属性
			StringBuilder cond = new StringBuilder();
			cond.append(attr.getCode()).append(" ");
			Map map = attr.getParamsMap();
			// The date format comes from the attribute's "params" map. The long format is used
			// unless omitTime is exactly "true", which includes the case where params or the key
			// is missing.
			Map attrParams = (HashMap) map.get("params");
			String omitTime = "false";
			if (attrParams != null) {
				omitTime = (String) attrParams.get("omitTime");
			}
			// Null or empty target values produce no date condition at all.
			boolean hasTargetValue = item.getTargetValue() != null
					&& !"".equals(item.getTargetValue());
			if (!hasTargetValue)
				return null;
			String timeFormat = "yyyy-mm-dd hh24:mi:ss";
			if ("true".equals(omitTime))
				timeFormat = "yyyy-mm-dd";
			// Example: code created, operator ">=", value "2000-01-01" with omitTime "true" gives
			// "created >= to_date('2000-01-01','yyyy-mm-dd')".
			cond.append(item.getOper()).append(" ").append("to_date('").append(
					item.getTargetValue().replace("'", "''")).append("','").append(timeFormat).append("')");
			return cond.toString();
		} else { // 一般条件：字符类型，或非字符类型
			boolean likeOper = ("like".equals(item.getOper()));
			// This branch is reached only when isIdRef is false, so isStr depends only on
			// isSimpleStrType.
			boolean isStr = isIdRef ? true : isSimpleStrType(dtid);
			// For text types, "like" wraps the value in % on each side that lacks it, so "abc"
			// becomes "%abc%". For non-text types, the operator is rewritten to "=" on the item
			// itself.
			if (likeOper) {
				if (isStr) {
					if (!item.getTargetValue().startsWith("%")) {
						item.setTargetValue(new StringBuilder("%").append(item.getTargetValue())
								.toString());
					}
					if (!item.getTargetValue().endsWith("%")) {
						item.setTargetValue(new StringBuilder(item.getTargetValue()).append("%")
								.toString());
					}
				} else {
					item.setOper("=");
				}
			}
			StringBuilder cond = new StringBuilder();
			// Like comparisons lower-case both the column and the value. For example, "AbC" on
			// name gives "lower(name) like '%abc%'".
			if (likeOper) {
				cond.append("lower(").append(attr.getCode()).append(")");
			} else {
				cond.append(attr.getCode());
			}
			cond.append(" ").append(item.getOper()).append(" ");
			// Only string values are quoted and have their quotes escaped; other values are
			// appended as given.
			if (isStr) {
				cond.append("'").append(
						(likeOper ? item.getTargetValue().toLowerCase() : item.getTargetValue())
						.replace("'", "''")).append("'");
			} else {
				cond.append(item.getTargetValue());
			}
			return cond.toString();
		}
	}

	/**
	 * True for null or an empty string only; any other object, including a blank string, counts as
	 * non-empty.
	 */
	static boolean isEmpty(Object obj) {
		if (obj == null)
			return true;
		if (obj instanceof String)
			return StringUtils.isEmpty((String) obj);
		return false;
	}

	// 判断是否为简单字符串类型的属性：text, longText, richText
	private static boolean isSimpleStrType(String dataTypeId) {
		// The check is a substring test against the literal list.
		if ("text,longText,richText".indexOf(dataTypeId) > -1) // 字符串类型
			return true;
		return false;
	}

	private static boolean isIdRefType(String dataTypeId) {
		if ("refer,umObject,dict".indexOf(dataTypeId) > -1) // 引用类型
			return true;
		return false;
	}
	
	/**
	 * Wraps the value in single quotes and doubles any quotes inside it; null stays null.
	 */
	private static String packStr(Object str) {
		if (str == null)
			return null;
		return new StringBuilder("'").append(String.valueOf(str).replace("'", "''")).append("'").toString();
	}

	/**
	 * Returns null for null or empty maps. Otherwise it returns "select distinct * from
	 * (<per-filter selects joined by union all>) where 1=1" plus the optional extra SQL, status
	 * and relationship clauses.
	 */
	private String prepareQuerySql(List<CIGroupMap> groupMaps, SearchCondition extCond,
			boolean changed, boolean filterRelationship) {
		if (groupMaps == null || groupMaps.size() == 0)
			return null;
		TempletFacade tf = CoreDBFactory.getInstance().getTempletFacade();

		// 准备计算扩展条件
		Map<Attribute, String> extCondAttrs = new HashMap<Attribute, String>();
		String extCondWhere = null;
		String baseExtCondWhere = null;
		// Extra search conditions are used only when there is exactly one group map, and field
		// names are resolved against that map's base class.
		if (extCond != null && groupMaps.size() == 1) {
			Templet baseParClz = tf.loadTempletByCode(groupMaps.get(0).getBaseClzCode());
			List<SearchConditionItem> scis = extCond.getConditionItems();
			if (scis != null && scis.size() > 0) {
				extCondWhere = "";
				baseExtCondWhere = "";
				int n = scis.size() - 1;
				for (int i = 0; i <= n; i++) {
					SearchConditionItem sci = scis.get(i);
					if (sci == null)
						continue;
					String dataTypeId = null;
					Attribute attr = baseParClz.getAttribute(sci.getField());
					boolean isObjAttr = false;
					// Fields missing from the class are accepted only as identifier or
					// displayName, which are treated as public text fields. Any other unknown
					// field is logged and skipped.
					if (attr == null) {
						for (String pro : "identifier,displayName".split(",")) {
							if (pro.equals(sci.getField())) {
								isObjAttr = true;
								dataTypeId = "text";
							}
						}
						if (!isObjAttr) {
							log.warn(sci.getField() + "not exist in " + baseParClz.getCode());
							continue;
						}
					} else {
						isObjAttr = attr.isPublicAttr();
						dataTypeId = attr.getDataType().getId();
					}
					boolean isIdRef = false;
					if (StringUtils.isNotEmpty(dataTypeId))
						isIdRef = isIdRefType(dataTypeId);
					String condpart = null;
					// Reference fields reuse makeCondition with a temporary filter item; other
					// fields get Oracle SQL from their comparator.
					if (isIdRef) {
						CIGroupMap.FilterItem fi = new CIGroupMap.FilterItem();
						fi.setTargetPropId(attr.getId());
						fi.setTargetValue((String) sci.getValue());
						condpart = makeCondition(attr, fi);
					} else {
						Comparator bc = Comparator.getComparator(sci.getComparator());
						condpart = bc.compare4SQL("oracle", sci);
					}
					if (StringUtils.isNotEmpty(condpart)) {
						// Conditions on public attributes go to baseExtCondWhere, which is applied
						// through the object table. All others go to extCondWhere, which is
						// applied to each class table alias a.
						if (isObjAttr) {
							if (baseExtCondWhere.length() != 0)
								baseExtCondWhere = baseExtCondWhere + " and ";
							baseExtCondWhere += condpart;
						} else {
							if (extCondWhere.length() != 0)
								extCondWhere = extCondWhere + " and ";
							extCondWhere += condpart;
						}
					}
				}
			}
		}

		String sql_head = "select a.id resourceId from ";
		String objTableName = (changed ? " res_object_real " : " res_object ");
		StringBuffer sql = new StringBuffer();
		for (CIGroupMap cigm : groupMaps) {
			// Maps without filters add no select, and each filter adds one select from its target
			// class's table, or from the real table when changed is set.
			if (cigm == null || cigm.getFilters() == null)
				continue;
			for (CIGroupMap.Filter filter : cigm.getFilters()) {
				Templet templet = tf.loadTempletByCode(filter.getTargetClzCode());
				// A filter that names a class which cannot be loaded stops the whole query with an
				// exception.
				if (templet == null)
					throw new RuntimeException("配置项查询条件中配置项类型"
							+ filter.getTargetClzCode() + "已经不存在，请检查！");
				boolean hasBaseClz = "Object".equals(filter.getTargetClzCode());
				String tableName = (changed ? PropertyConfig.getRealTableName(filter
						.getTargetClzCode()) : PropertyConfig.getTableName(filter
						.getTargetClzCode()));
				String head = new StringBuilder(sql_head).append(tableName).append(" a ")
						.toString();
				StringBuffer tail = new StringBuffer();
				List<CIGroupMap.FilterItem> items = filter.getItems();
				boolean hasPublicAttr = false;
				if (items != null && items.size() > 0) {
					for (CIGroupMap.FilterItem item : items) {
						// Items with no value or an unknown attribute are skipped. The rest are
						// joined with and or or, as the filter's isAnd flag says.
						if (StringUtils.isEmpty(item.getTargetValue()))
							continue;
						Attribute attr = tf.loadAttribute(item.getTargetPropId());
						if (attr == null)
							continue;
						if (tail.length() > 0) {
							if (filter.isAnd()) {
								tail.append(" and ");
							} else {
								tail.append(" or ");
							}
						}
						tail.append(makeCondition(attr, item));
						if (!hasPublicAttr && attr.isPublicAttr())
							hasPublicAttr = true;
					}
					// If any item uses a public attribute, all of the filter's conditions move
					// into a correlated subquery on the object table, which the "exists" added
					// below turns into a test.
					if (hasPublicAttr) {
						tail
								.insert(0, new StringBuilder("select * from ").append(objTableName)
										.append(" o where o.id=a.id and (").toString())
								.append(")");
					}
				}

				if (sql.length() > 0)
					sql.append(" union all ");
				sql.append(head);
				if (tail.length() > 0 || StringUtils.isNotEmpty(extCondWhere)
						|| StringUtils.isNotEmpty(baseExtCondWhere)) {
					sql.append(" where ");
					StringBuffer cond_sql = new StringBuffer();
					if (hasPublicAttr)
						cond_sql.append("exists");
					if (tail.length() > 0)
						cond_sql.append(" ( ").append(tail).append(" ) ");
					// 用于计算的条件式
					if (StringUtils.isNotEmpty(extCondWhere)) {
						if (cond_sql.length() > 0)
							cond_sql.append(" and ");
						cond_sql.append("(").append(extCondWhere).append(")");
					}
					// 用于计算的CI基类型属性
					if (StringUtils.isNotEmpty(baseExtCondWhere)) {
						if (cond_sql.length() > 0) {
							// With other conditions present, a filter on the "Object" class gets
							// the base conditions directly in parentheses; any other class reaches
							// them through an exists subquery on the object table.
							if (hasBaseClz) {
								cond_sql.append(" and (");
							} else {
								cond_sql.append(" and exists (select * from ").append(objTableName)
										.append(" o where a.id=o.id and ");
							}
							cond_sql.append(baseExtCondWhere).append(")");
						} else {
							cond_sql.append(new StringBuilder("exists (select * from ").append(
									objTableName).append(" o where a.id=o.id and ").append(
									baseExtCondWhere).append(")").toString());
						}
					}
					sql.append(cond_sql);
				}
			}
		}
		sql.insert(0, "select distinct * from (").append(")");

		String extQuerySql = extCond == null ? null : extCond.getExtQureySql();
		sql.append(" where 1=1 ");
		if (!StringUtil.isNullOrBlank(extQuerySql)) {
			sql.append(" and ").append(extQuerySql.replaceAll("resourceId", "resourceId"));
		}

		// For working copies, rows with change status 'apply' or apply status '1' are excluded.
		// The relationship exclusion joins the same subquery when requested; without changed it is
		// added as its own exists clause.
		if (changed) {
			String andCondition = " exists ( select * from res_object_real realObj where realObj.id=resourceId and "
					+ "realObj.CHANGE_STATUS!='apply' and realObj.APPLY_STATUS!='1' ";
			if (filterRelationship)
				andCondition += getRelationshipFilterSql() + ") ";
			else
				andCondition += ") ";
			sql.append(" and ").append(andCondition);
		} else if (filterRelationship) {
			String andCondition = " exists ( select * from res_object_real realObj where realObj.id=resourceId "
					+ getRelationshipFilterSql() + ") ";
			sql.append(" and ").append(andCondition);
		}

		if (log.isDebugEnabled())
			log.debug("***** 查询语句:\r\n" + sql.toString());

		return sql.toString();
	}

	// 找出groupMaps中全部基类型的共同父类，返回此父类
	private Templet getBaseTemplet(List<CIGroupMap> groupMaps) {
		if (groupMaps == null || groupMaps.isEmpty())
			return null;
		Templet parentTemplet = null;
		// 取第一个groupMap 里的templet的baseTemplet来作为上层模板
		if (groupMaps.size() == 1) {
			return CoreDBFactory.getInstance().getTempletFacade().loadTempletByCode(
					groupMaps.get(0).getBaseClzCode());

		} else {
			parentTemplet = CoreDBFactory.getInstance().getTempletFacade().findParent(
					CoreDBFactory.getInstance().getTempletFacade().loadTempletByCode(
							groupMaps.get(0).getBaseClzCode()),
					CoreDBFactory.getInstance().getTempletFacade().loadTempletByCode(
							groupMaps.get(1).getBaseClzCode()));
			if (groupMaps.size() > 2) {
				for (int i = 2; i < groupMaps.size(); i++) {
					Templet other = CoreDBFactory.getInstance().getTempletFacade()
							.loadTempletByCode(groupMaps.get(i).getBaseClzCode());
					parentTemplet = CoreDBFactory.getInstance().getTempletFacade().findParent(
							parentTemplet, other);
				}
				return parentTemplet;
			} else {
				return parentTemplet;
			}
		}

	}

	/**
	 * @see com.callaria.coredb.dao.CIGroupDao#queryAllGroupMaps()
	 */
	@SuppressWarnings("unchecked")
	public List<CIGroupMap> queryAllGroupMaps() {
		return getSqlMapClientTemplate().queryForList(NAME_SPACE + "selectAllGroupMap");
	}
}
