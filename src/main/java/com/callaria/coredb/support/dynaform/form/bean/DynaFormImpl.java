/*
 * Mutable bean implementing DynaForm. It has fields for identity, module, form model, modification
 * time and three flags, and it gathers associated business classes into a set over successive
 * calls.
 */
package com.callaria.coredb.support.dynaform.form.bean;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynaFormImpl implements DynaForm {
    private String id;

    private String bizModuleId;

    private String name;

    private String formModel;

    private Date modifiedTime;

    private List formVariable;

    /**
     * Created on the first setAssociatedBizClasses call. Being a HashSet, it collapses duplicate
     * entries and does not keep insertion order.
     */
    private Set bizClasses;

    /**
     * The three flags default to false until their setters are called.
     */
    private boolean defaultForm;

    private boolean printForm;

    private boolean builtin;

    private List associatedBizClasses;

    public String getBizModuleId() {
        return bizModuleId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setBizModuleId(String bizModuleId) {
        this.bizModuleId = bizModuleId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormModel() {
        return formModel;
    }

    /**
     * The form model string is stored as given, without parsing or checks.
     */
    public void setFormModel(String xml) {
        this.formModel = xml;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that Date object show through
     * getModifiedTime.
     */
    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public List getFormVariables() {
        return formVariable;

    }

    public void setFormVariables(List variables) {

    }

    public List getAssociatedBizClasses() {
        return null;
    }

    /**
     * Each call adds to the existing set rather than replacing it, so [a,b] followed by [b,c]
     * leaves {a,b,c}. A null list throws NullPointerException from addAll.
     */
    public void setAssociatedBizClasses(List resList) {
        if (bizClasses == null)
            bizClasses = new HashSet();
        bizClasses.addAll(resList);
    }

    public boolean isDefaultForm() {
        return defaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        this.defaultForm = defaultForm;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    public boolean isPrintForm() {
        return printForm;
    }

    public void setPrintForm(boolean printForm) {
        this.printForm = printForm;
    }

}
