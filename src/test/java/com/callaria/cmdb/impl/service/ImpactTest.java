/*
 * Checks impact analysis over relationships between CIs of one test type. @BeforeClass builds the
 * type, makes sure four relationship types exist and loads integrity rules. The tests then save
 * CIs and relationships through the shared static CMDBDataClient. Queries by impact source and
 * impact destination follow each relationship type's direction, and getInstanceImpactDestIds walks
 * the whole chain. A cycle ends that walk with ImpactCircuitException, an unknown CI yields empty
 * results, and a null id is refused.
 */
package com.callaria.cmdb.impl.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.error.ImpactCircuitException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 影响分析：按关系类型的影响方向（缺省 ComponentOf、RunningOn 由源到目标，Use 由目标到源）查关系、求受影响的配置项，环路报错。
 */
public class ImpactTest {
	/**
	 * A base-36 time suffix that makes the type code, CI names and source ids unique to this run.
	 */
	private static final String S = Long.toString(System.currentTimeMillis(), 36);
	private static final String HOST = "Imp" + S;
	private static final String[] RELATIONSHIP_TYPES = { "ComponentOf", "RunningOn", "Use", "HasMember" };
	/**
	 * Set in createModel before any test runs, and shared by all tests and helpers.
	 */
	private static CMDBDataClient data;

	@BeforeClass
	public static void createModel() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		CMDBModelClient model = TestContext.getInstance().getCMDBModelClient();
		data = TestContext.getInstance().getCMDBDataClient();
		Template host = new Template();
		host.setCode(HOST);
		host.setName(HOST);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("name", "名称", "text"));
		model.addTemplate(host, attrs);
		// 内置的关系类型来自基础模型文件，测试库不加载模型，缺少时在此建立
		for (String code : RELATIONSHIP_TYPES) {
			if (model.getRelationshipTypeByCode(code) == null) {
				RelationshipType type = new RelationshipType();
				type.setCode(code);
				type.setName(code);
				type.setParentCode(RelationshipType.ROOT_CODE);
				type.setSrcTemplateCode("Object");
				type.setDestTemplateCode("Object");
				model.addTemplate(type, new AttributeSet());
			}
		}
		// 关系类型的规则取自发布的conf/ci-rules.xml
		String rules = FileUtils.readFileToString(new File("conf/ci-rules.xml"), "UTF-8").replace("</rules>",
				"<rule clzcode=\"" + HOST + "\"><keys attrs=\"name\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule></rules>");
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		FileUtils.writeStringToFile(file, rules, "UTF-8");
		// The RuleMgr is built on the temp file and never stored, so whatever the tests need from
		// it comes from its constructor.
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
	}

	/**
	 * Both the name value and the source id carry the run suffix, so saved CIs never match CIs
	 * from earlier runs by key.
	 */
	private static String save(String name) {
		Instance inst = new Instance();
		inst.setTemplateCode(HOST);
		inst.getValues().add("name", name + S);
		return data.saveInstance(new InstanceSource("test", "imp." + name + S), inst, null);
	}

	/**
	 * The source id joins type, source and destination, so each distinct relationship gets its own
	 * source id.
	 */
	private static String relate(String type, String src, String dest) {
		return data.saveRelationship(new InstanceSource("test", "imp." + type + src + dest), new Relationship(type, src, dest));
	}

	/**
	 * Formats each relationship as type:src->dest so that whole lists can be compared as strings.
	 */
	private static List<String> ends(Relationship[] rs) {
		List<String> l = new ArrayList<String>();
		for (Relationship r : rs)
			l.add(r.getTemplateCode() + ":" + r.getSrc() + "->" + r.getDest());
		return l;
	}

	@Test
	public void impactFollowsEachTypesDirectionAndEndsAtACycle() {
		String a = save("a"), b = save("b"), c = save("c");
		// a 具有 b 又是 b 的组件：两种类型的关系各自存在；b 运行于 c：a 影响 b，b 影响 c
		String member = relate("HasMember", a, b);
		// A second type between the same two CIs gives a separate relationship with a different
		// id.
		assertNotEquals(member, relate("ComponentOf", a, b));
		assertEquals("HasMember", data.getRelationshipById(GlobalDataRegion.INSTANCE, member).getTemplateCode());
		relate("RunningOn", b, c);
		GlobalDataRegion region = GlobalDataRegion.INSTANCE;
		// Of the two relationships leaving a, only ComponentOf is returned, so HasMember is
		// expected to carry no impact.
		assertEquals("[ComponentOf:" + a + "->" + b + "]", ends(data.getRelationshipByImpactSrc(region, a)).toString());
		assertEquals("[RunningOn:" + b + "->" + c + "]", ends(data.getRelationshipByImpactDest(region, c)).toString());
		// The walk from a reaches b through ComponentOf and then c through RunningOn, in that
		// order. At this point c impacts nothing.
		assertArrayEquals(new String[] { b, c }, data.getInstanceImpactDestIds(region, a));
		assertEquals(0, data.getInstanceImpactDestIds(region, c).length);

		// a 使用 c：影响由目标到源，c 影响 a，形成环路 a -> b -> c -> a
		relate("Use", a, c);
		// The stored direction stays a->c, but for Use the impact source is c and the impact
		// destination is a.
		assertEquals("[Use:" + a + "->" + c + "]", ends(data.getRelationshipByImpactSrc(region, c)).toString());
		assertEquals("[Use:" + a + "->" + c + "]", ends(data.getRelationshipByImpactDest(region, a)).toString());
		try {
			data.getInstanceImpactDestIds(region, a);
			fail("a cycle of impact relationships must end the walk");
		} catch (ImpactCircuitException e) {
			// The reported path begins at the starting CI and stops when a repeats: a, b, c, a.
			assertArrayEquals(new String[] { a, b, c, a }, e.getInstanceIds());
		}
	}

	@Test
	public void anUnknownCiHasNoImpactAndAMissingIdIsRefused() {
		GlobalDataRegion region = GlobalDataRegion.INSTANCE;
		// An id with no relationships gives empty arrays, not null and not an error.
		assertEquals(0, data.getRelationshipByImpactSrc(region, "nosuchci" + S).length);
		assertEquals(0, data.getRelationshipByImpactDest(region, "nosuchci" + S).length);
		assertEquals(0, data.getInstanceImpactDestIds(region, "nosuchci" + S).length);
		try {
			data.getInstanceImpactDestIds(region, null);
			fail("an impact query needs a CI id");
		} catch (EnvironmentException e) {
			// A null id reaches the field query with both ends null, and the exception carries
			// that query's message.
			assertEquals("未知错误：按字段查询关系时，不允许srcId与destId同时为null", e.getMessage());
		}
	}
}
