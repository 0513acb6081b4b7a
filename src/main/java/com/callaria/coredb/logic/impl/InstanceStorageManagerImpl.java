/*
 * Passes instance table schema operations (tables, columns, indexes, real and resource tables,
 * renames) straight to InstanceStorageDao, which must be injected through setInstanceStorageDao
 * before use. Only modifyColumn adds handling of its own: a failure is logged and passed on as an
 * unchecked exception.
 */
package com.callaria.coredb.logic.impl;

import com.callaria.coredb.dao.InstanceStorageDao;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.InstanceStorageManager;
import com.callaria.coredb.logic.PropertyConfig;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstanceStorageManagerImpl implements InstanceStorageManager
{
  /** 日志记录器 */
  private final static transient Log logger = LogFactory.getLog(InstanceStorageManagerImpl.class);

  /**
   * Set by the setter; every method uses it without a null check.
   */
  private InstanceStorageDao instanceStorageDao;

  public void setInstanceStorageDao(InstanceStorageDao instanceStorageDao)
  {
    this.instanceStorageDao = instanceStorageDao;
  }

  public void addColumn(Attribute attribute)
  {
    this.instanceStorageDao.addColumn(attribute);
  }

  public void addColumn(List<Attribute> attrs)
  {
    this.instanceStorageDao.addColumn(attrs);
  }

  public void createTable(Templet templet)
  {
    this.instanceStorageDao.createTable(templet);
  }

  public void dropColumn(Attribute attribute)
  {
    this.instanceStorageDao.dropColumn(attribute);
  }

  public void dropTable(Templet templet)
  {
    this.instanceStorageDao.dropTable(templet);
  }

  /**
   * A failed column change is logged and then passed on to the caller, so the caller can tell that
   * the column kept its old definition. The stack trace is logged only at debug level.
   */
  public void modifyColumn(Attribute attribute)
  {
    // Checked exceptions are wrapped in a RuntimeException and runtime ones are rethrown
    // unchanged, so callers need not declare anything.
    try
    {
      this.instanceStorageDao.modifyColumn(attribute);
    }
    catch (Exception e)
    {
      logger.warn(new StringBuilder().append("根据属性：").append("id=").append(attribute.getId()).append("修改配置项表的列").append(attribute.getCode())
          .append("失败！").toString());
      if (logger.isDebugEnabled())
      {
        logger.debug(e);
      }
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    }
  }

  public boolean checkColumnExist(String tableName, String columnName)
  {
    return this.instanceStorageDao.checkColumnExist(tableName, columnName);
  }

  /**
   * columnNames is one string handed to the DAO as given.
   */
  public void createIndex(String indexName, String tableName, String columnNames)
  {
    this.instanceStorageDao.createIndex(indexName, tableName, columnNames);
  }

  public void dropIndex(String indexName)
  {
    this.instanceStorageDao.dropIndex(indexName);
  }

  /**
   * 唯一设施相关的实例类表操作方法(基模板)
   */
  public boolean checkRealTableExist(String templetCode)
  {
    // The template code is first turned into its real table name by PropertyConfig, and then the
    // generic table check runs on that name.
    return instanceStorageDao.checkTableExist(PropertyConfig.getRealTableName(templetCode));
  }

  public void createRealTable(Templet templet)
  {
    this.instanceStorageDao.createRealTable(templet);
  }
  /**
   * 支持资源拓扑，创建资源表
   * @param templet
   */
  public void createResTable(Templet templet)
  {
    this.instanceStorageDao.createResTable(templet);
  }

  /**
   * 修改唯一设施的实例类表(基模板)，比如模板类属性新增
   * @param attribute
   */
  public void addRealColumn(Attribute attribute)
  {
    this.instanceStorageDao.addRealColumn(attribute);
  }
  /**
   * 支持资源拓扑， 增加资源表中的属性列
   */
  public void addResColumn(Attribute attribute)
  {
    this.instanceStorageDao.addResColumn(attribute);
  }

  public void renameTable(String oldTableName, String newTableName)
  {
    this.instanceStorageDao.renameTable(oldTableName, newTableName);
  }

  public int renameColumn(String tableName, String oldColumnName, String newColumnName)
  {
    // The DAO's int result is returned unchanged.
    return this.instanceStorageDao.renameColumn(tableName, oldColumnName, newColumnName);
  }

}
