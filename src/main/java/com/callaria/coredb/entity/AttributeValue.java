/*
 * Holds the DataValues of one attribute for one owning instance. The values field takes one of
 * three shapes: null, a single DataValue, or a List of DataValues. Every method branches on that
 * shape; asking for the list, or adding a second value, turns a single value into a one-element
 * list. The owner is pushed onto each DataValue when values are added or set and when the owner
 * changes. equals compares only the first values, using the other side's attribute and data type.
 */
package com.callaria.coredb.entity;

import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.entity.impl.DataValueImpl;
import com.callaria.coredb.render.Renderable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataValue的容器，AttributeValue管理多个DataValue。
 */
public class AttributeValue implements Cloneable, Renderable {

	private static final long serialVersionUID = 1L;

	private static final transient Log logger = LogFactory
			.getLog(AttributeValue.class);

	/**
	 * 属性
	 */
	private Attribute attr = null;
	/**
	 * 实例
	 */
	private Instance owner = null;

	/**
	 * 可以是单个DataValue，也可以是DataValue的List，节约无意义List的使用
	 */
	private Object values = null;

	public AttributeValue() {
	}

	public AttributeValue(Attribute attr) {
		this.attr = attr;
	}

	/**
	 * Wraps data in a DataValueImpl, so the object starts in the single-value shape.
	 */
	public AttributeValue(Attribute attr, Object data) {
		this.attr = attr;
		addDataValue(new DataValueImpl(attr, data));
	}

	/**
	 * List elements that are already DataValues are kept as they are, and any other element is
	 * wrapped; a null or empty list leaves values null.
	 */
	public AttributeValue(Attribute attr, List values) {
		this.attr = attr;
		if (values != null) {
			int n = values.size();
			for (int i = 0; i < n; i++) {
				Object o = values.get(i);
				if (o instanceof DataValue)
					addDataValue((DataValue) o);
				else
					addDataValue(new DataValueImpl(attr, o));
			}
		}
	}

	public int size() {
		if (values == null)
			return 0;
		else if (values instanceof DataValue)
			return 1;
		else
			return getValueList().size();
	}

	private List<DataValue> getValueList() {
		return (List<DataValue>) values;
	}

	/**
	 * Has a side effect on empty state: when values is null, or is an empty list, a DataValue
	 * holding null is created and stored. For example, new AttributeValue(attr).getDataValue()
	 * changes size() from 0 to 1.
	 */
	public DataValue getDataValue() {
		if (values == null)
			values = new DataValueImpl(attr, null);
		if (values instanceof DataValue) {
			return (DataValue) values;
		} else {
			if (getValueList().isEmpty())
				getValueList().add(new DataValueImpl(attr, null));
			return getValueList().get(0);
		}
	}

	/**
	 * Returns the live list held by this object, so adding to it changes this value; null state
	 * becomes an empty stored list, and a single value becomes a one-element list.
	 */
	public List<DataValue> getDataValues() {
		if (values == null) {
			values = new ArrayList<DataValue>();
			return getValueList();
		} else if (values instanceof DataValue) {
			convertToList();
			return getValueList();
		} else
			return getValueList();
	}

	private void convertToList() {
		DataValue value = (DataValue) values;
		values = new ArrayList<DataValue>();
		getValueList().add(value);
	}

	/**
	 * Replaces the first value and leaves any further list elements in place; value must be
	 * non-null, because setOwner is called on it.
	 */
	public void setDataValue(DataValue value) {
		if (values == null)
			values = value;
		else if (values instanceof DataValue)
			values = value;
		else {
			if (size() == 0)
				getValueList().add(value);
			else
				getValueList().set(0, value);
		}
		value.setOwner(owner);
	}

	public Instance getOwner() {
		return owner;
	}

