/*
 * Exercises the PMDB data client's saveStateIndicator against one instance source in three
 * scenarios. The first saves four times at the same timestamp. The second saves at a later time
 * and then at an earlier one, and expects the earlier save to be rejected with
 * IllegalParameterException. The third has several threads save identical indicators at once. The
 * main method runs only the first scenario, between setUp and tearDown; pmdbDataClient comes from
 * the base class and every thread shares it.
 */
package com.callaria.pmdb.api.client;

import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.common.util.DateUtil;
import com.callaria.pmdb.api.data.StateIndicator;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestPMDBDataClient extends TestPMDBClient {

	private static final Log logger = LogFactory.getLog(TestPMDBDataClient.class);

	/**
	 * One source is passed unchanged to every save in every scenario, including those made by
	 * SaveThread.
	 */
	private InstanceSource sourcePC = new InstanceSource("numen", "test.1");

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public static void main(String[] args) throws Exception {
		TestPMDBDataClient client = new TestPMDBDataClient();
		client.setUp();
		try {
			client.runSaveState();
		} finally {
			// Placed in finally so tearDown runs even when a save throws.
			client.tearDown();
		}
		System.exit(1);
	}

	public void runSaveState() throws ParseException {
		// All four saves share this timestamp and value and differ only in description, so the
		// server sees repeated saves for a single moment.
		Date time = DateUtil.parse("2013-12-10 01:02:03");
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", time, "20", "同步20"));
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", time, "20", "同步20-1"));
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", time, "20", "同步20-2"));
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", time, "20", "同步20-3"));
	}

	public void runLastBeforeFirstState() throws ParseException {
		Date time1 = DateUtil.parse("2013-12-10 01:02:03");
		// time2 is two days before time1, so the third save goes backwards in time for the same
		// indicator.
		Date time2 = DateUtil.parse("2013-12-08 01:02:03");
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", time1, "20", "同步20"));
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", time1, "20", "同步30"));

		// The backwards save must throw; reaching fail means it was accepted, while a caught
		// IllegalParameterException ends the scenario normally.
		try {
			pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", time2, "20", "同步30"));
			fail("没有收到异常");
		} catch (IllegalParameterException err) {
			err.printStackTrace();
		}
	}

	public void runDuplicationState() {
		int threadCount = 4;
		SaveThread[] threads = new SaveThread[threadCount];
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", new Date(), "20", "同步20"));
		// Each round gives every thread the same date and value: 4 threads x 10 saves = 40
		// identical saves with value "10", then 40 with "30" at a later date.
		Date filterDate = new Date();
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new SaveThread(filterDate, "10");
			threads[i].start();
		}
		// Joining every thread before the next round keeps the two rounds from overlapping.
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		filterDate = new Date();
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new SaveThread(filterDate, "30");
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用于测试saveStateIndicator
	 * 
	 */
	private class SaveThread extends Thread {

		private Date filterDate;

		private String value;

		public SaveThread(Date filterDate, String value) {
			this.filterDate = filterDate;
			this.value = value;
		}

		public void run() {
			// Each thread saves ten times and prints its id and the loop index after each save.
			for (int i = 0; i < 10; i++) {
				pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator("default", "alert_lev", filterDate, value, "同步" + value));
				System.out.println("Thread" + getId() + " " + i);
			}
			System.out.println("Thread" + getId() + " " + "ok");
		}
	}
}
