/*
 * Wraps one metadata record as a job. The constructor derives the run interval, optional reserved
 * interval and timeout from config strings. run() starts an external process, and getState polls
 * its exit value without blocking. The scheduler reads and writes the package-private fields
 * directly, and equality is the metadata's equality.
 */
package com.callaria.coredb.indictor.merge;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ETLTask {
  public static final int STATE_READY = 0;
  public static final int STATE_RUNNING = 1;
  public static final int STATE_NORMAL_EXIT = 2;
  public static final int STATE_ABNORMAL_EXIT = 3;
  private static final transient Log logger = LogFactory
      .getLog(ETLTask.class);
  private ETLMetaData data;
  /**
   * Last scheduled time plus interval; the scheduler adds expiredInterval to it when it defers the
   * task.
   */
  long nextExecutionTime;
  private long interval;
  private Process process;
  private StringBuffer processOutputBuffer = new StringBuffer();
  long expiredInterval;
  Date consumeTime;
  int repeated = 0;

  public ETLTask(ETLMetaData data) {
    this.data = data;
    calcIntv();
    // Example: a job that never ran with a one-hour interval gets 0 + 3600000.
    nextExecutionTime = data.getLastScheduledTime().getTime() + interval;
  }

  public ETLMetaData getData() {
    return this.data;
  }

  public void run() {
    logger.debug(new StringBuilder().append("ETL任务开始：").append(this).toString());
    consumeTime = new Date();
    // A fresh buffer per run keeps output from an earlier run out of this one.
    processOutputBuffer = new StringBuffer();
    process = MergeManager.getInstance().runProcess(data,
        processOutputBuffer);
  }

  public int getState() {
    // No process means run() was never called.
    if (process == null)
      return STATE_READY;
    try {
      int exitValue = process.exitValue();
      // Each call after exit stamps the time again, so it records the latest poll, not the exit
      // itself.
      data.setLastScheduledTime(new Date());
      logger.debug(String.format("任务执行结束，退出码：%d。%s", new Object[] {
          Integer.valueOf(exitValue), this }));

      return exitValue == 0 ? STATE_NORMAL_EXIT : STATE_ABNORMAL_EXIT;
    } catch (IllegalThreadStateException e) {
      return STATE_RUNNING;
    }
  }

  public boolean isTaskFinished() {
    // A task that has not started also counts as finished.
    return getState() != STATE_RUNNING;
  }

  public String toString() {
    return String.format("ETL任务[%s consumeTime: %s repeated: %d]",
        new Object[] { getData(), consumeTime, Integer.valueOf(repeated) });
  }

  public boolean isExpired() {
    // Needs consumeTime, which only run() sets.
    long px = System.currentTimeMillis() - consumeTime.getTime();
    if (px > expiredInterval) {
      logger.warn(new StringBuilder().append(data).append("已经超过指定间隔未执行结束:")
          .append(expiredInterval).toString());
      return true;
    }
    return false;
  }

  public boolean needScheduled() {
    boolean need = false;
    long currentTime = System.currentTimeMillis();
    long lastScheduledTime = data.getLastScheduledTime().getTime();
    // Example: with a one-hour interval and a last run 40 minutes ago this gives false.
    if (currentTime - lastScheduledTime >= interval) {
      need = true;
    }
    return need;
  }

  // 配置值为单位字符后接数值，逗号后可另附保留间隔
  private void calcIntv() {
    // The key joins span and type, e.g. "HOUR" + "MERGE" gives "HOURMERGE". A value "h1,d7" gives
    // an interval of 3600000 and a reserved interval of 604800000.
    String perUnits = MergeConfigLoader.getInstance().getProp(
        new StringBuilder().append(data.getTimeSpan()).append(data.getKtrType())
            .toString());
    int comma = perUnits.indexOf(",");
    if (comma > -1) {
      String per = perUnits.substring(0, comma);
      this.interval = calcUnit(per.substring(1), per.toCharArray()[0]);
      per = perUnits.substring(comma + 1);
      this.data.setReservedInterval(calcUnit(per.substring(1), per.toCharArray()[0]));
      
    } else {
      interval = calcUnit(perUnits.substring(1), perUnits.toCharArray()[0]);
    }
    // The timeout uses the same unit-then-number format.
    perUnits = MergeConfigLoader.getInstance().getExpiredInterval();
    expiredInterval = calcUnit(perUnits.substring(1), perUnits
        .toCharArray()[0]);
  }

  public void destroyProcess() {
    if (process != null)
      try {
        // If the process has not exited yet, exitValue throws; the catch logs it at debug and the
        // output is not logged.
        process.destroy();
        logger.info(String.format("任务被强制中止。任务[%s]，退出码[%d]",
            new Object[] { this, Integer.valueOf(process.exitValue()) }));

        logger.warn(
            new StringBuilder()
            .append("任务执行文本：")
            .append(getProcessOutput()).toString());
      } catch (Exception e) {
        if (logger.isDebugEnabled())
          logger.debug(e);
      }
  }

  public String getProcessOutput() {
    if (processOutputBuffer == null)
      return "";
    return processOutputBuffer.toString();
  }

  private long calcUnit(String val, char unit) {
    // Every branch overwrites this start value.
    long per = 1000000000L;
    switch (unit) {
    case 's':
      per = 1000L;
      break;
    case 'm':
      per = 60000L;
      break;
    case 'h':
      per = 3600000L;
      break;
    case 'd':
    // Any unknown unit letter counts as days.
    default:
      per = 86400000L;
    }

    // A non-numeric value throws NumberFormatException. Example: "m30" gives 30 * 60000 = 1800000.
    int v = Integer.parseInt(val);

    return per * v;
  }

  public boolean equals(Object obj) {
    if ((obj == null) || (!(obj instanceof ETLTask)))
      return false;
    ETLTask other = (ETLTask) obj;
    if (other.getData().equals(getData()))
      return true;
    return false;
  }
}
