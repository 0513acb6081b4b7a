/*
 * Holds one raw value of an attribute for an owning instance and converts it to display text or a
 * typed target value using the attribute's data type and parameter map. The attribute is kept as
 * an object, by id, or both, and getAttribute loads it through the template facade when only the
 * id is set. The parsed target value is cached until setValue replaces the raw value.
 */
package com.callaria.coredb.entity.impl;

import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.DataValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.logic.CoreDBFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataValueImpl implements DataValue {
	private Object value;
	/**
	 * Cache for getTargetValue; null means not yet parsed.
	 */
	private Object targetValue;
	private Attribute attr;
	private String attrId;
	private Instance owner;

	public DataValueImpl() {
	}

	public DataValueImpl(Attribute attribute, Object value) {
		this.attr = attribute;
		this.value = value;
		if (attr != null)
			this.attrId = attr.getId();
	}

	public Instance getOwner() {
		return owner;
	}

	@Override
	public void setOwner(Instance instance) {
		this.owner = instance;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
		this.targetValue = null;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String getDisplayValue(boolean isReal) {
		// A null value shows as empty text, a missing attribute falls back to toString, and an
		// attribute without a data type shows as empty.
		if (value == null)
			return "";
		Attribute attr = getAttribute();
		if (attr == null)
			return value.toString();
		DataType dt = attr.getDataType();
		if (dt == null)
			return "";
		// Copies the attribute's cached map so adding the "isReal" flag does not change the map
		// shared with other callers.
		Map<String, Object> params = new HashMap<String, Object>();
		params.putAll(attr.getParamsMap());
		params.put("isReal", isReal);
		return dt.parseDisplayValue(params, value);
	}

	@Override
	public String getDisplayValue() {
		return getDisplayValue(false);
	}

	@Override
	public Object getTargetValue() {
		// The target value is parsed once and cached; setValue clears it so a later value
		// change is parsed again.
		if (targetValue == null) {
			Attribute attr = getAttribute();
			if (attr != null) {
				// A null value returns null without parsing; with no attribute, targetValue stays
				// null and null is returned.
				if (value == null)
					return null;
				DataType dt = attr.getDataType();
				try {
					targetValue = dt.parseTargetValue(attr.getParamsMap(), value);
				} catch (Exception e) {
					// Parse failures are rethrown unchecked; since a null result is not cached, a
					// later call parses again.
					throw new RuntimeException("获取数据的目标值错误", e);
				}
			}
		}
		return targetValue;
	}

	@Override
	public Attribute getAttribute() {
		if (attr == null && StringUtils.isNotEmpty(attrId))
			attr = CoreDBFactory.getInstance().getTempletFacade().loadAttribute(attrId);
		return attr;
	}

	public void setAttribute(Attribute attr) {
		// A null argument is ignored, leaving the current attribute and id unchanged.
		if (attr != null) {
			this.attr = attr;
			this.attrId = attr.getId();
		}
	}

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		// Only a new non-null id drops the cached attribute; null clears the id but keeps the
		// attribute object.
		if (attrId != null && !attrId.equals(this.attrId))
			attr = null;
		this.attrId = attrId;
	}

	public String toString() {
		// Shows the cached target value only, so it yields null until getTargetValue has parsed
		// one.
		return targetValue == null ? null : targetValue.toString();
	}
}
