/*
 * Loads and saves a template's form layout as XML. loadWindow fetches the template, asks the
 * view-configuration facade for its form configuration and fills a new Window from either the view
 * or the edit XML. updateFormModel serialises a Window into the stored configuration row,
 * inserting a row when none exists. updateCachedFormModel and getCachedForm keep XML in a static
 * in-memory map instead of the store. The form type strings "editForm", "viewForm" and
 * "editFormSync" choose which stored form is read or written.
 */
package com.callaria.coredb.support.dynaform.model.controller;

import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.coredb.support.dynaform.model.Component;
import com.callaria.coredb.support.dynaform.model.Container;
import com.callaria.coredb.support.dynaform.model.Window;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TempletModelControllerImpl {
	private static final String FORM_TYPE_EDIT = "editForm";
	private static final String FORM_TYPE_view = "viewForm";
	private static final String FORM_TYPE_EDIT_SYNC = "editFormSync";
	/**
	 * Static, so every instance and the static getCachedForm share one map; the key is templetId
	 * followed directly by formType, e.g. "T1" and "editForm" give "T1editForm".
	 */
	private static Map<String, String> cachedForm = new HashMap<String, String>();

	public void initBuiltInModuleForms() {
	}

	public Container createContainer() {
		return new Container();
	}

	/**
	 * Only "viewForm" reads the view form, and only it passes true to deepSearchForm; any other
	 * value, including "editFormSync", reads the edit form.
	 */
	public Window loadWindow(String templetId,String formType) {
		Window window = new Window();
		Templet template = CoreDBFactory.getInstance().getTempletFacade()
				.loadTemplet(templetId);
		TempletViewConf conf = CoreDBFactory
				.getInstance()
				.getTempletViewConfFacade()
				.deepSearchForm(template, FORM_TYPE_view.equals(formType));
		// With no configuration, or an empty form string, the Window is returned exactly as
		// constructed.
		if (conf != null) {
			String formModel = FORM_TYPE_view.equals(formType) ? conf
					.getViewForm() : conf.getEditForm();
			if (StringUtils.isNotEmpty(formModel))
				window.fromXml(formModel);
		}
		return window;
	}

	public String toXml(Window window) {
		return window.toXml();
	}

	public void updateFormModel(String templetId, Window window, String formType) {
		TempletViewConf conf = CoreDBFactory.getInstance()
				.getTempletViewConfFacade().loadExcludeForm(templetId);
		// With no existing row a new one is inserted holding the form(s) of this form type.
		if (conf == null) {
			conf = new TempletViewConf();
			conf.setTempletId(templetId);
			// "editForm" stores only the edit form, "editFormSync" stores both forms, and any
			// other value, including null, stores only the view form.
			if (FORM_TYPE_EDIT.equals(formType) || FORM_TYPE_EDIT_SYNC.equals(formType))
				conf.setEditForm(toXml(window));
			if (!FORM_TYPE_EDIT.equals(formType))
				conf.setViewForm(toXml(window));
			CoreDBFactory.getInstance().getTempletViewConfFacade()
					.insertTempletViewConf(conf);
			return;
		}
		// For an existing row the same mapping holds: edit updates the edit column, sync updates
		// both, and anything else updates the view column.
		if (FORM_TYPE_EDIT.equals(formType))
			CoreDBFactory.getInstance().getTempletViewConfFacade()
					.updateEditForm(templetId, toXml(window));
		else if (FORM_TYPE_EDIT_SYNC.equals(formType)) {
			CoreDBFactory.getInstance().getTempletViewConfFacade()
					.updateEditForm(templetId, toXml(window));
			CoreDBFactory.getInstance().getTempletViewConfFacade()
					.updateViewForm(templetId, toXml(window));
		} else
			CoreDBFactory.getInstance().getTempletViewConfFacade()
					.updateViewForm(templetId, toXml(window));
	}

	public void updateCachedFormModel(String templetId, Window window,
			String formType) {
		// A later call with the same templetId and formType replaces the earlier XML.
		cachedForm.put(templetId + formType, toXml(window));
	}

	/**
	 * Returns null when nothing has been cached for that pair.
	 */
	public static String getCachedForm(String templetId, String formType) {
		return cachedForm.get(templetId + formType);
	}

	public Component createComponent() {
		return new Component();
	}
}
