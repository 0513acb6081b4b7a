/*
 * Holds one mapping entry that ties a model unit class name to a CoreDB object class name, an
 * element name, an optional upgrade handler class name, an attribute map and an optional
 * key-attribute expression. ModelMappingRegistry scans lists of these entries. The five-argument
 * constructor leaves the key expression null, which getKeyAttrs turns into the default key "id".
 */
package com.callaria.coredb.model;

import java.util.Map;

/**
 * 实现CoreDB对象与模型对象的转换
 * modelUnitUpgradeHandlerClassName:模型对象升级处理器类名。如果没有升级需求，可以填null
 * ModelUnit:模型对象类
 * CoreDBObject:CoreDB对象类
 * attrMapping中：key为CoreDB对象的属性名，value为模型对象属性名
 */
public class ModelMapping {
	private String modelUnitClassName;
	private String coredbObjectClassName;
	private String elementName;
	private String modelUnitUpgradeHandlerClassName;
	private Map<String,String> attrMapping;
	/**
	 * Raw expression text, parsed only when getKeyAttrs is called.
	 */
	private String keyAttrs;
	public ModelMapping(String modelUnitClassName,String coredbObjectClassName,String elementName,String modelUnitUpgradeHandlerClassName,Map<String,String> attrMapping){
		this.modelUnitClassName=modelUnitClassName;
		this.coredbObjectClassName=coredbObjectClassName;
		this.elementName=elementName;
		this.modelUnitUpgradeHandlerClassName=modelUnitUpgradeHandlerClassName;
		this.attrMapping=attrMapping;
	}
	public ModelMapping(String modelUnitClassName,String coredbObjectClassName,String elementName,String modelUnitUpgradeHandlerClassName,Map<String,String> attrMapping,String keyAttrs){
		this(modelUnitClassName, coredbObjectClassName, elementName, modelUnitUpgradeHandlerClassName, attrMapping);
		this.keyAttrs=keyAttrs;
	}

	public String getModelUnitClassName() {
		return modelUnitClassName;
	}
	public String getCoredbObjectClassName() {
		return coredbObjectClassName;
	}
	public String getElementName() {
		return elementName;
	}
	public String getModelUnitUpgradeHandlerClassName() {
		return modelUnitUpgradeHandlerClassName;
	}
	public Map<String, String> getAttrMapping() {
		return attrMapping;
	}

	/**
	 * A new KeyAttrs is parsed on each call; for example "a||b" yields names a and b with OR
	 * relation, and a null expression yields the single name "id".
	 */
	public KeyAttrs getKeyAttrs(){
		if(keyAttrs==null){
			return new KeyAttrs("id");
		}else{
			return new KeyAttrs(keyAttrs);
		}
	}

	
	
}
