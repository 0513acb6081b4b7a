package com.callaria.cmdb.api.util;

import java.util.Map;

/**
 * 可序列化对象
 *
 */
public interface ObjectSerializable {
	/**
	 * 写入对象数据
	 * 
	 * @param data 对象数据
	 */
	void writeObject(Map<String, String> data);
	
	/**
	 * 读取对象状态
	 * 
	 * @param data 对象数据
	 */
	void readObject(Map<String, String> data);
}
