/*
 * Describes a type of reference between records: a name and a reverse name, an impact type given
 * both as a code and a name, and flags for builtin and multi-valued references.
 */
package com.callaria.coredb.entity;

public class SimpleReferType {
    private static final long serialVersionUID = 1L;
    protected String id;
    protected String name;
    protected int impactTypeCode;
    protected String impactTypeName;
    protected String descr;
    /**
     * Set explicitly to false, which is also the default for a boolean field. Likewise,
     * impactTypeCode starts at 0 until it is set.
     */
    protected boolean builtin = false;
    protected boolean multiValue;
    /**
     * Private, unlike the other fields, so subclasses reach it only through its getter and setter.
     */
    private String reverseName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImpactTypeCode() {
        return impactTypeCode;
    }

    public void setImpactTypeCode(int impactTypeCode) {
        this.impactTypeCode = impactTypeCode;
    }

    public String getImpactTypeName() {
        return impactTypeName;
    }

    public void setImpactTypeName(String impactTypeName) {
        this.impactTypeName = impactTypeName;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public void setMultiValue(boolean multiValue) {
        this.multiValue = multiValue;
    }

    public String getReverseName() {
        return reverseName;
    }

    public void setReverseName(String reverseName) {
        this.reverseName = reverseName;
    }

    /**
     * Returns descr, the same field that getDescr returns. There is no separate desc field and no
     * matching setter.
     */
    public String getDesc() {
        return descr;
    }
}
