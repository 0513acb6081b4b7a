/*
 * Integration tests for type forms, view settings and form rendering. createType builds, once per
 * class, a dictionary with one item, a target type, a parent type with five attributes and a child
 * type whose parent is that type. It also stores a two-column form for the parent and loads key
 * rules from a temporary file through RuleMgr. Every test reads the static ids set there, so
 * createType must run first, and all the tests work on the same types. The tests cover form
 * inheritance and rendering, view-setting lists after an attribute rename, and refer values across
 * ReferDataTypeUpgrade.
 */
package com.callaria.coredb.support.dynaform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.logic.PropertyConfig;
import com.callaria.coredb.logic.ReferDataTypeUpgrade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.coredb.support.dynaform.form.logic.TempletViewConfFacade;
import com.callaria.coredb.support.dynaform.model.Component;
import com.callaria.coredb.support.dynaform.model.Position;
import com.callaria.coredb.support.dynaform.model.Window;
import com.callaria.coredb.support.dynaform.model.controller.TempletModelControllerImpl;
import com.callaria.coredb.support.dynaform.render.HTMLRender;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class TempletFormTest {
	/**
	 * Base-36 time of class loading, appended to every type code and dictionary name so this run's
	 * codes differ from those of earlier runs.
	 */
	private static final String SUFFIX = Long.toString(System.currentTimeMillis(), 36);
	private static final String[][] ATTRS = { { "fname", "名称", "text" }, { "fcount", "数量", "int" },
			{ "fbuy", "购买日期", "datetime" }, { "fowner", "负责人", "refer" }, { "flevel", "级别", "dict" } };
	/**
	 * Appended to both rules so that neither type is audited or keeps history versions.
	 */
	private static final String NO_AUDIT = "<auditPolicy audit=\"no\" historyVersion=\"no\"/>";
	/**
	 * Set by createType and read by the tests; JUnit gives each test a new instance, so these ids
	 * have to be static.
	 */
	private static String typeId;
	private static String childId;
	private static String levelId;

	@BeforeClass
	public static void createType() throws Exception {
		CMDBModelClient model = TestContext.getInstance().getCMDBModelClient();
		BizCodeBean dict = new BizCodeBean();
		dict.setDsBusinessName("FLEVEL" + SUFFIX);
		dict.setLabel("级别");
		// The module is inserted before its item, and the item joins it by sharing the same
		// business name.
		BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade().insertModule(dict);
		BizCodeBean item = new BizCodeBean();
		item.setDsBusinessName(dict.getDsBusinessName());
		item.setLabel("高");
		BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade().insertBizCode(item);
		levelId = item.getId();

		AttributeSet targetAttrs = new AttributeSet();
		targetAttrs.add(new Attribute("tname", "名称", "text"));
		// The target type is created first because its id goes into the refer attribute's params.
		String targetId = model.addTemplate(template("FT" + SUFFIX, null), targetAttrs);
		// The parent starts with no attributes; the loop below adds each one with addAttribute
		// under the parent's code.
		typeId = model.addTemplate(template("FF" + SUFFIX, null), new AttributeSet());
		for (String[] a : ATTRS) {
			Attribute attr = new Attribute(a[0], a[1], a[2]);
			attr.setTemplateCode("FF" + SUFFIX);
			// Only the refer and dict rows get extra params, naming the target type and the
			// dictionary module.
			if ("refer".equals(a[2]))
				attr.getParams().add("params.referTargetType", targetId);
			if ("dict".equals(a[2]))
				attr.getParams().add("params.bizCodeType", dict.getDsBusinessName());
			model.addAttribute(attr);
		}
		// Created after the parent's attributes; the first test expects the child's form to list
		// all five.
		childId = model.addTemplate(template("FC" + SUFFIX, "FF" + SUFFIX), new AttributeSet());
		// 类型的编辑、查看表单：两列排放各属性
		Window window = new Window("表单");
		window.setCols(2);
		for (int i = 0; i < ATTRS.length; i++)
			window.addChild(new Component(ATTRS[i][1], ATTRS[i][0], null)).setPosition(new Position(i / 2 + 1, i % 2 + 1));
		// Saved with editFormSync; the assertions then read the same form back as both editForm
		// and viewForm.
		new TempletModelControllerImpl().updateFormModel(typeId, window, "editFormSync");

		// 保存CI需要类型的定位规则（主键）
		File rules = File.createTempFile("ci-rules", ".xml");
		rules.deleteOnExit();
		// One rule per type, keyed on fname for the parent and tname for the target, as the save
		// calls in the later tests need.
		FileUtils.writeStringToFile(rules, "<rules><rule clzcode=\"FF" + SUFFIX + "\"><keys attrs=\"fname\"/>" + NO_AUDIT
				+ "</rule><rule clzcode=\"FT" + SUFFIX + "\"><keys attrs=\"tname\"/>" + NO_AUDIT + "</rule></rules>", "UTF-8");
		ApplicationContext context = TestContext.getInstance().getContext();
		// The object is not kept, so only the effects of its constructor matter here.
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), rules.getPath());
	}

	/**
	 * Uses the code as name and short code too; a null parentCode makes a top-level type.
	 */
	private static Template template(String code, String parentCode) {
		Template t = new Template();
		t.setCode(code);
		t.setName(code);
		t.setShortCode(code);
		t.setParentCode(parentCode);
		return t;
	}

	@Test
	public void editFormIsStoredAndRenderedWithALabelledInputPerAttribute() {
		TempletModelControllerImpl controller = new TempletModelControllerImpl();
		// The child has no form of its own yet, yet it loads a window with one component per
		// attribute.
		Window loaded = controller.loadWindow(childId, "editForm");
		assertEquals(ATTRS.length, loaded.getChilds().size());
		String html = loaded.rend(new HTMLRender(Render.RENDERTYPE_EDIT, Collections.singletonMap(childId, null)));
		for (String[] a : ATTRS) {
			assertTrue(html.contains(">" + a[1] + "</label>"));
			// Input names are attribute codes; the code is the failure message.
			assertTrue(a[0], html.contains("name=\"" + a[0] + "\""));
		}
		assertEquals(ATTRS.length, controller.loadWindow(typeId, "viewForm").getChilds().size());

		// 子类型保存自己的表单后不再使用父类型的
		Window own = new Window("子类型表单");
		own.addChild(new Component("名称", "fname", Component.DISPLAYTYPE_READONLY));
		controller.updateFormModel(childId, own, "editFormSync");
		assertEquals("子类型表单", controller.loadWindow(childId, "editForm").getTitle());
		// Saving editFormSync for the child replaced its viewForm too.
		assertEquals("子类型表单", controller.loadWindow(childId, "viewForm").getTitle());
		html = controller.loadWindow(childId, "editForm").rend(new HTMLRender(Render.RENDERTYPE_EDIT, Collections.singletonMap(childId, null)));
		assertTrue(html, html.contains("name=\"fname\" value=\"\" readonly=\"readonly\""));
	}

	@Test
	public void viewConfListsAreSetReadBackAndFollowAnAttributeRename() {
		TempletViewConfFacade facade = TestContext.getInstance().getTempletViewConfFacade();
		TempletFacade templets = TestContext.getInstance().getTempletFacade();
		Attribute note = new Attribute("fnote", "备注", "text");
		note.setTemplateCode("FF" + SUFFIX);
		TestContext.getInstance().getCMDBModelClient().addAttribute(note);
		// fnote is added first so there is a second attribute to compare order with.
		facade.addQueryCondition(typeId, "fname");
		facade.addQueryCondition(typeId, "fnote");
		facade.addResListAttr(typeId, "fnote");
		facade.delQueryCondition(typeId, "fname");
		// 全局排序：fname移到最后，类型的属性随之重排
		facade.delGloableSortAttr(typeId, "fname");
		// Deleting and then re-adding puts fname last in the global sort order.
		facade.addGloableSortAttr(typeId, "fname");
		assertTrue(facade.isQueryCondition(typeId, "fnote"));
		assertFalse(facade.isQueryCondition(typeId, "fname"));
		assertTrue(facade.isResListAttr(typeId, "fnote"));
		List<String> sorted = new ArrayList<String>();
		for (com.callaria.coredb.entity.Attribute a : templets.loadTemplet(typeId).getAttributes())
			sorted.add(a.getCode());
		// The loaded type lists its attributes in the global sort order, so fname has to come
		// after fnote.
		assertTrue(sorted.toString(), sorted.indexOf("fname") > sorted.indexOf("fnote"));
		// 代码是已有代码的一部分（fnam之于fname）也单独排入
		Attribute nam = new Attribute("fnam", "简称", "text");
		nam.setTemplateCode("FF" + SUFFIX);
		TestContext.getInstance().getCMDBModelClient().addAttribute(nam);
		// The global sort is a slash-joined list of codes. fnam is a prefix of fname, yet it is
		// still appended as its own entry.
		assertTrue(facade.loadExcludeForm(typeId).getGlobalSortAttr().endsWith("/fname/fnam"));

		com.callaria.coredb.entity.Attribute attr = templets.loadAttributeByCode("FF" + SUFFIX, "fnote");
		attr.setCode("fremark");
		// Renaming fnote to fremark must update the query list, the result list and the sort
		// string stored for the type.
		templets.updateAttribute(attr);
		TempletViewConf conf = facade.loadExcludeForm(typeId);
		assertEquals("fremark", conf.getQueryAttr());
		assertEquals("fremark", conf.getResListAttr());
		// fremark keeps fnote's place ahead of fname and fnam.
		assertTrue(conf.getGlobalSortAttr(), conf.getGlobalSortAttr().endsWith("/fremark/fname/fnam"));
	}

	@Test
	public void viewFormShowsTheValuesOfACi() {
		com.callaria.cmdb.api.data.Instance owner = new com.callaria.cmdb.api.data.Instance();
		owner.setTemplateCode("FT" + SUFFIX);
		owner.getValues().add("tname", "张三");
		// The owner is saved first because its id is the fowner value below.
		String ownerId = TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("form", "owner-1"), owner, null);
		com.callaria.cmdb.api.data.Instance ci = new com.callaria.cmdb.api.data.Instance();
		ci.setTemplateCode("FF" + SUFFIX);
		ci.getValues().add("fowner", ownerId);
		ci.getValues().add("fname", "服务器-01");
		ci.getValues().add("fcount", 12);
		ci.getValues().add("fbuy", "2024-03-05 10:20:30");
		ci.getValues().add("flevel", levelId);
		String id = TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("form", "ci-1"), ci, null);
		// The core entity loaded here, not the API instance, is what HTMLRender takes.
		Instance instance = TestContext.getInstance().getInstanceFacade().loadInstance(id);

		Window window = new TempletModelControllerImpl().loadWindow(typeId, "viewForm");
		// View mode with typeId mapped to the instance, so each label is followed by the stored
		// value.
		String html = window.rend(new HTMLRender(Render.RENDERTYPE_VIEW, Collections.singletonMap(typeId, instance)));
		assertTrue(html.contains(">名称</label>\n服务器-01"));
		assertTrue(html.contains(">数量</label>\n12"));
		assertTrue(html.contains(">购买日期</label>\n2024-03-05 10:20:30"));
		// A dict value renders as its item's label, not as the stored levelId.
		assertTrue(html.contains(">级别</label>\n高"));
		// A refer value renders as the target's display name, so the expected text is read from
		// the facade.
		String ownerName = TestContext.getInstance().getInstanceFacade().loadInstance(ownerId).getDisplayName();
		assertTrue(html.contains(">负责人</label>\n" + ownerName));
	}

	@Test
	public void aStartBesideTheOldRealReferenceTableKeepsTheReferValues() {
		com.callaria.cmdb.api.data.Instance owner = new com.callaria.cmdb.api.data.Instance();
		owner.setTemplateCode("FT" + SUFFIX);
		owner.getValues().add("tname", "李四");
		String ownerId = TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("form", "owner-2"), owner, null);
		com.callaria.cmdb.api.data.Instance ci = new com.callaria.cmdb.api.data.Instance();
		ci.setTemplateCode("FF" + SUFFIX);
		ci.getValues().add("fname", "服务器-02");
		ci.getValues().add("fowner", ownerId);
		String id = TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("form", "ci-2"), ci, null);
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) TestContext.getInstance().getContext().getBean("dataSource"));
		// The parent type's real table has one column per attribute, named by its code.
		String select = "select fowner from " + PropertyConfig.getRealTableName("FF" + SUFFIX) + " where id = ?";
		// Value of the refer column before the upgrade; the test ends by expecting it unchanged.
		String refer = jdbc.queryForObject(select, String.class, id);
		assertNotNull(refer);
		// 旧库的实时引用表：已有引用映射的库每次启动都不再升级
		jdbc.execute("create table res_reference_real_to_real (id varchar2(64), type_id varchar2(64), attr_id varchar2(64), sourceid varchar2(64), targetid varchar2(64))");
		// The table is dropped in finally so a failed assertion does not leave it behind for other
		// tests.
		try {
			new ReferDataTypeUpgrade().upgrade();
			assertEquals(refer, jdbc.queryForObject(select, String.class, id));
		} finally {
			jdbc.execute("drop table res_reference_real_to_real");
		}
	}
}
