/*
 * Keeps a current instance and a real instance per thread in static ThreadLocal fields; every
 * getter and setter acts only on the calling thread's values.
 */
package com.callaria.coredb.entity;

/**
 * 放置用户线程的实例对象
 * 
 */
public class ThreadLocalInstance {

	/**
	 * 用户线程的实例类
	 */
	private static ThreadLocal<Instance> instanceTl = new ThreadLocal<Instance>();

	/**
	 * 用户线程的真实实例类
	 */
	private static ThreadLocal<Instance> realInstanceTl = new ThreadLocal<Instance>();

	/**
	 * 设置当前实例类
	 * 
	 * @param inst：当前实例
	 */
	public static void setInstance(Instance inst) {
		instanceTl.set(inst);
	}

	/**
	 * 设置当前真实的实例类
	 * 
	 * @param real：当前真实的实例对象
	 */
	public static void setRealInstance(Instance real) {
		realInstanceTl.set(real);
	}

	/**
	 * 获得线程内部维护的单例实例对象
	 * 
	 * @return 当前存放的实例线程
	 */
	public static Instance getInstance() {
		return instanceTl.get();

	}

	/**
	 * 获得线程内部存放的单例真实实例类对象
	 * 
	 * @return 当前存放的真实实例对象
	 */
	public static Instance getRealInstance() {
		return realInstanceTl.get();
	}

	/**
	 * 清空线程维护的引用
	 */
	public static void clear() {
		// Both slots are set to null rather than removed, so on pooled threads calling this stops
		// the next task from seeing stale instances.
		instanceTl.set(null);
		realInstanceTl.set(null);
	}

}
