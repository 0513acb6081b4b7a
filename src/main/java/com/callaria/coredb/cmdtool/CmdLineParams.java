/*
 * Parses command-line arguments from a start index into a map keyed by lower-cased name. Typed
 * lookups lower-case the requested name and delegate to StringMapParams, so names match regardless
 * of case. Iteration exposes the raw entries.
 */
package com.callaria.coredb.cmdtool;

import com.callaria.cmdb.api.util.StringMapParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CmdLineParams implements Iterable<Map.Entry<String, String>> {
	private Map<String, String> params;

	public CmdLineParams(String[] args, int startIndex) {
		params = new HashMap<String, String>();
		// 参数格式为 name=value，名称不区分大小写
		for (int i = startIndex; i < args.length; i++) {
			// Arguments without '=' are dropped silently, and only the first '=' splits: "a=b=c"
			// stores name "a" with value "b=c", and "=x" stores an empty name. A repeated name
			// keeps the later value.
			int pos = args[i].indexOf('=');
			if (pos >= 0)
				params.put(args[i].substring(0, pos).toLowerCase(), args[i].substring(pos + 1));
		}
	}

	/**
	 * 获取参数项的值，若不存在则抛出异常
	 */
	public String checkString(String name) {
		// Lower-casing the requested name here matches the keys lower-cased in the constructor.
		return StringMapParams.checkString(params, name.toLowerCase());
	}

	/**
	 * 获取参数项的值，若不存在则返回null
	 */
	public String getString(String name) {
		return StringMapParams.getString(params, name.toLowerCase());
	}

	/**
	 * 获取参数项的值，若不存在则返回指定默认值
	 */
	public String getString(String name, String defaultValue) {
		return StringMapParams.getString(params, name.toLowerCase(), defaultValue);
	}

	/**
	 * 获取参数项的值，若不存在则抛出异常
	 */
	public boolean checkBoolean(String name) {
		return StringMapParams.checkBoolean(params, name.toLowerCase());
	}

	/**
	 * 获取参数项的值，若不存在则返回指定默认值
	 */
	public boolean getBoolean(String name, boolean defaultValue) {
		return StringMapParams.getBoolean(params, name.toLowerCase(), defaultValue);
	}

	/**
	 * 获取参数项的值，若不存在则返回指定默认值
	 */
	public int getInteger(String name, int defaultValue) {
		return StringMapParams.getInteger(params, name.toLowerCase(), defaultValue);
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		return params.entrySet().iterator();
	}
}
