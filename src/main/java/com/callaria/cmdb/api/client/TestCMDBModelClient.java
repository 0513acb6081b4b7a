/*
 * Runs a create, read and delete round trip for a template through the model client, saving one
 * instance of it through the data client in between. It then prints the relationship types matched
 * between NetDevPort and Router. setUp and tearDown both remove any template found under the test
 * code and log failures, so a leftover from an earlier run does not block the next one.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.RelationshipTypeMatchItem;
import com.callaria.cmdb.api.model.Template;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestCMDBModelClient extends TestCMDBClient {
	private static final Log logger = LogFactory.getLog(TestCMDBModelClient.class);
	private static final String TEST_TEMPLATE_CODE = "newTemplate";

	protected void setUp() throws Exception {
		super.setUp();
		try {
			if (this.modelClient.getTemplateByCode(TEST_TEMPLATE_CODE) != null)
				this.modelClient.deleteTemplate(TEST_TEMPLATE_CODE);
		} catch (Exception ex) {
			logger.warn(String.format("删除模型失败。错误：%s", ex));
			logger.debug("堆栈：", ex);
		}
	}

	protected void tearDown() throws Exception {
		try {
			if (this.modelClient.getTemplateByCode(TEST_TEMPLATE_CODE) != null)
				this.modelClient.deleteTemplate(TEST_TEMPLATE_CODE);
		} catch (Exception ex) {
			logger.warn(String.format("删除模型失败。错误：%s", ex));
			logger.debug("堆栈：", ex);
		}
		super.tearDown();
	}

	public void testTemplateCRUD() {
		// Requires a template with code Object to exist already; the checker is the one built in
		// the base setUp.
		Template rootTemplate = this.checker.checkTemplateByCode("Object");
		assertNotNull(rootTemplate);

		// 1. 创建模型
		Template newTemplate = new Template();
		newTemplate.setCode(TEST_TEMPLATE_CODE);
		newTemplate.setParentCode("pc");
		newTemplate.setName("新类");
		newTemplate.setDescr("说明");
		newTemplate.setIdentifierExpr("${id}");
		newTemplate.setDisplayExpr("${name}");
		newTemplate.setShortCode("NT");

		AttributeSet attrs = new AttributeSet();
		Attribute attrName = new Attribute("computer_name", "名称", "text");
		attrs.add(attrName);
		Attribute attrAge = new Attribute("computer_age", "年龄", "int");
		attrs.add(attrAge);
		// 同名属性不追加
		attrs.add(new Attribute("computer_Age", "年龄", "int"));
		// The third attribute differs from computer_age only in letter case, and the count of 2
		// requires AttributeSet to treat such names as the same.
		assertEquals(attrs.size(), 2);

		// 2. 插入模型
		String newTemplateId = this.modelClient.addTemplate(newTemplate, attrs);
		assertNotNull(newTemplateId);
		Template template = this.modelClient.getTemplateById(newTemplateId);
		assertNotNull(template);
		// Compares the fetched template with the local object through Template.equals, then checks
		// the name separately.
		assertEquals(template, newTemplate);
		assertEquals(template.getName(), newTemplate.getName());

		// 测试新增模型实例
		InstanceSource src = new InstanceSource("test", "1");
		Instance inst = new Instance();
		inst.setTemplateCode(newTemplate.getCode());
		inst.getValues().add(new AttributeValue("computer_name", "名称"));
		inst.getValues().add(new AttributeValue("computer_age", 23));
		// ipAddr is not among the attributes given to the new template, yet the save is expected
		// to succeed and return an id.
		inst.getValues().add(new AttributeValue("ipAddr", "1.1.1.1"));
		String instId = this.dataClient.saveInstance(src, inst, null);
		assertNotNull(instId);
		Instance existsInst = this.dataClient.getInstanceById(GlobalDataRegion.INSTANCE, instId);
		assertEquals(instId, existsInst.getId());

		// 3. 删除模型
		this.modelClient.deleteTemplate(newTemplateId);
		assertNull(this.modelClient.getTemplateByCode(newTemplateId));

		// 测试查询网络设备端口与路由器之间的关系类型
		RelationshipTypeMatchItem[] items = this.modelClient.getRelationshipTypeByMatch("NetDevPort", "Router", true);
		if (items != null) {
			for (RelationshipTypeMatchItem item : items)
				System.out.println(item);
		} else {
			System.out.println("no RelationshipTypeMatchItem");
		}
	}
}
