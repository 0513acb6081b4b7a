/*
 * Exercises the CMDB model service against the shared test database. Each test creates CI types
 * with attribute sets, reads them back by code, id and parent, and then renames, widens or deletes
 * them. The physical tables behind each type are probed through InstanceStorageManager or a
 * JdbcTemplate. Every code a test builds ends in SUFFIX, so repeated runs against the same
 * database do not collide. The static helpers template, attrs and codes build the inputs and turn
 * results into compact strings that the assertions compare whole.
 */
package com.callaria.cmdb.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.error.CMDBException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.logic.InstanceStorageManager;
import com.callaria.coredb.test.TestContext;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * CI类型与关系类型：coredbcmd的createtemplate、querytemplate、createrelationshiptype、queryrelationshiptype、deletetemplate所走的服务。
 */
public class CMDBModelServiceImplTest {
	/**
	 * The current time in milliseconds, written in base 36 and appended to every code a test
	 * creates; for example, 1296 millis would give "100". Most tests never delete their types, so
	 * a fresh suffix on each run is what keeps the codes unused.
	 */
	private static final String SUFFIX = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Looked up from the Spring context of the shared TestContext. JUnit makes a new instance for
	 * each test method, so these lookups run once per test.
	 */
	private final CMDBModelService service = (CMDBModelService) TestContext.getInstance().getContext().getBean("cmdbModelService");
	private final InstanceStorageManager storage = (InstanceStorageManager) TestContext.getInstance().getContext().getBean("storageManager");

	@Test
	public void createsATypeWithItsAttributesTablesAndAChildInheritingThem() {
		String code = "PC" + SUFFIX;
		Template pc = template(code, null);
		pc.setAbstract(true);
		pc.setBuiltin(true);
		pc.setIdentifierExpr("PC-${sequence}");
		pc.setDisplayExpr("PC-${name}");
		// Attributes are given as code/type pairs: cpu is text and mem is int.
		service.addTemplate(pc, attrs("cpu", "text", "mem", "int"));
		service.addTemplate(template("Laptop" + SUFFIX, code), attrs("battery", "text"));

		Template stored = service.getTemplateByCode(code);
		assertTrue(stored.isAbstract());
		assertTrue(stored.isBuiltin());
		assertEquals("PC-${sequence}", stored.getIdentifierExpr());
		assertEquals("PC-${name}", stored.getDisplayExpr());
		assertEquals("[cpu:text, mem:int]", codes(service.getAttributeByTemplateCode(code)));
		// Every type has two tables, res_inst_ and res_real_ followed by its code, and each
		// attribute becomes a column in both.
		assertTrue(storage.checkColumnExist("res_inst_" + code, "mem"));
		assertTrue(storage.checkColumnExist("res_real_" + code, "cpu"));

		Template child = service.getTemplateByCode("Laptop" + SUFFIX);
		assertEquals(code, child.getParentCode());
		// A child's path is its parent's path, a slash and its own code. The parent sits under
		// Object, yet Object does not appear in the path.
		assertEquals(code + "/Laptop" + SUFFIX, child.getPath());
		assertFalse(child.isAbstract());
		// 未给出的表达式取自上级类型
		assertEquals("PC-${sequence}", child.getIdentifierExpr());
		// Inherited attributes come first, in the parent's order, followed by the child's own.
		// codes drops the attributes of the root type.
		assertEquals("[cpu:text, mem:int, battery:text]", codes(service.getAttributeByTemplateCode(child.getCode())));
		// The child's tables also carry the inherited columns, not only the child's own battery
		// column.
		assertTrue(storage.checkColumnExist("res_inst_Laptop" + SUFFIX, "cpu"));
		assertTrue(storage.checkColumnExist("res_real_Laptop" + SUFFIX, "battery"));
	}

