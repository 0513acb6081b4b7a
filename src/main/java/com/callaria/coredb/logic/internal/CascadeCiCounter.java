/*
 * Keeps two per-thread counters for cascade audits: how many configuration items need auditing and
 * how many were audited successfully. Each thread sees its own values, which start lazily at zero.
 * A thread keeps its values across later work until reset sets both back to zero.
 */
package com.callaria.coredb.logic.internal;

public class CascadeCiCounter {

	// 需要审核配置项数量
	private static ThreadLocal<Integer> cascadeAuditCount = new ThreadLocal<Integer>();
	// 实际审核配置项数量
	private static ThreadLocal<Integer> cascadeAuditSuccessCount = new ThreadLocal<Integer>();
	
	public static int getCount() {
		if (cascadeAuditCount.get() == null) {
			cascadeAuditCount.set(new Integer(0));
		}
		return cascadeAuditCount.get();
	}
	
	public static int getAuditSuccessCount() {
		if (cascadeAuditSuccessCount.get() == null) {
			cascadeAuditSuccessCount.set(new Integer(0));
		}
		return cascadeAuditSuccessCount.get();
	}
	
	public static void count() {
		// The read-then-set is not atomic, but the value is thread-local, so no other thread can
		// interleave.
		int count = getCount();
		cascadeAuditCount.set(count + 1);
	}
	
	public static void countAuditSuccess() {
		int countSuccess = getAuditSuccessCount();
		cascadeAuditSuccessCount.set(countSuccess + 1);
	}
	
	public static void reset() {
		cascadeAuditCount.set(new Integer(0));
		cascadeAuditSuccessCount.set(new Integer(0));
	}
}
