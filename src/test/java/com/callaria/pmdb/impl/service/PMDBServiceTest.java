/*
 * Tests PMDB performance and state indicators end to end. createModelAndCis sets the impact
 * properties and installs a fresh TestContext before anything else. It then uses the coredbcmd
 * tool, through cmd, to create a template, a relationship type, two performance indicators, a
 * group and a state indicator. It binds the group and the state type to the template, loads the
 * key rules, and saves pc1, pc2 and a RUN_ON link from pc1 to pc2. The tests check the tool's
 * captured output, read data back through PMDBDataClient and the data source, and fetch an alert
 * cause tree through remote service factories on the configured port. They share the CIs and
 * outputs kept in static fields.
 */
package com.callaria.pmdb.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.SystemProperties;
import com.callaria.coredb.cmdtool.CmdTool;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.client.PMDBDataClient;
import com.callaria.pmdb.api.client.PMDBModelClient;
import com.callaria.pmdb.api.data.AlertNode;
import com.callaria.pmdb.api.data.PerfIndicator;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.StateIndicatorHistory;
import com.callaria.pmdb.api.data.TimeGranularity;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.error.ObjectNotFoundException;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.service.PMDBModelService;
import com.callaria.pmdb.api.service.PMDBServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * 性能指标与状态指标：coredbcmd建立类型和指标组，经PMDB服务保存、读取，告警原因经RMI取回。
 */
public class PMDBServiceTest {
	/**
	 * Run-specific suffix; every code created here carries it, so tables, groups and CIs of
	 * earlier runs never collide with this run's.
	 */
	private static final String S = Long.toString(System.currentTimeMillis(), 36);
	private static final String PC = "PM" + S;
	private static final String RUN_ON = "RunOn" + S;
	private static final String CPU = "cpu" + S;
	private static final String MEM = "mem" + S;
	private static final String GROUP = "hp" + S;
	private static final String PING = "ping" + S;
	/**
	 * One source for every sample and state this class saves through the data client.
	 */
	private static final InstanceSource SOURCE = new InstanceSource("test", "pm." + S);
	/**
	 * Service port passed to coredbcmd with -p and used by the remote factories in
	 * alertCauseTreeComesOverRmi.
	 */
	private static int port;
	/**
	 * Outputs of creation commands that run only once, in setup, kept so the first test can check
	 * their text.
	 */
	private static String cpuOut, groupOut, pingOut;
	private static String pc1, pc2;
	private static PMDBModelClient model;
	private static PMDBDataClient data;