	@Test
	public void findsATypeByCodeAndById() {
		String code = "Q" + SUFFIX;
		// addTemplate returns the new type's id, which the id-based lookups below use.
		String id = service.addTemplate(template(code, null), attrs("ip", "text"));
		Template byId = service.getTemplateById(id);
		assertEquals(service.getTemplateByCode(code), byId);
		// A type added with a null parent code is placed under the root type Object.
		assertEquals("Object", byId.getParentCode());
		assertEquals("[ip:text]", codes(service.getAttributeByTemplateId(id)));
	}

	@Test
	public void findsARelationshipTypeByItsTemplatesAndByItsParent() {
		String src = "Src" + SUFFIX, dest = "Dest" + SUFFIX, code = "Hosts" + SUFFIX;
		service.addTemplate(template(src, null), null);
		service.addTemplate(template(dest, null), null);
		RelationshipType type = new RelationshipType();
		type.setCode(code);
		type.setName("承载");
		type.setParentCode(RelationshipType.ROOT_CODE);
		type.setSrcTemplateCode(src);
		type.setDestTemplateCode(dest);
		type.setDisplayType("1");
		// A relationship type goes through the same addTemplate as a CI type. An empty attribute
		// set adds no attributes of its own.
		service.addTemplate(type, new AttributeSet());

		RelationshipType stored = service.getRelationshipTypeByCode(code);
		assertEquals(src, stored.getSrcTemplateCode());
		assertEquals(dest, stored.getDestTemplateCode());
		assertEquals(RelationshipType.ROOT_CODE + "/" + code, stored.getPath());
		// The lookup by template takes either end. The other end is passed as null and then does
		// not restrict the result.
		assertEquals("[" + code + "]", codes(service.getRelationshipTypeByTemplate(src, null)));
		assertEquals("[" + code + "]", codes(service.getRelationshipTypeByTemplate(null, dest)));
		// The check uses contains rather than equality because other tests and runs leave more
		// relationship types under the root.
		assertTrue(codes(service.getRelationshipTypeByParentId(RelationshipType.ROOT_ID)).contains(code));
		// 关系的源、目标属性继承自关系根类
		assertTrue(codes(service.getAttributeByTemplateCode(code)).startsWith("[src:directRefer, dest:directRefer"));
	}

	@Test
	public void deletingATypeDropsItsChildrenAndTables() {
		String code = "Del" + SUFFIX;
		String id = service.addTemplate(template(code, null), attrs("cpu", "text"));
		service.addTemplate(template("DelSub" + SUFFIX, code), null);
		service.deleteTemplate(id);
		assertNull(service.getTemplateByCode(code));
		assertNull(service.getTemplateByCode("DelSub" + SUFFIX));
		// Asking for the id column serves as a probe for whether the table exists at all. After
		// deletion, neither the type's tables nor its child's should remain.
		assertFalse(storage.checkColumnExist("res_inst_" + code, "id"));
		assertFalse(storage.checkColumnExist("res_real_" + code, "id"));
		assertFalse(storage.checkColumnExist("res_inst_DelSub" + SUFFIX, "id"));
	}

	@Test
	public void rejectsADuplicateCodeAndLeavesNoTypeBehindAFailedAttribute() {
		String code = "Dup" + SUFFIX;
		// The first insert succeeds. The second insert with the same code must throw a
		// CMDBException whose message carries the already-exists wording.
		service.addTemplate(template(code, null), null);
		try {
			service.addTemplate(template(code, null), null);
			fail("a second type with the same code must be refused");
		} catch (CMDBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("已经存在"));
		}

