/*
 * Turns one rule element of configuration XML into an object-management rule for a resource class,
 * and answers lookups on it. decode reads the clzcode attribute and resolves it to a template
 * through the model service. It then hands that template to the decoders for the keys, control,
 * autofill and auditPolicy child elements. Afterwards getControl and getAutoFill scan the decoded
 * arrays in document order and return the first entry whose source matches, or null.
 */
package com.callaria.coredb.integrity.entity;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * 对象管理规则
 */
public class Rule {
	private static final Log logger = LogFactory.getLog(Rule.class);

	// 规则对应的资源分类
	private String classCode;

	/**
	 * Uniqueness rule taken from the first keys element, or null when the XML has none.
	 */
	private Keys keys;

	/**
	 * Once decode returns, this is an array in document order, possibly empty but not null.
	 */
	private Control[] controls;
	
	private AutoFill[] autoFills;
	
	/**
	 * Null when no auditPolicy element exists, until setAuditPloicy replaces it.
	 */
	private AuditPolicy auditPloicy;

	/**
	 * 根据XML解析出资源规则
	 * 
	 * @param element
	 *            XML结点
	 * @return 解析的资源规则
	 */
	public static Rule decode(CMDBModelService modelService, IndictorFacade indictorFacade, Element element) {
		Rule rule = new Rule();
		rule.classCode = XMLUtil.checkAttrString(element, "clzcode");
		// Every child decoder needs this template, so an unknown class code fails with
		// EnvironmentException before any child element is read.
		Template templet = modelService.getTemplateByCode(rule.classCode);
		if (templet == null)
			throw new EnvironmentException(String.format("资源类[%s]未定义", rule.classCode));

		Element[] eles = XMLUtil.getElements(element, "keys");
		if (eles == null || eles.length == 0)
			rule.keys = null;
		else {
			rule.keys = Keys.decode(modelService, templet, eles[0]);
			// Only the first keys element is decoded; any further ones are logged and skipped.
			if (eles.length > 1)
				logger.warn(String.format("资源类[%s]配置了1条以上的keys，将忽略，只有第1条有效", rule.classCode));
		}

		List<Control> controlList = new ArrayList<Control>();
		eles = XMLUtil.getElements(element, "control");
		for (Element ele : eles) {
			controlList.add(Control.decode(modelService, indictorFacade, templet, ele));
		}
		rule.controls = controlList.toArray(new Control[] {});
		
		List<AutoFill> autoFillList = new ArrayList<AutoFill>();
		eles = XMLUtil.getElements(element, "autofill");
		for (Element ele : eles) {
			autoFillList.add(AutoFill.decode(modelService, templet, ele));
		}
		rule.autoFills = autoFillList.toArray(new AutoFill[] {});
		
		eles = XMLUtil.getElements(element, "auditPolicy");
		// All auditPolicy elements merge into one AuditPolicy; with none, the field keeps its
		// previous value, which is null on a new rule.
		if(eles.length > 0){
			List<AuditPolicyItem> auditPolicyItemList = new ArrayList<AuditPolicyItem>();
			for (Element ele : eles) {
				auditPolicyItemList.add(AuditPolicyItem.decode(modelService, templet, ele));
			}
			rule.auditPloicy = new AuditPolicy(auditPolicyItemList.toArray(new AuditPolicyItem[] {}));
		}

		return rule;
	}

	/**
	 * 返回资源分类编码
	 * 
	 * @return 资源分类编码
	 */
	public String getTempletCode() {
		return classCode;
	}

	/**
	 * 返回资源控制策略数组
	 * 
	 * @return 资源控制策略数组
	 */
	public Control[] getControls() {
		return controls;
	}
	
	/**
	 * 返回资源自动填充策略数组
	 * 
	 * @return 资源自动填充策略数组
	 */
	public AutoFill[] getAutoFills() {
		return autoFills;
	}

	/**
	 * 返回资源的唯一性规则
	 * 
	 * @return 资源的唯一性规则，如果未配置则返回null
	 */
	public Keys getKeys() {
		return keys;
	}
	
	/**
	 * 获取审计策略
	 */
	public AuditPolicy getAuditPloicy() {
		return auditPloicy;
	}

	/**
	 * 设置审计策略
	 * @param auditPloicy
	 */
	public void setAuditPloicy(AuditPolicy auditPloicy) {
		this.auditPloicy = auditPloicy;
	}
	
	/**
	 * 查找指定来源字段的自动填充策略
	 * 
	 * @param source
	 *            自动填充的源字段
	 * @return 自动填充策略，如果不存在则返回空
	 */
	public AutoFill getAutoFill(String source) {
		if (autoFills == null)
			return null;
		else {
			// First match wins: if two autofill entries share a source, the one earlier in the XML
			// is returned.
			for (AutoFill autoFill : autoFills)
				if (autoFill.matchSource(source))
					return autoFill;
			return null;
		}
	}

	/**
	 * 查找指定来源字段的控制策略
	 * 
	 * @param source
	 *            控制的源字段
	 * @return 控制策略，如果不存在则返回空
	 */
	public Control getControl(String source) {
		if (controls == null)
			return null;
		else {
			// Same first-match rule as getAutoFill, applied to the control entries.
			for (Control control : controls)
				if (control.matchSource(source))
					return control;
			return null;
		}
	}
}
