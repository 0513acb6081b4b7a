package com.callaria.cmdb.api.data;

import java.io.Serializable;

/**
 * 描述数据空间（分区）
 */
public interface DataRegion extends Serializable {
}
