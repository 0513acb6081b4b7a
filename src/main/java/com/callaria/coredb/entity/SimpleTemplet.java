/*
 * Defines a template: identifying fields, display and id expressions, flags, and an ordered map of
 * attribute definitions keyed by attribute code. createInstance turns that map into a new
 * SimpleInstance with one empty value per attribute, so attributes must be set through
 * setAttributes before an instance is made. getAttributes and getAttribute read the same map.
 */
package com.callaria.coredb.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleTemplet {
    private String id;
    private String code;
    private String barcodeKey;
    private String path;
    private String name;
    private String descr;
    private int sortIdx;
    private String displayExpr;
    private String idExpr;
    private boolean abstr;
    private boolean builtin;
    /**
     * Insertion-ordered, so getAttributes and createInstance follow the order of the array last
     * passed to setAttributes.
     */
    private Map<String, SimpleAttribute> attributes = new LinkedHashMap<>();

    /**
     * Returns null when id is null. Otherwise each attribute gets a SimpleAttributeValue with a
     * null value and a null display value, and setValues keys them by code. For example,
     * attributes with codes "a" and "b" yield an instance with two empty values under "a" and "b".
     */
    public SimpleInstance createInstance() {
        if (this.attributes == null || this.id == null)
            return null;
        SimpleInstance si = new SimpleInstance();
        si.setTempletId(this.id);
        SimpleAttributeValue[] savs = new SimpleAttributeValue[this.attributes.size()];
        int i = 0;
        for (Iterator<SimpleAttribute> sas = this.attributes.values().iterator(); sas.hasNext(); ) {
            SimpleAttributeValue sav = new SimpleAttributeValue(sas.next(), null, null);
            savs[i++] = sav;
        }
        si.setValues(savs);
        return si;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBarcodeKey() {
        return barcodeKey;
    }

    public void setBarcodeKey(String barcodeKey) {
        this.barcodeKey = barcodeKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public int getSortIdx() {
        return sortIdx;
    }

    public void setSortIdx(int sortIdx) {
        this.sortIdx = sortIdx;
    }

    public String getDisplayExpr() {
        return displayExpr;
    }

    public void setDisplayExpr(String displayExpr) {
        this.displayExpr = displayExpr;
    }

    public String getIdExpr() {
        return idExpr;
    }

    public void setIdExpr(String idExpr) {
        this.idExpr = idExpr;
    }

    public boolean isAbstr() {
        return abstr;
    }

    public void setAbstr(boolean abstr) {
        this.abstr = abstr;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    /**
     * Copies the attributes into a new array; the SimpleAttribute objects themselves are shared.
     */
    public SimpleAttribute[] getAttributes() {
        SimpleAttribute[] attrs = new SimpleAttribute[attributes.size()];
        int i = 0;
        for (SimpleAttribute attr : attributes.values())
            attrs[i++] = attr;
        return attrs;
    }

    /**
     * A null array keeps the current attributes. Otherwise the map is cleared and refilled. A
     * later attribute with a code already used replaces the earlier one but keeps its position,
     * and a null element throws NullPointerException.
     */
    public void setAttributes(SimpleAttribute[] attributes) {
        if (attributes != null) {
            this.attributes.clear();
            for (SimpleAttribute attr : attributes)
                this.attributes.put(attr.getCode(), attr);
        }
    }

    public SimpleAttribute getAttribute(String attrCode) {
        return attributes.get(attrCode);
    }
}
