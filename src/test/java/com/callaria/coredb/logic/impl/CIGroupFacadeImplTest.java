/*
 * Tests the CI navigation tree behind CIGroupFacade. It covers inserting a root and a child node,
 * listing roots and children, looking up nodes by path, and a group map whose like filter picks
 * CIs by name. It also checks listing and counting a node's CIs with extra search conditions,
 * re-counting after a CI is saved, and deleting the tree through the model client. createModel
 * defines a template keyed by name and saves web1, WEB2 and db1 with suffix S, recording the ids
 * of the first two in webIds. anUnknownOrBlankGroupHasNoCis checks that ids naming no group give
 * empty results.
 */
package com.callaria.coredb.logic.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.entity.CIGroup;
import com.callaria.coredb.entity.CIGroupMap;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.SearchConditionItem;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.logic.CIGroupFacade;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 配置项导航树：节点、子节点、映射的过滤条件，节点下的配置项与缓存的数量，经模型服务删除节点。
 */
public class CIGroupFacadeImplTest {
	private static final String S = Long.toString(System.currentTimeMillis(), 36);
	private static final String HOST = "Grp" + S;
	private static CMDBDataClient data;
	/**
	 * Ids of the CIs the Web node's filter should select; the test sorts this list in place before
	 * comparing.
	 */
	private static List<String> webIds = new ArrayList<String>();

	@BeforeClass
	public static void createModel() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		data = TestContext.getInstance().getCMDBDataClient();
		Template host = new Template();
		host.setCode(HOST);
		host.setName(HOST);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("name", "名称", "text"));
		TestContext.getInstance().getCMDBModelClient().addTemplate(host, attrs);
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"" + HOST + "\"><keys attrs=\"name\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
		// These saves run once for the class, so the counts asserted in the test start from
		// exactly these three CIs.
		webIds.add(save("web1"));
		webIds.add(save("WEB2"));
		save("db1");
	}

	private static String save(String name) {
		com.callaria.cmdb.api.data.Instance inst = new com.callaria.cmdb.api.data.Instance();
		inst.setTemplateCode(HOST);
		inst.getValues().add("name", name + S);
		return data.saveInstance(new InstanceSource("test", "grp." + name + S), inst, null);
	}

	@Test
	public void aGroupMapSelectsItsCisAndTheCountComesFromTheCache() {
		CIGroupFacade groups = TestContext.getInstance().getCiGroupFacade();
		CIGroup root = new CIGroup();
		root.setName("主机" + S);
		groups.insert(root);
		CIGroup web = new CIGroup();
		web.setName("Web");
		web.setParent(root);
		groups.insert(web);
		// A child's path is its parent's path joined with the child's code by a slash.
		assertEquals(root.getPath() + "/" + web.getCode(), web.getPath());
		assertTrue(ids(groups.queryRoots()).contains(root.getId()));
		// root has exactly one child, so the id list prints as that single id in brackets.
		assertEquals("[" + web.getId() + "]", ids(groups.queryChilds(root.getPath())).toString());
		assertEquals(root.getId(), groups.loadByPath(web.getPath()).getParent().getId());

		// 名称含 web（不分大小写）的配置项归入 Web 节点
		CIGroupMap map = new CIGroupMap();
		map.setCiGroupId(web.getId());
		CIGroupMap.Filter filter = new CIGroupMap.Filter();
		filter.setTargetClzCode(HOST);
		filter.setAnd(true);
		CIGroupMap.FilterItem item = new CIGroupMap.FilterItem();
		// The filter item names its attribute by the id loaded from the templet facade, not by the
		// code "name".
		item.setTargetPropId(TestContext.getInstance().getTempletFacade().loadTempletByCode(HOST).getAttribute("name").getId());
		item.setOper("like");
		item.setTargetValue("web");
		filter.addItem(item);
		map.addFilter(filter);
		groups.insertGroupMap(map);
		CIGroupMap stored = groups.loadGroupMap(map.getId());
		// The test set only the filter's target class, yet the stored map reports HOST as its base
		// class code as well.
		assertEquals(HOST, stored.getBaseClzCode());
		assertEquals(HOST, stored.getFilters().get(0).getTargetClzCode());

		// 根节点没有映射，取其子节点的映射
		List<String> found = new ArrayList<String>();
		// root has no map of its own but still yields web1 and WEB2 and not db1; both id lists are
		// sorted so the comparison ignores order.
		for (Instance inst : groups.queryCiInstances(root.getId(), null, null))
			found.add(inst.getId());
		Collections.sort(found);
		Collections.sort(webIds);
		assertEquals(webIds, found);
		// Both counts are 2: root counts through its child's map, web through its own map.
		assertEquals(2, groups.queryNodeInstanceCount(root.getId(), null));
		assertEquals(2, groups.queryNodeInstanceCount(web.getId(), null));
		// 附加条件按业务比较符（bizComparator.xml）拼入查询
		assertEquals(1, groups.queryCiInstances(web.getId(), like("WEB"), null).size());
		assertEquals(1, groups.queryNodeInstanceCount(web.getId(), like("WEB")));
		// 引号是值的一部分，不截断条件
		assertTrue(groups.queryCiInstances(web.getId(), like("it's"), null).isEmpty());
		// 多值（+分隔）中一值以引号结尾
		assertEquals(1, groups.queryCiInstances(web.getId(), like("5'+WEB"), null).size());

		// 配置项变更事件清空缓存的数量，下次读取重新统计
		save("web3");
		// web3 matches the map, and the count moves from 2 to 3 instead of returning the earlier
		// figure.
		assertEquals(3, groups.queryNodeInstanceCount(root.getId(), null));

		// Deleting root through the model client also removes the child, which is no longer found
		// by path, and the child's group map.
		TestContext.getInstance().getCMDBModelClient().deleteCiGroupById(root.getId());
		assertNull(groups.load(root.getId()));
		assertNull(groups.loadByPath(web.getPath()));
		assertNull(groups.loadGroupMap(map.getId()));
	}

	@Test
	public void anUnknownOrBlankGroupHasNoCis() {
		CIGroupFacade groups = TestContext.getInstance().getCiGroupFacade();
		// An id naming no group and a blank id both give an empty list, and the unknown id counts
		// 0.
		assertTrue(groups.queryCiInstances("nosuchgroup" + S, null, null).isEmpty());
		assertTrue(groups.queryCiInstances(" ", null, null).isEmpty());
		assertEquals(0, groups.queryNodeInstanceCount("nosuchgroup" + S, null));
	}

	/**
	 * Builds a one-item condition comparing field name with comparator LIKE against the given
	 * value.
	 */
	private static SearchCondition like(String value) {
		SearchConditionItem item = new SearchConditionItem();
		item.setField("name");
		item.setComparator("LIKE");
		item.setValue(value);
		SearchCondition cond = new SearchCondition();
		cond.addConditionItem(item);
		return cond;
	}

	/**
	 * Collects group ids in list order.
	 */
	private static List<String> ids(List<CIGroup> groups) {
		List<String> l = new ArrayList<String>();
		for (CIGroup g : groups)
			l.add(g.getId());
		return l;
	}
}