	@BeforeClass
	public static void createModelAndCis() throws Exception {
		// 影响关系只取本次的关系类型，告警传播与库中其他测试的数据无关
		System.setProperty("coredb.impact.srcToDest", RUN_ON);
		System.setProperty("coredb.impact.destToSrc", "");
		// Installed before the first getInstance call below, so every client and bean this class
		// uses comes from this context.
		TestContext.setInstance(new TestContext(true));
		port = SystemProperties.getInteger(PMDBServiceFactory.SERVICE_PORT_CONFIG, PMDBServiceFactory.SERVICE_PORT_DEFAULT);
		ApplicationContext context = TestContext.getInstance().getContext();
		CMDBModelClient cmdbModel = TestContext.getInstance().getCMDBModelClient();
		model = TestContext.getInstance().getPMDBModelClient();
		data = TestContext.getInstance().getPMDBDataClient();

		cmd("createtemplate", "code=" + PC, "name=" + PC, "attr1.code=name");
		cmd("createrelationshiptype", "code=" + RUN_ON, "name=" + RUN_ON, "srcTemplateCode=" + PC, "destTemplateCode=" + PC);
		// These two codes carry no suffix and are shared across runs, so each is created only when
		// missing; the alert test reads alert_lev.
		for (String code : new String[] { "alert_lev", "alert_lev_self" }) {
			if (model.getStateIndicatorTypeByCode(code) == null)
				model.addStateIndicatorType(new StateIndicatorType(0, code, code, "", true));
		}
		File rules = File.createTempFile("ci-rules", ".xml");
		rules.deleteOnExit();
		// PC CIs are keyed by name and RUN_ON links by src and dest, with auditing and history
		// versions off for both.
		FileUtils.writeStringToFile(rules, "<rules><rule clzcode=\"" + PC + "\"><keys attrs=\"name\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule>"
				+ "<rule clzcode=\"" + RUN_ON + "\"><keys attrs=\"src, dest\"/><auditPolicy audit=\"no\" historyVersion=\"no\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), rules.getPath());

		cpuOut = cmd("createperfindicator", "code=" + CPU, "name=CPU使用率", "unit=%", "decimalSize=2");
		cmd("createperfindicator", "code=" + MEM, "decimalSize=1");
		groupOut = cmd("createperfindicatorgroup", "code=" + GROUP, "name=主机性能", "indicators=" + CPU + "," + MEM);
		pingOut = cmd("createstateindicator", "code=" + PING, "name=连通性");
		// Binding the group and state type to the template is what lets queryIndicatorType list
		// them and lets perfIsReadByPath find MEM without a group code.
		String templateId = cmdbModel.checkTemplateByCode(PC).getId();
		model.addTemplatePerfIndicatorTypeGroup(templateId, model.checkPerfIndicatorTypeGroupByCode(GROUP).getId());
		model.addTemplateStateIndicatorType(templateId, model.checkStateIndicatorTypeByCode(PING).getId());

		pc1 = savedId(cmd("save", "templateCode=" + PC, "name=a" + S));
		pc2 = savedId(cmd("save", "templateCode=" + PC, "name=b" + S));
		// pc1 运行于 pc2：pc1 的告警影响 pc2
		savedId(cmd("save", "templateCode=" + RUN_ON, "src=" + pc1, "dest=" + pc2));
	}

	/** 运行 coredbcmd 命令（经RMI连接本进程的服务），返回其输出 */
	private static String cmd(String... args) throws Exception {
		// Prepends -p and the port, so every command reaches the service in this process.
		String[] all = new String[args.length + 2];
		all[0] = "-p";
		all[1] = Integer.toString(port);
		System.arraycopy(args, 0, all, 2, args.length);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		// stderr is pointed at the new System.out, so errors land in the same UTF-8 buffer; this
		// is why setErr must come after setOut. Both streams are restored in finally even when
		// main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		System.setErr(System.out);
		try {
			CmdTool.main(all);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString("UTF-8");
	}

	private static String savedId(String out) {
		// The id is the run of non-whitespace after the success message; out is the assertion
		// message, so a failed save shows the tool's full output.
		Matcher m = Pattern.compile("保存CI成功，ID为: (\\S+)").matcher(out);
		assertTrue(out, m.find());
		return m.group(1);
	}

	@Test
	public void commandsCreateTypesAndTheGroupWithItsPerfTables() throws Exception {
		// %n is the platform line separator the tool prints, %% is a literal percent sign, and the
		// id is read back from the model to fill %d.
		assertEquals(String.format("性能指标建立成功。%n性能指标[id: %d code: %s name: CPU使用率 unit: %% decimalsize: 2]%n",
				model.checkPerfIndicatorTypeByCode(CPU).getId(), CPU), cpuOut);
		assertTrue(groupOut, groupOut.startsWith(String.format("性能指标组建立成功。%n性能指标组[id: %s code: %s name: 主机性能]%n性能指标[", GROUP, GROUP)));
		// MEM was created with neither name nor unit, so its name prints as its code and its unit
		// as null.
		assertTrue(groupOut, groupOut.contains("code: " + MEM + " name: " + MEM + " unit: null decimalsize: 1]"));
		assertTrue(pingOut, pingOut.endsWith("code: " + PING + " name: 连通性]" + String.format("%n")));
		DataSource ds = (DataSource) TestContext.getInstance().getContext().getBean("dataSource");
		Connection conn = ds.getConnection();
		try {
			// One table per prefix (S, R, H, D) followed by the upper-cased group code;
			// user_tables is Oracle's dictionary view, and all four must exist.
			ResultSet rs = conn.createStatement().executeQuery("select count(*) from user_tables where table_name in ('RES_P_S_" + GROUP.toUpperCase()
					+ "', 'RES_P_R_" + GROUP.toUpperCase() + "', 'RES_P_H_" + GROUP.toUpperCase() + "', 'RES_P_D_" + GROUP.toUpperCase() + "')");
			rs.next();
			assertEquals(4, rs.getInt(1));
			// 小时表、天表的合并与清理作业
			rs = conn.createStatement().executeQuery("select count(*) from res_etl_metadata where group_code = '" + GROUP.toUpperCase() + "'");
			rs.next();
			// Five metadata rows are expected for the new group.
			assertEquals(5, rs.getInt(1));
		} finally {
			conn.close();
		}
	}

	@Test
	public void templateListsItsGroupsAndStateTypes() throws Exception {
		String out = cmd("queryIndicatorType", "templateCode=" + PC);
		// The single group is listed with CPU as indicator 1 and MEM as indicator 2, followed by
		// the single bound state type.
		assertTrue(out, out.startsWith(String.format("共查询到性能指标组 1 行：%n1. 性能指标组[id: %s code: %s name: 主机性能]%n   1. 性能指标[", GROUP, GROUP)));
		assertTrue(out, out.contains(String.format("   2. 性能指标[id: %d code: %s", model.checkPerfIndicatorTypeByCode(MEM).getId(), MEM)));
		assertTrue(out, out.contains(String.format("共查询到状态指标 1 行：%n1. 状态指标[id: %d code: %s name: 连通性]", model.checkStateIndicatorTypeByCode(PING).getId(), PING)));
	}

	@Test
	public void savedSampleIsReadAsTheLatestValue() throws Exception {
		// A successful save prints nothing. The CPU sample 42.456 reads back as 42.46 because CPU
		// was created with decimalSize 2.
		assertEquals("", cmd("save", "groupCode=" + GROUP, "instanceId=" + pc1, "sampleTime=2026-12-01 10:00:00", "perf." + CPU + "=42.456", "perf." + MEM + "=70"));
		String out = cmd("queryindicator", "instanceId=" + pc1, "indicatorCode=" + CPU, "groupCode=" + GROUP);
		assertTrue(out, out.startsWith("1. 性能指标[instanceId: " + pc1 + " typeCode: " + CPU + " time: 2026-12-01 10:00:00 value: 42.46]"));
		// 随机样本更新同一快照行
		out = cmd("randperf", "groupCode=" + GROUP, "instanceId=" + pc1, "count=3");
		// count=3 prints saveperf 0 to 2, and afterwards MEM still has exactly one row whose time
		// is no longer the fixed sample time, so the samples replaced the snapshot row instead of
		// adding rows.
		assertTrue(out, out.startsWith(String.format("saveperf: 0%nsaveperf: 1%nsaveperf: 2%n性能指标：")));
		out = cmd("queryindicator", "instanceId=" + pc1, "indicatorCode=" + MEM, "groupCode=" + GROUP);
		assertTrue(out, out.contains("得到符合条件的结果：1行"));
		assertFalse(out, out.contains("time: 2026-12-01 10:00:00"));
	}

	@Test
	public void randperfFindsAGroupWhoseIdIsNotItsCode() throws Exception {
		// The group id is "id-" plus code and so differs from its code; the indicator out has a
		// hyphen in its code.
		String code = "g" + S, out = "out-" + S;
		cmd("createperfindicator", "code=" + out, "decimalSize=1");
		model.addPerfIndicatorTypeGroup(new PerfIndicatorTypeGroup("id-" + code, code, code, "", false),
				new int[] { model.checkPerfIndicatorTypeByCode(CPU).getId(), model.checkPerfIndicatorTypeByCode(out).getId() });
		assertTrue(cmd("randperf", "groupCode=" + code, "instanceId=" + pc2).startsWith(String.format("saveperf: 0%n")));
		assertEquals(1, data.getInstancePerfIndicator(pc2, code, CPU, TimeRange.TIME_SNAPSHOT).length);
		// 指标组按编码读取，样本时间保留时分秒
		Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 10:30:15");
		PerfIndicatorGroup sample = new PerfIndicatorGroup(pc2, code, at);
		sample.add(CPU, 5.0);
		sample.add(out, 46.0);
		data.savePerfIndicatorGroup(SOURCE, sample);
		PerfIndicatorGroup[] rows = data.getInstancePerfIndicatorGroup(pc2, code, TimeRange.TIME_SNAPSHOT);
		assertEquals(1, rows.length);
		assertEquals(at, rows[0].getSampleTime());
		// 带连字符的指标编码按列名读取，值仍以指标编码取出
		assertEquals(46.0, rows[0].get(out), 0);
	}

	@Test
	public void stateChangesAreKeptAsHistory() throws Exception {
		// Trace: randstate stores value 1 twice, then value 0 is saved at t+20000. The snapshot
		// holds 0 with last value 1. History over t to t+60000 has two entries: value 1 with count
		// 2 and lastTime t+20000, then value 0. The tool prints count 1 for the current state.
		long t = System.currentTimeMillis() - 10000;
		assertTrue(cmd("randstate", "typeCode=" + PING, "instanceId=" + pc2, "value=1", "count=2").startsWith(String.format("savestate: 0%nsavestate: 1%n")));
		data.saveStateIndicator(SOURCE, new StateIndicator(pc2, PING, new Date(t + 20000), "0", "断开"));
		StateIndicatorHistory[] snap = data.getInstanceStateHistory(pc2, PING, TimeRange.TIME_SNAPSHOT);
		assertEquals(1, snap.length);
		assertEquals("0", snap[0].getValue());
		assertEquals("1", snap[0].getLastValue());
		StateIndicatorHistory[] history = data.getInstanceStateHistory(pc2, PING, new TimeRange(TimeGranularity.REAL, new Date(t), new Date(t + 60000)));
		assertEquals(2, history.length);
		assertEquals("1", history[0].getValue());
		assertEquals(2, history[0].getCount());
		assertEquals(new Date(t + 20000), history[0].getLastTime());
		assertEquals("0", history[1].getValue());
		String out = cmd("queryindicator", "instanceId=" + pc2, "indicatorCode=" + PING);
		assertTrue(out, out.startsWith("1. 状态[instanceId: " + pc2 + " typeCode: " + PING));
		assertTrue(out, out.contains("value: 0 lastValue: 1 count: 1]"));
	}

	@Test
	public void perfIsReadByPath() throws Exception {
		// The sample is saved at the current time with CPU 12.5 and MEM 33.3.
		PerfIndicatorGroup group = new PerfIndicatorGroup(pc2, GROUP, new Date());
		group.add(CPU, 12.5);
		group.add(MEM, 33.3);
		data.savePerfIndicatorGroup(SOURCE, group);
		// 不带组编码时按类型绑定的指标组查找
		PerfIndicator[] perfs = data.getInstancePerfByPath(pc2, PC + "/" + MEM);
		assertEquals(1, perfs.length);
		assertEquals(33.3, perfs[0].getValue(), 0);
		// Here the path names the group before the indicator, PC/GROUP.CPU, and the tool prints
		// the CPU value 12.5.
		String out = cmd("query", "instanceId=" + pc2, "perfPath=" + PC + "/" + GROUP + "." + CPU);
		assertTrue(out, out.startsWith("1. 性能指标[instanceId: " + pc2 + " typeCode: " + CPU));
		assertTrue(out, out.contains("value: 12.5]"));
	}

	@Test
	public void alertCauseTreeComesOverRmi() {
		// Only pc1 gets alert_lev 40. Because RUN_ON is the sole srcToDest impact type and links
		// pc1 to pc2, pc2's tree shows alert 40 from cause pc1 while its own self state is 10. pc1
		// has no further cause.
		data.saveStateIndicator(SOURCE, new StateIndicator(pc1, "alert_lev", new Date(), "40", "CPU过高"));
		CMDBServiceFactory cmdb = new CMDBServiceFactory("127.0.0.1", port);
		PMDBServiceFactory pmdb = new PMDBServiceFactory("127.0.0.1", port);
		CMDBModelClient cmdbModel = new CMDBModelClient(cmdb.getModelService());
		PMDBDataClient remote = new PMDBDataClient(new CMDBDataClient(cmdb.getDataService(), cmdbModel), cmdbModel, pmdb.getDataService(),
				new PMDBModelClient(pmdb.getModelService()));
		AlertNode root = remote.getInstanceAlertCause(pc2);
		assertEquals("40", root.getAlertState().getValue());
		assertEquals("10", root.getSelfAlertState().getValue());
		AlertNode cause = root.getCauseNode();
		assertEquals(pc1, cause.getInstanceId());
		assertEquals("40", cause.getSelfAlertState().getValue());
		assertEquals(RUN_ON, cause.getRelationship().getTemplateCode());
		assertNull(cause.getCauseNode());
	}

	@Test
	public void mistakesAreReported() throws Exception {
		// A sample time without a time of day is refused with the exact message text shown.
		assertEquals(String.format("命令行错误，请使用-h参数显示帮助：%n参数sampleTime日期格式错误%n%n"),
				cmd("save", "groupCode=" + GROUP, "instanceId=" + pc1, "sampleTime=2026-12-01"));
		assertTrue(cmd("randperf", "groupCode=no" + S, "instanceId=" + pc1).contains("指标组[code: no" + S + "]不存在"));
		assertTrue(cmd("randperf", "groupCode=" + GROUP, "instanceId=no" + S).contains("CI[id: no" + S + "]不存在"));
		// The group creation names an unknown indicator, so it reports that indicator missing and
		// leaves no group behind.
		assertTrue(cmd("createperfindicatorgroup", "code=x" + S, "indicators=" + CPU + ",no" + S).contains("PMDB对象[类型：指标 符号：no" + S + "]不存在"));
		assertNull(model.getPerfIndicatorTypeGroupByCode("x" + S));
		// 建不了字段的指标不留在组中
		cmd("createperfindicator", "code=cpu.load" + S, "decimalSize=2");
		String groupId = model.checkPerfIndicatorTypeGroupByCode(GROUP).getId();
		try {
			model.addPerfIndicatorTypeGroupDetail(groupId, model.checkPerfIndicatorTypeByCode("cpu.load" + S).getId());
			fail("a code that is no column name is refused");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("的字段出错"));
		}
		// The group still has two details, CPU and MEM, read straight from the service bean.
		assertEquals(2, ((PMDBModelService) TestContext.getInstance().getContext().getBean("pmdbModelService"))
				.getPerfIndicatorTypeGroupDetail(groupId).length);
		data.saveStateIndicator(SOURCE, new StateIndicator(pc1, PING, new Date(), "1", ""));
		try {
			// A state dated at epoch zero is older than the state just saved, so it is refused
			// with IllegalParameterException.
			data.saveStateIndicator(SOURCE, new StateIndicator(pc1, PING, new Date(0), "0", ""));
			fail("a state older than the current one is refused");
		} catch (IllegalParameterException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("发生时间不能早于当前状态的lastTime"));
		}
		try {
			// Asking for an unknown group throws ObjectNotFoundException whose symbol is the group
			// code passed in.
			data.getInstancePerfIndicator(pc1, "no" + S, CPU, TimeRange.TIME_SNAPSHOT);
			fail("unknown group");
		} catch (ObjectNotFoundException e) {
			assertEquals("no" + S, e.getSymbol());
		}
	}
}
