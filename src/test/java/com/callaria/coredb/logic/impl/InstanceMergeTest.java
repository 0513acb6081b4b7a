/*
 * Creates a template keyed on "name" with the default audit policy, saves and audits two CIs with
 * mem 4 and 8, then merges the first into the second choosing mem 16. Until the target is audited
 * again, both CIs carry merge statuses and the trunk still shows 8; after that audit the source is
 * gone from both regions, the target holds 16 and its status is "apply".
 */
package com.callaria.coredb.logic.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.TrunkDataRegion;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 配置项合并：源配置项并入目标，审核目标后源被删除、目标取选定的值，合并信息留下记录。
 */
public class InstanceMergeTest {
	private static final String S = Long.toString(System.currentTimeMillis(), 36);

	@Test
	public void mergeJoinsTwoCisOnceAudited() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		String code = "Mrg" + S;
		Template template = new Template();
		template.setCode(code);
		template.setName(code);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("name", "名称", "text"));
		attrs.add(new Attribute("mem", "mem", "int"));
		TestContext.getInstance().getCMDBModelClient().addTemplate(template, attrs);
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		// No auditPolicy element, so saves under this template wait for audit.
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"" + code + "\"><keys attrs=\"name\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
		CMDBDataClient data = TestContext.getInstance().getCMDBDataClient();
		// The key differs ("src" vs "tgt"), so two distinct CIs are created.
		String src = save(data, code, "src", 4), tgt = save(data, code, "tgt", 8);
		// Both CIs are audited before merging, as the test name requires.
		data.auditInstance(src, null, -1);
		data.auditInstance(tgt, null, -1);

		InstanceFacade facade = TestContext.getInstance().getInstanceFacade();
		Templet templet = TestContext.getInstance().getTempletFacade().loadTempletByCode(code);
		// The chosen values use the coredb entity AttributeValue, built on the template's own mem
		// attribute; 16 differs from both 4 and 8 so its source is clear.
		facade.merge(src, tgt, Collections.singletonList(new AttributeValue(templet.getAttribute("mem"), 16)));
		assertEquals("merge_delete", data.getInstanceById(GlobalDataRegion.INSTANCE, src).getStatus());
		assertEquals("merge_update", data.getInstanceById(GlobalDataRegion.INSTANCE, tgt).getStatus());
		// The merge is still pending audit, so the trunk keeps the target's old 8.
		assertEquals("8", mem(data.getInstanceById(TrunkDataRegion.INSTANCE, tgt)));
		// The merge leaves a record that can be found from the source id.
		assertNotNull(facade.getInstanceMergeId(src));

		// Auditing the target completes the merge.
		data.auditInstance(tgt, null, -1);
		assertNull(data.getInstanceById(TrunkDataRegion.INSTANCE, src));
		assertNull(data.getInstanceById(GlobalDataRegion.INSTANCE, src));
		assertEquals("16", mem(data.getInstanceById(TrunkDataRegion.INSTANCE, tgt)));
		assertEquals("apply", data.getInstanceById(GlobalDataRegion.INSTANCE, tgt).getStatus());
	}

	/**
	 * Name and source id both carry S, so each call makes its own CI and source record.
	 */
	private static String save(CMDBDataClient data, String code, String name, int mem) {
		Instance inst = new Instance();
		inst.setTemplateCode(code);
		inst.getValues().add("name", name + S);
		inst.getValues().add("mem", mem);
		return data.saveInstance(new InstanceSource("test", "mrg." + name + S), inst, null);
	}

	/**
	 * String.valueOf gives the same text whether the stored value is a number or a string, so "8"
	 * and "16" compare as text.
	 */
	private static String mem(Instance inst) {
		return String.valueOf(inst.getValues().get("mem").getValue());
	}
}