		// 服务端没有的数据类型：属性插入失败，已建立的类型被撤销
		String bad = "Bad" + SUFFIX;
		try {
			service.addTemplate(template(bad, null), attrs("a", "unknown"));
			fail("an attribute of an unknown data type must be refused");
		} catch (CMDBException e) {
			assertNull(service.getTemplateByCode(bad));
			assertFalse(storage.checkColumnExist("res_inst_" + bad, "id"));
		}
	}

	@Test
	public void aLongerTextLengthReachesTheTablesOfTheTypeAndItsChild() {
		String code = "Len" + SUFFIX;
		service.addTemplate(template(code, null), attrs("note", "text"));
		service.addTemplate(template("LenSub" + SUFFIX, code), null);
		// 模型升级与表单经TempletFacade修改属性，服务接口不支持
		com.callaria.coredb.entity.Attribute note = TestContext.getInstance().getTempletFacade().loadAttributeByCode(code, "note");
		AttributeParamSet params = new AttributeParamSet();
		// The maximum length is stored as an encoded parameter string on the attribute entity, and
		// updateAttribute is expected to widen the column.
		params.add("params.valueMaxLength", "200");
		note.setParams(params.encode());
		TestContext.getInstance().getTempletFacade().updateAttribute(note);
		// Reads the column width from Oracle's all_tab_columns dictionary view, which stores table
		// and column names in upper case; hence upper(?) and 'NOTE'.
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) TestContext.getInstance().getContext().getBean("dataSource"));
		// Both the parent's res_inst table and the child's res_real table are checked, so the
		// change must also reach the inherited column.
		for (String table : new String[] { "res_inst_" + code, "res_real_LenSub" + SUFFIX })
			assertEquals(table, 200, jdbc.queryForObject("select char_length from all_tab_columns where table_name = upper(?) and column_name = 'NOTE'",
					Integer.class, table).intValue());
	}

	@Test
	public void aRenamedTypeKeepsItsChildrenUnderTheNewPath() {
		String code = "Ren" + SUFFIX;
		String id = service.addTemplate(template(code, null), attrs("cpu", "text"));
		service.addTemplate(template("RenSub" + SUFFIX, code), null);
		Template type = service.getTemplateById(id);
		// Code and path both change. The id stays the same, and getTemplateByParentId below still
		// finds the child by it.
		type.setCode("Moved" + SUFFIX);
		type.setPath("Moved" + SUFFIX);
		service.updateTemplate(type);
		Template child = service.getTemplateByCode("RenSub" + SUFFIX);
		assertEquals("Moved" + SUFFIX + "/RenSub" + SUFFIX, child.getPath());
		assertEquals("[RenSub" + SUFFIX + "]", codes(service.getTemplateByParentId(id)));
	}

	/**
	 * Builds a type whose code doubles as its name and short code. A null parentCode leaves the
	 * choice of parent to the service.
	 */
	private static Template template(String code, String parentCode) {
		Template t = new Template();
		t.setCode(code);
		t.setName(code);
		t.setShortCode(code);
		t.setParentCode(parentCode);
		return t;
	}

	/**
	 * Takes code and data type in pairs, with the code also serving as the display name. An odd
	 * count makes codeAndTypes[i + 1] read past the end and throw ArrayIndexOutOfBoundsException.
	 */
	private static AttributeSet attrs(String... codeAndTypes) {
		AttributeSet attrs = new AttributeSet();
		for (int i = 0; i < codeAndTypes.length; i += 2)
			attrs.add(new Attribute(codeAndTypes[i], codeAndTypes[i], codeAndTypes[i + 1]));
		return attrs;
	}

	/**
	 * Lists attributes as code:dataType in array order, skipping those whose template code is
	 * object in any letter case, so inherited root attributes stay out of the comparison. For
	 * example, cpu as text and mem as int give "[cpu:text, mem:int]".
	 */
	private static String codes(Attribute[] attrs) {
		List<String> l = new ArrayList<String>();
		for (Attribute attr : attrs)
			if (!"object".equalsIgnoreCase(attr.getTemplateCode()))
				l.add(attr.getCode() + ":" + attr.getDataType());
		return l.toString();
	}

	/**
	 * Lists only the codes, in array order; one type coded X gives "[X]".
	 */
	private static String codes(Template[] types) {
		List<String> l = new ArrayList<String>();
		for (Template type : types)
			l.add(type.getCode());
		return l.toString();
	}
}
