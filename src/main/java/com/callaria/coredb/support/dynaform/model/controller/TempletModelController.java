/*
 * Declares the operations for building dynamic form models: making containers and components,
 * loading a template's Window, turning it into XML, and saving it persistently or in a cache.
 */
package com.callaria.coredb.support.dynaform.model.controller;

import com.callaria.coredb.support.dynaform.model.Component;
import com.callaria.coredb.support.dynaform.model.Container;
import com.callaria.coredb.support.dynaform.model.Window;

public interface TempletModelController {
	Container createContainer();

	Component createComponent();

	Window loadWindow(String templetId);

	String toXml(Window window);
	
	void updateFormModel(String templetId,Window window);
	void updateCachedFormModel(String templetId,Window window);
}
