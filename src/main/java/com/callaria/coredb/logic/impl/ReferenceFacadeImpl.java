/*
 * Answers reference and reference type queries and edits by delegating to ReferenceDao,
 * ReferenceConfDao and TempletReferenceRelationDao, each injected by a setter. The one exception
 * is loadReferById, which goes to the ReferenceLogic singleton. Type lookups by id or by impact
 * type build a probe ReferType with one field set and pass it to selectReferenceType.
 */
package com.callaria.coredb.logic.impl;

import com.callaria.coredb.dao.ReferenceConfDao;
import com.callaria.coredb.dao.ReferenceDao;
import com.callaria.coredb.dao.TempletReferenceRelationDao;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.entity.ReferType;
import com.callaria.coredb.entity.ReferenceConf;
import com.callaria.coredb.entity.ReferenceDataValue;
import com.callaria.coredb.logic.ReferenceFacade;
import com.callaria.coredb.logic.internal.ReferenceLogic;

import java.util.List;
import java.util.Map;

public class ReferenceFacadeImpl implements ReferenceFacade
{
  private ReferenceDao referenceDao;

  private ReferenceConfDao referenceConfDao;
  
  private TempletReferenceRelationDao templetReferenceRelationDao;

  public void setReferenceConfDao(ReferenceConfDao referenceConfDao)
  {
    this.referenceConfDao = referenceConfDao;
  }

  public void setReferenceDao(ReferenceDao referenceDao)
  {
    this.referenceDao = referenceDao;
  };

  /**
   * Fetched on every call rather than held in a field.
   */
  private ReferenceLogic getReferenceLogic()
  {
    return ReferenceLogic.getInstance();
  }

  public List<ReferenceDataValue> selectReferenceById(String refId)
  {
    return this.referenceDao.selectReferenceById(refId);
  }

  public List<ReferenceDataValue> selectReference(ReferenceDataValue ref)
  {
    return referenceDao.selectReference(ref);
  }

  public List<ReferenceDataValue> selectRealReference(ReferenceDataValue ref)
  {
    return referenceDao.selectRealReference(ref);
  }

  public List<ReferType> getReferTypes()
  {
    // Passes null as the condition, unlike the id and impact type lookups, which pass a probe.
    return referenceDao.selectReferenceType(null);
  }

  public ReferenceDataValue loadReferById(String referId)
  {
    return getReferenceLogic().loadReferById(referId);
  }

  public ReferType loadReferTypeById(String referTypeId)
  {
    ReferType rt = new ReferType();
    rt.setId(referTypeId);
    List<ReferType> list = referenceDao.selectReferenceType(rt);
    // The first match is returned, or null when the list is empty; any further matches are
    // ignored.
    return list.size() == 0 ? null : list.get(0);
  }

  public List<ReferenceConf> selectReferenceConf(ReferenceConf refConf)
  {
    return referenceConfDao.selectReferenceConf(refConf);
  }

  public void deleteReferType(String id)
  {
    this.referenceDao.deleteReferenceType(id);
  }

  public void insertReferType(ReferType referType)
  {
    this.referenceDao.insertReferenceType(referType);
  }

  public void updateReferType(ReferType referType)
  {
    this.referenceDao.updateReferType(referType);
  }

  public List<ReferType> queryReferTypesByImpactType(ImpactType impactType)
  {
    // Only the impact type is set on the probe, and every matching type is returned.
    ReferType rt = new ReferType();
    rt.setImpactType(impactType);
    return this.referenceDao.selectReferenceType(rt);
  }
  
  public Map<String, String> getTemplateReferenceRelations()
  {
    // Uses the DAO set by setTempletReferenceRelationDao and returns its map as given.
    return this.templetReferenceRelationDao.getTemplateRelations();
  }
  
  public void setTempletReferenceRelationDao(TempletReferenceRelationDao templetReferenceRelationDao)
  {
    this.templetReferenceRelationDao = templetReferenceRelationDao;
  }
}
