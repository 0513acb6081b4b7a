/*
 * Creates one template with key "cpu" and loads rules that deny source S3, drop "owner" from S2
 * saves and fill "owner" with "ops" for sources matching S[0-9]. The save helper sends a CI from a
 * given source and the owner helper reads the stored value back, which the tests use to check each
 * rule. Each test uses its own cpu value, so the shared template never lets one test's CI be found
 * by another.
 */
package com.callaria.coredb.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.error.CMDBException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * ci-rules.xml的完整性规则在保存配置项时生效：keys定位已有配置项，control限制来源系统，autofill补充缺少的值。
 */
public class RuleMgrTest {
	/**
	 * Base-36 run suffix that keeps the template code and cpu keys unique per run.
	 */
	private static final String S = Long.toString(System.currentTimeMillis(), 36);
	private static final String PC = "RulePc" + S;
	/**
	 * Set in createModel and shared by every test.
	 */
	private static CMDBDataClient data;

	@BeforeClass
	public static void createModel() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		CMDBModelClient model = TestContext.getInstance().getCMDBModelClient();
		data = TestContext.getInstance().getCMDBDataClient();
		Template pc = new Template();
		pc.setCode(PC);
		pc.setName(PC);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("cpu", "CPU", "text"));
		attrs.add(new Attribute("mem", "mem", "int"));
		attrs.add(new Attribute("owner", "owner", "text"));
		model.addTemplate(pc, attrs);
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		// S[0-9] is a pattern: it matches S1 to S9 but not X, which is how autofill covers S1 and
		// skips X below.
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"" + PC + "\"><keys attrs=\"cpu\"/>"
				+ "<control srcsys=\"S3\" allow=\"false\"/>"
				+ "<control srcsys=\"S2\"><exclude type=\"attr\" codes=\"owner\"/></control>"
				+ "<autofill srcsys=\"S[0-9]\"><attr code=\"owner\" value=\"ops\"/></autofill></rule></rules>", "UTF-8");
		// Nothing keeps the RuleMgr; the tests rely on these rules being in force once it is
		// built.
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
	}

	/**
	 * The source id is srcSys + "." + cpu, so each source and key pair is its own source record;
	 * owner is omitted when null so autofill has a gap to fill.
	 */
	private static String save(String srcSys, String cpu, String owner) {
		Instance inst = new Instance();
		inst.setTemplateCode(PC);
		inst.getValues().add("cpu", cpu);
		inst.getValues().add("mem", 4);
		if (owner != null)
			inst.getValues().add("owner", owner);
		return data.saveInstance(new InstanceSource(srcSys, srcSys + "." + cpu), inst, null);
	}

	/**
	 * Returns null when the CI has no owner value at all, which
	 * autofillFillsAMissingValueForMatchingSources expects for source X.
	 */
	private static Object owner(String id) {
		AttributeValue value = data.getInstanceById(GlobalDataRegion.INSTANCE, id).getValues().get("owner");
		return value == null ? null : value.getValue();
	}

	@Test
	public void keysLocateTheSameCiFromAnotherSource() {
		String id = save("S1", "k" + S, "a");
		// S4 is neither denied nor restricted, so it lands on the same CI and overwrites owner
		// with "b".
		assertEquals(id, save("S4", "k" + S, "b"));
		assertEquals("b", owner(id));
		// A different cpu key creates a separate CI.
		assertFalse(id.equals(save("S4", "k2" + S, "b")));
		// The keyed CI now has two sources, S1 and S4; the k2 save belongs to the other CI.
		assertEquals(2, data.getInstanceSourceByInstanceId(GlobalDataRegion.INSTANCE, id).length);
	}

	@Test
	public void controlDeniesASourceOrDropsItsAttributes() {
		try {
			save("S3", "c" + S, "x");
			fail();
		} catch (CMDBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不允许系统[S3]"));
		}
		// X matches no control rule, so its owner "x" is stored.
		String id = save("X", "c" + S, "x");
		// S2 reaches the same CI through the key, but its owner value is dropped, so "x" stays.
		assertEquals(id, save("S2", "c" + S, "y"));
		assertEquals("x", owner(id));
	}

	@Test
	public void autofillFillsAMissingValueForMatchingSources() {
		// S1 sends no owner and matches S[0-9], so owner is filled with "ops"; X does not match
		// and stays empty.
		assertEquals("ops", owner(save("S1", "f" + S, null)));
		assertNull(owner(save("X", "g" + S, null)));
	}

	@Test
	public void aCiOfAnUnknownTypeIsRejected() {
		Instance inst = new Instance();
		inst.setTemplateCode("NoSuch" + S);
		try {
			data.saveInstance(new InstanceSource("S1", "u"), inst, null);
			fail();
		} catch (ObjectNotFoundException e) {
		}
	}
}
