package com.callaria.coredb.indictor.merge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.coredb.indictor.dao.ResIndictorGroupDao;
import com.callaria.coredb.indictor.dao.ibatis.IbatisResIndictorGroupDao;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.client.PMDBModelClient;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * ETL ticks on the test database, with etl/bin/coredb-kitchen.exe (the kitchen stand-in) launched for
 * each due MERGE task; the DELETE tasks of each group always fail to start.
 */
public class ETLTaskSchedulerTest {
	private static ApplicationContext context;

	@BeforeClass
	public static void start() {
		context = TestContext.getInstance().getContext();
		// the context's own timer stays out: each test ticks a scheduler of its own
		((Timer) context.getBean("etlTimer")).cancel();
		// ETL is enabled only for this class; the property is cleared afterwards.
		System.setProperty("coredb.etl.enable", "true");
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("coredb.etl.enable");
	}

	/** A perf group with the indicator column cpu<suffix>, made through the PMDB model API. */
	private static String createPerfGroup(String code) {
		PMDBModelClient client = TestContext.getInstance().getPMDBModelClient();
		// addPerfIndicatorType returns the id that the group link below needs.
		int typeId = client.addPerfIndicatorType(new PerfIndicatorType(0, "cpu" + code, "CPU", null, "%", 2, false));
		client.addPerfIndicatorTypeGroup(new PerfIndicatorTypeGroup(code, code, "ETL", null, false), new int[] { typeId });
		// ETL rows and ktr file names use the upper-cased group code.
		return code.toUpperCase();
	}

	/** A scheduler over the real DAO that sees only the ETL rows of one group (the database is shared). */
	private static ETLTaskScheduler schedulerOf(final String groupCode) {
		IbatisResIndictorGroupDao dao = new IbatisResIndictorGroupDao() {
			public List<ETLMetaData> selectAllETLMetadata() {
				List<ETLMetaData> rows = super.selectAllETLMetadata();
				// Rows of other groups on the shared database are dropped, so a tick runs only
				// this group's tasks.
				rows.removeIf(row -> !groupCode.equals(row.getGroupCode()));
				return rows;
			}
		};
		// This DAO is built outside Spring, so its SqlMapClient has to be set by hand.
		dao.setSqlMapClient((SqlMapClient) context.getBean("sqlMapClient"));
		ETLTaskScheduler scheduler = new ETLTaskScheduler();
		scheduler.setResIndictorGroupDao(dao);
		return scheduler;
	}

	/** The group's MERGE row of the span once a kitchen run of it has ended with 0. */
	private static ETLMetaData awaitScheduled(String groupCode, String timeSpan) throws InterruptedException {
		ResIndictorGroupDao dao = (ResIndictorGroupDao) context.getBean("resIndictorGroupDao");
		// Polls through the unfiltered context DAO up to 100 times, 200 ms apart (about 20 s). A
		// nonzero last scheduled time means a run has finished.
		for (int i = 0; i < 100; i++, Thread.sleep(200))
			for (ETLMetaData row : dao.selectAllETLMetadata())
				if (row.getGroupCode().equals(groupCode) && row.getKtrType().equals("MERGE")
						&& row.getTimeSpan().equals(timeSpan) && row.getLastScheduledTime().getTime() > 0)
					return row;
		fail(timeSpan + " MERGE of " + groupCode + " was never scheduled");
		// Unreachable, because fail throws; the return is there for the compiler.
		return null;
	}

	@Test
	public void runsADueMergeTaskThroughKitchen() throws Exception {
		String suffix = "etl" + System.currentTimeMillis();
		String group = createPerfGroup(suffix);
		// Creating the group is what writes RES_P_H_<group>.ktr, with MAX and CNT columns for each
		// indicator.
		String ktr = FileUtils.readFileToString(new File(MergeConfigLoader.getInstance()
				.getPDIRepositoryPath(), "RES_P_H_" + group + ".ktr"), "UTF-8");
		assertTrue(ktr.contains("<name>RES_P_H_" + group + "</name>"));
		assertTrue(ktr.contains("<aggregate>cpu" + suffix + "MAX</aggregate>"));
		assertTrue(ktr.contains("<column_name>cpu" + suffix + "CNT</column_name>"));
		assertTrue(ktr.contains(",cpu" + suffix + " FROM ${SRCTABLE}"));

		// Taken before the tick, so a match proves the scheduled time comes from this run.
		long before = System.currentTimeMillis();
		// run() is called directly, which makes exactly one tick on this thread.
		schedulerOf(group).run();
		assertTrue(awaitScheduled(group, "HOUR").getLastScheduledTime().getTime() >= before);
	}

	@Test
	public void ktrFilesLoseARemovedIndicatorAndGoWithTheGroup() throws Exception {
		String suffix = "etlk" + System.currentTimeMillis();
		String group = createPerfGroup(suffix);
		PMDBModelClient client = TestContext.getInstance().getPMDBModelClient();
		int mem = client.addPerfIndicatorType(new PerfIndicatorType(0, "mem" + suffix, "MEM", null, "%", 2, false));
		// Adding an indicator to the group rewrites both the hourly and the daily ktr.
		client.addPerfIndicatorTypeGroupDetail(suffix, mem);
		File hour = new File(MergeConfigLoader.getInstance().getPDIRepositoryPath(), "RES_P_H_" + group + ".ktr");
		File day = new File(MergeConfigLoader.getInstance().getPDIRepositoryPath(), "RES_P_D_" + group + ".ktr");
		assertTrue(FileUtils.readFileToString(hour, "UTF-8").contains(",mem" + suffix + " FROM"));
		assertTrue(FileUtils.readFileToString(day, "UTF-8").contains("<aggregate>mem" + suffix + "RCT</aggregate>"));

		client.removePerfIndicatorTypeGroupDetail(suffix, mem);
		assertFalse(FileUtils.readFileToString(hour, "UTF-8").contains("mem" + suffix));
		String dayKtr = FileUtils.readFileToString(day, "UTF-8");
		assertFalse(dayKtr.contains("mem" + suffix));
		assertTrue(dayKtr.contains("<aggregate>cpu" + suffix + "RCT</aggregate>"));

		client.deletePerfIndicatorTypeGroup(suffix);
		// Deleting the group removes its ktr files.
		assertFalse(hour.exists());
		assertFalse(day.exists());
	}

	@Test
	public void failingTasksStopNeitherTheNextTaskNorTheTimer() throws Exception {
		String group = createPerfGroup("etlf" + System.currentTimeMillis());
		// A daemon timer, so it cannot keep the JVM alive; it ticks every 300 ms.
		Timer timer = new Timer(true);
		timer.schedule(schedulerOf(group), 0, 300);
		// the DELETE tasks fail to start on every tick, DAY DELETE on the table DAY MERGE writes
		awaitScheduled(group, "DAY");
		// throws IllegalStateException once a task has killed the timer thread
		timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0);
		// Cancels the timer, which the assertion above has shown is still alive.
		timer.cancel();
	}
}
