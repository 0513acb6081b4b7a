/*
 * Controls collection for one source system. It records whether capture is allowed, plus include
 * and exclude lists of attribute codes, performance groups and state codes. decode reads a control
 * element and converts each include or exclude child through Util according to its type, rejecting
 * unknown types. The inclusion checks apply exclusion first, then treat a missing or empty include
 * list as allowing everything. merge combines the lists of another control into this one. isEmpty
 * reports whether an allowing control has no lists at all.
 */
package com.callaria.coredb.integrity.entity;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.Util;
import com.callaria.coredb.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * CI控制策略
 * <p>控制可被采集的属性、性能组及状态</p>
 *
 */
public class Control {
	public static final String TYPE_ATTR = "attr";
	public static final String TYPE_PERF_GROUP = "perfGroup";
	public static final String TYPE_STATE = "state";
	 /** 来源系统 */
	private String source;
	/** 是否允许 */
	private boolean allow = true;
	private String[] includeAttrs;
	private String[] excludeAttrs;
	private String[] includePerfGroups;
	private String[] excludePerfGroups;
	private int[] includeStates;
	private int[] excludeStates;
	
	public String getSource() {
		return source;
	}
	
	public boolean isAllow() {
		return allow;
	}
	
	public boolean isAttrIncluded(String attr) {
		// Exclusion wins over inclusion. For example, with excludeAttrs [LINUX_VER] and no
		// includeAttrs, LINUX_VER gives false and ISO_VER gives true.
		if (Util.isContains(excludeAttrs, attr))
			return false;
		if (includeAttrs == null || includeAttrs.length==0)
			return true;
		return Util.isContains(includeAttrs, attr);
	}
	
	public boolean isPerfGroupIncluded(String group) {
		if (Util.isContains(excludePerfGroups, group))
			return false;
		if (includePerfGroups == null || includePerfGroups.length==0)
			return true;
		return Util.isContains(includePerfGroups, group);
	}
	
	/**
	 * States follow the same rule. With exclude {1,2} and include {3}, state 1 gives false, state
	 * 3 gives true, and state 4 gives false because it is not in the non-empty include list.
	 */
	public boolean isStateIncluded(int state) {
		if (Util.isContains(excludeStates, state))
			return false;
		if (includeStates == null || includeStates.length==0)
			return true;
		return Util.isContains(includeStates, state);		
	}
	
	/**
	 * [start of parsing example]
	 * <capture>
		<control srcsys="*" allow="true">
			<exclude type="attr" codes="LINUX_VER,ISO_VER"/>
			<exclude type="perfGroup" codes="KAFKA_CPU_RATE"/>
			<exclude type="state" codes="1,2"/>
			<include type="attr" codes="PHYSICAL_MEM_ALLOTTED"/>
			<include type="perfGroup" codes="KAFKA_CPU_INDEX"/>
			<include type="state" codes="3"/>
		</control>
		<control srcsys="BAC" allow="false">
			<exclude type="attr" codes="VSAN_INFO"/>
		</control>
		</capture> 
	 * [end of parsing example]
	 */
	public static Control decode(CMDBModelService modelService, IndictorFacade indictorFacade, Template templet, Element root) {
		Control control = new Control();
	
		control.source = XMLUtil.checkAttrString(root, "srcsys");
		// When the allow attribute is absent, capture is allowed.
		control.allow = XMLUtil.getAttrBoolean(root, "allow", true);
		AttributeSet attrDefines = new AttributeSet(modelService.getAttributeByTemplateId(templet.getId()));
		
		for (Element element : XMLUtil.getElements(root, "include")) {
			String type = XMLUtil.checkAttrString(element, "type");
			String codes = XMLUtil.checkAttrString(element, "codes");
			// The type is matched ignoring case. A second include of the same type replaces the
			// earlier list instead of adding to it.
			if (type.equalsIgnoreCase(TYPE_ATTR)) 
				control.includeAttrs = Util.decodeAttrs(templet, attrDefines, codes);
			else if (type.equalsIgnoreCase(TYPE_PERF_GROUP))
				control.includePerfGroups = Util.decodePerfGroups(indictorFacade, codes);
			else if (type.equalsIgnoreCase(TYPE_STATE))
				control.includeStates = Util.decodeStates(indictorFacade, codes);
			else
				throw new EnvironmentException(String.format("未知类型[%s]", type));
		}
		// Excludes are decoded the same way as includes and stored in separate fields. A code may
		// therefore appear in both, and exclusion then decides.
		for (Element element : XMLUtil.getElements(root, "exclude")) {
			String type = XMLUtil.checkAttrString(element, "type");
			String codes = XMLUtil.checkAttrString(element, "codes");
			if (type.equalsIgnoreCase(TYPE_ATTR))
				control.excludeAttrs = Util.decodeAttrs(templet, attrDefines, codes);
			else if (type.equalsIgnoreCase(TYPE_PERF_GROUP))
				control.excludePerfGroups = Util.decodePerfGroups(indictorFacade, codes);
			else if (type.equalsIgnoreCase(TYPE_STATE))
				control.excludeStates = Util.decodeStates(indictorFacade, codes);
			else
				throw new EnvironmentException(String.format("未知类型[%s]", type));
		}
		
		return control;
	}

	public boolean matchSource(String source) {
		return Util.matchString(this.source, source);
	}

	public void setAllow(boolean value) {
		this.allow = value;
	}

	public void merge(Control another) {
		// Each list is combined with its counterpart through Util.merge. The allow flag and source
		// of this control are left unchanged.
		this.includeAttrs = Util.merge(this.includeAttrs, another.includeAttrs);		
		this.includePerfGroups = Util.merge(this.includePerfGroups, another.includePerfGroups);		
		this.includeStates = Util.merge(this.includeStates, another.includeStates);
		this.excludeAttrs = Util.merge(this.excludeAttrs, another.excludeAttrs);		
		this.excludePerfGroups = Util.merge(this.excludePerfGroups, another.excludePerfGroups);		
		this.excludeStates = Util.merge(this.excludeStates, another.excludeStates);
	}

	public boolean isEmpty() {
		// A control that disallows capture is never empty, because it still blocks its source.
		if (!isAllow())
			return false;
		if (Util.isEmpty(this.includeAttrs) && Util.isEmpty(this.includePerfGroups) && Util.isEmpty(this.includeStates)
				&& Util.isEmpty(this.excludeAttrs) && Util.isEmpty(this.excludePerfGroups) && Util.isEmpty(this.excludeStates))
			return true;
		return false;
	}

	public boolean isPerfGroupIdIncluded(String groupId) {
		return false;
	}
}
