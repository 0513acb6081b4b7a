/*
 * Describes one form field bound to a business attribute code and renders it as HTML. XML
 * persistence goes through addXmlAttrs and resolveAttrs under the Component tag, which is
 * registered in the shared tag map when the class loads. Rendering takes the single
 * templet-id-to-Instance entry from the Render and reads this field's value from the instance. It
 * then clones the templet's attribute, raises its read-only and required flags, adds validation
 * rules and lets the attribute's data type emit the HTML. The label title uses a per-thread
 * template id set with putBizId.
 */
package com.callaria.coredb.support.dynaform.model;

import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.support.dynaform.Render;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * <b>功能描述：</b> 代表一个界面上的组件（如一个文本框、一个文件上传按钮等）<br>
 */
public class Component extends Viewable {
	private static final String XML_TAG="Component";
	static{
		XML_TAG_CLASS.put(XML_TAG,Component.class);
	}
	/** 只读，不可编辑 */
	public static final String DISPLAYTYPE_READONLY = "readonly";
	/** 可编辑但非必填 */
	public static final String DISPLAYTYPE_OPTIONAL = "opitonal";
	/** 可编辑且必填 */
	public static final String DISPLAYTYPE_REQUIRED = "required";
	/** 隐藏不显示 */
	public static final String DISPLAYTYPE_HIDDEN = "hidden";
	
	private String bizFieldId; //所对应的业务字段编码
	private String label; //标签（显示名）
	/**
	 * Null means optional through getDisplayType, but the raw null is what gets serialized, so no
	 * displayType attribute is written.
	 */
	private String displayType; 
	private String readonly;
	private boolean hideLabel = false;
	
	public boolean getHideLabel() {
		return hideLabel;
	}
	public void setHideLabel(boolean hideLabel) {
		this.hideLabel = hideLabel;
	}
	
	public Component() {
	}
	
	public Component(String label) {
		this(label, null, null);
	}
	
	public Component(String label, String attributeCode, String displayType) {
		this.label = label;
		this.bizFieldId = attributeCode;
		this.displayType = displayType;
	}
	
	public String getBizFieldId() {
		return bizFieldId;
	}
	public void setBizFieldId(String attributeCode) {
		this.bizFieldId = attributeCode;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * Falls back to label when there is no field code, no template id on this thread, no attribute
	 * set, no matching attribute or an empty description; otherwise the CMDB description wins.
	 */
	public String getLabelTitle(){
		if(this.bizFieldId == null || Component.getBizId() == null)
			return this.label;
		else {
			AttributeSet attrSet = CMDBModelClient.getDefault().getAttributeSetByTemplateId(getBizId());
			if(attrSet == null)
				return this.label;
			Attribute attr = attrSet.getByCode(this.bizFieldId);
			return (attr == null || StringUtils.isEmpty(attr.getDescr()))?this.label:attr.getDescr();
		}
	}
	public String getDisplayType() {
		if (this.displayType == null) {
			return DISPLAYTYPE_OPTIONAL;
		}
		return displayType;
	}
	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}
	
	public boolean isLabelHidden(){
		return true;
	}
	
