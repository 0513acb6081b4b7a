/*
 * Applies dictionary module model units through the biz code manager facade, with creates sorted
 * at priority 3. Deletes go by business name, and commit does nothing because each call writes
 * immediately.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;
import com.callaria.component.bizcode.logic.internal.BizCodeMgrFacade;
import com.callaria.coredb.model.unit.BizCodeTypeModel;
import com.callaria.coredb.model.unit.ModelUnit;
import com.callaria.coredb.model.util.ExecutePrior;

public class BizCodeTypeModelUpgradeHandler implements ModelUnitUpgradeHandler {

  private BizCodeMgrFacade getBizCodeMgrFacade() {
    return BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade();
  }

  /**
   * Priority 3 places these creates after biz code items at 2 and before templates at 8.
   */
  @ExecutePrior(3)
  public void create(ModelUnit modelUnit) {
    BizCodeBean bizCodeBean = extractBizCodeBean(modelUnit);

    getBizCodeMgrFacade().insertModule(bizCodeBean);
  }

  public void update(ModelUnit modelUnit) {
    BizCodeBean bizCodeBean = extractBizCodeBean(modelUnit);

    getBizCodeMgrFacade().insertModule(bizCodeBean);
  }

  public void delete(ModelUnit modelUnit) {
    BizCodeBean bizCodeBean = extractBizCodeBean(modelUnit);
    getBizCodeMgrFacade().deleteModuleByBusinessName(bizCodeBean.getDsBusinessName());
  }

  /**
   * Every operation passes through here, so the wrapped bean itself is stamped with a fixed module
   * name before any facade call.
   */
  private BizCodeBean extractBizCodeBean(ModelUnit modelUnit) {
    BizCodeTypeModel bizCodeTypeModel = (BizCodeTypeModel) modelUnit;
    BizCodeBean bizCodeBean = (BizCodeBean) bizCodeTypeModel.getCoredbObject();
    String coreDBModuleName = "配置项管理";
    bizCodeBean.setModule(coreDBModuleName);
    return bizCodeBean;
  }

  public void commit() {
  }
}
