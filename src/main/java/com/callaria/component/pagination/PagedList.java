package com.callaria.component.pagination;

import java.util.List;

/**
 * 分页查询结果：本页记录，另带满足条件的记录总数。
 */
public interface PagedList extends List {
	/**
	 * @return 满足条件的记录总数（非本页记录数）
	 */
	int getRecordsCount();
}
