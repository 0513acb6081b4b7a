/*
 * Sets up a CI type with one host attribute, an integrity rule keyed on host, and three CIs, then
 * reads them back a page at a time through InstanceFacade. The type id from TempletFacade drives
 * both the count and the page queries. PageInfoWrapper requests three cases: a full page, a
 * partial last page and a page past the end, and each result size is checked.
 */
package com.callaria.component.pagination.spring;

import static org.junit.Assert.assertEquals;

import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.component.pagination.PageInfoWrapper;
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
 * 配置项的分页查询：InstanceFacade经IbatisInstanceDao按页取配置项并统计总数。
 */
public class PageSupportSqlMapClientTemplateTest {

	@Test
	public void queriesAPageOfCisWithTheirTotal() throws Exception {
		// A base-36 millisecond suffix keeps the type code unused by earlier runs.
		String code = "Page" + Long.toString(System.currentTimeMillis(), 36);
		ApplicationContext context = TestContext.getInstance().getContext();
		Template type = new Template();
		type.setCode(code);
		type.setName(code);
		type.setShortCode(code);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("host", "主机名", "text"));
		TestContext.getInstance().getCMDBModelClient().addTemplate(type, attrs);
		// The rules file holds only this type's rule, keyed on host, with audit and history
		// versions off. The RuleMgr built from it is never stored, so only its construction
		// matters here.
		File rules = File.createTempFile("ci-rules", ".xml");
		rules.deleteOnExit();
		FileUtils.writeStringToFile(rules, "<rules><rule clzcode=\"" + code
				+ "\"><keys attrs=\"host\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), rules.getPath());
		// Creates three CIs with hosts host1 to host3, each under its own source id.
		for (int i = 1; i <= 3; i++) {
			Instance ci = new Instance();
			ci.setTemplateCode(code);
			ci.getValues().add("host", "host" + i);
			TestContext.getInstance().getCMDBDataClient().saveInstance(new InstanceSource("test", "host" + i), ci, null);
		}

		InstanceFacade facade = TestContext.getInstance().getInstanceFacade();
		// Count and page queries take the stored type's id, not its code.
		String templetId = TestContext.getInstance().getTempletFacade().loadTempletByCode(code).getId();
		assertEquals(3, facade.queryInstanceCount(templetId, null));
		// PageInfoWrapper takes a zero-based page index and a page size. With three CIs and a size
		// of 2, page 0 holds 2 and page 1 holds the remaining 1.
		assertEquals(2, facade.queryInstance(templetId, null, new PageInfoWrapper(0, 2)).size());
		assertEquals(1, facade.queryInstance(templetId, null, new PageInfoWrapper(1, 2)).size());
		// 超出末页的请求得到空页
		assertEquals(0, facade.queryInstance(templetId, null, new PageInfoWrapper(2, 2)).size());
	}
}
