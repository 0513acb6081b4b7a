/*
 * Helpers for reading XML with DOM. parseXmlFile parses a file with external entities and external
 * DTD loading turned off. The element lookups search only the direct children of a node. The
 * attribute readers either require a non-empty value or fall back to a default.
 */
package com.callaria.coredb.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtil {
	private static final Log logger = LogFactory.getLog(XMLUtil.class);
	
	public static Document parseXmlFile(String filename) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
		// No DTD or schema validation is performed on the file.
		factory.setValidating(false);
		// 禁止解析外部实体
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder(); 

		return builder.parse(new File(filename));
	}

	/**
	 * Required form of getElement; the error names both the parent node and the missing child.
	 */
	public static Element checkElement(Node node, String name) {
		Element result = getElement(node, name);
		if (result == null)
			throw new IllegalArgumentException(String.format("XML解析错误，节点[%s]必须包含子元素[%s]", node.getNodeName(), name));
		return result;
	}

	/**
	 * Returns the first matching direct child in document order, skipping text and comment nodes.
	 * It matches on getNodeName, which includes any prefix, so "ns:item" does not match "item".
	 */
	public static Element getElement(Node node, String name) {
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;

				if (element.getNodeName().equals(name))
					return element;
			}
		}
		return null;
	}

	/**
	 * Collects every matching direct child in document order and returns an empty array, not null,
	 * when none match.
	 */
	public static Element[] getElements(Element node, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;

				if (element.getNodeName().equals(name))
					result.add(element);
			}
		}
		return result.toArray(new Element[0]);
	}

	/**
	 * DOM getAttribute gives an empty string for an absent attribute, so a missing attribute and
	 * an empty value both throw.
	 */
	public static String checkAttrString(Element element, String name) {
		String temp = element.getAttribute(name);
		if (temp == null || temp.length() == 0)
			throw new IllegalArgumentException(String.format("XML解析错误，元素[%s]必须包含属性[%s]", element.getNodeName(), name));
		return temp;
	}

	/**
	 * The comparison ignores case, so "TRUE" gives true. A missing or empty attribute returns the
	 * default silently, while a value such as "yes" logs a warning and also returns the default.
	 */
	public static boolean getAttrBoolean(Element element, String name, boolean defaultValue) {
		String temp = element.getAttribute(name);
		if (temp == null || temp.length() == 0)
			return defaultValue;

		boolean value;
		// The exception thrown inside this block is caught just below, sending invalid values to
		// the same warn-and-default path.
		try {
			if (temp.equalsIgnoreCase("true"))
				value = true;
			else if (temp.equalsIgnoreCase("false"))
				value = false;
			else
				throw new IllegalArgumentException("值不是true或false");
		} catch (Exception e) {
			logger.warn(String.format("解析XML属性[%s=%s]布尔值失败，将返回缺省值[%b]。错误：%s", name, temp, defaultValue, e));
			logger.debug("堆栈：", e);
			value = defaultValue;
		}
		return value;
	}
}
