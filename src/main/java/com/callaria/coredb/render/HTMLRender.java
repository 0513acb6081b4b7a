/*
 * Render implementation that casts each Renderable to AttributeValue and passes it to the shared
 * AttributeHtmlComponentBuilder, with a fixed render-type code for each method.
 */
package com.callaria.coredb.render;

import com.callaria.coredb.entity.AttributeValue;

public class HTMLRender implements Render {
	private static final long serialVersionUID = 1L;

	private static final Render instance = new HTMLRender();

	public static Render getInstance() {
		return instance;
	}

	public Object renderEdit(Renderable renderable) {
		return this.renderEdit("", renderable);
	}

	/**
	 * The prefix is not used; the one-argument form passes an empty one.
	 */
	public Object renderEdit(String renderNamePrefix,Renderable renderable) {
		// A Renderable that is not an AttributeValue throws ClassCastException here.
		return this.render((AttributeValue) renderable,
				HtmlComponentBuilder.RENDERTYPE_EDIT);
	}

	public Object renderQuery(Renderable renderable) {
		return this.render((AttributeValue) renderable,
				HtmlComponentBuilder.RENDERTYPE_QUERY);
	}

	public Object renderView(Renderable renderable) {
		return this.render((AttributeValue) renderable,
				HtmlComponentBuilder.RENDERTYPE_VIEW);
	}

	private String render(AttributeValue attr,int renderType){
		AttributeHtmlComponentBuilder render = AttributeHtmlComponentBuilder
		.getInstance();
		
		// A null renderable reaches toHtmlString and comes back as an empty string.
		return render.toHtmlString(attr, renderType);
	}

	public Object renderHiddent(Renderable renderable) {
		return this.render((AttributeValue) renderable,
				HtmlComponentBuilder.RENDERTYPE_HIDDENT);
	}
}
