package com.callaria.coredb.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {
	/**
	 * <p>功能描述：
	 * 移除一个String[]中的所有为null的项，并将结果按原始顺序返回
	 * </p>
	 * <p>
	 * <strong>使用范例：</strong><blockquote><pre>
	 * String[] trimedArray = ArrayUtil.trimStringArray(new String[] {"非空",null,"非空",null});
	 * //trimedArray结果为: {"非空","非空"}
	 * </pre></blockquote>
	 * </p>
	 * @param array	待处理的数组对象
	 * @return	移除所有的null项后的新数组
	 */
	public static String[] trimStringArray(String[] array) {
		// A null array throws NullPointerException; an all-null array yields an empty array.
		List list = new ArrayList();
		
		for(Object obj : array) {
			if(obj != null) {
				list.add(obj);			
			}
		}
		
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * <p>功能描述：
	 * 比较两个String[]，返回数组B中没有的A数组包含的数据
	 * </p>
	 * <p>
	 * <strong>使用范例：</strong><blockquote><pre>
	 * String[] arrayA="1,2,3";
	 * String[] arrayB="1,3,4";
	 * String[] lackedArray = ArrayUtil.getLackeString(arrayA, arrayB);
	 * //lackedArray结果为: {"2"}
	 * </pre></blockquote>
	 * </p>
	 * @param arrayA：数组A，有可能包含数组B的所有元素
	 * @param arrayB：数组B，数组B的元素中包含在A中
	 * @return 返回B中没有的元素
	 */
	public static String[] getLackeString(String[] arrayA, String[] arrayB){
		List list = new ArrayList();
		// Both inputs are sorted in place, so callers see their arrays reordered; binarySearch
		// needs arrayB sorted.
		Arrays.sort(arrayA);
		Arrays.sort(arrayB);
		for(String a : arrayA){
			int idx = Arrays.binarySearch(arrayB, a);
			// Duplicates in arrayA that are missing from B are each added, e.g. A={"2","2"}, B={}
			// gives {"2","2"}.
			if(idx < 0){
				list.add(a);
			}
		}
        // Returns null rather than an empty array when nothing is missing.
        return list.isEmpty()? null:(String[])list.toArray(new String[0]);
	}
	
	/**
	 * <p>功能描述：
	 * 连接一个String[]中的所有项，在连接时在每一项之间插入一个字符或字符串
	 * </p>
	 * <p>
	 * <strong>使用范例：</strong><blockquote><pre>
	 * String connectedString = ArrayUtil.joinStringArray(new String[] {"非空","null","非空","null"},"|");
	 * //connectedString结果为: 非空|null|非空|null
	 * </pre></blockquote>
	 * </p>
	 * @param array	待处理的数组对象
	 * @param connector	用于在每一项之间插入的字符或字符串
	 * @return	连接后的字符串
	 */
	public static String joinStringArray(String[] array, String connector) {		
		if(array == null) {
			return null;
		}			
		StringBuffer sb = new StringBuffer();
		
		for(String s : array) {
			// Every item gets a leading connector; the first is stripped below, e.g. {"a","b"}
			// with "|" builds "|a|b" and returns "a|b".
			sb.append(connector).append(s);
		}
		
		//必须判断，否则在length=0时会抛StringIndexOutOfBounds异常
		if(sb.length() > 0){
			return sb.substring(connector.length());
		}
		
		// An empty array gives null, not "".
		return null;
	}
	
}
