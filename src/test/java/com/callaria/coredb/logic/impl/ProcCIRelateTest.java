/*
 * Saves one CI under a template that skips audit, then links a process object to it and to a
 * second resource id through InstanceFacade. Queries by process id alone and by process and
 * resource id check the filter, and deletion by the narrower condition removes one link only. The
 * process, trace and resource ids carry the run suffix so earlier runs' links do not enter the
 * counts.
 */
package com.callaria.coredb.logic.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.entity.ProcCIRelate;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 流程与配置项的关联：经InstanceFacade插入、按条件查询、删除。
 */
public class ProcCIRelateTest {
	private static final String S = Long.toString(System.currentTimeMillis(), 36);

	@Test
	public void aProcessIsLinkedToACiQueriedAndUnlinked() throws Exception {
		ApplicationContext context = TestContext.getInstance().getContext();
		String code = "Proc" + S;
		Template template = new Template();
		template.setCode(code);
		template.setName(code);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("name", "名称", "text"));
		TestContext.getInstance().getCMDBModelClient().addTemplate(template, attrs);
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		// audit="no" makes the saved CI directly usable as the linked resource.
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"" + code + "\"><keys attrs=\"name\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
		Instance ci = new Instance();
		ci.setTemplateCode(code);
		ci.getValues().add("name", "h" + S);
		String ciId = TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("test", "proc." + S), ci, null);

		InstanceFacade facade = TestContext.getInstance().getInstanceFacade();
		ProcCIRelate relate = new ProcCIRelate();
		relate.setProcObjId("change-" + S);
		relate.setResId(ciId);
		relate.setTracedResultId("trace-" + S);
		// insertProcRelate hands back the relation with its new id, which is matched against the
		// query result below.
		String id = facade.insertProcRelate(relate).getId();
		ProcCIRelate other = new ProcCIRelate();
		other.setProcObjId("change-" + S);
		// The second link points at an id that is not a saved CI; insert does not refuse it.
		other.setResId("another-" + S);
		facade.insertProcRelate(other);

		ProcCIRelate cond = new ProcCIRelate();
		cond.setProcObjId("change-" + S);
		// Both links share the process id, so the condition with only procObjId set finds 2.
		assertEquals(2, facade.queryProcRelate(cond).size());
		cond.setResId(ciId);
		ProcCIRelate found = facade.queryProcRelate(cond).get(0);
		assertEquals(id, found.getId());
		assertEquals("trace-" + S, found.getTracedResultId());
		// The query result carries the linked CI, whose id is the one saved above.
		assertEquals(ciId, found.getRes().getId());

		// The first delete removes the matching link and returns true; the second finds nothing
		// and returns false.
		assertTrue(facade.deleteProcRelate(cond));
		assertFalse(facade.deleteProcRelate(cond));
		cond.setResId(null);
		// With resId cleared only the link to "another-" remains.
		assertEquals(1, facade.queryProcRelate(cond).size());
	}
}
