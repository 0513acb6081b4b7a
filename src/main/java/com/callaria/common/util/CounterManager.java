/*
 * Tracks one timing window shared by several named counters: start sets the expected total, zeroes
 * each counter and records the start time, each counter's step adds one atomically, and stop fixes
 * the end time. toString reports every counter against the same total and elapsed time.
 */
package com.callaria.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 计数及性能统计：start开始计时，各计数器step计数，stop结束计时，toString输出计数、耗时和速率。
 */
public class CounterManager {
	private final String name;
	private final List<Counter> counters = new ArrayList<Counter>();
	/**
	 * 预计总数
	 */
	private long total;
	private long startTime;
	/**
	 * 结束时间，未结束时为0
	 */
	private long stopTime;

	public CounterManager(String name) {
		this.name = name;
	}

	public Counter createCounter(String name) {
		Counter counter = new Counter(name);
		counters.add(counter);
		return counter;
	}

	/**
	 * 开始计时，各计数器清零。
	 * 
	 * @param total
	 *            预计总数
	 */
	public void start(long total) {
		this.total = total;
		for (Counter counter : counters)
			counter.count.set(0);
		// Resetting stopTime makes toString measure from the new start to the current time until
		// stop is called again.
		stopTime = 0;
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	/**
	 * 输出如"计数器[计数：100/100，耗时：2000ms，速率：50.00/s]"；未stop时按当前时间计算耗时。
	 */
	@Override
	public String toString() {
		long elapsed = (stopTime > 0 ? stopTime : System.currentTimeMillis()) - startTime;
		StringBuilder sb = new StringBuilder(name).append("[");
		for (int i = 0; i < counters.size(); i++) {
			Counter counter = counters.get(i);
			long count = counter.count.get();
			if (i > 0)
				sb.append("；");
			// Elapsed time is floored at 1 ms to avoid dividing by zero, e.g. 100 counts in 2000
			// ms gives 50.00/s.
			sb.append(String.format("%s：%d/%d，耗时：%dms，速率：%.2f/s", counter.name, count, total,
					elapsed, count * 1000.0 / Math.max(elapsed, 1)));
		}
		return sb.append("]").toString();
	}

	/**
	 * 计数器
	 */
	public static class Counter {
		private final String name;
		private final AtomicLong count = new AtomicLong();

		Counter(String name) {
			this.name = name;
		}

		/**
		 * 计数加一
		 */
		public void step() {
			count.incrementAndGet();
		}
	}
}
