/*
 * Business code unit whose children come from the business code facade. Whenever its BizCodeBean
 * is set and has a business name, that code's children are fetched and wrapped as BizCodeItemModel
 * units one level deeper. Each child does the same, so the whole subtree loads recursively. It
 * reports create priority 3.
 */
package com.callaria.coredb.model.unit;

import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacade;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;

import java.util.List;

public class BizCodeItemModel extends AbstractHierarchicalModelUnit {
	public BizCodeItemModel() {
	}

	public BizCodeItemModel(BizCodeBean coredbObject) {
		super(coredbObject);
	}

	@Override
	protected void setSubModelUnits() {
		BizCodeBean bizCode = (BizCodeBean) getCoredbObject();
		// A bean without a business name gets no children, because the facade lookup needs it.
		if (bizCode.getDsBusinessName() != null) {
			BizCodeFacade bizCodeFacade = BizCodeFacadeMgr.getInstance().getBizCodeFacade();
			List<BizCodeBean> childBizCodes = bizCodeFacade.getChildren(bizCode.getDsBusinessName(), bizCode.getId());
			if ((childBizCodes != null) && (childBizCodes.size() > 0)) {
				// All children are stored as one list under the BizCodeItemModel class name; toXml
				// later writes them inside a plural element.
				List<BizCodeItemModel> bizCodeItemModels = (List<BizCodeItemModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(
						childBizCodes, BizCodeItemModel.class.getName(), getLevel() + 1);
				getSubUnits().put(BizCodeItemModel.class.getName(), bizCodeItemModels);
			}
		}
	}

	public int getCreatePriority() {
		return 3;
	}
}
