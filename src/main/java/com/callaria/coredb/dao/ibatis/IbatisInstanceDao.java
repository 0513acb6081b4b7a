/*
 * Stores and queries configuration instances through iBATIS statements in the instance.instance.
 * namespace, keeping two parallel table sets: working tables and "real" tables, chosen by an
 * isReal flag or by separate methods. Each instance has a base row holding its public attributes
 * and a per-template record table, named through PropertyConfig from the template code, holding
 * its private attributes. Writes pass attribute values through preProcessInstanceAttributeValue,
 * which lets each DataType transform the value and leaves its result in the thread-local
 * AttributePreprocessResultStore, where later calls on the same thread can pick it up until it is
 * cleared. Reads go through queryRecords, which builds one parameter map of conditions, picks a
 * named statement, pages the result and turns each row map into an instance with convert. The
 * class also finds real instances by integrity keys, updates apply and change status flags, and
 * keeps merge bookkeeping rows.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceChangeStatus;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.error.UniqueViolationException;
import com.callaria.cmdb.impl.service.CMDBDataServiceImpl;
import com.callaria.common.util.TextUtil;
import com.callaria.common.util.UUID;
import com.callaria.component.pagination.DefaultPagedList;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.datatype.impl.AttachFileDataType;
import com.callaria.coredb.datatype.impl.ImageDataType;
import com.callaria.coredb.datatype.impl.PasswordDataType;
import com.callaria.coredb.datatype.impl.ReferDataType;
import com.callaria.coredb.datatype.impl.TextDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeForDb;
import com.callaria.coredb.entity.AttributePreprocessResultStore;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.AttributeValueMergeInfo;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.InstKey;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.InstanceCount;
import com.callaria.coredb.entity.InstanceMergeInfo;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.TableRecord;
import com.callaria.coredb.entity.TableRecordSet;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.DataValueImpl;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.environment.CoreDBContext;
import com.callaria.coredb.environment.CoreDBUser;
import com.callaria.coredb.environment.spring.PagedSqlMapClientDaoSupport;
import com.callaria.coredb.integrity.entity.Key;
import com.callaria.coredb.integrity.entity.Keys;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.PropertyConfig;
import com.callaria.coredb.logic.internal.ThreadLocalInstanceHelper;
import com.callaria.coredb.util.StringUtil;

import java.io.BufferedReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NotReadablePropertyException;

public class IbatisInstanceDao extends PagedSqlMapClientDaoSupport implements
		InstanceDao {

	/**
	 * Prefix for every statement id used here, except the reference statements, which are named in
	 * full.
	 */
	private static final String NAME_SPACE = "instance.instance.";

	/**
	 * Shared by all instances; most failures are logged at debug level only, with the full
	 * exception.
	 */
	private static final transient Log logger = LogFactory
			.getLog(IbatisInstanceDao.class);

	/**
	 * Exists-condition for a reference attribute: %1$s is the attribute column on alias b, %2$s is
	 * the referenced id, used for both ends. For column owner and id x it yields b.owner = r.id
	 * and (r.sourceid='x' or r.targetid='x').
	 */
	private static final String SQL_REF = " (exists(select * from res_reference r where b.%1$s = r.id and (r.sourceid='%2$s' or r.targetid='%2$s'))) ";
	/**
	 * Exists-condition for a relationship key: the first %s forms the relationship table
	 * res_real_<code>, the second is the destination table, the third the destination id that the
	 * row must point to.
	 */
	private static final String SQL_RELATIONSHIP = " (exists(select *  from res_real_%s r inner join %s do on r.dest = do.id where do.id = '%s' and b.id = r.src)) ";
	/**
	 * Condition for a nullable key column with no value, e.g. b.port is null.
	 */
	private static final String SQL_NULL = " b.%s is null ";

	/**
	 * Written by getRelationshipFilterSql each time it runs; the value returned from that call is
	 * what queryRecords uses.
	 */
	private static String relationshipFilterSql = null;

	/**
	 * Builds a filter that leaves out the Relationship template and every template queryAllSub
	 * returns for it. With one sub-template T1 the buffer holds ,'T1','Relationship' and
	 * substring(1) drops the leading comma, giving class_id not in ('T1','Relationship'). Because
	 * Relationship is always appended, the list is never empty.
	 */
	private String getRelationshipFilterSql() {
		List<Templet> templetList = CoreDBFactory.getInstance()
				.getTempletFacade().queryAllSub("Relationship");
		StringBuffer sb = new StringBuffer();
		for (Templet t : templetList) {
			sb.append(",").append("'").append(t.getId()).append("'");
		}
		sb.append(",").append("'").append("Relationship").append("'");
		relationshipFilterSql = new StringBuilder("class_id not in (").append(
				sb.substring(1)).append(")").toString();
		return relationshipFilterSql;
	}

	/**
	 * Removes the base row by id only; the per-template record and references are left to the
	 * other delete methods.
	 */
	public void deleteInstance(Instance instance) {
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteInstance",
				instance.getId());
	}

	/**
	 * Inserts the base row of a new instance. A missing id gets a fresh UUID, the public
	 * attributes are preprocessed into columns, oldStatus is set to the INSERT code and status to
	 * "using", and a numeric id is taken from getInstanceNextId when none is set. After the
	 * insert, updateInstanceStatus with tableType 1 and statusType 3 sets both the apply code and
	 * change status to APPLY.
	 */
	public void insertInstance(Instance instance) {

		if (StringUtils.isEmpty(instance.getId())) {
			instance.setId(UUID.getUUID());
		}
		// Preprocessing runs before the status fields are overwritten, so data types see the
		// instance as the caller passed it; insert mode drops public attributes whose value ends
		// up null or empty.
		List<AttributeForDb> attributes = insertInstancePublicAttrProcess(instance);
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		instance.setOldStatus(InstanceChangeStatus.INSERT.getCode());
		instance.setStatus("using");
		parameterMap.put("instance", instance);
		parameterMap.put("columns", attributes);
		try {
			// Only an idInt of zero or less is replaced, so a caller may supply its own numeric
			// id.
			if (instance.getIdInt() <= 0) {
				instance.setIdInt((Integer) getSqlMapClientTemplate()
						.queryForObject(NAME_SPACE + "getInstanceNextId"));
			}
			getSqlMapClientTemplate().insert(NAME_SPACE + "insertInstance",
					parameterMap);
			this.updateInstanceStatus(instance.getId(), 1, 3,
					InstanceApplyStatus.APPLY.getCode(),
					InstanceChangeStatus.APPLY.getCode());
		} catch (Exception e) {
			// Any failure in the insert or the status update, of whatever kind, is reported as a
			// UniqueViolationException; the cause appears only in the debug log and is not
			// attached to the thrown exception.
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("保存配置项失败！").append(
						instance.toString()).toString(), e);
			}
			throw new UniqueViolationException(String.format(
					"CI[%s]保存异常！违反唯一性约束！", instance.toString()));

		}
	}

	/**
	 * Queries working tables with the given instance as condition. A null condition yields an
	 * empty list; a condition without a template is first replaced by the stored instance
	 * getInstance loads, and that instance's attribute values and fields then act as the filter.
	 */
	public List<Instance> selectInstance(Instance instance,
			PageInfoWrapper page, boolean forceEqual) {
		if (instance == null) {
			return new ArrayList<Instance>();
		}
		if (instance.getTemplet() == null) {
			instance = this.getInstance(instance);
		}
		return queryRecords(instance, page, forceEqual, null, null, false);
	}

	/**
	 * Like selectInstance but adds class_id equal to the template's own id, so rows of
	 * sub-templates stored under other class ids are left out; isReal picks the table set.
	 */
	public List<Instance> selectSelfInstance(Instance instance,
			PageInfoWrapper page, boolean forceEqual, boolean isReal) {
		if (instance == null) {
			return new ArrayList<Instance>();
		}
		if (instance.getTemplet() == null) {
			instance = this.getInstance(instance);
		}
		return queryRecords(instance, page, forceEqual,
				new StringBuilder("(resObj.class_id = '").append(
						instance.getTemplet().getId()).append("')").toString(),
				null, isReal);
	}

	/**
	 * Returns null, not an empty list, for a null or empty id list. The ids travel as one
	 * pre-quoted string, e.g. 'a','b', which the statement is expected to splice into an in-list.
	 */
	public List<Instance> selectSimpleInstance(List<String> ids) {
		String idStr = joinIds(ids);
		if (idStr == null) {
			return null;
		}
		return getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "loadSimpleInstanceByIds", idStr);
	}

	/**
	 * Same contract as selectSimpleInstance, read from the real tables.
	 */
	public List<Instance> selectSimpleRealInstance(List<String> ids) {
		String idStr = joinIds(ids);
		if (idStr == null) {
			return null;
		}
		return getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "getSimpleRealInstanceByIds", idStr);
	}

	/**
	 * Quotes each id and escapes quotes inside it: [a, b'c] becomes 'a','b''c'. A null id is
	 * appended as the text null inside quotes, since escapeSqlLiteral returns null and
	 * StringBuffer prints it that way.
	 */
	private String joinIds(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (String id : ids) {
			sb.append("'");
			sb.append(escapeSqlLiteral(id));
			sb.append("',");
		}
		if (sb.length() == 0) {
			return null;
		}
		// Drops the trailing comma left by the loop.
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Doubles every single quote so the value can sit inside a quoted SQL literal: O'Neil becomes
	 * O''Neil. Null passes through as null.
	 */
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * Checks the identifier against the real or working set depending on the instance's real flag;
	 * any row returned, whatever its content, counts as existing.
	 */
	public boolean identifierExists(Instance inst) {
		Object o = null;

		if (inst.isReal())
			o = getSqlMapClientTemplate().queryForObject(
					NAME_SPACE + "identifierExistsInReal",
					inst.getIdentifier());
		else
			o = getSqlMapClientTemplate().queryForObject(
					NAME_SPACE + "identifierExists", inst.getIdentifier());

		if (o != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates the base row of an instance with its changed public attributes. Before preprocessing
	 * it fills a missing change person with the literal string "null", copies the current status
	 * into oldStatus, then sets status "using" and apply status APPLY. As on insert, the status
	 * update and all failures follow the same path.
	 */
	public void updateInstance(Instance instance,
			List<Attribute> changedPublicAttrs) {
		if (instance.getResourceChangePersonId() == null) {
			instance.setResourceChangePersonId("null");
		}
		// Must run before setStatus, or the previous status would be lost.
		instance.setOldStatus(instance.getStatus());
		instance.setStatus("using");
		instance.setApplyStatus(InstanceApplyStatus.APPLY.getCode());
		// Update mode keeps attributes whose value is null or empty, so a changed public attribute
		// can be cleared.
		List<AttributeForDb> attributes = updateInstancePublicAttrProcess(
				instance, changedPublicAttrs);
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("instance", instance);
		parameterMap.put("columns", attributes);
		try {
			getSqlMapClientTemplate().update(NAME_SPACE + "updateInstance",
					parameterMap);
			this.updateInstanceStatus(instance.getId(), 1, 3,
					InstanceApplyStatus.APPLY.getCode(),
					InstanceChangeStatus.APPLY.getCode());
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("更新配置项失败！").append(
						instance.toString()).toString(), e);
			}
			throw new UniqueViolationException(String.format(
					"CI[%s]更新异常！违反唯一性约束！", instance.toString()));

		}
	}

	/**
	 * Writes the identifier to the real or working base row according to the real flag; a
	 * constraint clash surfaces as UniqueViolationException.
	 */
	public void updateIdentifier(Instance instance) {
		try {
			if (instance.isReal())
				getSqlMapClientTemplate().update(
						NAME_SPACE + "updateRealIdentifier", instance);
			else
				getSqlMapClientTemplate().update(
						NAME_SPACE + "updateIdentifier", instance);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("更新配置项唯一标志符失败！").append(
						instance.toString()).toString(), e);
			}
			throw new UniqueViolationException(String.format(
					"CI[%s]更新唯一标志符异常！违反唯一性约束！", instance.toString()));

		}
	}

	/**
	 * Rejects a missing id before the statement runs, so the update cannot touch rows without a
	 * key.
	 */
	public void updateInstanceCtrlInfo(Instance instance) {
		if (StringUtils.isEmpty(instance.getId())) {
			throw new IllegalParameterException("参数instance的id不能为空！");
		}
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateInstanceCtrlInfo", instance);
	}

	/**
	 * Runs the shared preprocessing in update mode, with data-type processing on and no cache.
	 */
	private List<AttributeForDb> updateInstancePublicAttrProcess(Instance inst,
			List<Attribute> changedPublicAttrs) {
		return preProcessInstanceAttributeValue(inst, changedPublicAttrs,
				"update", false, null);
	}

	/**
	 * Loads one stored instance matching the condition. A non-empty resIds is wrapped in % for a
	 * like match, changing the caller's object: ab becomes %ab%, and a second call on the same
	 * object would give %%ab%%.
	 */
	public Instance getInstance(Instance instance) {
		if (StringUtils.isNotEmpty(instance.getResIds())) {
			instance.setResIds(new StringBuilder("%")
					.append(instance.getResIds()).append("%").toString());
		}
		return (Instance) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "loadInstance", instance);
	}

	/**
	 * Working-table variant.
	 */
	public List<Instance> loadAutoGenIdentifierInsts(Templet cond,
			PageInfoWrapper page) {
		return loadAutoGenIdentifierInsts(cond, page, false);
	}

	/**
	 * Real-table variant.
	 */
	public List<Instance> loadRealAutoGenIdentifierInsts(Templet cond,
			PageInfoWrapper page) {
		return loadAutoGenIdentifierInsts(cond, page, true);
	}

	/**
	 * Finds instances of one exact template whose identifier is null or matches like
	 * concat('%',chr(5)), with equality matching on all other conditions.
	 */
	private List<Instance> loadAutoGenIdentifierInsts(Templet cond,
			PageInfoWrapper page, boolean isReal) {
		InstanceBean inst = new InstanceBean();
		inst.setTemplet(cond);
		String extCond = new StringBuilder(
				" ((resObj.identifier is null or resObj.identifier like concat('%',chr(5))) and resObj.class_id = '")
				.append(cond.getId()).append("')").toString();
		return queryRecords(inst, page, true, extCond, "resObj.id", isReal);
	}

	/**
	 * Turns changed attributes into column/value pairs for a write. If the thread-local store
	 * already holds a result and the list does not start with a public attribute, that stored
	 * result is filtered and returned without any processing. Otherwise each attribute known to
	 * the template is named by its code, its value optionally transformed by its DataType, and
	 * added to the list. The list is stored thread-locally before it is returned, so a following
	 * private-attribute call on the same thread reuses it until AttributePreprocessResultStore is
	 * cleared.
	 */
	private List<AttributeForDb> preProcessInstanceAttributeValue(
			Instance inst, List<Attribute> changedAttrs, String command,
			boolean simple, Map<String, AttributeForDb> cache) {
		boolean ispublicAttr = false;
		// Whether the whole list counts as public is decided from its first element alone.
		if (changedAttrs != null && !changedAttrs.isEmpty()
				&& changedAttrs.get(0) != null) {
			ispublicAttr = changedAttrs.get(0).isPublicAttr();
		}
		// Public-attribute lists always take the computing path below, so their results replace
		// whatever is stored.
		if (AttributePreprocessResultStore.getPreProcessResult() != null
				&& !ispublicAttr) {
			return AttributePreprocessResultStore.extractUsefulValueFromThreadLocal(
					changedAttrs, inst.getTemplet());
		}
		List<AttributeForDb> list = new ArrayList<AttributeForDb>();
		for (Iterator<Attribute> it = changedAttrs.iterator(); it.hasNext();) {
			Attribute attr = it.next();
			Attribute tempAttr = inst.getTemplet().getAttribute(attr.getCode());
			// Attributes the template does not define produce no column.
			if (tempAttr == null)
				continue;
			// The cache, used by the multi-template insert, lets an attribute seen for an earlier
			// template reuse its already transformed column instead of calling saveDataValue
			// again.
			if (cache != null) {
				AttributeForDb bzdb = cache.get(attr.getCode());
				if (bzdb != null) {
					list.add(bzdb);
					continue;
				}
			}
			AttributeForDb bzdb = this.convert2AttributeForDb(attr, inst);
			AttributeValue av = inst.getAttributeValue(attr.getCode());
			// An attribute without a value on the instance gets no column, in insert and update
			// alike.
			if (av == null)
				continue;
			Object realValue = av.getDataValue().getValue();
			// Simple mode skips all data-type work and writes the raw value.
			if (!simple) {
				Map<String, Object> params = new HashMap<String, Object>();
				DataType datatype = attr.getDataType();
				// An attribute whose data type cannot be resolved is skipped with a warning rather
				// than failing the save.
				if (datatype == null) {
					logger.warn(new StringBuilder("无法获取属性")
							.append(attr.getCode())
							.append("的数据类型，忽略保存该属性。").toString());
					continue;
				}
				params.putAll(attr.getParamsMap());
				params.put("command", command);
				params.put("attribute", av.getAttribute());
				Object beforeValue = realValue;
				// The data type may store the value elsewhere and return what goes into the
				// column; params carry the attribute's own parameters plus the command and
				// attribute.
				realValue = datatype.saveDataValue(attr.getId(), params, inst,
						realValue);
				// For file and image types the instance's own value is replaced by the saved
				// result, so the caller sees what was written.
				if (datatype instanceof AttachFileDataType
						|| datatype instanceof ImageDataType) {
					av.setDataValue(new DataValueImpl(av.getAttribute(),
							realValue));
				} else if (datatype instanceof ReferDataType) {
					// 先判断引用属性数据传入是否是合法的。
					boolean beforeValueValid = false;
					// A reference value must be a String or String[]; any other type aborts the
					// save. Non-empty input counts as valid input.
					if (beforeValue != null) {
						if (beforeValue instanceof String) {
							beforeValueValid = ((String) beforeValue).length() > 0;
						} else if (beforeValue instanceof String[]) {
							beforeValueValid = ((String[]) beforeValue).length > 0;
						} else {
							throw new IllegalParameterException(
									String.format(
											"CI保存失败，将放弃此对象保存：此CI[templetId: %s attr: %s]引用属性值不是字符串或字符串数组[%s]",
											inst.getTempletCode(),
											attr.getCode(), beforeValue));
						}
					}
					// Valid input that comes back null or empty means the referenced target was
					// not found: input abc turning into an empty string raises
					// ObjectNotFoundException and the instance is not saved.
					if (beforeValueValid
							&& (realValue == null || ((String) realValue)
									.length() == 0))
						throw new ObjectNotFoundException(
								"配置项",
								null,
								String.format(
										"CI保存失败，将放弃此对象保存：此CI[templetId: %s attr: %s]引用的目标CI[%s]不存在",
										inst.getTempletCode(), attr.getCode(),
										beforeValue));
				}
			}
			// On insert an empty result is left out entirely, so the column is not named in the
			// insert; update keeps it.
			if ("insert".equals(command)
					&& (realValue == null || "".equals(realValue)))
				continue;

			bzdb.setValue(realValue);
			if (cache != null)
				cache.put(attr.getCode(), bzdb);
			list.add(bzdb);
		}

		// Stored even when the list is empty, which turns on the reuse branch above for the next
		// private-attribute call.
		AttributePreprocessResultStore.setPreProcessResult(list);
		return list;
	}

	/**
	 * Insert of public attributes always covers every public attribute of the template, not just
	 * changed ones.
	 */
	private List<AttributeForDb> insertInstancePublicAttrProcess(Instance inst) {
		return preProcessInstanceAttributeValue(inst, inst.getTemplet()
				.getPublicAttrs(), "insert", false, null);
	}

	/**
	 * Insert of private attributes covers every private attribute of the template; simple skips
	 * data-type work.
	 */
	private List<AttributeForDb> insertRecordPreProcess(Instance instance,
			boolean simple) {
		return preProcessInstanceAttributeValue(instance, instance.getTemplet()
				.getPrivateAttrs(), "insert", simple, null);
	}

	/**
	 * Inserts the private-attribute record of one template. The id column is added after
	 * preprocessing, so it never passes through a data type and is always present even when every
	 * attribute was dropped as empty.
	 */
	private void insertRecord(Instance instance, boolean simple) {

		List<AttributeForDb> attributes = insertRecordPreProcess(instance,
				simple);
		AttributeForDb id = new AttributeForDb();
		id.setName("id");
		id.setValue(instance.getId());
		attributes.add(id);
		// 追加id到最后
		getSqlMapClientTemplate().insert(
				NAME_SPACE + "insertRecord",
				new TableRecord(getDynaTableName(instance.getTemplet()
						.getCode()), attributes));
	}

	/**
	 * 获取对应模版的指标数据表名
	 * 
	 * @param resClassCode
	 *            资源类编码
	 * @return 对应的数据表名
	 */
	private String getDynaTableName(String resClassCode) {
		// The table name comes entirely from PropertyConfig for the given template code.
		return PropertyConfig.getTableName(resClassCode);
	}

	/**
	 * Chooses between the real and working table for a template code.
	 */
	private String getDynaTableName(String resClassCode, boolean isReal) {
		if (isReal)
			return PropertyConfig.getRealTableName(resClassCode);
		else
			return PropertyConfig.getTableName(resClassCode);
	}

	/**
	 * Real-table name for a template code.
	 */
	private String getDynaRealTableName(String resClassCode) {
		return PropertyConfig.getRealTableName(resClassCode);
	}

	/**
	 * Full insert with data-type processing.
	 */
	public void insertRecord(Instance instance) {
		this.insertRecord(instance, false);
	}

	/**
	 * Inserts one record per template, e.g. for a template and its ancestors, in a single
	 * insertRecordSet statement. The instance's template is swapped for each entry so
	 * preprocessing uses that template's private attributes, and the original template is put back
	 * in finally, even on failure. A shared cache is pre-seeded with the id column.
	 */
	private void insertRecord(Instance instance, Templet[] templets,
			boolean isReal) {
		Map<String, AttributeForDb> cache = new HashMap<String, AttributeForDb>();
		AttributeForDb attrId = new AttributeForDb();
		attrId.setName("id");
		attrId.setValue(instance.getId());
		cache.put(attrId.getName(), attrId);
		Templet oldTemplet = instance.getTemplet();
		try {
			// Clearing first stops a result stored by an earlier call from being returned for the
			// first template. After the first template the store is filled again, so later
			// templates take the thread-local branch whenever their first private attribute is not
			// public.
			AttributePreprocessResultStore.clear();
			TableRecordSet set = new TableRecordSet();
			for (Templet templet : templets) {
				instance.setTemplet(templet);
				TableRecord record = new TableRecord(getDynaTableName(instance
						.getTemplet().getCode(), isReal),
						insertRecordPreProcess(instance, cache));
				// The same id column object is appended to every record.
				record.getColumns().add(attrId);
				set.addRecord(record);
			}
			// 反转记录顺序
			set.reverse();
			getSqlMapClientTemplate().insert(
					NAME_SPACE + "insertRecordSet", set);
		} finally {
			instance.setTemplet(oldTemplet);
		}
	}

	public void insertRecord(Instance instance, Templet[] templets) {
		this.insertRecord(instance, templets, false);
	}

	/**
	 * Central paged query for both table sets. It puts id, table name and public columns in the
	 * map, adds attribute and root conditions, settles the sort and the statement name, adds extra
	 * SQL, runs the paged query and converts each row map with convert. A null template means an
	 * Object-level query with no table name and no attribute conditions.
	 */
	private List<Instance> queryRecords(Instance cond, PageInfoWrapper page,
			boolean forceEqual, String extCond, String order, boolean isReal) {

		// Without paging information all rows come back as one page of Integer.MAX_VALUE - 100
		// rows.
		if (page == null) {
			page = new PageInfoWrapper();
			page.setPageSize(Integer.MAX_VALUE - 100);
		}

		Templet tpl = cond.getTemplet();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", cond.getId());
		map.put("tableName", tpl == null ? null
				: (isReal ? getDynaRealTableName(tpl.getCode())
						: getDynaTableName(tpl.getCode())));
		map.put("publicColumns",
				tpl == null ? Collections.EMPTY_LIST : tpl.getPublicAttrs());

		List<AttributeForDb> publicAttrs = new ArrayList<AttributeForDb>();
		List<AttributeForDb> attributes = new ArrayList<AttributeForDb>();
		if (tpl != null) {
			boolean containAll = makeColumnCondtions(cond, forceEqual,
					publicAttrs, attributes, isReal);
			// False only when a data type answered a query value with "result_not_find", so no row
			// can match and the query is skipped.
			if (!containAll)
				return Collections.EMPTY_LIST;
		}
		if (isReal)
			makeRealRootColumnConditions(cond, forceEqual, publicAttrs);
		else
			makeRootColumnConditions(cond, forceEqual, publicAttrs);

		map.put("columns", attributes);
		map.put("publicCond", publicAttrs);
		map.put("extCond", extCond);
		String orderStr = tpl == null ? null : tpl.getOrder();

		// An order starting with "id " on a non-Object template has every "id" replaced by "b.id",
		// e.g. "id desc" becomes "b.id desc".
		if (orderStr != null) {
			if (orderStr.startsWith("id ")
					&& !tpl.getCode().equals("Object"))
				orderStr = orderStr.replaceAll("id", "b.id");
		}
		String queryStmp = null;// 查询语句模板
		String sortDatatypeId = null;// 排序属性的值类型
		Attribute sortAttribute = null;// 排序属性
		String sortDirection = "asc";// 排序方向
		// 判断是否是多重引用排序
		boolean mulityReferValue = false;
		if (orderStr != null) {
			// Only an order of exactly two space-separated parts is examined: "name desc" gives
			// attribute name and direction desc; "name" alone keeps the plain statement and the
			// default asc direction.
			String[] sortInfo = orderStr.split(" ");
			if (sortInfo.length == 2) {
				String sortAttr = sortInfo[0];
				String sortDir = sortInfo[1];
				if (!StringUtil.isNullOrBlank(sortDir)) {
					sortDirection = sortDir;
				}
				Attribute attr = tpl.getAttribute(sortAttr);
				if (attr != null && attr.getDataType() != null) {
					// Only refer, dict, attachFile and image attributes get a special sort
					// statement; image is sorted like attachFile. For an image attribute on the
					// working set the statement is selectRecord_attachFile.
					for (String dataTypeId : "refer,dict,attachFile,image"
							.split(",")) {
						if (dataTypeId.equals(attr.getDataType().getId())) {
							sortAttribute = attr;
							sortDatatypeId = "image".equals(dataTypeId) ? "attachFile"
									: dataTypeId;
							// 是否是多重引用
							if ("refer".equals(sortDatatypeId)
									&& "true".equals(attr.getParamsMap().get(
											"referMultiple"))) {
								mulityReferValue = true;
							}
						}
					}
				}
			}
		}
		// The flag goes into the map as the string "true" and is absent otherwise.
		if (mulityReferValue) {
			map.put("mulityReferValue", new StringBuilder(String.valueOf(mulityReferValue)).toString());
		}

		// Object-level queries use the selectObject statement family.
		boolean isObjectRecord = (tpl == null) || "Object".equals(tpl.getCode());
		if (isObjectRecord) {
			if (sortDatatypeId != null && sortAttribute != null) {
				queryStmp = new StringBuilder("selectObject")
						.append(isReal ? "Real" : "").append("Record_")
						.append(sortDatatypeId).toString();
				map.put("sortAttrCode", sortAttribute.getCode());
				map.put("sortDirection", sortDirection);
			} else {
				queryStmp = isReal ? "selectObjectRealRecord"
						: "selectObjectRecord";
			}
		} else {
			if (sortDatatypeId != null && sortAttribute != null) {
				queryStmp = new StringBuilder("select")
						.append(isReal ? "Real" : "").append("Record_")
						.append(sortDatatypeId).toString();
				map.put("sortAttrCode", sortAttribute.getCode());
				map.put("sortDirection", sortDirection);
				// A public sort attribute additionally passes the flag "true" and the template id.
				if (sortAttribute.isPublicAttr()) {
					map.put("sortAttrIsPublic",
							new StringBuilder(String.valueOf(sortAttribute
									.isPublicAttr())).toString());
					map.put("templetId", (tpl == null) ? null : tpl.getId());
				}
			} else {
				queryStmp = isReal ? "selectRealRecord" : "selectRecord";
			}
		}
		map.put("order", orderStr);
		String extQuerySql = tpl == null ? null : tpl.getExtQuerySql();
		// Object-level queries always exclude relationship rows; any template extra SQL is ANDed
		// after that filter.
		if (isObjectRecord) {
			extQuerySql = StringUtil.isNullOrBlank(extQuerySql) ? getRelationshipFilterSql()
					: new StringBuilder(String.valueOf(getRelationshipFilterSql())).append(" and ").append(extQuerySql)
							.toString();
		}

		if (!StringUtil.isNullOrBlank(extQuerySql)) {
			// Extra SQL refers to resourceId, which is rewritten to resObj.id to match the
			// statement's alias.
			map.put("extQuerySql",
					extQuerySql.replaceAll("resourceId", "resObj.id"));
		}
		// Read before the query so it can be compared with the page index the paged list reports.
		int currentPage = page.getCurPage();
		List results = getPagedSqlMapClientTemplate().queryForPaginatedList(
				NAME_SPACE + queryStmp, map, page.getPageSize(),
				page.getRecordCount());

		DefaultPagedList dl = (DefaultPagedList) results;
		// When the list's page index is lower than the page asked for, an empty list is returned
		// instead of the rows of another page.
		if (currentPage > dl.getPageIndex()) {
			return Collections.emptyList();
		}

		try {
			int n = results.size();
			for (int i = 0; i < n; i++) {
				// Rows are replaced in place, so the paged list becomes a list of instances; any
				// conversion failure aborts the whole query.
				results.set(i, convert(cond.getTemplet(), (Map) results.get(i),
						isReal));
			}
		} catch (Exception e) {
			throw new RuntimeException("coreDB数据查询错误！", e);
		}
		return results;
	}

	/**
	 * Root conditions for real tables: status matches change_status, and identifier and display
	 * name use case-sensitive contains-matches on the original values. If an original value is
	 * empty, a condition object with nothing set is still added.
	 */
	private void makeRealRootColumnConditions(Instance cond,
			boolean forceEqual, List<AttributeForDb> publicAttrs) {
		if (StringUtils.isNotEmpty(cond.getStatus())) {
			AttributeForDb afdb = new AttributeForDb();
			afdb.setName("change_status");
			afdb.setValue(cond.getStatus());
			publicAttrs.add(afdb);
		}
		if (!cond.isIdentifierEmpty()) {
			AttributeForDb afdb = new AttributeForDb();
			String v = ((InstanceBean) cond).getOriginalIdentifier();
			if (StringUtils.isNotEmpty(v)) {
				afdb.setSqlStr(new StringBuilder(
						" identifier like '%").append(escapeSqlLiteral(v)).append("%' ")
						.toString());
			}
			publicAttrs.add(afdb);
		}
		if (!cond.isDisplayNameEmpty()) {
			AttributeForDb afdb = new AttributeForDb();
			String v = ((InstanceBean) cond).getOriginalDisplayName();
			if (StringUtils.isNotEmpty(v)) {
				afdb.setSqlStr(new StringBuilder(
						" displayname like '%").append(escapeSqlLiteral(v)).append("%' ")
						.toString());
			}
			publicAttrs.add(afdb);
		}
	}

	/**
	 * Root conditions for working tables, read from six bean properties through Spring's
	 * BeanWrapper. Unreadable properties and empty strings count as absent. An absent status adds
	 * a default that hides 'added_unaudited' rows; other absent properties add nothing.
	 */
	private void makeRootColumnConditions(Instance cond, boolean forceEqual,
			List<AttributeForDb> publicAttrs) {
		BeanWrapper ciwrapper = new BeanWrapperImpl(cond);
		for (String prop : "barcode,status,resIds,identifier,displayName,txTag"
				.split(",")) {
			if ("identifier".equals(prop) && cond.isIdentifierEmpty()) {
				continue;
			}
			if ("displayName".equals(prop) && cond.isDisplayNameEmpty()) {
				continue;
			}
			Object val = null;
			try {
				// A property the bean cannot read is treated as null with a warning, so an odd
				// condition object still yields a query.
				val = ciwrapper.getPropertyValue(prop);
			} catch (NotReadablePropertyException e) {
				logger.warn(String.format("计算属性%1s的值时发生错误，将该值设为空。", prop));
				if (logger.isDebugEnabled()) {
					logger.debug(e);
				}
			}
			if (val != null && val instanceof String
					&& StringUtils.isEmpty(val.toString()))
				val = null;
			if (val == null) {
				if ("status".equals(prop)) {
					AttributeForDb afdb = new AttributeForDb();
					afdb.setName(prop);
					afdb.setSqlStr(" (resObj.status!='added_unaudited' or resObj.status is null) ");
					publicAttrs.add(afdb);
				}
			} else {
				AttributeForDb afdb = new AttributeForDb();
				if ("identifier".equals(prop)) {
					String v = ((InstanceBean) cond).getOriginalIdentifier();
					if (StringUtils.isNotEmpty(v)) {
						// Identifier and display name match case-insensitively: both sides are
						// lower-cased and v is wrapped in % for contains.
						afdb.setSqlStr(new StringBuilder(
								" lower(identifier) like '%").append(
								escapeSqlLiteral(v.toLowerCase())).append("%' ").toString());
					}
				} else if ("displayName".equals(prop)) {
					String v = ((InstanceBean) cond).getOriginalDisplayName();
					if (StringUtils.isNotEmpty(v)) {
						afdb.setSqlStr(new StringBuilder(
								" lower(displayname) like '%").append(
								escapeSqlLiteral(v.toLowerCase())).append("%' ").toString());
					}
				} else if (!forceEqual && "resIds,barcode".indexOf(prop) > -1) {
					// 特殊参数处理，左右模糊查询。
					afdb.setSqlStr(new StringBuilder(" ").append(prop)
							.append(" like '%").append(escapeSqlLiteral(val.toString()))
							.append("%' ").toString());
				} else if ("status".equals(prop)
						&& "all_status".equals(val.toString())) {
					// 选择了所有状态时不加状态条件，走下一次循环
					continue;
				} else if ("txTag".equals(prop)
						&& "_null_".equals(val)) {
					afdb.setSqlStr(" txTag is null ");
				}
				// Name and value are set even when a SQL fragment was also set.
				afdb.setName(prop);
				afdb.setValue(val);
				publicAttrs.add(afdb);
			}
		}
	}

	/**
	 * Builds attribute conditions from the condition instance's values, splitting them into public
	 * and private lists. An attribute with a value first gets a SQL fragment from its data type;
	 * failing that, saveDataValue in "query" mode turns the value into what is stored. Returns
	 * false as soon as a data type answers "result_not_find", and true otherwise, including when
	 * the template has no attributes.
	 */
	private boolean makeColumnCondtions(Instance cond, boolean forceEqual,
			List<AttributeForDb> publicAttrs, List<AttributeForDb> attributes,
			boolean isReal) {
		List<Attribute> list = cond.getTemplet().getAttributes();
		if (list == null || list.isEmpty())
			return true;
		for (Iterator<Attribute> it = list.iterator(); it.hasNext();) {
			Attribute bf = it.next();
			AttributeForDb bzdb = null;
			DataType datatype = bf.getDataType();
			if (datatype == null)
				continue;
			AttributeValue av = cond.getAttributeValue(bf.getCode());
			if (av != null) {
				bzdb = this.convert2AttributeForDb(bf, av.getDataValue()
						.getValue(), forceEqual, isReal);
				// With forceEqual no fragment is ever built, so every valued attribute takes this
				// translation path.
				if ("".equals(bzdb.getSqlStr())
						|| bzdb.getSqlStr() == null) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.putAll(bf.getParamsMap());
					params.put("command", "query");
					params.put("templet", cond.getTemplet().getCode());
					Object realValue = datatype.saveDataValue(bf.getId(),
							params, cond, av.getDataValue().getValue());
					// A null or empty translated value drops the condition instead of matching
					// empty columns.
					if (realValue != null
							&& !(realValue instanceof String && StringUtils
									.isEmpty((String) realValue))) {
						if ("result_not_find".equals(realValue)) {
							return false;
						}
						bzdb.setValue(realValue);
					} else {
						continue;
					}
				}
			}
			if (bzdb != null
					&& (bzdb.getValue() != null || !StringUtils.isEmpty(bzdb
							.getSqlStr()))) {
				// The id column is never added here, since id is passed separately in the query
				// map.
				if (!StringUtils.equals(bzdb.getName(), "id")) {
					if (bf.isPublicAttr()) {
						publicAttrs.add(bzdb);
					} else {
						attributes.add(bzdb);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Update-mode preprocessing of private attributes, also open to callers outside this class.
	 */
	public List<AttributeForDb> updateRecordPreProcess(Instance instance,
			List<Attribute> changedNonePublicAttributeList) {
		return preProcessInstanceAttributeValue(instance,
				changedNonePublicAttributeList, "update", false, null);
	}

	/**
	 * Writes changed private attributes to the working record table. Nothing runs when none of the
	 * changed attributes belongs to the template, or when preprocessing yields no columns.
	 */
	public void updateRecord(Instance instance,
			List<Attribute> changedNonePublicAttributeList) {
		if (!checkTempletContainsAttribute(instance.getTemplet(),
				changedNonePublicAttributeList)) {
			return;
		}
		List<AttributeForDb> attributes = updateRecordPreProcess(instance,
				changedNonePublicAttributeList);
		if (attributes.size() < 1)
			return;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", getDynaTableName(instance.getTemplet().getCode()));
		map.put("columns", attributes);
		map.put("id", instance.getId());
		getSqlMapClientTemplate().update(NAME_SPACE + "updateRecord", map);
	}

	/**
	 * Deletes the working-table record of the instance by id from the given template's table.
	 */
	public void deleteRecord(Templet templet, Instance inst, boolean simple) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", getDynaTableName(templet.getCode()));
		map.put("id", inst.getId());
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteRecord", map);
	}

	/**
	 * Builds a column holding only the attribute code; the value is set by the caller.
	 */
	private AttributeForDb convert2AttributeForDb(Attribute attribute,
			Instance instance) {
		AttributeForDb bffd = new AttributeForDb();
		bffd.setName(attribute.getCode());
		return bffd;
	}

	/**
	 * Builds a query column for an attribute. Without forceEqual the data type is asked for a LIKE
	 * fragment, given a BeanMap of the attribute and its parameters; with forceEqual or no data
	 * type the column has only its name.
	 */
	private AttributeForDb convert2AttributeForDb(Attribute attribute,
			Object value, boolean forceEqual, boolean isReal) {
		AttributeForDb bffd = new AttributeForDb();
		bffd.setName(attribute.getCode());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("attr", new BeanMap(attribute));
		DataType dataType = attribute.getDataType();
		if (dataType == null) {
			return bffd;
		}
		params.putAll(attribute.getParamsMap());
		if (!forceEqual) {
			params.put("comparator", SearchCondition.COMPARATOR_LIKE);
			String sqlstr = dataType.getSqlQueryStr(params, value);
			if (!StringUtils.isEmpty(sqlstr))
				bffd.setSqlStr(sqlstr);
		}
		return bffd;
	}

	/**
	 * Turns one result row into an instance. Row keys are upper-case column names. With a
	 * template, each template attribute present in the row becomes an attribute value; without
	 * one, only a bare InstanceBean with its template id is built. Common base columns follow,
	 * then either the real change status or the working-only columns. An empty or null row gives
	 * null.
	 */
	static Instance convert(Templet templet, Map map, boolean isReal) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		InstanceBean instance = null;
		if (templet != null) {
			instance = (InstanceBean) templet.createInstance();
			// A row of another template, e.g. a sub-template, gets that template set on the
			// instance, but values are still read using the query template's attribute list.
			if (!templet.getId().equals((String) map.get("CLASS_ID"))) {
				Templet t = CoreDBFactory.getInstance().getTempletFacade()
						.loadTemplet((String) map.get("CLASS_ID"));
				if (t != null)
					instance.setTemplet(t);
			}
			List attrs = templet.getAttributes();
			for (int i = 0; i < attrs.size(); i++) {
				Attribute attr = (Attribute) attrs.get(i);
				String propName = attr.getCode();
				String upperName = propName.toUpperCase();
				if (map.containsKey(upperName)) {
					Object value = map.get(upperName);
					if (value instanceof Clob) {
						try {
							// CLOB contents are read into a string; a read failure leaves the
							// attribute value null.
							value = getClob((Clob) value);
						} catch (Exception e) {
							value = null;
						}
					} else if (value instanceof TIMESTAMP) {
						TIMESTAMP timestamp = (TIMESTAMP) value;
						if (timestamp != null) {
							try {
								// Oracle TIMESTAMP values become java.util.Date; if conversion
								// fails the raw TIMESTAMP is kept.
								value = timestamp.dateValue();
							} catch (SQLException e) {
								logger.warn("加载属性值，转换oracle.sql.TIMESTAMP为java.util.Date时出错！");
								value = timestamp;
								if (logger.isDebugEnabled()) {
									logger.debug(e);
								}
							}
						}
					}

					AttributeValue av = new AttributeValue(attr, value);
					instance.setAttributeValue(propName, av);
					av.setOwner(instance);
				}
			}
		} else {
			InstanceBean ib = new InstanceBean();
			ib.setTempletId((String) map.get("CLASS_ID"));
			instance = ib;
		}
		instance.setId((String) map.get("ID"));
		instance.setUpdateTime((Date) map.get("UPDATE_TIME"));
		// SEQUENCE must be a non-null Number and ID_INT a non-null BigDecimal, or these casts
		// fail.
		instance.setSequence(((Number) map.get("SEQUENCE")).intValue());
		instance.setReal(isReal);
		instance.setIdentifier((String) map.get("IDENTIFIER"));
		instance.setDisplayName((String) map.get("DISPLAYNAME"));
		instance.setIdInt(((BigDecimal) map.get("ID_INT")).intValue());
		instance.setResourceChangePersonId((String) map
				.get("RESOURCE_CHANGE_PERSON_ID"));
		// APPLY_STATUS arrives as text, e.g. "2" gives 2; a missing value gives 0.
		int applyStatus = map.get("APPLY_STATUS") == null ? 0 : Integer
				.parseInt((String) map.get("APPLY_STATUS"));
		instance.setTempletId((String) map.get("CLASS_ID"));
		instance.setApplyStatus(applyStatus);
		if (isReal)
			instance.setStatus((String) map.get("CHANGE_STATUS"));
		else {
			instance.setBarcode((String) map.get("BARCODE"));
			instance.setVersion((String) map.get("VERSION"));
			instance.setCreateTime((Date) map.get("CREATE_TIME"));
			instance.setStatus((String) map.get("STATUS"));
			instance.setResIds((String) map.get("RESIDS"));
			instance.setTxTag((String) map.get("TXTAG"));
			instance.setOldStatus((String) map.get("OLD_STATUS"));
		}
		return instance;
	}

	/**
	 * Reads a CLOB line by line and ends every line, including the last, with \r\n: a\nb becomes
	 * a\r\nb\r\n. An empty CLOB gives an empty string.
	 */
	static String getClob(Clob clob) throws Exception {
		String content = "";
		Reader reader = clob.getCharacterStream();
		BufferedReader br = new BufferedReader(reader);
		String s = br.readLine();
		while (s != null) {
			content = new StringBuilder(String.valueOf(content)).append(s)
					.append("\r\n").toString();
			s = br.readLine();
		}
		return content;
	}

	/**
	 * Deletes working instances by template code.
	 */
	public void deleteInstanceByTemplet(Templet templet) {
		getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteInstanceByTemplet", templet.getCode());
	}

	/**
	 * Deletes references by template id first, then the real instances by template code.
	 */
	public void deleteRealInstanceByTemplet(Templet templet) {
		getSqlMapClientTemplate().delete(
				"instance.reference.deleteReferenceByTemplet",
				templet.getId());
		getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteRealInstanceByTemplet", templet.getCode());
	}

	/**
	 * Deletes the working record using the instance's own template.
	 */
	public void deleteRecord(Instance instance) {
		deleteRecord(instance.getTemplet(), instance, false);
	}

	/**
	 * Counts working instances of a template grouped by the given attribute column. A null group
	 * key is stored as "other".
	 */
	public Map<String, Integer> queryInstanceCountByType(Templet templet,
			String attrCode) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("tableName", getDynaTableName(templet.getCode()));
		param.put("deviceType", attrCode);
		List list = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "queryInstanceCountByType", param);
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < list.size(); i++) {
			InstanceCount instanceCount = (InstanceCount) list.get(i);
			String deviceType = instanceCount.getDeviceType();
			if (deviceType == null) {
				map.put("other", instanceCount.getCount());
			} else {
				map.put(deviceType, instanceCount.getCount());
			}
		}
		return map;
	}

	/**
	 * Counts grouped instances on either table set. The attribute table name is lower-cased,
	 * resourceId in extra SQL becomes a.id, and an empty result still returns other mapped to 0.
	 */
	public Map<String, Integer> queryInstanceCountByTypeAndQuery(
			Templet templet, String groupType, boolean isReal) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("attributeValueTab",
				((isReal ? getDynaRealTableName(templet.getCode())
						: getDynaTableName(templet.getCode()))).toLowerCase());
		param.put("basicTable", isReal ? "res_object_real" : "res_object");
		if (groupType != null) {
			param.put("groupType", groupType);
		}
		if (templet.getExtQuerySql() != null
				&& !"".equals(templet.getExtQuerySql())) {
			param.put("extQuerySql",
					templet.getExtQuerySql().replaceAll("resourceId", "a.id"));
		}
		List list = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "queryInstanceCountByTypeAndQuery", param);
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < list.size(); i++) {
			InstanceCount instanceCount = (InstanceCount) list.get(i);
			String deviceType = instanceCount.getDeviceType();
			if (deviceType == null) {
				map.put("other", instanceCount.getCount());
			} else {
				map.put(deviceType, instanceCount.getCount());
			}
		}
		if (list.size() == 0) {
			map.put("other", new Integer(0));
		}
		return map;
	}

	/**
	 * Copies every private attribute's raw value into the working record table, with no data-type
	 * processing. Unlike insertRecord, attributes without a value are written as null columns. Any
	 * failure is printed and rethrown as a RuntimeException.
	 */
	public void transferRecord(Instance instance) {
		try {
			List<AttributeForDb> attributes = new ArrayList<AttributeForDb>();
			Object realValue = null;
			List list = instance.getTemplet().getAttributes();
			for (int i = 0; i < list.size(); i++) {
				Attribute bf = (Attribute) list.get(i);
				if (!bf.isPublicAttr()) {

					AttributeForDb bzdb = convert2AttributeForDb(bf, instance);
					AttributeValue av = instance
							.getAttributeValue(bf.getCode());
					if (av != null)
						realValue = av.getDataValue().getValue();
					else
						realValue = null;
					bzdb.setValue(realValue);
					attributes.add(bzdb);
				}
			}
			AttributeForDb id = new AttributeForDb();
			id.setName("id");
			id.setValue(instance.getId());
			attributes.add(id);
			// 追加id到最后
			getSqlMapClientTemplate().insert(
					NAME_SPACE + "insertRecord",
					new TableRecord(getDynaTableName(instance.getTemplet()
							.getCode()), attributes));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the instance's template change on its base row.
	 */
	public void updateInstanceTemplet(Instance instance) {
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateInstanceTemplet", instance);
	}

	/**
	 * Rewrites identifiers of all instances of a template. The table is built here as res_ plus
	 * the code for Object, compared case-insensitively, and res_inst_ plus the code otherwise.
	 * Without an identifier expression no attrs list is passed.
	 */
	public void batchUpdateDisplayName(Templet templet) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName",
				(("Object".equalsIgnoreCase(templet.getCode()) ? "res_"
						: "res_inst_")) + templet.getCode());
		List attrs = getTempletDisplayExprAttrs(templet);
		if (attrs != null && !attrs.isEmpty()) {
			map.put("attrs", attrs);
		}
		getSqlMapClientTemplate().update(
				NAME_SPACE + "batchUpdateidentifier", map);
	}

	/**
	 * Splits the template's identifier expression into an ordered list of parts: attribute columns
	 * carrying name and data type id, and literal text carrying a value. Known ${code}
	 * placeholders become ,code, and unknown ones stay as written. Example: ${host}-${port}
	 * becomes ,host,-,port, and then host column, literal -, port column. Commas in the literal
	 * text also split parts.
	 */
	private List<AttributeForDb> getTempletDisplayExprAttrs(Templet templet) {
		if (StringUtils.isEmpty(templet.getIdentifierExpr())) {
			return null;
		}
		List<AttributeForDb> list = new LinkedList<AttributeForDb>();
		// 把表达式中的属性占位符替换成以逗号分隔的属性编码
		String displayExpr = TextUtil.replaceHolder(
				templet.getIdentifierExpr(), "${", "}",
				new TextUtil.HolderHandler() {
					public String dealHolder(String holder) {
						Object obj = templet.getAttribute(holder);
						if (obj == null)
							return new StringBuilder("${").append(holder)
									.append("}").toString();
						else
							return new StringBuilder(",").append(holder)
									.append(",").toString();
					}
				});
		for (String str : displayExpr.split(",")) {
			if (StringUtils.isEmpty(str))
				continue;
			Attribute attr = templet.getAttribute(str);
			AttributeForDb column = new AttributeForDb();
			if (attr != null) {
				column.setName(attr.getCode());
				// Assumes every attribute named in the expression has a data type.
				column.setType(attr.getDataType().getId());
			} else
				column.setValue(str);
			list.add(column);
		}
		return list;
	}

	/**
	 * Insert without data-type processing.
	 */
	public void insertSimpleRecord(Instance newInstance) {
		insertRecord(newInstance, true);
	}

	/**
	 * Same delete as deleteRecord; the simple flag plays no part.
	 */
	public void deleteSimpleRecord(Instance newInstance) {
		deleteRecord(newInstance.getTemplet(), newInstance, true);
	}

	/**
	 * Insert-mode preprocessing of private attributes, open to outside callers.
	 */
	public List<AttributeForDb> insertRecordPreProcess(Instance instance) {
		return insertRecordPreProcess(instance, false);
	}

	/**
	 * Cache-sharing variant used by the multi-template insert.
	 */
	private List<AttributeForDb> insertRecordPreProcess(Instance instance,
			Map<String, AttributeForDb> cache) {
		return preProcessInstanceAttributeValue(instance, instance.getTemplet()
				.getPrivateAttrs(), "insert", false, cache);
	}

	/**
	 * Finds the stored instance by identifier, then reloads it with all attributes from its
	 * template's table. Returns null if nothing matches or the loaded instance carries no
	 * template.
	 */
	public Instance loadInstanceByIdentifier(String identifier) {
		Instance simpleInst = (Instance) this.getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + "loadInstanceByIdentifier",
						identifier);
		if (simpleInst == null) {
			return null;
		}
		return this.getFullAttributeInstance(simpleInst.getTemplet(),
				simpleInst.getId(), false);
	}

	/**
	 * Same lookup on the real tables.
	 */
	public Instance loadRealInstanceByIdentifier(String identifier) {
		Instance simpleInst = (Instance) this.getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + "loadRealInstanceByIdentifier",
						identifier);
		if (simpleInst == null) {
			return null;
		}
		return this.getFullAttributeInstance(simpleInst.getTemplet(),
				simpleInst.getId(), true);
	}

	/**
	 * Builds key conditions for loadRealInstance. A required key without a value throws. Nullable
	 * keys are only included when includeNulls is set, as is-null tests when empty. Reference
	 * attributes become exists-tests on references, relationship keys exists-tests on the
	 * relationship table, and other attributes name/value pairs. Returns null when no condition is
	 * left. tableName carries the template code.
	 */
	private Map<String, Object> makeQueryParam(Instance cond,
			Relationship[] relationships, Keys keys, boolean includeNulls) {
		List<ColWrapper> cols = new ArrayList<ColWrapper>();
		for (Key key : keys.getAttrs()) {
			if (key.getType() == Key.TYPE_ATTRIBUTE) {
				AttributeValue av = cond.getAttributeValue(key.getCode());
				boolean isnull = (av == null || av.getValue() == null);
				boolean nullable = keys.isAttrNullable(key.getCode());
				if (isnull) {
					if (!nullable)
						throw new IllegalParameterException(String.format(
								"未提供CI类[%s]必须的完整性keys属性[%s]", keys.getTempletCode(),
								key.getCode()));
					else if (includeNulls) {
						cols.add(new ColWrapper(String.format(SQL_NULL,
								key.getCode())));
					} else
						continue;
				} else {
					if (nullable && !includeNulls)
						continue;

					if (av.getAttribute().getDataType() instanceof ReferDataType)
						cols.add(new ColWrapper(String.format(SQL_REF,
								av.getAttribute().getCode(),
								escapeSqlLiteral(String.valueOf(av.getValue())))));
					else {
						Object value = av.getValue();
						// 文本和密码类型的值按最大长度截断。
						if (value != null
								&& (av.getAttribute().getDataType() instanceof TextDataType || av
										.getAttribute().getDataType() instanceof PasswordDataType)) {
							// Text and password values are cut to the attribute's maximum length,
							// as they would be when stored: max 5 turns abcdefg into abcde.
							int maxLength = TextDataType.getValueMaxLength(av
									.getAttribute());
							String text = value.toString();
							if (text.length() >= maxLength) {
								text = text.substring(0, maxLength);
							}
							value = text;
						}
						cols.add(new ColWrapper(av.getAttribute().getCode(),
								value));
					}
				}
			} else if (key.getType() == Key.TYPE_RELATIONSHIP) {
				Relationship rs = getRelationship(relationships, key.getCode());
				boolean isnull = (rs == null);
				boolean nullable = keys.isAttrNullable(key.getCode());
				// A missing nullable relationship adds no condition, even with includeNulls,
				// unlike a missing nullable attribute.
				if (isnull) {
					if (!nullable)
						throw new IllegalParameterException(String.format(
								"未提供CI类[%s]必须的完整性keys属性[%s]", keys.getTempletCode(),
								key.getCode()));
				} else {
					if (nullable && !includeNulls)
						continue;

					cols.add(new ColWrapper(String.format(SQL_RELATIONSHIP, rs
							.getTemplateCode(), this
							.getRealTemplateTableName(key.getDestTemplateCode()),
							escapeSqlLiteral(rs.getDest()))));
				}
			} else {
				throw new IllegalParameterException(String.format("未知的key类型：%d",
						key.getType()));
			}
		}
		if (cols.isEmpty())
			return null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keyCols", cols);
		params.put("tableName", keys.getTempletCode());
		return params;
	}

	/**
	 * Real table for a destination template: Object maps to res_object_real, any other code to
	 * res_real_ plus the code.
	 */
	private Object getRealTemplateTableName(String destTemplateCode) {
		if ("Object".equalsIgnoreCase(destTemplateCode))
			return "res_object_real";
		else
			return new StringBuilder("res_real_").append(destTemplateCode)
					.toString();
	}

	/**
	 * First relationship whose template code matches, ignoring case; null when none or no array.
	 */
	private static Relationship getRelationship(
			Relationship[] relationships, String code) {
		if (relationships == null)
			return null;
		for (Relationship rs : relationships) {
			if (rs.getTemplateCode().equalsIgnoreCase(code))
				return rs;
		}
		return null;
	}

	/**
	 * Finds an existing real instance by the template's integrity keys, in two passes. First every
	 * key is used, empty nullable keys as is-null tests, and the first row wins. If that finds
	 * nothing and some keys are nullable, only the required keys are queried, and each candidate
	 * is checked against the nullable keys the caller supplied. Returned instances are bare: no
	 * template and no attribute values, only base columns.
	 */
	public Instance loadRealInstance(Instance cond,
			Relationship[] relationships, Keys keys) {
		if (keys == null)
			return null;

		// 先检索全属性条件
		boolean isAttrFull = false;
		Map<String, Object> params = makeQueryParam(cond, relationships, keys,
				true);
		if (params != null) {
			isAttrFull = true;
			List<Map<String, ?>> list = getSqlMapClientTemplate()
					.queryForList(NAME_SPACE + "loadRealObjectByRule", params);
			if (list != null && list.size() > 0) {
				if (list.size() > 1) {
					logger.warn(String
							.format("配置项唯一定位规则[%s 全部属性]加载到了多于1个实例，数据唯一性存在问题，将以第1个为依据",
									keys.getTempletCode(), keys));
				}
				// Several matches are logged and the first is used.
				return convert(null, list.get(0), true);
			}
		}

		// 检索部分属性条件(其它验证)
		if (keys.isAttrNullable()) {
			// Required keys only; null means there is no required key to search by.
			params = makeQueryParam(cond, relationships, keys, false);
			if (params == null) {
				return null;
			}

			List<Map<String, ?>> list = getSqlMapClientTemplate()
					.queryForList(NAME_SPACE + "loadRealObjectByRule", params);
			if (list == null || list.size() <= 0) {
				return null;
			}

			for (Map<String, ?> map : list) {
				Instance existsInst = convert(null, map, true);
				Instance existsInstFull = null;

				boolean isMatch = true;
				for (Key nullKey : keys.getNulls()) {
					if (nullKey.getType() == Key.TYPE_ATTRIBUTE) {
						AttributeValue av = cond.getAttributeValue(nullKey
								.getCode());
						// A nullable attribute empty on either side does not rule a candidate out;
						// only two differing values do.
						if (av == null || av.getValue() == null) {
							continue;
						}

						// The candidate's full attributes are loaded at most once, and only when a
						// nullable attribute needs comparing.
						if (existsInstFull == null) {
							existsInstFull = this.getFullAttributeInstance(
									cond.getTemplet(), existsInst.getId(), true);
						}
						AttributeValue ev = existsInstFull
								.getAttributeValue(nullKey.getCode());
						if (ev == null || ev.getValue() == null) {
							continue;
						}

						if (!av.getValue().equals(ev.getValue())) {
							isMatch = false;
							break;
						}

					} else if (nullKey.getType() == Key.TYPE_RELATIONSHIP) {
						Relationship rs = getRelationship(relationships,
								nullKey.getCode());
						if (rs == null) {
							continue;
						}

						// For a nullable relationship, a candidate with such relationships must
						// have one to the same destination; a candidate with none still matches.
						Relationship[] existsRelationships = CMDBDataServiceImpl
								.getDefault().getRelationshipByField(
										nullKey.getCode(), existsInst.getId(),
										null);
						if (existsRelationships == null
								|| existsRelationships.length == 0) {
							continue;
						}

						isMatch = false;
						for (Relationship existsRs : existsRelationships) {
							if (existsRs.getDest().equals(rs.getDest())) {
								isMatch = true;
								break;
							}
						}
						if (!isMatch) {
							break;
						}
					} else {
						throw new IllegalParameterException(String.format(
								"未知的key类型：%d", nullKey.getType()));
					}
				}

				if (isMatch) {
					return existsInst;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the change status of a real instance, recording the current user when one is logged in.
	 */
	public void updateInstanceRealStatus(String id, String status) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("changeStatus", status);
		CoreDBUser user = CoreDBContext.getInstance().getCurrentUser();
		if (user != null) {
			params.put("resourceChangePersionId", user.getUserId());
		}
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateInstanceRealStatus", params);
	}

	/**
	 * Loads one real instance and marks it real.
	 */
	public Instance getRealInstance(Instance condition) {
		InstanceBean result = (InstanceBean) getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + "loadRealInstance", condition);
		if (result != null) {
			result.setReal(true);
		}
		return result;
	}

	/**
	 * Paged query on the real tables.
	 */
	public List<Instance> selectRealInstance(Instance condition,
			PageInfoWrapper pageInfo, boolean forceEqual) {
		return queryRecords(condition, pageInfo, forceEqual, null, null, true);
	}

	/**
	 * Deletes the real record of an instance. Values held by data types are removed first, for
	 * every attribute with a data type, unless the instance status is TRANSFER or the stored real
	 * instance is MERGE_DELETE. The stored real instance comes from the thread-local helper and is
	 * only read when the instance status is not TRANSFER.
	 */
	public void deleteRealRecord(Instance inst) {
		Instance realInst = ThreadLocalInstanceHelper
				.loadRealInstanceInThreadLocal(inst.getId());
		// 删除指标值
		for (Attribute attr : inst.getTemplet().getAttributes()) {
			DataType datatype = attr.getDataType();
			if (datatype == null) {
				logger.warn(new StringBuilder("无法获取属性")
						.append(attr.getCode()).append("的数据类型，忽略保存该属性。")
						.toString());
				continue;
			}

			if (!InstanceChangeStatus.TRANSFER.getCode().equals(
					inst.getStatus())
					&& !InstanceChangeStatus.MERGE_DELETE.getCode().equals(
							realInst.getStatus()))
				datatype.delDataValueByInst(inst);

		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName",
				getDynaRealTableName(inst.getTemplet().getCode()));
		map.put("id", inst.getId());
		getSqlMapClientTemplate().delete(NAME_SPACE + "deleteRecord", map);
	}

	/**
	 * References where this instance is the source are removed before the real base row.
	 */
	public void deleteRealInstance(Instance inst) {
		// 删除关联实例
		getSqlMapClientTemplate().delete(
				"instance.reference.deleteReferenceBySourceId", inst.getId());
		getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteRealInstance", inst.getId());
	}

	/**
	 * Inserts a real base row. A missing id gets a UUID, a missing change person becomes the
	 * string "null", and status is set to the INSERT code. When the template lies under
	 * Relationship, the source instance is then flagged as changed. Failures become
	 * UniqueViolationException with the cause attached.
	 */
	public void insertRealInstance(Instance inst) {
		if (StringUtils.isEmpty(inst.getId())) {
			inst.setId(UUID.getUUID());
		}
		if (inst.getResourceChangePersonId() == null) {
			inst.setResourceChangePersonId("null");
		}
		// Set before preprocessing so the instance handed to the data types already carries the
		// real flag.
		inst.setReal(true);
		List<AttributeForDb> attributes = insertInstancePublicAttrProcess(inst);
		inst.setStatus(InstanceChangeStatus.INSERT.getCode());
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("instance", inst);
		parameterMap.put("columns", attributes);
		try {
			getSqlMapClientTemplate().insert(
					NAME_SPACE + "insertRealInstance", parameterMap);
			if (isRelation(inst)) {
				updateSourceStatus(inst);
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("保存实时配置项失败！").append(
						inst.toString()).toString(), e);
			}
			throw new UniqueViolationException(String.format(
					"CI[%s]保存异常！违反唯一性约束！", inst.toString()), e);
		}
	}

	/**
	 * Inserts the private-attribute record into the real table, with data-type processing and the
	 * id column appended after it.
	 */
	public void insertRealRecord(Instance inst) {
		List<AttributeForDb> attributes = insertRecordPreProcess(inst, false);
		AttributeForDb id = new AttributeForDb();
		id.setName("id");
		id.setValue(inst.getId());
		attributes.add(id);
		// 追加id到最后
		Map<String, Object> map = new HashMap<String, Object>();
		getSqlMapClientTemplate().insert(
				NAME_SPACE + "insertRecord",
				new TableRecord(getDynaRealTableName(inst.getTemplet()
						.getCode()), attributes));
	}

	/**
	 * Multi-template insert into the real tables.
	 */
	public void insertRealRecord(Instance instance, Templet[] templets) {
		this.insertRecord(instance, templets, true);
	}

	/**
	 * Updates a real base row with changed public attributes. A null status or "apply", in any
	 * case, becomes MODIFY. Afterwards updateInstanceStatus with tableType 2 sets apply NOTAPPLY
	 * and change MODIFY, and a relationship instance also flags its source.
	 */
	public void updateRealInstance(Instance dbInst,
			List<Attribute> changedPublicAttrList) {
		dbInst.setReal(true);
		List<AttributeForDb> attributes = updateInstancePublicAttrProcess(
				dbInst, changedPublicAttrList);
		if (dbInst.getResourceChangePersonId() == null) {
			dbInst.setResourceChangePersonId("null");
		}
		if ((dbInst.getStatus() == null)
				|| ("apply".equalsIgnoreCase(dbInst.getStatus())))
			dbInst.setStatus(InstanceChangeStatus.MODIFY.getCode());

		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("instance", dbInst);
		parameterMap.put("columns", attributes);
		try {
			getSqlMapClientTemplate().update(
					NAME_SPACE + "updateRealInstance", parameterMap);
			this.updateInstanceStatus(dbInst.getId(), 2, 3,
					InstanceApplyStatus.NOTAPPLY.getCode(),
					InstanceChangeStatus.MODIFY.getCode());
			if (isRelation(dbInst)) {
				updateSourceStatus(dbInst);
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("保存实时配置项失败！").append(
						dbInst.toString()).toString(), e);
			}
			throw new UniqueViolationException(String.format(
					"CI[%s]保存异常！违反唯一性约束！", dbInst.toString()));
		}
	}

	/**
	 * Template paths under this prefix count as relationships.
	 */
	private static String relationPath = new StringBuilder("Relationship")
			.append("/").toString();

	/**
	 * Appends / before the prefix test so Relationship itself and Relationship/Link both match
	 * while RelationshipX does not. A null path gives null/ and never matches.
	 */
	private boolean isRelation(Instance inst) {
		String path = null;
		path = new StringBuilder(String.valueOf(inst.getTemplet().getPath()))
				.append("/").toString();
		return path.startsWith(relationPath);
	}

	/**
	 * Flags the source of a relationship instance, read from its src attribute, which must be set.
	 * Both status tables get RELATIONSHIP_CHANGE and NOTAPPLY, with the old-status check and the
	 * current user as changer.
	 */
	public void updateSourceStatus(Instance inst) {
		String sourceId = inst.getAttributeValue("src").getValue().toString();
		updateInstanceStatus(sourceId, 3, 3,
				InstanceApplyStatus.NOTAPPLY.getCode(),
				InstanceChangeStatus.RELATIONSHIP_CHANGE.getCode(), true, true,
				null);
	}

	/**
	 * True only for a count above zero; a null count means false.
	 */
	public boolean isInstanceExists(String instId) {
		Integer value = (Integer) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "getInstanceCount", instId);
		if (value != null && value.intValue() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The statement must return a count, or unboxing fails.
	 */
	public int selectChangedRelationShipCount(String srcId) {
		return ((Integer) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "getChangedRelationShipCount", srcId))
				.intValue();
	}

	/**
	 * Same as updateRecord but on the real table; the real flag is set even when nothing is
	 * written.
	 */
	public void updateRealRecord(Instance dbInst,
			List<Attribute> changedNonePublicAttributeList) {
		dbInst.setReal(true);
		if (!checkTempletContainsAttribute(dbInst.getTemplet(),
				changedNonePublicAttributeList))
			return;
		List<AttributeForDb> attributes = updateRecordPreProcess(dbInst,
				changedNonePublicAttributeList);
		if (attributes.size() < 1)
			return;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", getDynaRealTableName(dbInst.getTemplet().getCode()));
		map.put("columns", attributes);
		map.put("id", dbInst.getId());
		getSqlMapClientTemplate().update(NAME_SPACE + "updateRecord", map);
	}

	/**
	 * One key condition for loadRealInstance: either a ready SQL fragment with no name, or a
	 * column name and value with an empty fragment. The statement can read fields or getters.
	 */
	public static class ColWrapper {
		public String name;
		public Object value;
		public String sqlStr = "";

		public ColWrapper() {
		}

		public ColWrapper(String sqlStr) {
			this.sqlStr = sqlStr;
		}

		public ColWrapper(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the value
		 */
		public Object getValue() {
			return value;
		}

		/**
		 * @param value
		 *            the value to set
		 */
		public void setValue(Object value) {
			this.value = value;
		}

		/**
		 * @return the sqlStr
		 */
		public String getSqlStr() {
			return sqlStr;
		}

		/**
		 * @param sqlStr
		 *            the sqlStr to set
		 */
		public void setSqlStr(String sqlStr) {
			this.sqlStr = sqlStr;
		}

		@Override
		public String toString() {
			return String.format("ColCond[%s=%s, sql: %s]", name, value, sqlStr);
		}
	}

	/**
	 * Real instances whose change status is not APPLY and whose apply status is NOTAPPLY.
	 */
	public List<Instance> selectChangedRealInstance(Instance condition,
			PageInfoWrapper pageInfo, boolean forceEqual) {
		return queryRecords(
				condition,
				pageInfo,
				forceEqual,
				new StringBuilder(" resObj.change_status!='")
						.append(InstanceChangeStatus.APPLY.getCode())
						.append("' and resObj.apply_status='")
						.append(InstanceApplyStatus.NOTAPPLY.getCode())
						.append("' ").toString(), null, true);
	}

	/**
	 * Finds the template code of a working instance, loads that template by code, then the full
	 * record. Returns null if either lookup fails.
	 */
	public Instance loadInstanceById(String id) {
		String templateCode = getInstanceTempletCode(id, false);
		if (templateCode == null) {
			return null;
		}
		Templet templet = CoreDBFactory.getInstance().getTempletFacade()
				.loadTempletByCode(templateCode);
		if (templet == null) {
			return null;
		}
		return getFullAttributeInstance(templet, id, false);
	}

	/**
	 * Same lookup on the real tables.
	 */
	public Instance loadRealInstanceById(String id) {
		String templateCode = getInstanceTempletCode(id, true);
		if (templateCode == null) {
			return null;
		}
		Templet templet = CoreDBFactory.getInstance().getTempletFacade()
				.loadTempletByCode(templateCode);
		if (templet == null) {
			return null;
		}
		return getFullAttributeInstance(templet, id, true);
	}

	/**
	 * Each result row is text like Server,12 and becomes Server mapped to 12. The parameter map is
	 * cleared and reused for the result.
	 */
	public Map<String, Integer> selectInstanceCountOfNotAudited(
			String extQuerySql) {
		Map queryMap = new HashMap();
		if (!StringUtil.isNullOrBlank(extQuerySql)) {
			extQuerySql = extQuerySql.replaceAll("resourceId", "obj.id");
		}
		queryMap.put("extQuerySql", extQuerySql);

		List<String> list = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectInstanceCountOfNotAudited", queryMap);
		queryMap.clear();
		for (String s : list) {
			String[] counts = s.split(",");
			queryMap.put(counts[0], Integer.parseInt(counts[1]));
		}
		return queryMap;
	}

	/**
	 * Same parsing for audited counts.
	 */
	public Map<String, Integer> selectInstanceCountOfAudited(String extQuerySql) {
		Map queryMap = new HashMap();
		if (!StringUtil.isNullOrBlank(extQuerySql)) {
			extQuerySql = extQuerySql.replaceAll("resourceId", "obj.id");
		}
		queryMap.put("extQuerySql", extQuerySql);
		List<String> list = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectInstanceCountOfAudited", queryMap);
		queryMap.clear();
		for (String s : list) {
			String[] counts = s.split(",");
			queryMap.put(counts[0], Integer.parseInt(counts[1]));
		}
		return queryMap;
	}

	/**
	 * True only for a count of exactly 1; 0 or 2 both give false.
	 */
	public boolean checkNeedCascadeAuditOrNot(String instanceId) {
		int count = (Integer) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "checkNeedCascadeAuditOrNot", instanceId);
		if (count == 1) {
			return true;
		}
		return false;
	}

	/**
	 * An impact code of 1 adds backward set to "true"; the code is passed to the statement in
	 * every case.
	 */
	public List<String> selectAffectedCiIdByImpactType(String instId,
			ImpactType impactType) {
		Map map = new HashMap();
		if (1 == impactType.getCode()) {// 上游
			map.put("backward", "true");
		}
		map.put("instanceId", instId);
		map.put("impactType", impactType.getCode());
		return getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectAffectedCiIdByImpactType", map);
	}

	public List<String> selectRelationalCiIdentifiersOfnew(String instanceId) {
		return getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "selectAffecteCiIdentifierOfNew", instanceId);
	}

	/**
	 * True as soon as one changed attribute belongs to the template; an empty list gives false.
	 */
	private boolean checkTempletContainsAttribute(Templet templet,
			List<Attribute> changedAttribuedList) {
		for (Iterator<Attribute> it = changedAttribuedList.iterator(); it
				.hasNext();) {
			Attribute attr = it.next();
			if (templet.getAttribute(attr.getCode()) != null)
				return true;
		}
		return false;
	}

	/**
	 * Finds instances of one exact template whose display name is null or matches like
	 * concat('%',chr(5)).
	 */
	public List<Instance> loadAutoGenDisplayNameInsts(Templet tpl,
			PageInfoWrapper pageInfoWrapper, boolean isReal) {
		InstanceBean inst = new InstanceBean();
		inst.setTemplet(tpl);
		String extCond = new StringBuilder(
				" ((resObj.displayname is null or resObj.displayname like concat('%',chr(5))) and resObj.class_id = '")
				.append(tpl.getId()).append("')").toString();
		return queryRecords(inst, pageInfoWrapper, true, extCond,
				"resObj.id", isReal);
	}

	/**
	 * Writes the new display name only when it differs from the stored original, or when the
	 * stored row or its original display name is missing; the real flag picks the table.
	 */
	public void updateDisplayName(Instance inst) {
		Instance old = getFullAttributeInstance(inst.getTemplet(), inst.getId(),
				inst.isReal());
		String originalDisplayName = old == null ? null : ((InstanceBean) old)
				.getOriginalDisplayName();
		if (old == null || originalDisplayName == null
				|| !originalDisplayName.equals(inst.getDisplayName())){
		if (inst.isReal())
			getSqlMapClientTemplate().update(
					NAME_SPACE + "updateRealDisplayName", inst);
		else
			getSqlMapClientTemplate().update(
					NAME_SPACE + "updateDisplayName", inst);
		}
	}

	/**
	 * The statement returns one comma-joined string of ids, which is split; null when it is null
	 * or empty.
	 */
	public String[] selectValidCiIds(String[] ids) {
		String idStr = makeCiIdStr(ids);
		String validCiIds = (String) this.getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + "selectValidCiIds", idStr);
		if (validCiIds != null && !"".equals(validCiIds)) {
			return validCiIds.split(",");
		}
		return null;
	}

	/**
	 * Same contract as selectValidCiIds with a different filter statement.
	 */
	public String[] filterCiIdsOfNew(String[] ids) {
		String idStr = makeCiIdStr(ids);
		String validCiIds = (String) this.getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + "filterCiIdsOfNew", idStr);
		if (validCiIds != null && !"".equals(validCiIds)) {
			return validCiIds.split(",");
		}
		return null;
	}

	/**
	 * Like joinIds but skips null and empty entries: [a, , b] gives 'a','b', and a list of only
	 * empty entries gives null.
	 */
	private String makeCiIdStr(String[] ids) {
		if (ids == null || ids.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (String s : ids) {
			if (s != null && !"".equals(s)) {
				sb.append("'").append(escapeSqlLiteral(s)).append("',");
			}
		}
		if (sb.length() == 0) {
			return null;
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Status update without old-status check or changer update.
	 */
	public boolean updateInstanceStatus(String instanceId, int tableType,
			int statusType, int applyCode, String changeStatus) {
		return updateInstanceStatus(instanceId, tableType, statusType,
				applyCode, changeStatus, false, false, null);
	}

	/**
	 * Updates status flags of the instance in the tables chosen by tableType: 1 is the real
	 * statement, 2 the working one, 3 both. statusType 1 or 3 sets the change status when it is a
	 * known code; 2 or 3 sets the apply code when it is a known one. Example: tableType 3,
	 * statusType 2, NOTAPPLY and MODIFY run both statements with only the apply code set.
	 */
	public boolean updateInstanceStatus(String instanceId, int tableType,
			int statusType, int applyCode, String changeStatus,
			boolean checkOldStatus, boolean updateChgUser, String userId) {
		// 验证参数正确性。
		if (instanceId == null
				|| (tableType != 1 && tableType != 2 && tableType != 3
						&& statusType != 1 && statusType != 2 && statusType != 3)) {
			logger.warn(String
					.format("更新配置项状态异常：【ciId:%s,tableType:%s,statusType:%s,applyCode:%s,changeStatus:%s】",
							instanceId, tableType, statusType, applyCode,
							changeStatus));
			throw new IllegalParameterException(
					String
							.format("更新配置项状态异常：【ciId:%s,tableType:%s,statusType:%s,applyCode:%s,changeStatus:%s】",
									instanceId, tableType, statusType,
									applyCode, changeStatus));
		}
		InstanceBean param = new InstanceBean();
		param.setId(instanceId);
		if ((statusType == 1 || statusType == 3)
				&& (InstanceChangeStatus.APPLY.getCode().equals(changeStatus)
						|| InstanceChangeStatus.DELETE.getCode().equals(
								changeStatus)
						|| InstanceChangeStatus.INSERT.getCode().equals(
								changeStatus)
						|| InstanceChangeStatus.MERGE_DELETE.getCode().equals(
								changeStatus)
						|| InstanceChangeStatus.MERGE_UPDATE.getCode().equals(
								changeStatus)
						|| InstanceChangeStatus.MODIFY.getCode().equals(
								changeStatus)
						|| InstanceChangeStatus.TRANSFER.getCode().equals(
								changeStatus) || InstanceChangeStatus.RELATIONSHIP_CHANGE
									.getCode().equals(changeStatus))) {
			param.setStatus(changeStatus);
		}
		if ((statusType == 2 || statusType == 3)
				&& (applyCode == InstanceApplyStatus.APPLY.getCode()
						|| applyCode == InstanceApplyStatus.APPLYING.getCode() || applyCode == InstanceApplyStatus.NOTAPPLY
							.getCode())) {
			param.setApplyStatus(applyCode);
		}
		// The desc field is set to "desc" as a marker for the statement when the old status is to
		// be checked.
		if (checkOldStatus) {
			param.setDesc("desc");
		}
		if (updateChgUser) {
			// 以当前操作用户更新。
			if ("currentUser".equals(userId) || userId == null) {
				CoreDBUser user = CoreDBContext.getInstance().getCurrentUser();
				if (user != null) {
					param.setResourceChangePersonId(user.getUserId());
				}
			} else {
				param.setResourceChangePersonId(userId);
			}
		}

		int count = 0;
		if (tableType == 1 || tableType == 3) {
			count = getSqlMapClientTemplate().update(
					NAME_SPACE + "updateRealInstanceStatus", param);
		}
		if (tableType == 2 || tableType == 3) {
			count += getSqlMapClientTemplate().update(
					NAME_SPACE + "updateInstanceStatus", param);
		}
		return false;
	}

	/**
	 * Times 2000 runs of each join helper and prints both elapsed times in milliseconds.
	 */
	public static void main(String[] args) {
		List<String> list = new ArrayList<String>();
		list.add("0000");
		list.add("1111");
		list.add("2222");
		list.add("3333");
		list.add("4444");
		Long t1 = System.currentTimeMillis();
		for (int i = 0; i < 2000; i++) {
			joinTest1(list);
		}
		Long t2 = System.currentTimeMillis();
		for (int i = 0; i < 2000; i++) {
			joinTest2(list);
		}
		long t3 = System.currentTimeMillis();
		System.out.println(new StringBuilder(String.valueOf(t2 - t1))
				.append(" dddd ").append(t3 - t2).toString());
	}

	/**
	 * Joins with ',' between items and no outer quotes: [a, b] gives a','b.
	 */
	static String joinTest1(List<String> strs) {
		return StringUtils.join(strs.iterator(), "','");
	}

	/**
	 * Quotes every item and keeps the trailing comma: [a, b] gives 'a','b',.
	 */
	static String joinTest2(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (String id : ids) {
			sb.append("'");
			sb.append(id);
			sb.append("',");
		}
		if (sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * Template id of an instance.
	 */
	public String getInstanceTempletId(String instanceId) {
		return (String) this.getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "getInstanceTempletId", instanceId);
	}

	/**
	 * Loads one full record by id from the template's real or working table and converts it. A
	 * null template or blank id, or a missing row, gives null.
	 */
	private Instance getFullAttributeInstance(Templet templet,
			String instanceId, boolean isReal) {
		if (templet == null || StringUtil.isNullOrBlank(instanceId)) {
			return null;
		}
		String tableName = isReal ? getDynaRealTableName(templet.getCode())
				: getDynaTableName(templet.getCode());
		String sqlName = isReal ? "selectRealRecordById" : "selectRecordById";
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", instanceId);
		map.put("tableName", tableName);
		map = (Map<String, String>) this.getSqlMapClientTemplate()
				.queryForObject(NAME_SPACE + sqlName, map);
		return convert(templet, map, isReal);
	}

	/**
	 * Saves the instance-level merge record.
	 */
	public void insertInstMergeInfo(InstanceMergeInfo mergeInfo) {
		this.getSqlMapClientTemplate().insert(
				NAME_SPACE + "insertInstMergeInfo", mergeInfo);
	}

	/**
	 * Saves an attribute-level merge record in the real or working merge table.
	 */
	public void insertAttributeValueMergeInfo(
			AttributeValueMergeInfo mergeInfo, boolean isReal) {
		String sql = isReal ? "insertRealAvMergeInfo" : "insertAvMergeInfo";
		this.getSqlMapClientTemplate().insert(
				new StringBuilder(NAME_SPACE).append(sql).toString(), mergeInfo);
	}

	/**
	 * Merge record for a source instance.
	 */
	public InstanceMergeInfo getInstMergeInfoBySrcId(String srcInstId) {
		return (InstanceMergeInfo) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "selectInstMergeInfoBySrcId", srcInstId);
	}

	/**
	 * Latest merge record for a source instance.
	 */
	public InstanceMergeInfo getLastInstMergeInfoBySrcId(String srcInstId) {
		return (InstanceMergeInfo) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "selectInstLastMergeInfoBySrcId", srcInstId);
	}

	/**
	 * Latest merge record for a target instance.
	 */
	public InstanceMergeInfo getLastInstMergeInfoByTgtId(String tgtInstId) {
		return (InstanceMergeInfo) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "selectLastInstMergeInfoByTgtId", tgtInstId);
	}

	/**
	 * Attribute-level merge records of one merge, real or working.
	 */
	public List<AttributeValueMergeInfo> getAttributeValueMergeInfo(
			String mergeId, boolean isReal) {
		String sql = isReal ? "selectRealAvMergeInfo" : "selectAvMergeInfo";
		return getSqlMapClientTemplate().queryForList(
				new StringBuilder(NAME_SPACE).append(sql).toString(), mergeId);
	}

	/**
	 * Merge id for a source and target pair.
	 */
	public String getInstanceMergeId(String srcId, String tgtId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("srcInstId", srcId);
		map.put("tgtInstId", tgtId);
		return (String) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "selectHistoryInstanceMergeId", map);
	}

	/**
	 * Merge id for one instance.
	 */
	public String getInstanceMergeId(String instId) {
		return (String) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "selectInstanceMergeId", instId);
	}

	public void updateAttributeValueMergeInfo(AttributeValueMergeInfo info,
			boolean isReal) {
		String sql = isReal ? "updateRealAvMergeInfo" : "updateAvMergeInfo";
		getSqlMapClientTemplate().queryForObject(
				new StringBuilder(NAME_SPACE).append(sql).toString(), info);
	}

	/**
	 * Removes merge records by source instance.
	 */
	public void deleteInstanceMergeInfo(String srcInstId) {
		getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteInstanceMergeInfoBySrcId", srcInstId);
	}

	/**
	 * Runs the three r2a statements for one merge in a fixed order: insert, then the two updates.
	 */
	public void updateInstanceMergeInfo_r2a(String mergeId) {
		getSqlMapClientTemplate().insert(
				NAME_SPACE + "insertAvMergeInfo_r2a", mergeId);
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateAvMergeInfo_1_r2a", mergeId);
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateAvMergeInfo_2_r2a", mergeId);
	}

	/**
	 * Runs the three a2r statements for one merge: delete, then the two updates.
	 */
	public void updateInstanceMergeInfo_a2r(String mergeId) {
		getSqlMapClientTemplate().delete(
				NAME_SPACE + "deleteNewAvMergeInfo", mergeId);
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateAvMergeInfo_1_a2r", mergeId);
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateAvMergeInfo_2_a2r", mergeId);
	}

	/**
	 * Sets the status of an attribute-level merge.
	 */
	public void updateAttributeValueMergeStatus(String mergeId, String status) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mergeId", mergeId);
		map.put("status", status);
		getSqlMapClientTemplate().update(
				NAME_SPACE + "updateAvMergeStatus", map);
	}

	/**
	 * Template code lookup, defaulting to the real tables.
	 */
	public String getInstanceTempletCode(String instId) {
		return getInstanceTempletCode(instId, true);
	}

	public String getInstanceTempletCode(String instId, boolean isReal) {
		if (isReal) {
			return (String) getSqlMapClientTemplate().queryForObject(
					NAME_SPACE + "selectInstanceTempletCodeReal", instId);
		} else {
			return (String) getSqlMapClientTemplate().queryForObject(
					NAME_SPACE + "selectInstanceTempletCode", instId);
		}
	}

	/**
	 * True for any non-zero count.
	 */
	public boolean checkNeedCascadeAuditDest(String srcId) {
		int count = (Integer) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "checkTargetNeedCascadeAudit", srcId);
		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Display name of a relationship destination, looked up by relationship type and source.
	 */
	public String getRelationshipDestDisplayName(String rtTypeCode, String srcId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("rtTypeCode", rtTypeCode);
		map.put("srcId", srcId);
		return (String) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "getRelationshipDestDisplayName", map);
	}

	/**
	 * Display name of one instance.
	 */
	public String getInstanceDisplayName(String instanceId) {
		return (String) getSqlMapClientTemplate().queryForObject(
				NAME_SPACE + "getInstanceDisplayName", instanceId);
	}

	/**
	 * Numeric ids are joined with commas and no quotes, e.g. [3, 7] gives 3,7, and an empty array
	 * gives an empty string. Each row must be an InstKey for the array copy.
	 */
	public InstKey[] getInstanceTempletId(int[] instanceIds) {
		StringBuffer sb = new StringBuffer();
		for (int id : instanceIds) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(id);
		}
		List<?> result = getSqlMapClientTemplate().queryForList(
				NAME_SPACE + "getInstanceTempletIds", sb.toString());
		if (result == null) {
			return null;
		}
		return result.toArray(new InstKey[0]);
	}
}
