/*
 * Keeps a model's attributes in insertion order, keyed by the lowercased attribute code so that
 * lookups by code ignore case. Lookups by code are hash reads. Lookup, index and removal by id
 * walk the values in order and compare ids with ObjectUtil.isObjectEquals. Adding an attribute
 * whose code matches an existing one, ignoring case, replaces it and keeps the old position.
 */
package com.callaria.cmdb.api.model;

import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.util.ObjectUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSet implements Serializable, Iterable<Attribute> {

	private static final long serialVersionUID = 1L;

	private Map<String, Attribute> attributes;

	public AttributeSet() {
		this.attributes = new LinkedHashMap<String, Attribute>();
	}

	public AttributeSet(Attribute[] attrs) {
		this.attributes = new LinkedHashMap<String, Attribute>();
		if (attrs == null)
			return;
		int i;
		for (i = 0; i < attrs.length; i++)
			add(attrs[i]);
	}

	public void add(Attribute o) {
		// The code must be non-null because it is lowercased; for example, "IP" and "ip" share the
		// key "ip".
		this.attributes.put(o.getCode().toLowerCase(), o);
	}

	public void clear() {
		this.attributes.clear();
	}

	public boolean containsById(String attrId) {
		if (getById(attrId) != null)
			return true;
		else
			return false;
	}

	public boolean containsByCode(String code) {
		if (getByCode(code) != null)
			return true;
		else
			return false;
	}

	/**
	 * 根据attrId获取属性集合中的属性实体。效率较低。
	 * 
	 * @param attrId
	 * @return 存在则返回引用，否则返回null
	 */
	public Attribute getById(String attrId) {
		for (Attribute attr : this.attributes.values()) {
			if (ObjectUtil.isObjectEquals(attr.getId(), attrId))
				return attr;
		}
		return null;
	}

	/**
	 * 根据名称获取属性集合中的属性实体，使用名称的Hash匹配。
	 */
	public Attribute getByCode(String code) {
		return this.attributes.get(code.toLowerCase());
	}

	/**
	 * 根据名称获取属性集合中的属性实体，使用名称的Hash匹配。
	 * 
	 * @throws ObjectNotFoundException
	 *             参数名称的属性不存在，抛出此异常
	 */
	public Attribute checkByCode(String code) {
		Attribute attr = this.attributes.get(code.toLowerCase());
		if (attr == null)
			throw ObjectNotFoundException.createAttributeNotFound(code);
		return attr;
	}

	/**
	 * 根据模板名称+属性名称获取属性集合中的属性实体，使用名称的Hash匹配。
	 * 
	 * @throws ObjectNotFoundException
	 *             参数名称的属性不存在，抛出此异常
	 */
	public Attribute checkByCode(String templateCode, String code) {
		// Only code is used for the lookup; templateCode appears only in the not-found message, as
		// "templateCode.code".
		Attribute attr = this.attributes.get(code.toLowerCase());
		if (attr == null)
			throw ObjectNotFoundException.createAttributeNotFound(templateCode + "." + code);
		return attr;
	}

	/**
	 * 返回属性在链表中的序号。
	 * 
	 * @param attrId
	 * @return 找到则返回序号（>=0），否则返回-1
	 */
	public int indexOfById(String attrId) {
		// Positions are counted in insertion order, so the index matches the order of iterator and
		// toArray.
		int i = 0;
		for (Attribute attr : this.attributes.values()) {
			if (ObjectUtil.isObjectEquals(attr.getId(), attrId))
				return i;
			i++;
		}
		return -1;
	}

	public boolean isEmpty() {
		return this.attributes.isEmpty();
	}

	public Iterator<Attribute> iterator() {
		return this.attributes.values().iterator();
	}

	public Attribute removeById(String attrId) {
		Iterator<Attribute> iter = iterator();
		Attribute attr;
		while (iter.hasNext()) {
			attr = iter.next();
			if (ObjectUtil.isObjectEquals(attr.getId(), attrId)) {
				// Removing through the values iterator deletes the entry from the backing map
				// during the walk without a ConcurrentModificationException.
				iter.remove();
				return attr;
			}
		}
		return null;
	}

	public Attribute removeByCode(String code) {
		// A null code is passed on as a null key, which finds nothing because every stored key is
		// a lowercased code.
		return this.attributes.remove(code == null ? null : code.toLowerCase());
	}

	public int size() {
		return this.attributes.size();
	}

	public Attribute[] toArray() {
		return this.attributes.values().toArray(new Attribute[0]);
	}

	@Override
	public String toString() {
		return String.format("AttributeSet[size: %d]", size());
	}

}
