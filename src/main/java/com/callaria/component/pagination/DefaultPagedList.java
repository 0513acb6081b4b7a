/*
 * Mutable page of query results that also carries the page index actually served and the total
 * record count; the records are copied into the list at construction.
 */
package com.callaria.component.pagination;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 分页查询结果的默认实现，可修改（调用方会把行记录替换为实体）。
 */
public class DefaultPagedList extends ArrayList implements PagedList {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; the list contents may change later, but these two values do not.
	 */
	private final int pageIndex;
	private final int recordsCount;

	/**
	 * @param records
	 *            本页记录
	 * @param pageIndex
	 *            本页页号（从0开始）
	 * @param recordsCount
	 *            记录总数
	 */
	public DefaultPagedList(Collection records, int pageIndex, int recordsCount) {
		super(records);
		this.pageIndex = pageIndex;
		this.recordsCount = recordsCount;
	}

	/**
	 * @return 本列表实际所在页号（从0开始）。请求页超出末页时为末页页号，小于请求页
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	public int getRecordsCount() {
		return recordsCount;
	}
}
