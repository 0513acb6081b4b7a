/*
 * Creates a dictionary module with a "unix" item and a "linux" child, a template with a "dict"
 * attribute, and rules that key on "name" and skip audit. The single test looks an item up by name
 * through the model client, saves its id in a CI, then reads the id back, shows it as the item's
 * label and finds the CI by that id. A second save with an id that matches no item must fail with
 * the message checked at the end.
 */
package com.callaria.coredb.datatype.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.datatype.DataTypeFactory;
import com.callaria.cmdb.api.error.UniqueViolationException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;
import com.callaria.component.bizcode.logic.internal.BizCodeMgrFacade;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 字典（dict）属性：保存字典条目id，经模型客户端查条目，显示文本为条目名称。
 */
public class BizCodeDataTypeTest {
	/**
	 * A base-36 millisecond count that keeps dictionary type, template code, CI names and source
	 * ids unique per run.
	 */
	private static final String S = Long.toString(System.currentTimeMillis(), 36);

	@Test
	public void aDictAttributeStoresTheItemIdAndShowsItsName() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		CMDBModelClient model = TestContext.getInstance().getCMDBModelClient();
		CMDBDataClient data = TestContext.getInstance().getCMDBDataClient();
		String dictType = "os" + S, code = "Dict" + S;
		BizCodeMgrFacade mgr = BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade();
		// The module entry gets a null code; items are then added under the same business name.
		mgr.insertModule(item(dictType, null, "操作系统"));
		BizCodeBean unix = item(dictType, "unix", "Unix");
		mgr.insertBizCode(unix);
		BizCodeBean linux = item(dictType, "linux", "Linux");
		// unix is inserted first because its id is needed here; the parent link makes linux a
		// child of unix.
		linux.setParentId(unix.getId());
		mgr.insertBizCode(linux);

		Template template = new Template();
		template.setCode(code);
		template.setName(code);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("name", "名称", "text"));
		attrs.add(new Attribute("os", "操作系统", "dict"));
		model.addTemplate(template, attrs);
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"" + code + "\"><keys attrs=\"name\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());

		// 客户端按名称（不分大小写）找到条目，其id存入属性
		String itemId = model.getDictItemByName(dictType, "LINUX").getId();
		assertEquals(linux.getId(), itemId);
		String id = data.saveInstance(new InstanceSource("test", "dict." + S), ci(code, "h1", itemId), null);
		Instance stored = data.getInstanceById(TrunkDataRegion.INSTANCE, id);
		assertEquals(itemId, stored.getValues().get("os").getValue());
		// The display text is the item's label, not the stored id.
		assertEquals("Linux", new DataTypeFactory(model, data).getDisplayText(code, stored.getValues().get("os")));
		QueryRequest request = new QueryRequest();
		// Only the h1 CI of this fresh template holds this id, so exactly one match is expected.
		request.addCondition(new QueryCondition("os", itemId));
		assertEquals(1, data.getInstanceByQuery(TrunkDataRegion.INSTANCE, code, request).length);

		try {
			// The name h2 differs from h1, so this is a new CI and only the dictionary id can
			// cause the refusal.
			data.saveInstance(new InstanceSource("test", "dict2." + S), ci(code, "h2", "nosuchitem"), null);
			fail("an id that names no dictionary item must be refused");
		} catch (UniqueViolationException e) {
			// The test expects a UniqueViolationException and checks only the start of its
			// message, so text after the id may vary.
			assertTrue(e.getMessage(), e.getMessage().startsWith("错误的字典id!根据字典id找不到字典!字典id：nosuchitem"));
		}
	}

	/**
	 * Appends S to the name so the "name" key never matches a CI from another run.
	 */
	private static Instance ci(String code, String name, String os) {
		Instance inst = new Instance();
		inst.setTemplateCode(code);
		inst.getValues().add("name", name + S);
		inst.getValues().add("os", os);
		return inst;
	}

	/**
	 * Every item goes under the module "配置项管理"; code may be null, as for the module entry.
	 */
	private static BizCodeBean item(String businessName, String code, String label) {
		BizCodeBean bean = new BizCodeBean();
		bean.setDsBusinessName(businessName);
		bean.setDsCode(code);
		bean.setLabel(label);
		bean.setModule("配置项管理");
		return bean;
	}
}
