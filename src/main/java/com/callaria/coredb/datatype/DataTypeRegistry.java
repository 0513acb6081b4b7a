/*
 * Registers data types from XML at startup. Spring calls afterPropertiesSet, which loads the
 * bundled basic registry file from the classpath and then the optional custom file. For each
 * dataType element, the parse helpers build an AbstractDataType subclass instance and fill in id,
 * name, java type, database types, templates, validator types and the query flag, then put it in
 * the DataTypeMgr singleton keyed by id. Name, java type and database types are required, and an
 * element missing any of them is skipped. The custom file is read second and registration uses
 * put, so a custom entry with a basic type's id replaces it.
 */
package com.callaria.coredb.datatype;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.coredb.datatype.impl.SimpleDataType;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * 该类通过读取并解析本类所在包目录下basic_data_type.xml文件，完成基础数据类型的注册。
 * 也定义扩展数据类型的注册入口。
 * 
 */
public class DataTypeRegistry implements InitializingBean {
	private static final transient Log logger = LogFactory
			.getLog(DataTypeRegistry.class);
	
	/**
     * 基础数据类型注册XML文件的路径。
	 */
	private static final String basicRegistryFileLocation = "com/callaria/coredb/datatype/basic_data_type.xml";
	
	/**
     * 自定义数据类型注册XML文件的路径。
	 */
	private static final String customRegistryFileLocation = "coredb_custom_data_type.xml"; 
	
