/*
 * Bean holding the settings linked to one interface template. It stores the template id, the view
 * and edit form settings, the query, resource-list and global-sort attribute settings, and a
 * decoded flag. All are plain strings or a boolean, with no parsing in this class.
 */
package com.callaria.coredb.support.dynaform.form.bean;

/**
 * 界面模板的关联项
 * 
 */
public class TempletViewConf {
    /**
     * Every field starts as null or false and changes only through its setter.
     */
    private String templetId;

    private String viewForm;

    private String editForm;

    private String queryAttr;

    private String resListAttr;

    private String globalSortAttr;

    /**
     * Defaults to false, and this class never derives it from the other fields; only its own
     * setter changes it.
     */
    private boolean decoded;

    public boolean isDecoded() {
        return decoded;
    }

    public void setDecoded(boolean decoded) {
        this.decoded = decoded;
    }

    /**
     * @return 返回 editForm。
     */
    public String getEditForm() {
        return this.editForm;
    }

    /**
     * @param editForm
     *            要设置的 editForm。
     */
    public void setEditForm(String editForm) {
        // Setters store the string as given, including null, and overwrite any earlier value.
        this.editForm = editForm;
    }

    /**
     * @return 返回 queryAttr。
     */
    public String getQueryAttr() {
        return this.queryAttr;
    }

    /**
     * @param queryAttr
     *            要设置的 queryAttr。
     */
    public void setQueryAttr(String queryAttr) {
        this.queryAttr = queryAttr;
    }

    /**
     * @return 资源列表属性展现时的关联展现模板配置
     */
    public String getResListAttr() {
        return resListAttr;
    }

    /**
     * @param resListAttr
     *            要设置资源列表属性展现时的关联展现模板配置
     */
    public void setResListAttr(String resListAttr) {
        this.resListAttr = resListAttr;
    }

    /**
     * @return 返回 templetId。
     */
    public String getTempletId() {
        return this.templetId;
    }

    /**
     * @param templetId
     *            要设置的 templetId。
     */
    public void setTempletId(String templetId) {
        this.templetId = templetId;
    }

    /**
     * @return 返回 viewForm。
     */
    public String getViewForm() {
        return this.viewForm;
    }

    /**
     * @param viewForm
     *            要设置的 viewForm。
     */
    public void setViewForm(String viewForm) {
        this.viewForm = viewForm;
    }

    /**
     * Returns the stored string unchanged, or null if it was never set.
     */
    public String getGlobalSortAttr() {
        return globalSortAttr;
    }

    public void setGlobalSortAttr(String globalSortAttr) {
        this.globalSortAttr = globalSortAttr;
    }
}
