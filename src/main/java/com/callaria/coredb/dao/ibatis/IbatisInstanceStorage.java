/*
 * Manages the physical storage of configuration-item instances. For each templet it creates,
 * alters and drops a pair of dynamic tables: a resource table named by PropertyConfig.getTableName
 * and a real table named by getRealTableName. Records are written into the resource table. Every
 * operation builds a parameter map and runs one statement from the iBatis namespace, with column
 * definitions built by convert2AttributeForDb from each attribute's data type. The methods that
 * touch both tables change the resource table first and then the real table. Drops tolerate a
 * table or column that is already gone, and the existence checks pass upper-cased names.
 */
package com.callaria.coredb.dao.ibatis;

import com.callaria.coredb.dao.InstanceStorageDao;
import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeForDb;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.PropertyConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisInstanceStorage extends SqlMapClientDaoSupport implements InstanceStorageDao {

	// 配置文件用的前缀
	public static final String NAME_SPACE = "instance.instanceStorage.";
	
	/**
	 * @see com.callaria.coredb.dao.InstanceStorageDao#addColumn(com.callaria.coredb.entity.Attribute)
	 */
	public void addColumn(Attribute attribute) {
		List<Attribute> attrs = new ArrayList(1);
		attrs.add(attribute);
		// Wraps the single attribute so it takes the list path, which checks each column and
		// either modifies or adds it.
		addColumn(attrs);
	}
	
	public void addColumn(List<Attribute> attrs) {
		// 支持模型发布后再增/删/改属性字段

		// 修改配置项资源表
		addResColumn(attrs);
		
		// 修改配置项实体表
		addRealColumn(attrs);
	}
	
	public void addResColumn(List<Attribute> attrs) {
		// The table name comes from the first attribute's templet, so all attributes in the list
		// must share that templet. An empty list throws IndexOutOfBoundsException.
		addColumn(PropertyConfig.getTableName(attrs.get(0).getTemplet().getCode()), attrs);
	}
	
	public void addRealColumn(List<Attribute> attrs) {
		addColumn(PropertyConfig.getRealTableName(attrs.get(0).getTemplet().getCode()), attrs);
	}
	
	/**
	 * 向配置项动态表中增加字段, 已存在的字段则修改
	 * @param tableName
	 * @param attrs
	 */
	private void addColumn(String tableName, List<Attribute> attrs) {
		List<AttributeForDb> afds = new ArrayList();
		
		for (Attribute attr : attrs) {
			// Existing columns are altered one statement each, while new ones are gathered and
			// added in a single statement. For example, three attributes where one column exists
			// give one modify call and one add carrying two columns.
			if (isColumnExists(tableName, attr.getCode())) {
				modifyColumn(attr, tableName);
				continue;
			}

			afds.add(convert2AttributeForDb(attr, null));
		}
		
		// Skipping the statement when nothing is new avoids running an add with an empty column
		// list.
		if (afds.size() > 0) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tableName", tableName);
			map.put("columns", afds);
			
			getSqlMapClientTemplate().insert(NAME_SPACE +"addColumn", map);
		}
	}
	
	public void createTable(Templet templet) {
		createResTable(templet);
		createRealTable(templet);
	}
	
	public void createResTable(Templet templet) {
		createTable(templet, PropertyConfig.getTableName(templet.getCode()));
	}
	
	public void createRealTable(Templet templet) {
		createTable(templet, PropertyConfig.getRealTableName(templet.getCode()));
	}
	
	private void createTable(Templet templet, String tableName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", tableName);

		List<AttributeForDb> attributes = new ArrayList<AttributeForDb>();
		List attrList = templet.getAttributes();
		// 标识是否有ID字段的flag
		boolean hasIdField = false;
		// Every templet attribute becomes a column, in the templet's order.
		for (int i = 0; i < attrList.size(); i++) {
			Attribute attribute = (Attribute) attrList.get(i);
			
			AttributeForDb attriForDb = convert2AttributeForDb(attribute, null); 
			attributes.add(attriForDb);
			
			// The match ignores case, so an attribute coded "ID" also counts as the key column.
			if (attribute.getCode().equalsIgnoreCase("id")) {
				hasIdField = true;
			}
		}

		// Without an attribute named id, a varchar2(64) id column is prepended, so it always
		// becomes the first column.
		if (!hasIdField) {
			AttributeForDb attriForDb = new AttributeForDb();
			
			attriForDb.setName("id");
			attriForDb.setType("varchar2(64)");
			
			// 将名为id的属性放在第一个.
			List<AttributeForDb> _idAsFirstCol_ = new ArrayList<AttributeForDb>();
			_idAsFirstCol_.add(attriForDb);
			_idAsFirstCol_.addAll(attributes);
			attributes = _idAsFirstCol_;
		}

		map.put("columns", attributes);
		try {
			// Any table of the same name is dropped first, and any failure of that drop is
			// ignored, such as the table not existing. As a result, createTable rebuilds the table
			// from scratch and discards its existing rows.
			try {
				getSqlMapClientTemplate().insert(NAME_SPACE + "dropTable", map);
			} catch (Exception e) {
			}
			getSqlMapClientTemplate().insert(NAME_SPACE + "createTable", map);
		} catch (RuntimeException e) {
			logger.warn("创建表：【" + tableName + "】失败！" + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug(e);
			throw e;
		}
	}

	public int deleteRecord(String templetId, String instanceId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Only the resource table is targeted here; the real table is not touched.
		map.put("tableName", PropertyConfig.getTableName(templetId));
		map.put("id", instanceId);
		return getSqlMapClientTemplate().delete(NAME_SPACE + "deleteRecord", map);
	}
	
	public void dropColumn(Attribute attribute) {
		// 从资源表中删除字段
		dropColumn(attribute, PropertyConfig.getTableName(attribute.getTemplet().getCode()));

		// 从实体表中删除字段
		dropColumn(attribute, PropertyConfig.getRealTableName(attribute.getTemplet().getCode()));
	}
	
	private void dropColumn(Attribute attribute, String tableName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", tableName);
		map.put("columnName", attribute.getCode());
		try {
			getSqlMapClientTemplate().insert(NAME_SPACE + "dropColumn", map);
		} catch (RuntimeException err) {
			SQLException sqlErr = getCauseSQLException(err);
			// These two Oracle error codes are treated as a missing table or column, so dropping
			// something already gone only logs a warning. Any other error, or one where no
			// SQLException is found, is rethrown.
			if (sqlErr != null
					&& (sqlErr.getMessage().contains("ORA-00904") || sqlErr.getMessage().contains("ORA-00942")))
				logger.warn(String.format("CoreDB模型删除问题，表[%s]或列[%s]已经不存在", tableName, attribute.getCode()));
			else
				throw err;
		}
	}
	
	/**
	 * Looks only at the error itself and its direct cause, so an SQLException wrapped two levels
	 * deep yields null and the caller rethrows.
	 */
	private static SQLException getCauseSQLException(Exception err) {
		if (err instanceof SQLException)
			return (SQLException) err;
		else if (err.getCause() != null && err.getCause() instanceof SQLException)
			return (SQLException) err.getCause();
		return null;
	}

	public void dropTable(Templet templet) {
		// The resource table is dropped before the real table; a rethrown error from the first
		// drop skips the second.
		dropTable(templet, PropertyConfig.getTableName(templet.getCode()));
		dropTable(templet, PropertyConfig.getRealTableName(templet.getCode()));
	}
	
	private void dropTable(Templet templet, String tableName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", tableName);

		try {
			getSqlMapClientTemplate().insert(NAME_SPACE + "dropTable", map);
		} catch (RuntimeException err) {
			SQLException sqlErr = getCauseSQLException(err);
			if (sqlErr != null
					&& (sqlErr.getMessage().contains("ORA-00904") || sqlErr.getMessage().contains("ORA-00942")))
				logger.warn(String.format("CoreDB模型删除问题，表[%s]已经不存在", tableName));
			else
				throw err;
		}
	}

	public int insertRecord(Instance instance) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", PropertyConfig.getTableName(instance.getTemplet().getCode()));

		List<AttributeForDb> attributes = new ArrayList<AttributeForDb>();

		// Columns come from the templet's attributes, and values come from the instance.
		List attrList = instance.getTemplet().getAttributes();
		for (int i = 0; i < attrList.size(); i++) {
			Attribute attribute = (Attribute) attrList.get(i);
			AttributeForDb attri = convert2AttributeForDb(attribute, instance);
			if (attri == null) {
				continue;
			}

			Object value = attri.getValue();
			// Null and empty-string values are left out of the insert. The return value is the
			// number of columns written: five attributes with two empty values give 3.
			if (value != null && !("").equals(value))
				attributes.add(attri);
		}

		map.put("columns", attributes);
		getSqlMapClientTemplate().insert(NAME_SPACE + "insertRecord", map);
		return attributes.size();
	}
	
	public void modifyColumn(Attribute attribute) {
		// 修改资源表上的字段
		modifyColumn(attribute, PropertyConfig.getTableName(attribute.getTemplet().getCode()));
		
		// 修改实例表上的字段 
		modifyColumn(attribute, PropertyConfig.getRealTableName(attribute.getTemplet().getCode()));		
	}
	
	private void modifyColumn(Attribute attribute, String tableName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tableName", tableName);
		// The column carries the full definition, so the statement can redefine the type from the
		// attribute's current data type.
		map.put("column", convert2AttributeForDb(attribute, null));
		getSqlMapClientTemplate().insert(NAME_SPACE + "modifyColumn", map);		
	}
	
	/**
	 * 根据属性的配置, 将其转化为适合sql操作用的对象
	 * @param attribute
	 * @param instance
	 * @return
	 */
	private AttributeForDb convert2AttributeForDb(Attribute attribute, Instance instance) {
		AttributeForDb attrForDb = new AttributeForDb();
		attrForDb.setName(attribute.getCode());

		DataType dt = attribute.getDataType();
		
		// The database column type is computed by the attribute's data type from the attribute's
		// parameters.
		String dbType = dt.getDbDataType(attribute.getParamsMap());
		attrForDb.setType(dbType);
		
		// A value is filled in only when an instance is given; with null, the object describes a
		// column for DDL only. The instance must hold a value for the attribute's code, because
		// the result is dereferenced without a check.
		if (instance != null) {
			AttributeValue av = instance.getAttributeValue(attribute.getCode());
			attrForDb.setValue(av.getDataValue().getValue());
		}
		
		return attrForDb;
	}

	public boolean checkColumnExist(String tableName, String columnName) {
		try
		{
			// 用于测试,执行sql若不报错,则说明表与列都存在
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("tableName", tableName);
			map.put("columnName", columnName);
			// Only whether the query runs matters. Any Throwable, including a missing table or
			// column, makes the method return false.
			getSqlMapClientTemplate().queryForList(NAME_SPACE + "checkColumn", map);
			return true;
		}
		catch (Throwable e) 
		{
			if (logger.isDebugEnabled()) {
				logger.debug("执行sql时发生错误：", e);
			}
			return false;
		}		 
	}

	public void createIndex(String indexName, String tableName, String columnNames) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("indexName", indexName);
		map.put("tableName", tableName);
		map.put("columnNames", columnNames);
		// Unlike dropIndex, a failure here propagates to the caller.
		getSqlMapClientTemplate().queryForList(NAME_SPACE + "createIndex", map);
	}

	public void dropIndex(String indexName) {
		try
		{
			// Any failure, such as an index that does not exist, is swallowed and logged only at
			// debug level.
			getSqlMapClientTemplate().queryForList(NAME_SPACE + "dropIndex", indexName);
		}
		catch (Throwable e)
		{
			if (logger.isDebugEnabled()) {
				logger.debug("删除索引失败！索引名称：" + indexName, e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.callaria.coredb.dao.InstanceStorageDao#checkTableExist(java.lang.String)
	 */
	public boolean checkTableExist(String tableName) {
		// The name is passed upper-cased, the same case that isColumnExists and isTableExists use.
		// A count above zero means the table exists.
		int count = (Integer) this.getSqlMapClientTemplate().queryForObject(NAME_SPACE + "countTable", tableName.toUpperCase());
		if (count > 0) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.callaria.coredb.dao.InstanceStorageDao#renameTable(java.lang.String, java.lang.String)
	 */
	public void renameTable(String oldTableName, String newTableName) {
		Map map = new HashMap();
		map.put("oldTableName", oldTableName);
		map.put("newTableName", newTableName);
		this.getSqlMapClientTemplate().insert(NAME_SPACE + "renameTable", map);
	}

	/* (non-Javadoc)
	 * @see com.callaria.coredb.dao.InstanceStorageDao#renameColumn(java.lang.String, java.lang.String, java.lang.String)
	 */
	// 返回值: 0 成功, 1 执行出错, 2 表不存在, 3 列不存在
	public int renameColumn(String tableName, String oldColumnName, String newColumnName) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// The column check runs first, and the table is queried only when the column is
			// missing, to tell code 2 from code 3. For example, an absent table gives 2, and a
			// present table without the column gives 3.
			if (!this.isColumnExists(tableName, oldColumnName)) {
				if (!isTableExists(tableName)) {
					logger.warn("重名名列失败！表" + tableName + "不存在");
					return 2;
				} else {
					return 3;
				}
			} else {
				map.put("tableName", tableName);
				map.put("oldColumnName", oldColumnName);
				map.put("newColumnName", newColumnName);
				this.getSqlMapClientTemplate().insert(NAME_SPACE + "renameColumn", map);
				return 0;
			}
		} catch (Exception e) {
			logger.warn("重命名表【" + tableName + "】的列【" + oldColumnName + "】为【" + newColumnName + "】失败！", e);
			return 1;
		}
	}

	/**
	 * <p>是否存在某字段</p> 
	 */
	private boolean isColumnExists(String tableName, String columnName) {
		Map<String, String> map = new HashMap<String, String>();
		// Both names are upper-cased before the lookup, so callers may pass either case.
		map.put("tableName", tableName.toUpperCase());
		map.put("columnName", columnName.toUpperCase());
		
		int count = (Integer) this.getSqlMapClientTemplate().queryForObject(NAME_SPACE + "columnExists", map);
		
		if (count > 0) {
			return true;
		}
		
		return false;
	}
	
	private boolean isTableExists(String tableName) {
		// A null name counts as absent, and no query is run.
		if (tableName == null) {
			return false;
		}
		
		int columnCount = (Integer) this.getSqlMapClientTemplate().queryForObject(NAME_SPACE + "tableExists", tableName.toUpperCase());
		
		if (columnCount != 0) {
			return true;
		}
		
		return false;

	}

	@Override
	public void addResColumn(Attribute attribute) {
		List<Attribute> attrs = new ArrayList(1);
		attrs.add(attribute);
		addResColumn(attrs);
	}

	@Override
	public void addRealColumn(Attribute attribute) {
		List<Attribute> attrs = new ArrayList(1);
		attrs.add(attribute);
		addRealColumn(attrs);
	}	
}
