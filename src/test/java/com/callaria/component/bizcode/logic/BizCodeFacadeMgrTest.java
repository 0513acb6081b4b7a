/*
 * Creates a dictionary type in a module, with two codes under it, one a child of the other,
 * through BizCodeMgrFacade. The test reads them back four ways: through the same facade, through
 * the BizCodeFacade query side, through the static module cache, and through the CMDB model
 * service's dictionary lookups. The full label joins the labels along the parent chain. A code
 * already used in the type is refused.
 */
package com.callaria.component.bizcode.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.model.DictItem;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.component.bizcode.DuplicateBizCodeException;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.internal.BizCodeMgrFacade;
import com.callaria.coredb.test.TestContext;

import java.util.List;

import org.junit.Test;

public class BizCodeFacadeMgrTest {

	@Test
	public void looksUpDictionaryItemsWithTheirFullLabels() {
		CMDBModelService service = (CMDBModelService) TestContext.getInstance().getContext().getBean("cmdbModelService");
		BizCodeMgrFacade mgr = BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade();
		// The millisecond suffix keeps the business name unused by earlier runs.
		String name = "devType" + System.currentTimeMillis();
		BizCodeBean type = bean(name, null, "设备类型");
		type.setModule("配置项管理");
		mgr.insertModule(type);
		// Codes attach to the type through its business name. The id that insertBizCode leaves on
		// hw becomes the parent of server below.
		BizCodeBean hw = bean(name, "hw", "硬件");
		mgr.insertBizCode(hw);
		BizCodeBean server = bean(name, "server", "服务器");
		server.setParentId(hw.getId());
		mgr.insertBizCode(server);

		// The full label is the parent's label, a slash and the child's own label.
		assertEquals("硬件/服务器", mgr.loadBizCode(server.getId(), null).getFullLabel());
		BizCodeBean cond = new BizCodeBean();
		cond.setDsBusinessName(name);
		// The condition bean carries "true" in fullLabel. The returned items are expected to have
		// full labels filled in, with server second.
		cond.setFullLabel("true");
		List<BizCodeBean> all = BizCodeFacadeMgr.getInstance().getBizCodeFacade().getAllChildsBizCodes(cond);
		assertEquals(2, all.size());
		assertEquals("硬件/服务器", all.get(1).getFullLabel());
		assertEquals(server.getId(), BizCodeFacadeMgr.getInstance().getBizCodeFacade().getChildren(name, hw.getId()).get(0).getId());
		boolean cached = false;
		// modulesCache is static and keyed by module name. The |= records whether any cached type
		// has the new type's id.
		for (BizCodeBean t : BizCodeMgrFacade.modulesCache.get("配置项管理").getTypes())
			cached |= t.getId().equals(type.getId());
		assertTrue(cached);

		// CMDB接口的字典查询
		DictItem item = service.getDictItemById(server.getId());
		assertEquals("server", item.getCode());
		assertEquals("服务器", item.getName());
		assertEquals(2, service.getDictItemByTypeId(name).length);

		try {
			mgr.insertBizCode(bean(name, "hw", "硬件二"));
			fail("a code already in the type must be refused");
		} catch (DuplicateBizCodeException e) {
			// The refused insert adds nothing, so the type still holds exactly two codes.
			assertEquals(2, mgr.getBizCodesByBizName(name).size());
		}
	}

	private static BizCodeBean bean(String businessName, String code, String label) {
		BizCodeBean bean = new BizCodeBean();
		bean.setDsBusinessName(businessName);
		bean.setDsCode(code);
		bean.setLabel(label);
		return bean;
	}
}
