/*
 * A timer-driven pass loads all ETL metadata, queues the due tasks and starts them. It caps
 * running tasks at maxProcess and keeps running tasks from sharing a source or target table.
 * Running tasks and their tables are guarded by lock and shared with a daemon monitor thread
 * started in the constructor. Each second the monitor releases one finished or timed-out task and
 * notifies the waiting pass. A pass does nothing unless coredb.etl.enable is true, and it rewrites
 * the connection config on the first enabled pass.
 */
package com.callaria.coredb.indictor.merge;

import com.callaria.coredb.CoreDBConfig;
import com.callaria.coredb.indictor.dao.ResIndictorGroupDao;
import com.callaria.coredb.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ETLTaskScheduler extends TimerTask {
	private static final transient Log logger = LogFactory
			.getLog(ETLTaskScheduler.class);

	/**
	 * Must be set before the first pass; both the pass and the monitor call it.
	 */
	private ResIndictorGroupDao resIndictorGroupDao = null;

	public void setResIndictorGroupDao(
			ResIndictorGroupDao resIndictorGroupDao) {
		this.resIndictorGroupDao = resIndictorGroupDao;
	}

	private TaskQueue queue = new TaskQueue();
	private List<ETLTask> schedulingTask = new Vector<ETLTask>();
	/**
	 * Maps a table name to the metadata of the running task that holds it.
	 */
	private Map<String, ETLMetaData> metas = new HashMap<String, ETLMetaData>();
	private int maxProcess = MergeConfigLoader.getInstance()
			.getMaxProcess();
	private Thread statesMonitor = new Thread(new TaskStateMonitor());
	private Object lock = new Object();
	private boolean etlConfInit = false;

	public ETLTaskScheduler() {
		statesMonitor.setDaemon(true);
		statesMonitor.start();
	}

	private void scheduleTask() {
		List<ETLMetaData> datas = resIndictorGroupDao.selectAllETLMetadata();
		if (datas == null)
			return;
		for (ETLMetaData data : datas) {
			ETLTask task = new ETLTask(data);
			// Matches on group code, transformation name and time span, so a task already running
			// is not queued again.
			if (schedulingTask.contains(task)) {
				ETLTaskScheduler.logger
						.debug(new StringBuilder()
								.append("执行队列中已经存在相同任务,暂时跳过:")
								.append(task.getData()).toString());
				continue;
			}
			if (task.needScheduled()) {
				queue.add(task);
			}
		}
	}

	public void run() {
		boolean enabled = CoreDBConfig.getInstance().getBoolean(
				"coredb.etl.enable", false);
		if (!enabled) {
			logger.debug("CoreDB ETL 周期未启动，未配置coredb.etl.enable为true");
			return;
		}
		logger.debug("CoreDB ETL 周期启动");
		if (!etlConfInit) {
			ETLConfInitializer.getFactory().initial();
			etlConfInit = true;
		}

		scheduleTask();
		try {
			while (!queue.isEmpty()) {
				if (queue.isEmpty()) {
					return;
				}
				ETLTask task = queue.getMin();
				String groupCode = task.getData().getGroupCode();
				if (resIndictorGroupDao.selectPerfIndicatorTypeGroupByCode(groupCode) == null) {	// 对应的指标分组已被删除，跳过该任务
					queue.removeMin();
					continue;
				}
				synchronized (lock) {
					if (schedulingTask.size() >= this.maxProcess) {
						try {
							// Waits once; the monitor's notify after it frees a task wakes it.
							lock.wait();
						} catch (InterruptedException e) {
							logger.warn(
									new StringBuilder().append("线程等待过程被中断：")
											.append(e.getMessage())
											.toString());
							logger.debug("堆栈：", e);
							// Ends the pass; the finally block still clears the queue.
							return;
						}
					}

					ETLMetaData data = task.getData();
					String srcTable = data.getSrcTable();
					String trgTable = data.getTrgTable();

					// Admits the task only if neither named table is held. Example: if a running
					// task has source T1, a task with target T1 is deferred. A task with both
					// tables blank is always admitted.
					if (((StringUtil.isNullOrBlank(srcTable)) || (!metas
							.containsKey(srcTable)))
							&& ((StringUtil.isNullOrBlank(trgTable)) || (!metas
									.containsKey(trgTable)))) {
						schedulingTask.add(task);
						if (!StringUtil.isNullOrBlank(srcTable))
							metas.put(srcTable, data);
						if (!StringUtil.isNullOrBlank(trgTable))
							metas.put(trgTable, data);
					} else {
						// The count goes 0 to 1 to 2 over two deferrals, so the third conflict
						// drops the task for this pass.
						if (task.repeated >= 2) {
							queue.removeMin();
							logger.info(new StringBuilder().append("由于同组任务队列执行关系,不再重复调用调度时间较小的任务")
									.append(data).toString());
						} else {
							logger.info(new StringBuilder().append("等待")
									.append(task.expiredInterval / 1000L)
									.append("秒后重新调用:").append(data).toString());
							task.repeated += 1;
							queue.rescheduleMin(task.nextExecutionTime
									+ task.expiredInterval);
						}

						lock.notify();
						continue;
					}
				}
				try {
					task.run();
				} catch (RuntimeException e) {
					// 启动失败的任务（如不支持的DELETE类型）即刻放回所占的表，不终止本轮及以后的调度
					logger.warn("ETL任务启动失败：" + task + "，" + e.getMessage());
					synchronized (lock) {
						schedulingTask.remove(task);
						metas.remove(task.getData().getSrcTable());
						metas.remove(task.getData().getTrgTable());
					}
				}
				// Runs after a start and after a failed start alike.
				queue.removeMin();
			}
		} finally {
			// Tasks not started are dropped here and are read again from the DAO on the next pass.
			queue.clear();
		}
	}

	private class TaskStateMonitor implements Runnable {
		public void run() {
			while (true)
				try {
					Thread.sleep(1000L);
					synchronized (lock) {
						for (ETLTask task : schedulingTask) {
							int state = task.getState();
							// Saves the metadata, whose last scheduled time getState has just set.
							if (state == ETLTask.STATE_NORMAL_EXIT) {
								resIndictorGroupDao.updateETLMetadata(task.getData());
							} else if (state == ETLTask.STATE_ABNORMAL_EXIT) {
								ETLTaskScheduler.logger
										.warn(new StringBuilder()
												.append("任务执行异常退出：")
												.append(task).toString());
								ETLTaskScheduler.logger
										.debug(new StringBuilder()
												.append("任务执行文本：\n")
												.append(task.getProcessOutput())
												.toString());
							} else {
								// A running task still within its timeout is kept.
								if (!task.isExpired())
									continue;
								// A destroyed task then falls through to free its tables like a
								// finished one.
								task.destroyProcess();
							}
							if (!StringUtil.isNullOrBlank(task
									.getData().getSrcTable())) {
								metas.remove(task.getData()
										.getSrcTable());
							}
							if (!StringUtil.isNullOrBlank(task
									.getData().getTrgTable())) {
								metas.remove(task.getData()
										.getTrgTable());
							}
							schedulingTask.remove(task);
							lock.notify();
							// Handles one task per wake-up; leaving the loop also avoids iterating
							// a list that was just changed.
							break;
						}
					}
				} catch (Exception e) {
					// Any error is logged and the monitor keeps polling.
					ETLTaskScheduler.logger.warn(new StringBuilder()
							.append("任务状态监测错误：").append(e).toString());
					ETLTaskScheduler.logger.debug("堆栈：", e);
				}
		}
	}
}
