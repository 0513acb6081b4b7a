/*
 * Drives CMDBDataClient against the database through the save, query, path, count and
 * source-removal operations. createModel defines templates PC (cpu, mem, photo) and SRV (ip), a
 * HOSTS relationship type from PC to SRV, and RunningOn between Object templates when it is
 * missing. It then loads key rules: relationships keyed by src and dest, PC by cpu, SRV by ip. The
 * tests share these types and the data client. They keep their CIs apart by giving each one a
 * distinct cpu value carrying S, because saves with the same key merge into one CI.
 */
package com.callaria.cmdb.impl.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.datatype.DataTypeFactory;
import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryOperator;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 配置项与关系的保存、查询、路径查询和来源移除，经CMDBDataClient到数据库。
 */
public class CMDBDataServiceImplTest {
	/**
	 * Run-specific suffix in base 36; it puts every template and relationship code of this run
	 * into a fresh namespace, which lets the exact counts asserted below hold across repeated
	 * runs.
	 */
	private static final String S = Long.toString(System.currentTimeMillis(), 36);
	private static final String PC = "Pc" + S, SRV = "Srv" + S, HOSTS = "Hosts" + S;
	private static CMDBDataClient data;

	@BeforeClass
	public static void createModel() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		CMDBModelClient model = TestContext.getInstance().getCMDBModelClient();
		data = TestContext.getInstance().getCMDBDataClient();
		Template pc = new Template();
		pc.setShortCode(PC);
		addTemplate(model, pc, PC, new Attribute("cpu", "CPU", "text"), new Attribute("mem", "mem", "int"),
				new Attribute("photo", "photo", "image"));
		addTemplate(model, new Template(), SRV, new Attribute("ip", "ip", "text"));
		RelationshipType hosts = new RelationshipType();
		hosts.setParentCode(RelationshipType.ROOT_CODE);
		hosts.setSrcTemplateCode(PC);
		hosts.setDestTemplateCode(SRV);
		addTemplate(model, hosts, HOSTS);
		// RunningOn carries no suffix and is shared with earlier runs and other tests, so it is
		// created only when the model lacks it.
		if (model.getRelationshipTypeByCode("RunningOn") == null) {
			RelationshipType on = new RelationshipType();
			on.setParentCode(RelationshipType.ROOT_CODE);
			on.setSrcTemplateCode("Object");
			on.setDestTemplateCode("Object");
			addTemplate(model, on, "RunningOn");
		}
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		// Relationships keyed by src and dest make a repeated save of the same pair return the
		// same relationship id. PC keyed by cpu makes saves from different sources with the same
		// cpu merge into one CI. Unlike the rule files of the other tests, these rules set no
		// auditPolicy.
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"Relationship\"><keys attrs=\"src, dest\"/></rule>"
				+ "<rule clzcode=\"" + PC + "\"><keys attrs=\"cpu\"/></rule>"
				+ "<rule clzcode=\"" + SRV + "\"><keys attrs=\"ip\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
	}

	/**
	 * Code and name are set to the same value. The attribute list may be empty, as it is for
	 * HOSTS. RelationshipType objects are passed in as Template, which the compiler accepts only
	 * because RelationshipType is a Template subtype.
	 */
	private static void addTemplate(CMDBModelClient model, Template t, String code, Attribute... attrs) {
		t.setCode(code);
		t.setName(code);
		AttributeSet set = new AttributeSet();
		for (Attribute attr : attrs)
			set.add(attr);
		model.addTemplate(t, set);
	}

	/**
	 * A null mem leaves the attribute out of the instance instead of saving a null value.
	 */
	private static String savePc(String srcSys, String srcId, String cpu, Integer mem) {
		Instance inst = new Instance();
		inst.setTemplateCode(PC);
		inst.getValues().add("cpu", cpu);
		if (mem != null)
			inst.getValues().add("mem", mem);
		return data.saveInstance(new InstanceSource(srcSys, srcId), inst, null);
	}

	/**
	 * The source id is derived from the ip, so saving the same ip twice from S1 counts as one
	 * source.
	 */
	private static String saveServer(String ip) {
		Instance inst = new Instance();
		inst.setTemplateCode(SRV);
		inst.getValues().add("ip", ip);
		return data.saveInstance(new InstanceSource("S1", "srv." + ip), inst, null);
	}

	/**
	 * Reads from the global region; a missing CI or attribute ends in a NullPointerException
	 * rather than a null result.
	 */
	private static Object value(String id, String code) {
		return data.getInstanceById(GlobalDataRegion.INSTANCE, id).getValues().get(code).getValue();
	}

	@Test
	public void saveUpdatesTheCiOfTheSameSourceAndRecordsEachSource() {
		// Trace: S1/pc-1 saves mem 16 and gets id. The same source with mem 32 returns the same id
		// and overwrites mem. The third save sets mem back to 16. S2/pc-A carries the same cpu, so
		// it merges by key into the same CI and adds a second source.
		String id = savePc("S1", "pc-1", "save" + S, 16);
		assertEquals(id, savePc("S1", "pc-1", "save" + S, 32));
		assertEquals("32", String.valueOf(value(id, "mem")));
		savePc("S1", "pc-1", "save" + S, 16);
		assertEquals("16", String.valueOf(value(id, "mem")));
		assertEquals(id, savePc("S2", "pc-A", "save" + S, 32));
		InstanceSource[] sources = data.getInstanceSourceByInstanceId(GlobalDataRegion.INSTANCE, id);
		assertEquals(2, sources.length);
	}

	@Test
	public void aCiIsLoadedByItsBarcode() {
		String id = savePc("S1", "bar", "bar" + S, null);
		// The CI is audited before the test loads its coredb entity, reads the barcode from it and
		// loads by that barcode, expecting the same id back.
		data.auditInstance(id, null, -1);
		InstanceFacade facade = TestContext.getInstance().getInstanceFacade();
		assertEquals(id, facade.loadByBarcode(facade.loadInstance(id).getBarcode()).getId());
	}

	@Test
	public void savedRelationshipIsFollowedByPathQueries() {
		String pc = savePc("S1", "path", "path" + S, null);
		String srv = saveServer("10.0.0." + S);
		String rs = data.saveRelationship(new InstanceSource("S1", "rs"), new Relationship(HOSTS, pc, srv));
		// Saving the same pair from the same source again returns the existing relationship id, as
		// the src,dest key rule requires.
		assertEquals(rs, data.saveRelationship(new InstanceSource("S1", "rs"), new Relationship(HOSTS, pc, srv)));

		// From pc the path PC/HOSTS.SRV reaches the one hosted server. The reverse path starts at
		// SRV and names PC.HOSTS to get back to pc. PC/HOSTS/ip reads the ip of the related
		// instance, keyed by that instance.
		Instance[] servers = data.getInstanceByPath(pc, PC + "/" + HOSTS + "." + SRV);
		assertEquals(1, servers.length);
		assertEquals(srv, servers[0].getId());
		assertEquals(pc, data.getInstanceByPath(srv, SRV + "/" + PC + "." + HOSTS)[0].getId());
		Map<Instance, AttributeValue> ips = data.getInstanceAttrByPath(pc, PC + "/" + HOSTS + "/ip");
		assertEquals("10.0.0." + S, ips.values().iterator().next().getValue());

		// 引用编码os（RunningOn）：每个服务器各得其运行于的目标
		String srv2 = saveServer("10.0.1." + S), os1 = savePc("S1", "os1", "os1" + S, null), os2 = savePc("S1", "os2", "os2" + S, null);
		data.saveRelationship(new InstanceSource("S1", "rs2"), new Relationship(HOSTS, pc, srv2));
		data.saveRelationship(new InstanceSource("S1", "on1"), new Relationship("RunningOn", srv, os1));
		data.saveRelationship(new InstanceSource("S1", "on2"), new Relationship("RunningOn", srv2, os2));
		// pc now hosts srv and srv2. Each map key is one of these servers, and the os value of
		// each lists only its own RunningOn target, printed in brackets: srv gives [os1], srv2
		// gives [os2].
		for (Map.Entry<Instance, AttributeValue> os : data.getInstanceAttrByPath(pc, PC + "/" + HOSTS + "." + SRV + "/os").entrySet())
			assertEquals("[" + (os.getKey().getId().equals(srv) ? os1 : os2) + "]", os.getValue().getValues().toString());
	}

	@Test
	public void queryMatchesTextWithLikeAndCounts() {
		savePc("S1", "q1", "q1-" + S, 4);
		savePc("S1", "q2", "q2-" + S, 8);
		// Only q1-S and q2-S in this run's PC contain "-" followed by S; other cpu values end in S
		// without a hyphen before it. The list and the count both come to 2.
		QueryRequest like = new QueryRequest(new QueryCondition("cpu", QueryOperator.LIKE, "-" + S));
		assertEquals(2, data.getInstanceByQuery(GlobalDataRegion.INSTANCE, PC, like).length);
		assertEquals(2, data.getInstanceCountByQuery(GlobalDataRegion.INSTANCE, PC, like));
		// A condition without an operator compares equal, so mem 8 matches only q2, whose cpu
		// value is then checked.
		Instance[] eight = data.getInstanceByQuery(GlobalDataRegion.INSTANCE, PC, new QueryRequest(new QueryCondition("mem", 8)));
		assertEquals(1, eight.length);
		assertEquals("q2-" + S, eight[0].getValues().get("cpu").getValue());
	}

	@Test
	public void countByTypeKeepsTheConditionsAndTheTrunkCountsAuditedCisOnly() {
		String id = savePc("S1", "cnt1", "cnt" + S, 4);
		savePc("S1", "cnt2", "cnu" + S, 4);
		// The equality condition on cpu matches cnt+S and not cnu+S, so the count under "other" is
		// 1 in the global region.
		QueryRequest cnt = new QueryRequest(new QueryCondition("cpu", "cnt" + S));
		assertEquals(Integer.valueOf(1), data.getInstanceCountByType(GlobalDataRegion.INSTANCE, PC, null, cnt).get("other"));
		// In the trunk region the unaudited CI is not counted (0); after auditInstance the same
		// condition counts 1.
		assertEquals(Integer.valueOf(0), data.getInstanceCountByType(TrunkDataRegion.INSTANCE, PC, null, cnt).get("other"));
		data.auditInstance(id, null, -1);
		assertEquals(Integer.valueOf(1), data.getInstanceCountByType(TrunkDataRegion.INSTANCE, PC, null, cnt).get("other"));
	}

	@Test
	public void aQueriedCiShowsItsImageValue() {
		Instance inst = new Instance();
		inst.setTemplateCode(PC);
		inst.getValues().add("cpu", "img" + S);
		inst.getValues().add("photo", "f1");
		data.saveInstance(new InstanceSource("S1", "img"), inst, null);
		Instance[] found = data.getInstanceByQuery(GlobalDataRegion.INSTANCE, PC, new QueryRequest(new QueryCondition("cpu", "img" + S)));
		DataTypeFactory types = new DataTypeFactory(TestContext.getInstance().getCMDBModelClient(), data);
		// The stored image value f1 is not shown; getDisplayText returns a fixed placeholder text
		// for the image type.
		assertEquals("图片未实现", types.getDisplayText(PC, found[0].getValues().get("photo")));
	}

	@Test
	public void autoGenFlagsAndAnInheritedAttributesTypeReadBackAsSaved() {
		Instance inst = new Instance();
		inst.setTemplateCode(PC);
		inst.getValues().add("cpu", "dn" + S);
		inst.setDisplayName("manual" + S);
		inst.setDisplayNameAutoGen(false);
		Instance loaded = data.getInstanceById(GlobalDataRegion.INSTANCE, data.saveInstance(new InstanceSource("S1", "dn"), inst, null));
		assertEquals("manual" + S, loaded.getDisplayName());
		assertFalse(loaded.isDisplayNameAutoGen());
		assertTrue(loaded.isIdentifierAutoGen());
		assertEquals("Object", TestContext.getInstance().getCMDBModelClient().getAttributeByCode(PC, "name").getTemplateCode());
	}

	@Test
	public void removeInstanceSourceDeletesTheCiWithItsLastSource() {
		String id = savePc("S1", "rm1", "rm" + S, null);
		savePc("S2", "rm2", "rm" + S, null);
		// Removing a source the CI never had returns false. Removing S2 returns true and keeps the
		// CI, since S1 remains. Removing S1, the last source, deletes the CI, after which the
		// source lookup yields an empty array rather than null.
		assertFalse(data.removeInstanceSource(new InstanceSource("S9", "none", id)));
		assertTrue(data.removeInstanceSource(new InstanceSource("S2", "rm2", id)));
		assertNotNull(data.getInstanceById(GlobalDataRegion.INSTANCE, id));
		assertTrue(data.removeInstanceSource(new InstanceSource("S1", "rm1", id)));
		assertNull(data.getInstanceById(GlobalDataRegion.INSTANCE, id));
		assertArrayEquals(new InstanceSource[0], data.getInstanceSourceByInstanceId(GlobalDataRegion.INSTANCE, id));
	}

	@Test
	public void badPathExpressionsAreRejected() {
		String pc = savePc("S1", "bad", "bad" + S, null);
		// Each of these is refused by checkPath: a bare template code with no further step, a path
		// that goes on past the attribute cpu, and a step made of three dot-separated parts.
		String[] bad = { PC, PC + "/cpu/" + HOSTS, PC + "/a.b.c" };
		for (String path : bad) {
			try {
				data.checkPath(path);
				fail(path);
			} catch (ExprInvalidException e) {
			}
		}
		try {
			// getInstanceByPath throws the same exception when a step names nothing defined on PC.
			data.getInstanceByPath(pc, PC + "/NoSuch" + S);
			fail();
		} catch (ExprInvalidException e) {
		}
	}
}