	/**
	 * Sets the owner on every held DataValue, so values added earlier follow the new owner.
	 */
	public void setOwner(Instance owner) {
		this.owner = owner;
		if (values == null)
			return;
		if (values instanceof DataValue)
			((DataValue) values).setOwner(owner);
		else {
			Iterator<DataValue> iterator = getValueList().iterator();
			while (iterator.hasNext()) {
				DataValue dv = iterator.next();
				dv.setOwner(owner);
			}
		}
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes to it show here; every
	 * element must be non-null, and null clears the values.
	 */
	public void setDataValues(List<DataValue> values) {
		this.values = values;
		if (values != null) {
			Iterator<DataValue> iterator = getValueList().iterator();
			while (iterator.hasNext()) {
				DataValue dv = iterator.next();
				dv.setOwner(owner);
			}
		}
	}

	/**
	 * The first add stores a single DataValue and the second turns it into a two-element list, for
	 * example with v1 then v2 values becomes [v1, v2].
	 */
	public void addDataValue(DataValue value) {
		if (values == null)
			values = value;
		else if (values instanceof DataValue) {
			convertToList();
			getDataValues().add(value);
		} else
			getDataValues().add(value);
		value.setOwner(owner);
	}

	public Attribute getAttribute() {
		return attr;
	}

	public void setAttribute(Attribute attr) {
		this.attr = attr;
	}

	/**
	 * Values count as equal when the other side's value is null and this value is null or an empty
	 * string, in either order of the other checks. When both values are present, the attribute ids
	 * must match, and the other attribute's data type then decides, using ids parsed from the
	 * other value. Both sides go through getDataValue, so comparing an empty object stores a null
	 * placeholder in it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (obj instanceof AttributeValue) {
			Object oValue = ((AttributeValue) obj).getDataValue().getValue();
			Object nValue = getDataValue().getValue();
			Attribute tAttr;
			if (oValue == null
					&& (nValue == null || "".equals(nValue.toString()))) {
				return true;
			} else if (oValue != null && nValue != null) {
				tAttr = ((AttributeValue) obj).getAttribute();
				DataType dt = tAttr.getDataType();
				String oAttrId = getAttribute() == null ? null
						: getAttribute().getId();
				if (!tAttr.getId().equals(oAttrId)) {
					return false;
				}
				Map params = ((AttributeValue) obj).getAttribute()
						.getParamsMap();
				String[] strIds = dt.parseIds(params, oValue);
				return ((AttributeValue) obj).getAttribute().getDataType()
						.compareValue(nValue, oValue, strIds, params);
			} else {
				// Reached when exactly one side has a value, apart from the case above where this
				// value is an empty string; for example, an other value of "x" against a null
				// value here gives false.
				return false;
			}
		} else
			return false;
	}

	/**
	 * 返回属性展现值
	 * 
	 * @param isReal
	 * @return
	 */
	public String getDisplayValue(boolean isReal) {
		// getDataValue always returns a DataValue, so on an empty object this read stores a
		// placeholder.
		DataValue dv = getDataValue();
		return dv == null ? null : dv.getDisplayValue(isReal);
	}

	public String getDisplayValue() {
		return getDisplayValue(false);
	}

	public Object getValue() {
		DataValue dv = getDataValue();
		return dv == null ? null : dv.getValue();
	}

	public void setValue(Object value) {
		DataValue dv = getDataValue();
		if (dv != null)
			dv.setValue(value);
	}

	/**
	 * 返回属性真实值
	 * 
	 * @return
	 */
	public Object getTargetValue() {
		DataValue dv = getDataValue();
		return dv == null ? null : dv.getTargetValue();
	}

	/**
	 * super.clone copies the fields shallowly, so attr and owner are shared with the original. The
	 * values are then rebuilt as new DataValueImpl objects that carry the same attribute and value
	 * objects, so adding to or replacing values in the clone does not change the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		AttributeValue av = (AttributeValue) super.clone();
		if (av != null && values != null) {
			if (!(values instanceof DataValue)) {
				av.values = new ArrayList<DataValue>();
				Iterator<DataValue> iterator = getDataValues().iterator();
				while (iterator.hasNext()) {
					DataValue dv = iterator.next();
					DataValue ndv = new DataValueImpl(dv.getAttribute(),
							dv.getValue());
					ndv.setOwner(owner);
					av.addDataValue(ndv);
				}
			} else {
				av.values = new DataValueImpl(
						((DataValue) values).getAttribute(),
						((DataValue) values).getValue());
			}
		}
		return av;
	}

	@Override
	public String toString() {
		return String.format("AttributeValue[%s=%s]", attr, values);
	}

}
