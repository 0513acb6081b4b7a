/*
 * Integration test against the Spring test context. createModel registers two CI templates and a
 * relationship template under run-unique codes, then loads integrity rules that key CIs by name
 * and give PART a mem-only audit policy. Each test saves CIs through the data client, where the
 * name key makes a repeated save update the same instance, and compares the global region (pending
 * changes with status insert, modify, delete or apply) with the trunk region (audited state). The
 * tests share the static client and depend on createModel having run first, and each uses its own
 * instance names.
 */
package com.callaria.cmdb.impl.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.test.TestContext;
import com.callaria.module.beantrace.bean.PropertyTraced;
import com.callaria.module.beantrace.bean.TracedResult;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 审核：保存的变更留在实时记录中，审核后进入稳态并记下版本；审核策略项、丢弃变更、设置申请状态、删除配置项及其关系。
 */
public class AuditTest {
	/**
	 * Base-36 of the current time is appended to every code and name, so reruns against the same
	 * database create new templates and CIs instead of colliding.
	 */
	private static final String S = Long.toString(System.currentTimeMillis(), 36);
	private static final String PC = "Aud" + S, LINK = "AudLink" + S, PART = "AudPart" + S;
	private static CMDBDataClient data;

	@BeforeClass
	public static void createModel() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		CMDBModelClient model = TestContext.getInstance().getCMDBModelClient();
		data = TestContext.getInstance().getCMDBDataClient();
		Template t = new Template();
		t.setCode(PC);
		t.setName(PC);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("name", "名称", "text"));
		attrs.add(new Attribute("mem", "mem", "int"));
		model.addTemplate(t, attrs);
		Template part = new Template();
		part.setCode(PART);
		part.setName(PART);
		// The same attribute set is reused, so PART is registered with name, mem and cpu.
		attrs.add(new Attribute("cpu", "CPU", "text"));
		model.addTemplate(part, attrs);
		RelationshipType link = new RelationshipType();
		link.setCode(LINK);
		link.setName(LINK);
		link.setParentCode(RelationshipType.ROOT_CODE);
		link.setSrcTemplateCode(PC);
		link.setDestTemplateCode(PC);
		model.addTemplate(link, new AttributeSet());
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		// PC and PART are keyed by name, the link by its two ends; PART gets a default audit item
		// and one covering mem alone with audit and history off.
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"" + PC + "\"><keys attrs=\"name\"/></rule>"
				+ "<rule clzcode=\"" + PART + "\"><keys attrs=\"name\"/><auditPolicy audit=\"yes\" historyVersion=\"yes\"/>"
				+ "<auditPolicy audit=\"no\" historyVersion=\"no\" attrs=\"mem\"/></rule>"
				+ "<rule clzcode=\"" + LINK + "\"><keys attrs=\"src, dest\"/></rule></rules>", "UTF-8");
		// Loads the rules file written above through a RuleMgr built from the context's model
		// services; the object is not kept.
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
	}

	private static String save(String name, int mem) {
		Instance inst = new Instance();
		inst.setTemplateCode(PC);
		inst.getValues().add("name", name + S);
		inst.getValues().add("mem", mem);
		// The source key and the name both depend only on the name argument, so calling save again
		// with the same name reaches the same instance, as the second save in the first test
		// shows.
		return data.saveInstance(new InstanceSource("test", "aud." + name + S), inst, null);
	}

	private static String savePart(String name, int mem, String cpu) {
		Instance inst = new Instance();
		inst.setTemplateCode(PART);
		inst.getValues().add("name", name + S);
		inst.getValues().add("mem", mem);
		inst.getValues().add("cpu", cpu);
		return data.saveInstance(new InstanceSource("test", "part." + name + S), inst, null);
	}

	private static String mem(Instance inst) {
		// String.valueOf turns the stored 4 into "4" whatever boxed type comes back.
		return String.valueOf(inst.getValues().get("mem").getValue());
	}

	@Test
	public void aChangeStaysPendingUntilAuditedAndEachAuditIsAVersion() {
		String id = save("a", 4);
		// A new CI exists only as a pending change until its first audit.
		assertNull(data.getInstanceById(TrunkDataRegion.INSTANCE, id));
		assertEquals("insert", data.getInstanceById(GlobalDataRegion.INSTANCE, id).getStatus());
		// Passing null and -1 audits the whole pending change.
		data.auditInstance(id, null, -1);
		assertEquals("4", mem(data.getInstanceById(TrunkDataRegion.INSTANCE, id)));
		assertEquals("apply", data.getInstanceById(GlobalDataRegion.INSTANCE, id).getStatus());

		save("a", 8);
		assertEquals("modify", data.getInstanceById(GlobalDataRegion.INSTANCE, id).getStatus());
		// The trunk keeps the old value 4 while the change to 8 waits.
		assertEquals("4", mem(data.getInstanceById(TrunkDataRegion.INSTANCE, id)));
		data.auditInstance(id, null, -1);
		assertEquals("8", mem(data.getInstanceById(TrunkDataRegion.INSTANCE, id)));
		Instance real = data.getInstanceById(GlobalDataRegion.INSTANCE, id);
		assertEquals("apply", real.getStatus());
		assertEquals("8", mem(real));

		// 没有<auditPolicy>时缺省为audit=yes、historyVersion=yes：每次审核的变更记为一个版本
		assertEquals("2", data.getInstanceById(TrunkDataRegion.INSTANCE, id).getVersion());
		// History is in version order: entry 0 holds the insert with mem 4, entry 1 the update
		// with mem 8.
		List<TracedResult> history = TestContext.getInstance().getInstanceFacade().queryInstanceTraceHistory(id, null);
		assertEquals(2, history.size());
		assertEquals("新增", history.get(0).getOperType());
		assertEquals("修改", history.get(1).getOperType());
		assertEquals("4", tracedValue(history.get(0), "mem"));
		assertEquals("8", tracedValue(history.get(1), "mem"));
	}

	@Test
	public void discardDropsThePendingChange() {
		String id = save("d", 4);
		data.auditInstance(id, null, -1);
		save("d", 8);
		// Discarding restores the audited values: mem goes back from 8 to 4.
		data.discardInstanceChange(id);
		Instance real = data.getInstanceById(GlobalDataRegion.INSTANCE, id);
		assertEquals("apply", real.getStatus());
		assertEquals("4", mem(real));
		String fresh = save("d2", 1);
		// Discarding a change that was never audited removes the CI altogether.
		data.discardInstanceChange(fresh);
		assertNull(data.getInstanceById(GlobalDataRegion.INSTANCE, fresh));
	}

	private static String tracedValue(TracedResult version, String name) {
		for (PropertyTraced prop : version.getProperties())
			if (prop.isDynamic() && name.equals(prop.getName()))
				return prop.getValueAsString();
		return null;
	}

	@Test
	public void theAuditPolicyItemOfTheChangedAttributesDecides() {
		String id = savePart("p", 4, "i5");
		assertNull(data.getInstanceById(TrunkDataRegion.INSTANCE, id));
		data.auditInstance(id, null, -1);
		// 只改了mem：按attrs="mem"的策略项立即生效，不记版本
		savePart("p", 8, "i5");
		assertEquals("8", mem(data.getInstanceById(TrunkDataRegion.INSTANCE, id)));
		assertEquals("apply", data.getInstanceById(GlobalDataRegion.INSTANCE, id).getStatus());
		// Still only the version from the first audit, since the mem-only change skips history.
		assertEquals(1, TestContext.getInstance().getInstanceFacade().queryInstanceTraceHistory(id, null).size());
		// 改了cpu：按缺省策略项待审核
		savePart("p", 8, "i7");
		assertEquals("modify", data.getInstanceById(GlobalDataRegion.INSTANCE, id).getStatus());
		// The trunk keeps cpu "i5" until the pending change to "i7" is audited.
		assertEquals("i5", data.getInstanceById(TrunkDataRegion.INSTANCE, id).getValues().get("cpu").getValue());
	}

	@Test
	public void deletingACiRemovesItAndItsRelationshipsOnceAudited() {
		String a = save("x1", 1), b = save("x2", 2), c = save("x3", 3);
		data.saveRelationship(new InstanceSource("test", "rs1." + S), new Relationship(LINK, a, b));
		// The two links are a to b and c to a, so a is the source of one and the target of the
		// other.
		data.saveRelationship(new InstanceSource("test", "rs2." + S), new Relationship(LINK, c, a));
		for (String id : new String[] { a, b, c })
			data.auditInstance(id, null, -1);
		assertEquals(2, data.getRelationshipCountByQuery(TrunkDataRegion.INSTANCE, LINK, null));

		// One real id and one unknown id go in; the method answers with a six-int count array.
		assertArrayEquals(new int[] { 1, 1, 0, 1, 0, 0 }, data.deleteInstance(new String[] { a, "none" + S }));
		assertEquals("delete", data.getInstanceById(GlobalDataRegion.INSTANCE, a).getStatus());
		// Deletion is only pending: the trunk still holds a until it is audited.
		assertNotNull(data.getInstanceById(TrunkDataRegion.INSTANCE, a));
		data.auditInstance(a, null, -1);
		assertNull(data.getInstanceById(GlobalDataRegion.INSTANCE, a));
		// Auditing the delete also removes both links that touch a, from trunk and global alike.
		assertEquals(0, data.getRelationshipCountByQuery(TrunkDataRegion.INSTANCE, LINK, null));
		assertEquals(0, data.getRelationshipCountByQuery(GlobalDataRegion.INSTANCE, LINK, null));
		// Only the relationships go; the CI at the other end stays.
		assertNotNull(data.getInstanceById(TrunkDataRegion.INSTANCE, b));
	}

	@Test
	public void applyStatusAndMistakes() {
		String id = save("s", 1);
		data.auditInstance(id, null, -1);
		// 丢弃变更在本线程留下实时配置项的缓存，其后的调用不应读到它
		save("s", 3);
		data.discardInstanceChange(id);
		// While the apply status is APPLYING, saves and audits of this CI are rejected, as the two
		// blocks below check.
		data.updateInstanceApplyStatus(id, InstanceApplyStatus.APPLYING);
		assertEquals(InstanceApplyStatus.APPLYING.getCode(), data.getInstanceById(GlobalDataRegion.INSTANCE, id).getApplyStatus());
		// 审核中的配置项不能删除：计入失败数和审核中数
		assertArrayEquals(new int[] { 1, 0, 1, 0, 1, 0 }, data.deleteInstance(new String[] { id }));
		try {
			save("s", 2);
			fail();
		} catch (EnvironmentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("正在审核，不允许更新"));
		}
		try {
			data.auditInstance(id, null, -1);
			fail();
		} catch (EnvironmentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("正在审核中"));
		}
		// Setting NOTAPPLY lifts the block, so the next save and audit succeed.
		data.updateInstanceApplyStatus(id, InstanceApplyStatus.NOTAPPLY);
		save("s", 2);
		data.auditInstance(id, null, -1);
		assertEquals("2", mem(data.getInstanceById(TrunkDataRegion.INSTANCE, id)));

		// 审核、丢弃不存在的配置项：代码不报错，什么也不做
		assertArrayEquals(new int[] { 0, 0 }, data.auditInstance("none" + S, null, -1));
		data.discardInstanceChange("none" + S);
		try {
			// Unlike audit and discard, merge throws when the first id has no live CI.
			TestContext.getInstance().getInstanceFacade().merge("none" + S, id, new ArrayList<AttributeValue>());
			fail();
		} catch (EnvironmentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("未加载到实时配置项"));
		}
	}
}
