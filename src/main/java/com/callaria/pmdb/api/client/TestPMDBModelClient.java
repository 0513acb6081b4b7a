/*
 * Integration tests for the PMDB model and data clients on top of CMDB. setUp saves a "pc"
 * instance through cmdbDataClient and copies the returned id into sourcePC. The tests then create
 * indicator types or a type group, save values for that instance, and check snapshot, history and
 * path queries. The static type objects are used to add, query and delete the types, so their ids
 * link those steps. tearDown deletes the types and the group in separate try blocks, so a failure
 * in one does not stop the others. It then removes the instance source and calls the base
 * tearDown.
 */
package com.callaria.pmdb.api.client;

import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.Template;
import com.callaria.pmdb.api.data.PerfIndicator;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.StateIndicatorHistory;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestPMDBModelClient extends TestPMDBClient {

	private static final Log logger = LogFactory.getLog(TestPMDBModelClient.class);
	
	/**
	 * Static, so the same type objects serve every test; tearDown deletes them by these ids
	 * whether or not the current test created them.
	 */
	private static StateIndicatorType testStateType = new StateIndicatorType(-1, "testState" , "testName", "testDescr", false);
	private static PerfIndicatorType testPerfType1 = new PerfIndicatorType(-2, "testperf1", "testperf1name", "testperf1descr", "%", 2, false);
	private static PerfIndicatorType testPerfType2 = new PerfIndicatorType(-3, "testperf2", "testperf2name", "testperf2descr", "%", 2, false);
	private static PerfIndicatorTypeGroup testPerfTypeGroup = new PerfIndicatorTypeGroup("testGroup", "testGroup", "testGroupName", "testGroupDescr", false);
	private InstanceSource sourcePC = new InstanceSource("numen", "test.1");
	private Instance instPC = new Instance();
	
	protected void setUp() throws Exception {
		super.setUp();
		
		instPC.setTemplateCode("pc");
		instPC.getValues().add("name", "mycomputer");
		instPC.getValues().add("ipaddr", "1.1.1.1");
		// The returned id is stored on instPC, which the tests use for saves and queries, and on
		// sourcePC, which the guard in tearDown checks.
		instPC.setId(cmdbDataClient.saveInstance(sourcePC, instPC, null));
		sourcePC.setInstanceId(instPC.getId());
	}
	
	protected void tearDown() throws Exception {
		try {
			// Runs even when testStateIndicator did not create the type; the resulting exception
			// is only logged.
			pmdbModelClient.deleteStateIndicatorType(testStateType.getId());
		} catch (Exception e) {
			logger.warn(String.format("删除状态指标类型失败。错误：%s", e));
			logger.debug("堆栈：", e);
		}
		
		try {
			// The group is unbound from the template before it is deleted, the reverse of
			// testPerfIndicator, which creates the group and then binds it.
			Template template = cmdbModelClient.getTemplateByCode("PC");
			pmdbModelClient.removeTemplatePerfIndicatorTypeGroup(template.getId(), testPerfTypeGroup.getId());
			pmdbModelClient.deletePerfIndicatorTypeGroup(testPerfTypeGroup.getId());
		} catch (Exception e) {
			logger.warn(String.format("删除性能指标类型组失败。错误：%s", e));
			logger.debug("堆栈：", e);
		}
		try {
			// Both deletions share one try, so if the first throws, the second type is not
			// deleted.
			pmdbModelClient.deletePerfIndicatorType(testPerfType1.getId());
			pmdbModelClient.deletePerfIndicatorType(testPerfType2.getId());
		} catch (Exception e) {
			logger.warn(String.format("删除性能指标类型失败。错误：%s", e));
			logger.debug("堆栈：", e);
		}
		// The id is set only after setUp's saveInstance returned, so removal is skipped if that
		// step never completed.
		if (sourcePC.getInstanceId() != null)
			cmdbDataClient.removeInstanceSource(sourcePC);
		super.tearDown();
	}
	
	public void testStateIndicator() throws InterruptedException {
		pmdbModelClient.addStateIndicatorType(testStateType);
		
		StateIndicatorType[] stateTypes = pmdbModelClient.getStateIndicatorTypeByQuery(null);
		assertTrue(stateTypes.length > 0);
		for (StateIndicatorType st : stateTypes)
			System.out.println(st);
		
		stateTypes = pmdbModelClient.getStateIndicatorTypeByQuery(new QueryRequest(new QueryCondition("id", testStateType.getId())));
		assertEquals(stateTypes.length, 1);
		
		// Saves "1", "1", then "2", with 500 ms sleeps so each save has a later timestamp than the
		// one before.
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator(instPC.getId(), testStateType.getCode(), new Date(), "1", "descr"));
		Thread.sleep(500);
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator(instPC.getId(), testStateType.getCode(), new Date(), "1", "descr"));
		Thread.sleep(500);
		pmdbDataClient.saveStateIndicator(sourcePC, new StateIndicator(instPC.getId(), testStateType.getCode(), new Date(), "2", "descr"));
		
		// The snapshot holds only the current state: value "2", previous value "1", count 1.
		StateIndicatorHistory[] hisState = pmdbDataClient.getInstanceStateHistory(instPC.getId(), testStateType.getCode(), TimeRange.TIME_SNAPSHOT);
		assertEquals(hisState.length, 1);
		assertEquals(hisState[0].getValue(), "2");
		assertEquals(hisState[0].getLastValue(), "1");
		assertEquals(hisState[0].getCount(), 1);
		
		// The history merges consecutive equal values: "1" with count 2 and no previous value,
		// then "2" with count 1 after "1".
		hisState = pmdbDataClient.getInstanceStateHistory(instPC.getId(), testStateType.getCode(), TimeRange.HOUR_LAST24);
		assertEquals(hisState.length, 2);
		assertEquals(hisState[0].getValue(), "1");
		assertEquals(hisState[0].getLastValue(), null);
		assertEquals(hisState[0].getCount(), 2);
		assertEquals(hisState[1].getValue(), "2");
		assertEquals(hisState[1].getLastValue(), "1");
		assertEquals(hisState[1].getCount(), 1);
		
		// The path is the template code, a slash and the type code; it gives the same current
		// state as the snapshot.
		hisState = pmdbDataClient.getInstanceStateByPath(instPC.getId(), "PC/" + testStateType.getCode());
		assertEquals(hisState.length, 1);
		assertEquals(hisState[0].getValue(), "2");
		assertEquals(hisState[0].getLastValue(), "1");
		assertEquals(hisState[0].getCount(), 1);
	}
	
	public void testPerfIndicator() throws InterruptedException {
		pmdbModelClient.addPerfIndicatorType(testPerfType1);
		pmdbModelClient.addPerfIndicatorType(testPerfType2);
		
		PerfIndicatorType[] perfTypes = pmdbModelClient.getPerfIndicatorTypeByQuery(null);
		assertTrue(perfTypes.length > 0);
		for (PerfIndicatorType st : perfTypes)
			System.out.println(st);
		
		perfTypes = pmdbModelClient.getPerfIndicatorTypeByQuery(new QueryRequest(new QueryCondition("id", testPerfType1.getId())));
		assertEquals(perfTypes.length, 1);
		
		// The group is created with both type ids, which getPerfIndicatorTypeGroupDetail below
		// must return as two types.
		pmdbModelClient.addPerfIndicatorTypeGroup(testPerfTypeGroup, new int[] {testPerfType1.getId(), testPerfType2.getId()});
		
		PerfIndicatorTypeGroup[] groupTypes = pmdbModelClient.getPerfIndicatorTypeGroupByQuery(null);
		assertTrue(groupTypes.length > 0);
		for (PerfIndicatorTypeGroup st : groupTypes)
			System.out.println(st);
		
		groupTypes = pmdbModelClient.getPerfIndicatorTypeGroupByQuery(new QueryRequest(new QueryCondition("id", testPerfTypeGroup.getId())));
		assertEquals(groupTypes.length, 1);
		assertEquals(groupTypes[0], testPerfTypeGroup);
		
		perfTypes = pmdbModelClient.getPerfIndicatorTypeGroupDetail(testPerfTypeGroup.getId());
		assertEquals(perfTypes.length, 2);
		
		Template template = cmdbModelClient.getTemplateByCode("PC");
		// The group is bound to the PC template before any values are saved for the instance.
		pmdbModelClient.addTemplatePerfIndicatorTypeGroup(template.getId(), testPerfTypeGroup.getId());
		
		// Two samples 500 ms apart, (1, 5) then (6, 2); the snapshot must return only the later
		// one, 6 and 2.
		PerfIndicatorGroup perfGroup = new PerfIndicatorGroup(instPC.getId(), testPerfTypeGroup.getCode(), new Date());
		perfGroup.add(testPerfType1.getCode(), 1d);
		perfGroup.add(testPerfType2.getCode(), 5d);
		pmdbDataClient.savePerfIndicatorGroup(sourcePC, perfGroup);
		Thread.sleep(500);
		perfGroup = new PerfIndicatorGroup(instPC.getId(), testPerfTypeGroup.getCode(), new Date());
		perfGroup.add(testPerfType1.getCode(), 6d);
		perfGroup.add(testPerfType2.getCode(), 2d);		
		pmdbDataClient.savePerfIndicatorGroup(sourcePC, perfGroup);
		
		PerfIndicatorGroup[] hisPerf = pmdbDataClient.getInstancePerfIndicatorGroup(instPC.getId(), testPerfTypeGroup.getCode(), TimeRange.TIME_SNAPSHOT);
		assertEquals(hisPerf.length, 1);
		assertEquals(hisPerf[0].get(testPerfType1.getCode()), 6d);
		assertEquals(hisPerf[0].get(testPerfType2.getCode()), 2d);
		
		// Each path query returns a single current value for one member type, converted with
		// Double.valueOf for the comparison: 6 for the first type and 2 for the second.
		PerfIndicator[] hisPerf2 = pmdbDataClient.getInstancePerfByPath(instPC.getId(), "PC/" + testPerfType1.getCode());
		assertEquals(hisPerf2.length, 1);
		assertEquals(Double.valueOf(hisPerf2[0].getValue()), 6d);
		
		hisPerf2 = pmdbDataClient.getInstancePerfByPath(instPC.getId(), "PC/" + testPerfType2.getCode());
		assertEquals(hisPerf2.length, 1);
		assertEquals(Double.valueOf(hisPerf2[0].getValue()), 2d);
	}

}