	public String getReadonly() {
		return readonly;
	}
	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}
	/**
	 * Null fields are skipped by addAttr, so they are absent from the XML and read back as null;
	 * hideLabel is always written as 1 or 0.
	 */
	@Override
	protected void addXmlAttrs(Element ele) {
		super.addXmlAttrs(ele);
		addAttr(ele,"label",label);
		addAttr(ele,"bizFieldId",bizFieldId);
		addAttr(ele,"displayType",displayType);
		addAttr(ele,"readonly",readonly);
		addAttr(ele,"hideLabel",hideLabel?"1":"0");
	}
	@Override
	protected void resolveAttrs(Element ele) {
		super.resolveAttrs(ele);
		label=ele.attributeValue("label");
		bizFieldId=ele.attributeValue("bizFieldId");
		displayType=ele.attributeValue("displayType");
		readonly=ele.attributeValue("readonly");
		hideLabel="1".equals(ele.attributeValue("hideLabel"));
	}
	/**
	 * includeThis is ignored: a component always adds its own element, with no children.
	 */
	public void toXml(Element ele,boolean includeThis) {
		Element e=ele.addElement(XML_TAG);
		addXmlAttrs(e);
	}
	
	public String rendContent(Render render) {
		Object fieldValue = getFieldValue(render);
		
		return rendContent(render, fieldValue);
	}
	
	/**
	 * Yields the entry only when the value map holds exactly one; an empty map or several entries
	 * give null, which rendContent reports as a missing configuration.
	 */
	private Entry getValueEntry(Render render){
		Map values = render.getValues();
		if (values != null && values.size() == 1) {
			Entry entry = (Entry) values.entrySet().iterator().next();
			return entry;
		}
		return null;
	}
	
	protected Object getFieldValue(Render render){
		Entry entry = getValueEntry(render);
		if (entry == null){
			return null;
		}
		
		Instance instance = (Instance) entry.getValue();
		if (instance == null) {
			return null;
		}
		AttributeValue dataValue = instance.getAttributeValue(this.bizFieldId);
		if (dataValue != null && dataValue.getDataValue() != null) {
			return dataValue.getDataValue().getValue();
		}
		return null;
	}
	
	public String rendContent(Render render, Object fieldValue) {
		Entry entry = getValueEntry(render);
		if (entry == null){
			return "找不到表单相关配置项类型";
		}
		
		// Lookup failures are returned as display text instead of thrown, so the form still
		// renders with a message in this field's place.
		String templetId = (String) entry.getKey();
		Templet templet = CoreDBFactory.getInstance().getTempletFacade().loadTemplet(templetId);
		if (templet == null) {
			return "无法加载配置项类型："+templetId;
		}
		
		com.callaria.coredb.entity.Attribute templetAttribute = templet.getAttribute(this.bizFieldId);
		if(templetAttribute == null) {
			return "*字段"+this.bizFieldId+"已被删除!";
		}
		// Cloning keeps the flag changes below off the templet's own attribute.
		com.callaria.coredb.entity.Attribute attribute = (com.callaria.coredb.entity.Attribute) templetAttribute.clone();
		// 浅克隆共用了缓存的参数Map，重置后按本克隆的只读、必填重新生成
		attribute.setParams(attribute.getParams());
		// 呈现模式3为只读呈现
		attribute.setReadonly((render.getRenderMode() == Render.RENDERTYPE_VIEW) ? true : DISPLAYTYPE_READONLY.equals(displayType) ? true : templetAttribute.isReadonly() ? true : false);
		// Both flags can only be raised: read-only holds in view mode, for the readonly display
		// type or when the templet attribute is read-only; required holds for the required display
		// type or when the attribute already requires it.
		attribute.setRequired(DISPLAYTYPE_REQUIRED.equals(displayType) ? true : attribute.isRequired() ? true : false);

		try {
			Map params = attribute.getParamsMap();
			Map validate = (Map) params.get("validate");
			// A validate map is created and stored in params when absent, so the data type always
			// finds one.
			if (validate == null) {
				validate = new HashMap();
				params.put("validate", validate);
			}
			if (attribute.isRequired()){
				String dataType = (String)validate.get("dataType");
				String msg = (String)validate.get("msg");
				// Required prepends a Require rule; for a field named Age with dataType Number and
				// msg bad, the result is Require|Number and Age必须填写|bad.
				if (StringUtils.isEmpty(dataType)){
					dataType = "Require";
					msg = attribute.getName() + "必须填写";
				} else {
					dataType = "Require|" + dataType;
					msg = attribute.getName() + "必须填写|" + msg;
				}
				validate.put("dataType", dataType);
				validate.put("msg", msg);
				validate.put("require", "true");
			}else{
				validate.put("require", "false");
			}

			Map opModel = render.getOptionalValues();
			// Optional values for this field switch rendering to the optional-values mode, with
			// those values in place of the instance value.
			if (opModel == null || opModel.isEmpty() || opModel.get(bizFieldId) == null) {
				return attribute.getDataType().parseHtmlStr(render.getRenderMode(), params, fieldValue);
			}
			params.put("optionalValue", "true");
			return attribute.getDataType().parseHtmlStr(Render.RENDERTYPE_OPTIONALVALUES, params, opModel.get(bizFieldId));

		} catch (Exception e) {
			// Any failure is rethrown unchecked with the field code so the broken field can be
			// found.
			throw new RuntimeException(bizFieldId + "字段呈现发生错误！", e);
		}
	}
	/**
	 * Holds the template id per thread; putBizId must run before getLabelTitle on the same thread,
	 * and clearBizId afterwards so pooled threads do not carry it into later work.
	 */
	private static final ThreadLocal<String> templateId = new ThreadLocal<String>();
	
	public static void putBizId(String id) {
		templateId.set(id);
	}
	
	public static void clearBizId() {
		templateId.remove();
	}
	
	public static String getBizId() {
		return templateId.get();
	}
}
