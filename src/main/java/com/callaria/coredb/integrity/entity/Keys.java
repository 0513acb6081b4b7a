/*
 * Holds the key rule of one template: the attributes or relationship types that together locate a
 * configuration item, and the subset that may be empty. decode reads the attrs and nulls
 * attributes of a keys element. decodeKeys resolves each comma-separated entry first as an
 * attribute of the template, then as a relationship type. It throws ObjectNotFoundException when
 * neither matches. Nullability lookups ignore case.
 */
package com.callaria.coredb.integrity.entity;

import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.coredb.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * 配置项主键列表
 * <p>参阅类Key</p>
 *
 */
public class Keys {
	private String templetCode;
	private Key[] attrs;
	private Key[] nulls;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(100);

		sb.append("配置项唯一定位规则[类：").append(templetCode).append(" 属性：");
		if (this.attrs != null) {
			boolean first = true;
			for (Key key : this.attrs) {
				if (!first)
					sb.append(", ");
				sb.append(key.getCode());
				first = false;
			}
		}
		sb.append(" 允许空：");
		if (this.attrs != null) {
			boolean first = true;
			for (Key key : this.nulls) {
				if (!first)
					sb.append(", ");
				sb.append(key.getCode());
				first = false;
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String getTempletCode() {
		return templetCode;
	}

	public Key[] getAttrs() {
		return attrs;
	}

	public Key[] getNulls() {
		return nulls;
	}

	/**
	 * 检查是否属性可为空
	 */
	public boolean isAttrNullable(String code) {
		// A null list means no key attribute may be empty. decode itself always stores an array.
		if (this.nulls == null)
			return false;
		for (Key t : this.nulls) {
			if (t.getCode().equalsIgnoreCase(code))
				return true;
		}

		return false;
	}
	
	/**
	 * 检查是否属性有部分可为空
	 */
	public boolean isAttrNullable() {
		// Returns true when at least one key may be empty.
		if (this.nulls != null && this.nulls.length > 0)
			return true;

		return false;
	}


	/**
	 * [start of parsing example]
	 * 1	<capture>
	 * 2		<keyrule type="templet" code="AM_WinHost">
	 * 3			<keys attrs="AM_DEVICE_IP, AM_HOST_NAME" nulls="AM_HOST_NAME" />
	 * 4		<keyrule>
	 *
	 * 5		<keyrule type="templet" code="AM_SRM_IPSAN">
	 * 6			<keys attrs="IP_SAN_IP_ADDRESS, IP_SAN_STORAGE_ARRAY_NAME" nulls="IP_SAN_STORAGE_ARRAY_NAME" />
	 * 7		<keyrule>
	 * 8	</capture>
	 * [end of parsing example]
	 */
	public static Keys decode(CMDBModelService modelService, Template templet, Element root) {
		Keys keys = new Keys();

		keys.templetCode = templet.getCode();
		// attrs is required. nulls is optional: DOM getAttribute returns "" when it is absent, and
		// decodeKeys turns that into an empty array.
		String attrsText = XMLUtil.checkAttrString(root, "attrs");
		AttributeSet attrDefines = new AttributeSet(modelService.getAttributeByTemplateId(templet.getId()));
		// Relationship types are fetched once and shared by both decodeKeys calls.
		RelationshipType[] relationshipDefines = modelService.getRelationshipTypeByTemplate(templet.getCode(), null);

		keys.attrs = decodeKeys(modelService, templet, attrDefines, relationshipDefines, attrsText);

		String nullsText = root.getAttribute("nulls");

		keys.nulls = decodeKeys(modelService, templet, attrDefines, relationshipDefines, nullsText);
		

		return keys;
	}

	private static Key[] decodeKeys(CMDBModelService modelService, Template templet, AttributeSet attrDefines,
			RelationshipType[] relationshipDefines, String attrs) {

		// Empty input yields an empty array rather than null.
		if (attrs == null || attrs.length() == 0)
			return new Key[0];

		String[] items = attrs.split(",");
		Key[] result = new Key[items.length];
		for (int i = 0; i < items.length; i++) {
			// Entries are trimmed, so "A, B" resolves both codes.
			String item = items[i].trim();
			// Attributes are checked first. A code that names both an attribute and a relationship
			// type resolves as the attribute.
			Attribute attr = attrDefines.getByCode(item);
			if (attr == null) {
				// 不是本类属性，是否是关系类型
				if (relationshipDefines != null) {
					String relationshipTypeCode = item;
					String destTemplateCode = "Object";
					// An entry splits at its first dot. For example, "RUNS_ON.AM_Host" gives
					// relationship type RUNS_ON with target AM_Host, while a bare "RUNS_ON"
					// targets Object.
					int pos = item.indexOf(".");
					if (pos >= 0) {
						relationshipTypeCode = item.substring(0, pos);
						destTemplateCode = item.substring(pos + 1);
					}

					// The target template is checked before any relationship type is matched, so
					// an unknown target throws template-not-found even if the type exists.
					Template destTemplate = modelService.getTemplateByCode(destTemplateCode);
					if (destTemplate == null)
						throw ObjectNotFoundException.createTemplateNotFound(destTemplateCode);
					
					for (RelationshipType relationshipType : relationshipDefines) {
						if (relationshipType.getCode().equalsIgnoreCase(relationshipTypeCode)) {
							// The model's own spelling of the codes is stored, not the
							// configuration text.
							result[i] = Key.createRelationshipKey(relationshipType.getCode(), destTemplate.getCode());
							break;
						}
					}
					
					if (result[i] != null)
						continue;
				}

				// Reached when the entry is not an attribute, no relationship type matched, or the
				// template has no relationship definitions.
				throw ObjectNotFoundException.createAttributeNotFound(templet.getCode() + "." + item);
			} else
				result[i] = Key.createAttrKey(attr.getCode());
		}
		
		return result;
	}

}
