/*
 * Top-level container that converts a whole layout to and from an XML document string. toXml
 * writes the window's attributes onto a Window root element and nests the children under it.
 * fromXml parses text and fills this instance, logging any failure and still returning this. main
 * builds a sample layout, prints its HTML and checks an XML round trip.
 */
package com.callaria.coredb.support.dynaform.model;

import com.callaria.coredb.support.dynaform.Render;
import com.callaria.coredb.support.dynaform.render.HTMLRender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <b>功能描述：</b> 表示一个abs.form实体窗口<br>
 */
public class Window extends Container {
	private static final transient Log logger = LogFactory.getLog(Window.class);
	private static final String XML_TAG = "Window";
	static {
		XML_TAG_CLASS.put(XML_TAG, Window.class);
	}

	public Window() {
	}

	public Window(String title) {
		super(title);
	}

	@Override
	protected void addXmlAttrs(Element ele) {
		super.addXmlAttrs(ele);
	}

	@Override
	protected void resolveAttrs(Element ele) {
		super.resolveAttrs(ele);
	}

	public String toXml() {
		Document doc = DocumentHelper.createDocument();
		// includeThis false keeps the root from being wrapped in a second Window element.
		toXml(doc.addElement(XML_TAG), false);
		return doc.asXML();
	}

	public Window fromXml(String xmlStr) {
		Document doc;
		try {
			doc = DocumentHelper.parseText(xmlStr);
			fromXml(doc.getRootElement());
		} catch (Exception e) {
			logger.warn(e.getMessage());
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
		}
		return this;
	}

	public static void main(String[] args) {
		Window w = new Window("窗口");
		// Columns are set before children are positioned, and setPosition(row,col) on a container
		// runs only after addChild because it reads the parent's cols.
		w.setCols(3);
		w.addChild(new Component("组件0", "xxx", null)).setPosition(new Position(1, 2));
		Container c = (Container) w.addChild(new Container("容器1"));
		c.setCols(2);
		c.setPosition(1, 1);
		c.addChild(new Component("组件1")).setPosition(new Position(1, 1));
		c.setType("group");
		c.addChild(new Component("组件10")).setPosition(new Position(2, 1));
		c = (Container) c.addChild(new Container("容器2"));
		c.setCols(5);
		c.setPosition(3, 1);
		c.addChild(new Component("组件2")).setPosition(new Position(4, 3));

		// 加入多标签容器
		Container tab = (Container) w.addChild(new Container("TAB容器"));
		tab.setType(Container.TYPE_TAB);

		c = (Container) tab.addChild(new Container("tabPage容器1"));
		c.setType(Container.TYPE_TABPAGE);
		c.setCols(2);
		c.addChild(new Component("文本框")).setPosition(new Position(1, 1));
		c.addChild(new Component("文本框")).setPosition(new Position(2, 1));

		c = (Container) tab.addChild(new Container("tabPage容器2"));
		c.setType(Container.TYPE_TABPAGE);

		String s = w.toXml();
		System.out.println(w.rend(new HTMLRender(Render.RENDERTYPE_EDIT,null)));
		Window w2 = new Window().fromXml(s);
		// Prints whether the rebuilt window serializes to the same text.
		System.out.println(s.equals(w2.toXml()));
		System.out.println(w2.toXml());

	}
}