	/**
     * 注册CoreDB数据类型。
     * 
     * @param registryFileLocation 数据类型注册文件。
	 */
	public void registerDataTypes(Resource registryFileLocation) {
		Document doc = null;
		try {
			SAXReader reader = new SAXReader();
			// With both SAX features off, the parser does not fetch content referenced by external
			// entity declarations in the registry file. Any read or parse error becomes an
			// EnvironmentException naming the resource, which stops registration from that file.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = reader.read(registryFileLocation.getInputStream());
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.debug(e);
			throw new EnvironmentException(String.format("解析配置文件%s失败,无法注册数据类型。",
                    registryFileLocation));
		}

		// The XPath is absolute, so only dataType children of a dataTypes root are read; a file
		// with none registers nothing.
		List<Element> list = doc.selectNodes("/dataTypes/dataType");
		if (list == null || list.isEmpty()) {
			return;
		}

		Element ele = null;
		AbstractDataType dataType = null;
		for (Iterator<Element> it = list.iterator(); it.hasNext();) {
			// Order matters: parseDataTypeName assigns the id that parseValidateType and the final
			// registration key rely on. A failed required step skips the element before anything
			// is stored in DataTypeMgr.
			ele = it.next();
			// 解析外部扩展数据类型。
			parseExternalType(ele);
			
			// 解析数据类型类
			if ((dataType = parseDataTypeInstance(ele)) == null)
				continue;

			// 解析数据类型名称
			if (!parseDataTypeName(ele, dataType))
				continue;
			// 解析java类型
			if (!parseJavaType(ele, dataType))
				continue;
			// 解析数据库类型
			if (!parseDbType(ele, dataType))
				continue;
			// 解析关联模板
			parseTemplates(ele, dataType);
			// 解析关联校验器类型
			parseValidateType(ele, dataType);
			// 解析是否可以作为查询条件
			parseQueryCondition(ele, dataType);
			
			// 将注册的数据类型放入DataTypeMgr中，以便应用框架获取DataType信息。
			DataTypeMgr.getInstance().setDataType(dataType.getId(), dataType);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterPropertiesSet() throws Exception {
		// 加载基础数据类型注册文件
		registerDataTypes(new ClassPathResource(basicRegistryFileLocation));
		
		// 加载扩展数据类型注册文件
		Resource customRegistryFileResource = new ClassPathResource(customRegistryFileLocation);
		
		// 如果找不到扩展注册文件，只注册基础数据类型。
		try {
			// Opening and closing the stream only probes whether the custom file exists.
			// ClassPathResource throws an IOException when it is absent, and then only the basic
			// types stay registered.
			customRegistryFileResource.getInputStream().close();
        } catch (IOException e) {
            logger.warn(String.format("加载扩展数据类型注册文件失败，将只支持基础数据类型。错误：%s", e));
			logger.debug("堆栈：", e);
			return;
		}
		registerDataTypes(customRegistryFileResource);
	}
	
	/**
     * 解析数据类型是否可以作为查询条件。
	 * @param ele 解析目标节点。
     * @param dataType 解析对应的数据类型。
	 * @return 对应的XML节点。
	 */
	private Element parseQueryCondition(Element ele, AbstractDataType dataType){
		// Boolean.parseBoolean is true only for the text true in any letter case; any other text
		// gives false, and a missing element leaves the default false.
		Element queryCondition = ele.element("queryCondition");
		if (queryCondition != null) {
			dataType.setQueryCondition(Boolean.parseBoolean(queryCondition
					.getTextTrim()));
		}
		return queryCondition;
	}
	
	/**
     * 解析数据类型关联的校验器类型。
     * 
	 * @param ele
	 *            解析目标节点。
	 * @param dataType
	 *            解析对应的数据类型。
	 * @return 对应的XML节点。
	 */
	private Element parseValidateType(Element ele, AbstractDataType dataType){
		// The trimmed text is stored as is: a comma-separated list that
		// DataTypeMgr.getValidateType splits later.
		Element validateType = ele.element("validateType");
		if (validateType != null) {
			DataTypeMgr.getInstance().setValidateType(dataType.getId(),
					validateType.getTextTrim());
		}
		return validateType;
	}
	
	/**
     * 解析数据类型的模版配置.
	 * 
	 * @param ele
	 *            解析目标节点。
	 * @param dataType
	 *            解析对应的数据类型。
	 * @return 对应的XML节点。
	 */
	private List<Element> parseTemplates(Element ele, AbstractDataType dataType) {
		// The XPath is relative to the dataType element. Each template must carry kind and name
		// attributes, which are trimmed before storing.
		List<Element> templates = ele.selectNodes("templates/template");
		if (templates == null || templates.isEmpty())
			return templates;
		Element template = null;
		for (Iterator<Element> iterator = templates.iterator(); iterator.hasNext();) {
			template = iterator.next();
			dataType.addTemplate(template.attributeValue("kind").trim(),
					template.attributeValue("name").trim());
		}
		return templates;
	}
	
	/**
     * 解析外部扩展数据类型。
	 * 
     * @param ele 解析目标节点。
     * @return 是否解析成功。
	 */
	private boolean parseExternalType(Element ele){
		// Without an externalType element the method returns false; the caller continues with the
		// element either way.
		Element externalType = ele.element("externalType");
		if (externalType == null) {
			if (logger.isDebugEnabled())
                logger.debug(String.format("没有指定数据类型%s的外部实现类型。",
                        ele.attributeValue("id")));
			return false;
		}
		Class externalClass = null;
		com.callaria.cmdb.api.datatype.DataType externalDataType = null;
		// An empty class name counts as success without loading anything. Otherwise the class is
		// loaded, instantiated through its no-argument constructor and cast to
		// com.callaria.cmdb.api.datatype.DataType; any failure is logged and reported as false.
		String className = externalType.getTextTrim();
		if (StringUtils.isNotEmpty(className)) {
			try {
				externalClass = Class.forName(className);
				externalDataType = (com.callaria.cmdb.api.datatype.DataType)externalClass.newInstance();
			} catch (Exception e) {
                logger.warn(String.format("解析数据类型失败，类型[%s]。错误：%s",
                        ele.attributeValue("id"), e));
                logger.debug("堆栈：", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * 将配置文件中的Element转换为DataType的实现类对象。
	 * 
	 * @param ele
	 *            解析对象的Element。
	 * @return DataType的实现类对象。
	 */
	private AbstractDataType parseDataTypeInstance(Element ele) {
		// A missing or empty wrapImpl falls back to SimpleDataType. A named class must be
		// loadable, have a usable no-argument constructor and extend AbstractDataType; otherwise
		// null is returned and the element is skipped.
		Element wrapImpl = ele.element("wrapImpl");
		Class wrapClass = null;
		if (wrapImpl != null) {
			String className = wrapImpl.getTextTrim();
			if (StringUtils.isNotEmpty(className)) {
				try {
					wrapClass = Class.forName(className);
				} catch (ClassNotFoundException e) {
                    logger.warn(String.format("解析数据类型%s失败",
                            ele.attributeValue("id")));
					if (logger.isDebugEnabled())
						logger.debug(e);
					return null;
				}
			}
		}

		if (wrapClass == null)
			return new SimpleDataType();

		try {
			return (AbstractDataType) wrapClass.newInstance();
		} catch (Exception e) {
            logger.warn(String.format("解析数据类型%s失败", ele.attributeValue("id")));
			if (logger.isDebugEnabled())
				logger.debug(e);
			return null;
		}
	}

	/**
	 * 解析数据类型的名称。
	 * 
	 * @param ele
	 *            包括名称的Element。
	 * @param dataType
	 *            与Element对应的数据类型。
	 * @return 是否解析成功。
	 */
	private boolean parseDataTypeName(Element ele, AbstractDataType dataType) {
		// The id attribute is required and is set before the name check, so it is already assigned
		// even when a missing name causes a skip.
		dataType.setId(ele.attributeValue("id").trim());
		Element name = ele.element("name");
		if (name != null) {
			dataType.setName(name.getTextTrim());
			return true;
		}
		logger.error(String.format("没有设置数据类型%s的名称！",
				ele.attributeValue("id")));
		return false;
	}

	/**
	 * 解析java中对应的类型。
	 * 
	 * @param ele
	 *            包括java对应类型的Element。
	 * @param dataType
	 *            与Element对应的数据类型。
	 * @return 是否解析成功。
	 */
	private boolean parseJavaType(Element ele, AbstractDataType dataType) {
		// Only the presence of javaType is checked; its trimmed text, possibly empty, is stored.
		Element javaType = ele.element("javaType");
		if (javaType != null) {
			dataType.setJavaDataType(javaType.getTextTrim());
			return true;
		}
        logger.error(String.format("数据类型没有对应的java类型:%s！",
				ele.attributeValue("id")));
		return false;
	}

	/**
	 * 解析数据库中对应的类型。
	 * 
	 * @param ele
	 *            包括数据库对应类型的Element。
	 * @param dataType
	 *            与Element对应的数据类型。
	 * @return 是否解析成功。
	 */
	private boolean parseDbType(Element ele, AbstractDataType dataType) {
		// Each dbType needs db and type attributes; a repeated db value overwrites the earlier
		// type through addDbDataType.
		List<Element> dbTypes = ele.selectNodes("dbTypes/dbType");
		if (dbTypes == null || dbTypes.isEmpty()) {
			logger.error("数据类型没有对应的数据库类型！");
			return false;
		}
		Element dbType = null;
		for (Iterator<Element> iterator = dbTypes.iterator(); iterator.hasNext();) {
			dbType = iterator.next();
			dataType.addDbDataType(dbType.attributeValue("db").trim(), dbType
					.attributeValue("type").trim());
		}
		return true;
	}
}
