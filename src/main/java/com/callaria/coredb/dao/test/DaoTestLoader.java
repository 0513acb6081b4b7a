/*
 * Static lookups that fetch DAO beans by bean name from the Spring ApplicationContext held by the
 * shared TestContext singleton. Every getter goes through getContext, so all test classes share
 * one context and receive whatever beans that context defines.
 */
package com.callaria.coredb.dao.test;

import com.callaria.coredb.dao.AttributeDao;
import com.callaria.coredb.dao.AuditInfoDao;
import com.callaria.coredb.dao.CIGroupDao;
import com.callaria.coredb.dao.InstanceDao;
import com.callaria.coredb.dao.InstanceSourceDao;
import com.callaria.coredb.dao.InstanceStorageDao;
import com.callaria.coredb.dao.ProcCIRelateDao;
import com.callaria.coredb.dao.ReferenceConfDao;
import com.callaria.coredb.dao.ReferenceDao;
import com.callaria.coredb.dao.TempletDao;
import com.callaria.coredb.dao.TempletReferenceRelationDao;
import com.callaria.coredb.test.TestContext;

import junit.framework.TestCase;

import org.springframework.context.ApplicationContext;

public class DaoTestLoader extends TestCase {
  /**
   * Fetched anew on each call rather than cached in a field.
   */
  private static ApplicationContext getContext(){
	  return  TestContext.getInstance().getContext();
  }

  public static InstanceDao getInstanceDao() {
    // An unknown bean name makes Spring throw at call time, and a bean of another type makes the
    // cast throw ClassCastException.
    return (InstanceDao) getContext().getBean("instanceDao");
  }

  public static AttributeDao getAttributeDao() {
    return (AttributeDao) getContext().getBean("attributeDao");
  }

  public static AuditInfoDao getAuditInfoDao() {
    return (AuditInfoDao) getContext().getBean("auditInfoDao");
  }

  public static CIGroupDao getCIGroupDao() {
    return (CIGroupDao) getContext().getBean("ciGroupDao");
  }

  public static InstanceSourceDao getInstanceSourceDao() {
    return (InstanceSourceDao) getContext().getBean("instanceSourceDao");
  }

  public static InstanceStorageDao getInstanceStorageDao() {
    return (InstanceStorageDao) getContext().getBean("instanceStorageDao");
  }

  public static ProcCIRelateDao getProcCIRelateDao() {
    return (ProcCIRelateDao) getContext().getBean("procCIRelateDao");
  }

  public static ReferenceConfDao getReferenceConfDao() {
    return (ReferenceConfDao) getContext().getBean("referenceConfDao");
  }

  public static ReferenceDao getReferenceDao() {
    return (ReferenceDao) getContext().getBean("referenceDao");
  }
  
  public static TempletReferenceRelationDao getTempletReferemceRelationDao()
  {
	  return (TempletReferenceRelationDao)getContext().getBean("templetReferenceRelationDao");
  }
  
  public static TempletDao getTempletDao() {
		return (TempletDao) getContext().getBean("templetDao");
	}
}
