/*
 * Represents one audit rule built from a rule element of the template configuration. It holds an
 * audit flag, a history-version flag, the template code, optional attribute codes, and the mode
 * for auditing newly created cascade objects. decode reads the element's attributes, checks
 * through the model service that each listed attribute exists on the template, and builds the
 * item. A null attribute list marks the default rule. defaultPolicyItem is a ready-made default
 * for the Object template with audit and history turned on and cascade auditing off.
 */
package com.callaria.coredb.integrity.entity;

import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.util.XMLUtil;
import com.callaria.pmdb.api.error.ObjectNotFoundException;

import org.w3c.dom.Element;

/**
 * 审计策略项
 * <p>
 * 配置文件中的一个规则项</p>
 */
public class AuditPolicyItem {
	private boolean audit = true;
	private boolean historyVersion = true;
	private String templetCode;
	private String[] attrCodes;
	/**
	 * 级联对象采取方式
	 */
	private String cascadeAuditType = AuditPolicy.CASCADE_AUDIT_NEW_NONE;

	public AuditPolicyItem(String audit, String historyVersion, String cascadeAuditType, String TempletCode, String[] attrCodes) {
		// Only a case-insensitive "yes" turns a flag on. Null, "no" or any other text turns it
		// off, which overrides the field initializers.
		this.audit = "yes".equalsIgnoreCase(audit);
		this.historyVersion = "yes".equalsIgnoreCase(historyVersion);
		this.templetCode = TempletCode;
		this.attrCodes = attrCodes;
		// A null type keeps the new-none default. Other values are lowercased here; values passed
		// to setCascadeAuditType are stored exactly as given.
		if (cascadeAuditType != null)
			this.cascadeAuditType = cascadeAuditType.toLowerCase();

	}

	/** 是否审计 */
	public boolean isAudit() {
		return audit;
	}

	public boolean isHistoryVersion() {
		return historyVersion;
	}

	/** 指定模板以下的子类适用本规则 */
	public String getTempletCode() {
		return templetCode;
	}

	/** 指定的属性，为空时表示默认规则 */
	public String[] getAttrCodes() {
		return attrCodes;
	}

	public boolean isCascadeAuditNew() {
		// This is a substring test on the stored type. Any type containing "new-audit" counts, for
		// example "NEW-AUDIT" once the constructor has lowercased it.
		if (this.cascadeAuditType.indexOf(AuditPolicy.CASCADE_AUDIT_NEW_AUDIT.toLowerCase()) > -1)
			return true;
		return false;
	}

	public String getCascadeAuditType() {
		return cascadeAuditType;
	}

	public void setCascadeAuditType(String cascadeAuditType) {
		this.cascadeAuditType = cascadeAuditType;
	}

	/**
	 * 配置样例：
	 * 1	<templet code="AM_LinuxHost" audit="yes" history="no" instSelect="group" publish="yes">		
	 * 2		<groups>
	 * 3			<group code="kdf3"/>
	 * 4			<group code="table1"/>
	 * 5		</groups>
	 * 6		<attrs>
	 * 7			<attr name="LINUX_VER"/>		
	 * 8		</attrs>
	 * 9		<rules>	
	 * 10			<rule audit="yes" historyVersion="no"  attrs="LINUX_VER">		
	 * 11				<perf>	
	 * 12					<group id="KAFKA_CPU">	
	 * 13						<criteria indictorcode="indictor1" critical="10" warn="20" time="10M" id="1"/>
	 * 14						<criteria indictorcode="indictor2" critical="10" warn="20" time="10M" id="2"/>
	 * 15					</group>
	 * 16				</perf>
	 * 17				<perfScriptNames>
	 * 18					<perfScriptName>script1</perfScriptName>
	 * 19				</perfScriptNames>
	 * 20			</rule>
	 * 21		</rules>
	 * 22	</templet>
	 */
	public static AuditPolicyItem decode(CMDBModelService modelService,
			Template t, Element e) {
		String audit = XMLUtil.checkAttrString(e, "audit");
		String historyVersion = XMLUtil.checkAttrString(e, "historyVersion");
		String[] attrs = checkAttrCode(modelService, t, e);
		// DOM getAttribute returns an empty string for a missing attribute, so both null and ""
		// fall back to the new-none default.
		String casscadeAuditType = e.getAttribute("cascadeAuditType");
		if (casscadeAuditType == null || "".equals(casscadeAuditType))
			return new AuditPolicyItem(audit, historyVersion, null,
					t.getCode(), attrs);
		else
			return new AuditPolicyItem(audit, historyVersion, casscadeAuditType,
					t.getCode(), attrs);

	}

	private static String[] checkAttrCode(CMDBModelService modelService,
			Template t, Element e) {
		String temp = e.getAttribute("attrs");
		// A missing or empty attrs attribute yields null, which makes the item the default rule.
		if (temp == null || "".equals(temp))
			return null;
		// Codes are split on commas without trimming, so each piece is looked up exactly as
		// written.
		String[] attrs = temp.split(",");
		for (int i = 0; i < attrs.length; i++) {
			Attribute attr = modelService.getAttributeByCode(t.getCode(),
					attrs[i]);
			// The first code not found on the template stops decoding with
			// ObjectNotFoundException.
			if (attr == null)
				throw new ObjectNotFoundException("属性", t.getCode() + "."
						+ attrs[i]);
		}
		return attrs;
	}

	public static AuditPolicyItem defaultPolicyItem = new AuditPolicyItem(
			"yes", "yes", AuditPolicy.CASCADE_AUDIT_NEW_NONE, "Object",
			null);
}
