/*
 * Layers a writable HashMap over a read-only backing map, so lookups see the entries put on this
 * map first and fall back to the wrapped map; own entries therefore shadow wrapped ones with the
 * same key.
 */
package com.callaria.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 延迟取值的Map：自身put的键值覆盖在被包装的Map之上，get/containsKey查不到时才去被包装的Map
 * （如commons-beanutils的BeanMap）中取。
 * <p>
 * 继承HashMap，FreeMarker包装时以clone()复制（只复制自身的键值），不会预先取遍Bean的所有属性。
 * </p>
 */
public class LazyMap extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * 被包装的Map，只读
	 */
	private final Map<?, ?> wrapped;

	public LazyMap(Map<?, ?> wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public Object get(Object key) {
		// Tests containsKey rather than a null result, so a key put here with a null value still
		// hides the wrapped map's value.
		if (super.containsKey(key))
			return super.get(key);
		return wrapped.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key) || wrapped.containsKey(key);
	}
}
