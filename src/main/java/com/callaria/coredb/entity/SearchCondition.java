/*
 * Holds a search request: a module id, a search type, extra SQL text, an ordered list of
 * SearchConditionItem filters, and a sort attribute and direction. Callers fill it through setters
 * and addConditionItem and read it back through getters. toString renders every field and item on
 * one line.
 */
package com.callaria.coredb.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 搜索条件定义,包含多条条件项SearchConditionItem
 * 
 */
public class SearchCondition {

    /*
     * 我创建的, 我参与的两种搜索条件类型
     */
    public static final String SEARCH_TYPE_MYCREATE = "myCreate";
    public static final String SEARCH_TYPE_MYJOIN = "myJoin";

    public static final String SEARCH_TYPE_MYCREATE_CANDO = "myCreateCanDo";
    public static final String SEARCH_TYPE_MYJOIN_CANDO = "myJoinCanDo";
    /*
     * param[xx]形式的参数格式匹配
     */
    public static final Pattern PARAM_MATCHER = Pattern
            .compile("param\\[[\\w]+\\]");

    /**
     * Fits PARAM_MATCHER, which takes "param[" plus one or more word characters plus "]":
     * "param[userId]" matches too, while "param[a-b]" and "param[]" do not.
     */
    public static final String PARAM_CURRENT_ACTOR = "param[currentActor]";

    public static int COMPARATOR_EQUAL = 0;
    public static int COMPARATOR_LIKE = 1;
    public static int COMPARATOR_GREATER = 2;
    public static int COMPARATOR_SMALLER = 3;
    public static int COMPARATOR_BETWEEN = 4;
    public static int COMPARATOR_IN = 5;

    /**
     * 可以看到模块的id
     */
    private String moduleId;

    /**
     * 搜索类型,包含我创建/我参与/其他
     */
    private String searchType;

    /**
     * 额外的查询语句
     */
    private String extQureySql;

    /**
     * 过滤条件项
     */
    private List<SearchConditionItem> items = new ArrayList<SearchConditionItem>();

    private String sortAttributeCode;
    private String sortDirection;

    /**
     * 添加过滤项
     *
     * @param item
     */
    public void addConditionItem(SearchConditionItem item) {
        // Appends in call order with no null or duplicate check; the list starts empty, never
        // null.
        items.add(item);
    }

    /**
     * 获取过滤项列表
     *
     * @return
     */
    public List<SearchConditionItem> getConditionItems() {
        // Returns the live list, so changes made through it alter this condition.
        return items;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getExtQureySql() {
        return extQureySql;
    }

    public void setExtQureySql(String extQureySql) {
        this.extQureySql = extQureySql;
    }

    public String getSortAttributeCode() {
        return sortAttributeCode;
    }

    public void setSortAttributeCode(String sortAttributeCode) {
        this.sortAttributeCode = sortAttributeCode;
    }

    public String getSortDirection() {
        // Null or empty falls back to "asc"; any other text, such as "desc", is returned unchanged
        // with no case or value check.
        if (sortDirection != null && !"".equals(sortDirection))
            return sortDirection;
        return "asc";
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SearchCondition[");
        sb.append("modleId: ").append(moduleId);
        sb.append(" extQuerySql: ").append(extQureySql);
        sb.append(" searchType: ").append(searchType);
        sb.append(" sortAttributeCode: ").append(sortAttributeCode);
        // Appends the raw field, so an unset direction prints null here even though
        // getSortDirection reports "asc".
        sb.append(" sortDirection: ").append(sortDirection);
        if (items != null) {
            for (SearchConditionItem item : items) {
                sb.append(" ").append(item.toString());
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
