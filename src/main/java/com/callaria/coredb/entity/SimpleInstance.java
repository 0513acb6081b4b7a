/*
 * Holds one instance's record fields (id, barcode, template id, status, timestamps and others)
 * plus its attribute values, kept in a LinkedHashMap keyed by attribute code. Values arrive in
 * bulk through setValues, for example from SimpleTemplet.createInstance, or one at a time through
 * setValue, which creates an entry with a bare attribute when the code is new. getValues copies
 * the map's values into a fresh array in insertion order.
 */
package com.callaria.coredb.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleInstance {
    protected String id;
    protected String barcode;
    protected String version;
    protected Date createTime;
    protected Date updateTime;
    protected String resourceChangePersonId;
    protected int sequence;
    protected String templetId;
    protected String identifier;
    protected String desc;
    protected String status;
    protected String resIds;
    /**
     * Insertion-ordered, so getValues returns values in the order they were first added. Replacing
     * an existing code keeps its original position.
     */
    private Map<String, SimpleAttributeValue> vals = new LinkedHashMap<>();
    protected String txTag;
    protected String oldStatus;
    protected String displayName;

    public String getOldStatus() {
        return oldStatus;
    }

    public void setOldStatus(String oldStatus) {
        this.oldStatus = oldStatus;
    }

    public String getTxTag() {
        return txTag;
    }

    public void setTxTag(String txTag) {
        this.txTag = txTag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getTempletId() {
        return templetId;
    }

    public void setTempletId(String templetId) {
        this.templetId = templetId;
    }

    public String getDisplayName() {
        return identifier;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResIds() {
        return resIds;
    }

    public void setResIds(String resIds) {
        this.resIds = resIds;
    }

    /**
     * A new array is built on each call, so writing into it does not change the map, though the
     * SimpleAttributeValue objects are shared.
     */
    public SimpleAttributeValue[] getValues() {
        SimpleAttributeValue[] vals = new SimpleAttributeValue[this.vals.size()];
        int i = 0;
        for (SimpleAttributeValue av : this.vals.values())
            vals[i++] = av;
        return vals;
    }

    /**
     * A null array leaves the current values untouched. Otherwise the map is cleared first, then
     * each value is stored under its attribute's code, and with duplicate codes the later one
     * wins. A null attribute throws NullPointerException after the clear, leaving only the values
     * stored before it; a null array element also throws.
     */
    public void setValues(SimpleAttributeValue[] vals) {
        if (vals != null) {
            this.vals.clear();
            for (SimpleAttributeValue av : vals) {
                SimpleAttribute attr = av.getAttribute();
                if (attr == null)
                    throw new NullPointerException("SimpleAttributeValue的attribute属性为null!");
                this.vals.put(av.getAttribute().getCode(), av);
            }
        }
    }

    public SimpleAttributeValue getValue(String attrCode) {
        return vals.get(attrCode);
    }

    /**
     * For a new code, a SimpleAttribute holding only that code is created and the value goes
     * through the SimpleAttributeValue constructor, so an Object[] is joined into a comma string.
     * For an existing code, the value is stored as given through setValue.
     */
    public void setValue(String attrCode, Object val) {
        SimpleAttributeValue av = vals.get(attrCode);
        if (av == null) {
            SimpleAttribute sa = new SimpleAttribute();
            sa.setCode(attrCode);
            av = new SimpleAttributeValue(sa, val, null);
            vals.put(attrCode, av);
        } else
            av.setValue(val);
    }

    public String getResourceChangePersonId() {
        return resourceChangePersonId;
    }

    public void setResourceChangePersonId(String resourceChangePersonId) {
        this.resourceChangePersonId = resourceChangePersonId;
    }
}
