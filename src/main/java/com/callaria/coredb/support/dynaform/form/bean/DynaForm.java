/*
 * Bean contract for a dynamic form. It covers identity, owning business module, form model text,
 * modification time, form variables, associated business classes, and the default, builtin and
 * print flags.
 */
package com.callaria.coredb.support.dynaform.form.bean;

import java.util.Date;
import java.util.List;

public interface DynaForm {

    public abstract String getId();

    public abstract void setId(String id);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getBizModuleId();

    /**
     * In DynaFormImpl this sets the value that getBizModuleId returns, whatever the parameter is
     * named.
     */
    public abstract void setBizModuleId(String carrierId);

    public abstract String getFormModel();

    public abstract void setFormModel(String formModel);

    public abstract Date getModifiedTime();

    public abstract void setModifiedTime(Date time);

    public abstract List getFormVariables();

    public abstract void setFormVariables(List variableList);

    public abstract void setAssociatedBizClasses(List resList);

    public abstract List getAssociatedBizClasses();

    public abstract boolean isDefaultForm();

    public abstract void setDefaultForm(boolean defaultForm);

    public abstract boolean isBuiltin();

    public abstract void setBuiltin(boolean builtin);

    public abstract boolean isPrintForm();

    public abstract void setPrintForm(boolean printForm);

}
