/*
 * Applies dictionary item model units through the biz code manager facade. Each call writes at
 * once, so commit has nothing to flush. Creates sort with priority 2, and a create that hits an
 * existing dictionary is logged and skipped instead of failing the upgrade.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.component.bizcode.DuplicateBizCodeException;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;
import com.callaria.component.bizcode.logic.internal.BizCodeMgrFacade;
import com.callaria.coredb.model.unit.BizCodeItemModel;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.util.ExecutePrior;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BizCodeItemModelUpgradeHandler implements ModelUnitUpgradeHandler {

  private static final transient Log logger = LogFactory.getLog(BizCodeItemModelUpgradeHandler.class);

  private BizCodeMgrFacade getBizCodeMgrFacade() {
    return BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade();
  }

  /**
   * Priority 2 sorts these creates before biz code types at 3 and attributes at 9.
   */
  @ExecutePrior(2)
  public void create(ModelUnit modelUnit) {
    BizCodeBean bizCodeBean = extractBizCodeBean(modelUnit);
    try {
      getBizCodeMgrFacade().insertBizCode(bizCodeBean);
    } catch (DuplicateBizCodeException e) {
      logger.warn(new StringBuilder("已经存在字典:").append(bizCodeBean.getDsBusinessName()).toString());
      if (logger.isDebugEnabled()) {
        logger.debug(e);
      }
    }
  }

  public void update(ModelUnit modelUnit) {
    BizCodeBean bizCodeBean = extractBizCodeBean(modelUnit);

    getBizCodeMgrFacade().updateBizCode(bizCodeBean);
  }

  public void delete(ModelUnit modelUnit) {
    BizCodeBean bizCodeBean = extractBizCodeBean(modelUnit);

    getBizCodeMgrFacade().deleteBizCode(bizCodeBean);
  }

  /**
   * Assumes the unit is a BizCodeItemModel wrapping a BizCodeBean; any other type fails with
   * ClassCastException.
   */
  private BizCodeBean extractBizCodeBean(ModelUnit modelUnit) {
    BizCodeItemModel bizCodeItemModel = (BizCodeItemModel) modelUnit;
    return (BizCodeBean) bizCodeItemModel.getCoredbObject();
  }

  public void commit() {
  }

}
