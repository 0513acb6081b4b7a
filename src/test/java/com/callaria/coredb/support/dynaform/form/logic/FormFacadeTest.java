/*
 * Tests FormFacade on the forms of one module. It inserts two forms, loads one and parses its
 * model, pages and lists them, moves the default flag, updates a model and deletes a form. The
 * module name includes the current time, so the counts of two only see forms made by this test.
 */
package com.callaria.coredb.support.dynaform.form.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.component.pagination.PagedList;
import com.callaria.coredb.support.dynaform.form.bean.DynaForm;
import com.callaria.coredb.support.dynaform.form.bean.DynaFormImpl;
import com.callaria.coredb.support.dynaform.model.Component;
import com.callaria.coredb.support.dynaform.model.Window;
import com.callaria.coredb.test.TestContext;

import org.junit.Test;

public class FormFacadeTest {
	/**
	 * Taken from the Spring context each time JUnit creates an instance for a test.
	 */
	private final FormFacade facade = (FormFacade) TestContext.getInstance().getContext().getBean("formFacade");

	@Test
	public void formsOfAModuleAreInsertedListedUpdatedAndDeleted() {
		String module = "module" + System.currentTimeMillis();
		Window window = new Window("工单");
		window.addChild(new Component("标题", "title", Component.DISPLAYTYPE_REQUIRED));
		DynaForm first = form(module, "表单一", window.toXml());
		facade.insertForm(first);
		DynaForm second = form(module, "表单二", null);
		facade.insertForm(second);

		// Uses the id the insert left on the bean.
		DynaForm loaded = facade.loadForm(first.getId());
		assertEquals("表单一", loaded.getName());
		assertEquals(window.toXml(), loaded.getFormModel());
		// Round trip: the stored XML parses back into a Window, and the first value of its child
		// map is the title component.
		assertEquals("标题", ((Component) new Window().fromXml(loaded.getFormModel()).getChilds().values().iterator().next()).getLabel());

		// Only the module is set, so both forms match. The page holds one of the two records it
		// counts.
		PagedList page = (PagedList) facade.selectForm(form(module, null, null), new PageInfoWrapper(1, 1));
		assertEquals(2, page.getRecordsCount());
		assertEquals(1, page.size());
		assertEquals(2, facade.selectFormByModule(module).size());

		facade.setDefaultForm(second.getId());
		assertEquals(second.getId(), facade.loadDefaultForm(module).getId());
		facade.setDefaultForm(first.getId());
		// Making first the default clears second's flag, leaving one default per module.
		assertFalse(facade.loadForm(second.getId()).isDefaultForm());
		assertEquals(window.toXml(), facade.loadDefaultForm(module).getFormModel());

		second.setFormModel(new Window("打印").toXml());
		facade.updateFormModel(second);
		assertTrue(facade.loadForm(second.getId()).getFormModel().contains("打印"));

		facade.deleteForm(first.getId());
		// A deleted form loads as null.
		assertNull(facade.loadForm(first.getId()));
		assertEquals(1, facade.selectFormByModule(module).size());
	}

	/**
	 * Null name and model leave those fields unset, so a form used as a query condition filters on
	 * module alone.
	 */
	private static DynaForm form(String module, String name, String model) {
		DynaForm form = new DynaFormImpl();
		form.setBizModuleId(module);
		form.setName(name);
		form.setFormModel(model);
		return form;
	}
}
