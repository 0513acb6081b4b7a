package com.callaria.cmdb.impl.logic;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 定时任务工厂。每个任务在自己的后台（daemon）线程中按固定频率执行。
 */
public class SchedulerFactory {
	private static final Log logger = LogFactory.getLog(SchedulerFactory.class);

	/**
	 * 按固定频率调度任务，首次执行在一个间隔之后
	 * 
	 * @param name
	 *            任务名，用作线程名
	 * @param intervalSeconds
	 *            执行间隔（秒），必须大于0
	 * @param job
	 *            任务
	 */
	public static void scheduleJob(final String name, long intervalSeconds, final Runnable job) {
		// Each call starts a new single-thread executor that is never shut down. Its threads are
		// daemon threads, so they do not keep the JVM alive.
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name);
				thread.setDaemon(true);
				return thread;
			}
		});
		// An exception escaping a run would cancel all later runs, so it is caught and logged.
		executor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Throwable e) {
					logger.warn(String.format("定时任务[%s]执行失败。错误：%s", name, e));
					logger.debug("堆栈：", e);
				}
			}
		}, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
		if (logger.isDebugEnabled())
			logger.debug(String.format("定时任务[%s]已调度，间隔%d秒", name, intervalSeconds));
	}
}
