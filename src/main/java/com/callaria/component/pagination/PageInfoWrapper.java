/*
 * Paging parameters passed to the paging template through a ThreadLocal instead of method
 * arguments. Every constructor call registers the new object as the current thread's page info,
 * and that includes the static DEF_NONE_PAGED, which is registered on the thread that first loads
 * the class.
 */
package com.callaria.component.pagination;

/**
 * 分页请求信息：页号（从0开始）、每页记录数、已知的记录总数（未知时为-1）。
 * <p>
 * 分页查询方法只收到每页记录数与记录总数，页号取自本线程最近构造的分页信息：
 * 每次构造都登记为本线程的当前分页信息，见{@link #current()}。
 * </p>
 */
public class PageInfoWrapper {
	/**
	 * 默认每页记录数
	 */
	public static final int DEFAULT_PAGE_SIZE = 20;

	/**
	 * Holds the last constructed instance per thread; nothing in this class clears it, so a reused
	 * thread keeps its previous value until the next construction.
	 */
	private static final ThreadLocal<PageInfoWrapper> CURRENT = new ThreadLocal<PageInfoWrapper>();

	/**
	 * 不分页：第0页，每页Integer.MAX_VALUE条
	 */
	public static final PageInfoWrapper DEF_NONE_PAGED = new PageInfoWrapper(0, Integer.MAX_VALUE);

	private int curPage;
	private int pageSize;
	private int recordCount;

	/**
	 * 第0页，每页20条，记录总数未知。
	 */
	public PageInfoWrapper() {
		this(0, DEFAULT_PAGE_SIZE);
	}

	/**
	 * 记录总数未知。
	 */
	public PageInfoWrapper(int curPage, int pageSize) {
		this(curPage, pageSize, -1);
	}

	/**
	 * @param recordCount
	 *            已知的记录总数，小于1表示未知，由查询统计
	 */
	public PageInfoWrapper(int curPage, int pageSize, int recordCount) {
		this.curPage = curPage;
		this.pageSize = pageSize;
		this.recordCount = recordCount;
		// Registration is the constructor's last step, after all fields are set.
		CURRENT.set(this);
	}

	/**
	 * @return 本线程最近构造的分页信息，没有时为null
	 */
	public static PageInfoWrapper current() {
		return CURRENT.get();
	}

	public int getCurPage() {
		return curPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getRecordCount() {
		return recordCount;
	}
}
