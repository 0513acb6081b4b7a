/*
 * Tests the bean trace facade on one CI. It makes a type with a single host attribute and builds
 * an InstanceBean in memory, never saved through the data client. It records one version of it
 * under the bean type CoreDB and reads that version back, including the dynamic host property, the
 * id and the templet property. Then it deletes the trace by bean type and id.
 */
package com.callaria.module.beantrace.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.test.TestContext;
import com.callaria.module.beantrace.bean.Information4Trace;
import com.callaria.module.beantrace.bean.PropertyTraced;
import com.callaria.module.beantrace.bean.TracedResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BeanTraceFacadeMgrTest {

	@Test
	public void recordsAVersionOfACiAndReadsItBack() {
		// Base-36 time, so the type code and the CI id are new on each run.
		String code = "Trace" + Long.toString(System.currentTimeMillis(), 36);
		Template type = new Template();
		type.setCode(code);
		type.setName(code);
		type.setShortCode(code);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("host", "主机名", "text"));
		TestContext.getInstance().getCMDBModelClient().addTemplate(type, attrs);
		// The core Templet supplies the attribute definition that the AttributeValue needs.
		Templet templet = TestContext.getInstance().getTempletFacade().loadTempletByCode(code);
		InstanceBean ci = new InstanceBean();
		ci.setId(code + "-1");
		ci.setTemplet(templet);
		ci.setAttributeValue("host", new AttributeValue(templet.getAttribute("host"), "db01"));

		BeanTraceFacade facade = BeanTraceFacadeMgr.getInstance().getBeanTraceFacade();
		// With no record the next version is 1; after one record it is 2.
		assertEquals("1", facade.getNextVersion("CoreDB", ci.getId()));
		Information4Trace info = new Information4Trace();
		info.setOperType("新增");
		info.setRecorderName("顶级管理员");
		facade.recordTracedResult(ci, info);
		assertEquals("2", facade.getNextVersion("CoreDB", ci.getId()));

		List<TracedResult> history = facade.getTracedHistory("CoreDB", ci.getId(), "A");
		assertEquals(1, history.size());
		TracedResult version = history.get(0);
		assertEquals("1", version.getVersion());
		assertEquals("新增", version.getOperType());
		assertEquals("顶级管理员", version.getRecorderName());
		// Properties are keyed by name so the assertions do not depend on their order.
		Map<String, PropertyTraced> props = new HashMap<String, PropertyTraced>();
		for (PropertyTraced prop : version.getProperties())
			props.put(prop.getName(), prop);
		assertEquals("db01", props.get("host").getValueAsString());
		// host is an attribute value, so it is traced as dynamic, unlike the id and templet
		// properties.
		assertTrue(props.get("host").isDynamic());
		assertEquals(ci.getId(), props.get("id").getValueAsString());
		PropertyTraced templetProp = props.get("templet");
		assertEquals(templet.getId(), templetProp.getValueAsString());
		// The templet property also carries a composite whose first property holds the same
		// templet id.
		assertEquals(templet.getId(), templetProp.getComposites().get(0).getProperties().get(0).getValueAsString());

		TracedResult cond = new TracedResult();
		cond.setBeanType("CoreDB");
		cond.setBeanId(ci.getId());
		// The condition sets only bean type and id, so it matches every version of this CI.
		facade.deleteTracedResult(cond, true, false);
		assertTrue(facade.getTracedHistory("CoreDB", ci.getId(), null).isEmpty());
	}
}
