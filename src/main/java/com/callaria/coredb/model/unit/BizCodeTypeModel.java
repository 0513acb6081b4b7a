/*
 * Top-level business code unit. When its BizCodeBean is set and names a business, its child codes
 * are fetched from the business code facade. They are stored as a list of BizCodeItemModel units,
 * each of which loads its own children in turn. It reports create priority 2, one below the items'
 * 3.
 */
package com.callaria.coredb.model.unit;

import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacade;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;

import java.util.List;

public class BizCodeTypeModel extends AbstractHierarchicalModelUnit  {
	public BizCodeTypeModel() {
	}

	public BizCodeTypeModel(BizCodeBean coredbObject) {
		super(coredbObject);
	}

	@Override
	protected void setSubModelUnits() {
		BizCodeBean bizCode = (BizCodeBean) getCoredbObject();
		if (bizCode.getDsBusinessName() != null) {
			BizCodeFacade bizCodeFacade = BizCodeFacadeMgr.getInstance().getBizCodeFacade();
			List<BizCodeBean> childBizCodes = bizCodeFacade.getChildren(bizCode.getDsBusinessName(), bizCode.getId());
			// A null or empty child list adds no map entry, so toXml writes no child element for
			// this unit.
			if ((childBizCodes != null) && (childBizCodes.size() > 0)) {
				List<BizCodeItemModel> bizCodeItemModels = (List<BizCodeItemModel>) ModelUnitFactory.getInstance().bacthCreateInstanceWithData(
						childBizCodes, BizCodeItemModel.class.getName(), getLevel() + 1);
				// The key is the item class name, not this class, matching the type that
				// resolveSubElements looks up on the way back from XML.
				getSubUnits().put(BizCodeItemModel.class.getName(), bizCodeItemModels);
			}
		}
	}


	public int getCreatePriority() {
		return 2;
	}
}
