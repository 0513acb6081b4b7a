package com.callaria.cmdb.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 简单查询请求条件及分页条件对象。
 * 
 */
public class QueryRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 对应全部数据的查询条件。
	 * <br/>默认无条件，且pageIndex和pageSize均为默认值。
	 */
	public static final QueryRequest ALL = new QueryRequest();

	/**
	 * 当前页码。默认为零。
	 */
	private int pageIndex;

	/**
	 * 分页查询结果中单页的大小。默认为Integer.MAX_VALUE。
	 */
	private int pageSize;

	/**
	 * 查询条件集合。
	 */
	private List<QueryCondition> conditions;

	/**
	 * 建立一个分页参数为默认值，且无查询条件的实例。
	 */
	public QueryRequest() {
		this.pageIndex = 0;
		// Integer.MAX_VALUE page size means one page holds all results.
		this.pageSize = Integer.MAX_VALUE;
	}

	/**
	 * 建立一个无查询条件的实例。
	 * @param pageIndex 页码索引。
	 * @param pageSize 页大小。
	 */
	public QueryRequest(int pageIndex, int pageSize) {
		// Page values are stored without checking for negative or zero numbers.
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	/**
	 * 建立一个单查询条件的实例。
	 * @param pageIndex 页码索引。
	 * @param pageSize 页大小。
	 * @param condition 查询条件。
	 */
	public QueryRequest(int pageIndex, int pageSize, QueryCondition condition) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		addCondition(condition);
	}

	/**
	 * 建立一个多查询条件的实例。
	 * @param pageIndex 页码索引。
	 * @param pageSize 页大小。
	 * @param conditions 查询条件数组。
	 */
	public QueryRequest(int pageIndex, int pageSize, QueryCondition conditions[]) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		// A null array throws NullPointerException, and a null element throws
		// IllegalArgumentException in addCondition.
		for (QueryCondition condition : conditions)
			addCondition(condition);
	}

	/**
	 * 以默认的分页参数建立一个单查询条件的实例。
	 * @param condition 查询条件。
	 */
	public QueryRequest(QueryCondition condition) {
		this.pageIndex = 0;
		this.pageSize = Integer.MAX_VALUE;
		addCondition(condition);
	}

	/**
	 * 以默认的分页参数建立一个多查询条件的实例。
	 * @param conditions 查询条件数组。默认情况下这些条件是“且”（AND）的关系。
	 */	public QueryRequest(QueryCondition conditions[]) {
		this.pageIndex = 0;
		this.pageSize = Integer.MAX_VALUE;
		for (QueryCondition condition : conditions)
			addCondition(condition);
	}

	/**
	 * 获取当前页码。
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * 设置当前页码。
	 * @param pageIndex 当前页码。
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * 获取当前页大小。
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * 设置当前页大小。
	 * @param pageSize 当前页大小。
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 获取查询条件的个数。
	 */
	public int getConditionSize() {
		// The condition list is created only when the first condition is added, so zero is
		// returned until then.
		if (this.conditions == null)
			return 0;
		else
			return this.conditions.size();
	}

	/**
	 * 添加查询条件，默认情况下这些条件是“且”（AND）的关系。
	 * @param condition 需要添加的查询条件。
	 */
	public void addCondition(QueryCondition condition) {
		// Null conditions are rejected, so the list never contains null.
		if (condition == null)
			throw new IllegalArgumentException("参数condition不能为null");
		if (this.conditions == null)
			this.conditions = new ArrayList<QueryCondition>();
		this.conditions.add(condition);
	}

	/**
	 * 获取指定下标的查询条件。
	 * @param index 需要获取条件的下标。
	 * @return 返回指定下标的查询条件。
	 */
	public QueryCondition getCondition(int index) {
		// Bounds are checked against getConditionSize, so any index is rejected while the list is
		// still unset.
		if (index < 0 || index >= getConditionSize())
			throw new IndexOutOfBoundsException(String.format("访问无效的数组下标[%d]，当前数组长度[%d]", index, getConditionSize()));
		return this.conditions.get(index);
	}
}
