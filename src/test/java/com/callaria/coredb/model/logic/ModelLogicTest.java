/*
 * Writes model files named cmdb_<version>.xml from the cmdb_model.xml resource into a temporary
 * directory set as coredb.model.dir, then upgrades through ModelAutoUpdate or ModelLogic.upgrade
 * and checks templates, attributes, relations, dictionaries and indicators built from them. setUp
 * gives each test a new suffix s and indicator ids just above the highest already in the database,
 * so files from different tests never clash. One test restarts CoreDB in the same JVM and then
 * rebuilds the shared context and the static fields through start(). Another sets the upgrade
 * flags by hand to check that other threads are refused while an upgrade runs.
 */
package com.callaria.coredb.model.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.CascadeDeleteType;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.component.bizcode.logic.BizCodeFacadeMgr;
import com.callaria.coredb.CoreDB;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.ImpactType;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.model.entity.ModelUpgradeUtil;
import com.callaria.coredb.model.entity.ModelVersion;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 模型文件的升级（ModelAutoUpdate从coredb.model.dir中选版本最高的文件）、导出与升级期间的调用锁定。
 */
public class ModelLogicTest {
	/**
	 * Static collaborators come from the current TestContext; start() must run again whenever that
	 * context is replaced.
	 */
	private static TestContext ctx;
	private static ModelLogic logic;
	private static ModelAutoUpdate autoUpdate;
	private static TempletFacade templetFacade;
	private static CMDBModelService modelService;
	private static IndictorFacade indictorFacade;

	private File dir;
	private String s;
	/**
	 * Ids for one state indicator and two performance indicators, set per test in setUp and
	 * substituted into the model file.
	 */
	private int st, p1, p2;

	@BeforeClass
	public static void start() {
		ctx = TestContext.getInstance();
		logic = (ModelLogic) ctx.getContext().getBean("modelLogic");
		autoUpdate = (ModelAutoUpdate) ctx.getContext().getBean("modelAutoUpdate");
		templetFacade = ctx.getTempletFacade();
		modelService = (CMDBModelService) ctx.getContext().getBean("cmdbModelService");
		indictorFacade = IndictorFacade.getInstance();
	}

	@Before
	public void setUp() throws IOException {
		// A new suffix per test keeps template, relation and indicator codes apart.
		s = Long.toString(System.currentTimeMillis(), 36);
		dir = Files.createTempDirectory("cmdbModels").toFile();
		System.setProperty("coredb.model.dir", dir.getPath());
		// 模型文件中的指标id取库中未用的
		int max = 0;
		for (StateIndicatorType type : indictorFacade.getAllStateIndicatorType())
			max = Math.max(max, type.getId());
		for (PerfIndicatorType type : indictorFacade.getAllPerfIndicatorType())
			max = Math.max(max, type.getId());
		// Example: if the highest existing id is 40, st = 41, p1 = 42 and p2 = 43.
		st = max + 1;
		p1 = max + 2;
		p2 = max + 3;
	}

	@After
	public void tearDown() throws IOException {
		System.clearProperty("coredb.model.dir");
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void upgradesToTheNewestModelFile() throws IOException {
		ModelVersion v1 = next(logic.getModelVersion());
		// withP2 false leaves out every line with ${p2}, so the group gets only p1.
		write(v1, "名称", false);
		autoUpdate.checkAndUpgrade();
		assertEquals(v1.toString(), logic.getModelVersion().toString());
		assertEquals("名称", templetFacade.loadTempletByCode("T" + s).getAttribute("a1").getName());
		// Exactly one A2 column exists on the instance table built for T.
		assertEquals(1, columns("RES_INST_T" + s, "A2"));
		assertEquals("T" + s + "/C" + s, templetFacade.loadTempletByCode("C" + s).getPath());
		RelationshipType rt = modelService.getRelationshipTypeByCode("R" + s);
		assertEquals("T" + s, rt.getDestTemplateCode());
		assertEquals(CascadeDeleteType.DELETE_SRC, rt.getCascadeDeleteType());
		assertEquals("a1", ctx.getTempletViewConfFacade().loadTempletViewConf("T" + s).getQueryAttr());
		assertEquals(ImpactType.依存关系影响, ctx.getReferenceFacade().loadReferTypeById("rt" + s).getImpactType());
		assertEquals(2, BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade().getBizCodesByBizName("bz" + s).size());
		assertEquals(2, indictorFacade.getStateIndicatorTypeDict(st).length);
		assertEquals("st" + s, indictorFacade.getTempletStateIndicatorType("T" + s)[0].getCode());
		assertEquals("g" + s, indictorFacade.getTempletPerfIndicatorTypeGroup("T" + s)[0].getCode());
		// Only p1 is in the group, because p2 was left out of this file.
		assertEquals("[p1" + s + "]", groupCodes());

		// 新文件改了属性名，并在组中加了指标（最后一批建立任务）
		ModelVersion v2 = next(v1);
		// The newer file carries p2 and the new attribute name, so the upgrade must both rename
		// and add.
		write(v2, "新名称", true);
		autoUpdate.checkAndUpgrade();
		assertEquals(v2.toString(), logic.getModelVersion().toString());
		assertEquals("新名称", templetFacade.loadTempletByCode("T" + s).getAttribute("a1").getName());
		assertEquals("关系新名称", templetFacade.loadTempletByCode("R" + s).getName());
		assertEquals("[p1" + s + ", p2" + s + "]", groupCodes());
	}

	@Test
	public void anAttributeAddedAtStartIsServedInTheSameStart() throws Exception {
		ModelVersion v = next(logic.getModelVersion());
		write(v, "名称", true);
		autoUpdate.checkAndUpgrade();
		// 较新的文件给T加属性a3；启动时的规则按T的a1定位，经模型服务读取T的属性
		ModelVersion v2 = next(v);
		write(v2, "名称", true);
		// Same name pattern that write uses, so the edit touches the file the restart will pick.
		File file = new File(dir, "cmdb_" + v2 + ".xml");
		// Only the first </Attributes> is replaced, so a3 is added once, to T.
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, "UTF-8").replaceFirst("</Attributes>", "<Attribute id=\"T" + s
				+ ".a3\" code=\"a3\" name=\"端口\" dataTypeId=\"int\" templetId=\"T" + s + "\" builtin=\"false\"/></Attributes>"), "UTF-8");
		File rules = new File(dir, "ci-rules.xml");
		FileUtils.writeStringToFile(rules, "<rules><rule clzcode=\"T" + s + "\"><keys attrs=\"a1\"/></rule></rules>", "UTF-8");

		// 在本JVM中重新启动：IndictorFacade只记下第一个实例，关闭旧的上下文后须清除
		((ConfigurableApplicationContext) ctx.getContext()).close();
		forgetIndictorFacade();
		System.setProperty("coredb.model.autoUpdate", "true");
		System.setProperty("coredb.ci.rules.path", rules.getPath());
		// Startup reads the directory, autoUpdate and rules path set above.
		CoreDB coredb = new CoreDB();
		try {
			coredb.startup();
			CMDBModelService service = (CMDBModelService) coredb.getContext().getBean("cmdbModelService");
			// a3 comes only from the newer file, so finding it shows that startup served the
			// upgraded model.
			assertNotNull(new AttributeSet(service.getAttributeByTemplateCode("T" + s)).getByCode("a3"));
		} finally {
			// The new instance is shut down and forgotten again before a fresh TestContext is
			// built, so start() then picks up the new context and facade for the tests that
			// follow.
			coredb.shutdown();
			forgetIndictorFacade();
			System.clearProperty("coredb.ci.rules.path");
			TestContext.setInstance(new TestContext(false));
			start();
		}
	}

	/**
	 * Clears the private static field "instance" by reflection, so the next
	 * IndictorFacade.getInstance() call does not return a facade bound to a closed context.
	 */
	private static void forgetIndictorFacade() throws ReflectiveOperationException {
		Field instance = IndictorFacade.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void sameOrOlderFileChangesNothing() throws IOException {
		ModelVersion v = next(logic.getModelVersion());
		write(v, "名称", true);
		autoUpdate.checkAndUpgrade();
		Attribute a1 = templetFacade.loadTempletByCode("T" + s).getAttribute("a1");
		a1.setName("库中改名");
		// Renaming in the database shows whether an older file would overwrite it.
		templetFacade.updateAttribute(a1);
		// 主版本低而次版本、修订号高的文件也是旧文件
		write(new ModelVersion(v.getMajor() - 1, v.getMinor() + 1, v.getRevision() + 1), "旧文件", true);

		autoUpdate.checkAndUpgrade();
		assertEquals(v.toString(), logic.getModelVersion().toString());
		assertEquals("库中改名", templetFacade.loadTempletByCode("T" + s).getAttribute("a1").getName());
	}

	@Test
	public void exportThenUpgradeGivesTheSameModel() throws IOException {
		ModelVersion v = next(logic.getModelVersion());
		write(v, "名称", true);
		autoUpdate.checkAndUpgrade();
		String xml = logic.exportCoreDBModelToXml();

		// 导出的本次运行的模型单元换用新的编码与指标id，升级后应与原来的一样
		String s2 = Long.toString(System.currentTimeMillis() + 1, 36);
		int max = p2;
		// With max = p2 = 43, ids 41, 42, 43 become 44, 45, 46; the new ids lie above the old
		// ones, so a later replacement never hits an id written by an earlier one.
		xml = xml.replace(s, s2).replaceAll("([iI]d=\")" + st + "\"", "$1" + (max + 1) + "\"")
				.replaceAll("([iI]d=\")" + p1 + "\"", "$1" + (max + 2) + "\"").replaceAll("([iI]d=\")" + p2 + "\"", "$1" + (max + 3) + "\"");
		ModelVersion v2 = next(v);
		File file = new File(dir, "cmdb_" + v2 + ".xml");
		// The exported version number is replaced with v2 so the file counts as newer.
		FileUtils.writeStringToFile(file, xml.replaceFirst("num=\"V[0-9.]+\"", "num=\"" + v2 + "\""), "UTF-8");
		logic.upgrade(file);
		assertEquals(v2.toString(), logic.getModelVersion().toString());
		// fingerprint replaces each suffix with "*", so the two models compare equal when only
		// their codes and ids differ.
		assertEquals(fingerprint(s, st, p2), fingerprint(s2, max + 1, max + 3));
	}

	@Test
	public void interceptorRefusesOtherThreadsDuringUpgrade() throws Exception {
		final Throwable[] refused = new Throwable[1];
		Thread other = new Thread() {
			@Override
			public void run() {
				try {
					templetFacade.loadTempletByCode("Object");
				} catch (Throwable e) {
					refused[0] = e;
				}
			}
		};
		// 如ModelLogic.upgrade，本线程为升级线程
		ModelUpgradeUtil.setUpgrade(true);
		ModelUpgradeUtil.setCurrentThreadUpgradeSign(true);
		try {
			assertNotNull(templetFacade.loadTempletByCode("Object"));
			other.start();
			other.join();
		} finally {
			ModelUpgradeUtil.setUpgrade(false);
			ModelUpgradeUtil.setCurrentThreadUpgradeSign(false);
		}
		assertTrue(refused[0] instanceof EnvironmentException);
		assertTrue(refused[0].getMessage().contains("配置库模型正在升级"));
	}

	private static ModelVersion next(ModelVersion v) {
		// Keeps major at least 1 and bumps the revision: (0,0,0) gives (1,0,1), (2,3,4) gives
		// (2,3,5).
		return new ModelVersion(Math.max(1, v.getMajor()), v.getMinor(), v.getRevision() + 1);
	}

	/**
	 * 写出cmdb_版本.xml；withP2为false时不含第二个性能指标
	 */
	private void write(ModelVersion v, String a1name, boolean withP2) throws IOException {
		// The resource is read relative to this class's package.
		InputStream in = getClass().getResourceAsStream("cmdb_model.xml");
		StringBuilder text = new StringBuilder();
		for (String line : IOUtils.readLines(in, "UTF-8")) {
			if (withP2 || !line.contains("${p2}"))
				text.append(line).append('\n');
		}
		in.close();
		// Each ${...} placeholder is filled with the test's suffix, version, attribute name and
		// indicator ids.
		String xml = text.toString().replace("${s}", s).replace("${v}", v.toString()).replace("${a1name}", a1name)
				.replace("${st}", Integer.toString(st)).replace("${p1}", Integer.toString(p1)).replace("${p2}", Integer.toString(p2));
		FileUtils.writeStringToFile(new File(dir, "cmdb_" + v + ".xml"), xml, "UTF-8");
	}

	private int columns(String table, String column) {
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) ctx.getContext().getBean("dataSource"));
		// all_tab_columns is the Oracle data dictionary view; the table name is upper-cased there,
		// but the column must be passed in upper case.
		return jdbc.queryForObject("select count(*) from all_tab_columns where table_name = upper(?) and column_name = ?",
				Integer.class, table, column);
	}

	private String groupCodes() {
		return groupCodes(s);
	}

	/**
	 * Sorted codes, so the list text such as "[p1x, p2x]" does not depend on the order the facade
	 * returns them.
	 */
	private String groupCodes(String s) {
		List<String> codes = new ArrayList<String>();
		for (PerfIndicatorType type : indictorFacade.getPerfIndicatorTypeGroupDetail("g" + s))
			codes.add(type.getCode());
		Collections.sort(codes);
		return codes.toString();
	}

	/**
	 * 以s为后缀的类型、属性、关系类型、指标及其绑定，后缀记为*
	 */
	private String fingerprint(String s, int st, int p2) {
		StringBuilder sb = new StringBuilder();
		for (String code : new String[] { "T" + s, "C" + s }) {
			sb.append(templetFacade.loadTempletByCode(code).getPath()).append(':');
			List<String> attrs = new ArrayList<String>();
			for (Attribute attr : templetFacade.loadTempletByCode(code).getAttrsOfSelf())
				attrs.add(attr.getCode() + "=" + attr.getName() + "/" + attr.getDataType().getId());
			Collections.sort(attrs);
			sb.append(attrs).append(';');
		}
		RelationshipType rt = modelService.getRelationshipTypeByCode("R" + s);
		sb.append(rt.getSrcTemplateCode()).append("->").append(rt.getDestTemplateCode()).append(rt.getCascadeDeleteType()).append(';');
		sb.append(groupCodes(s)).append(indictorFacade.getPerfIndicatorType(p2).getUnit()).append(';');
		sb.append(indictorFacade.getTempletPerfIndicatorTypeGroup("T" + s)[0].getCode()).append(';');
		sb.append(indictorFacade.getTempletStateIndicatorType("T" + s)[0].getCode());
		for (StateIndicatorTypeDictItem item : indictorFacade.getStateIndicatorTypeDict(st))
			sb.append(',').append(item.getValue()).append('=').append(item.getName());
		sb.append(';').append(ctx.getReferenceFacade().loadReferTypeById("rt" + s).getReverseName());
		sb.append(';').append(BizCodeFacadeMgr.getInstance().getBizCodeMgrFacade().getBizCodesByBizName("bz" + s).size());
		return sb.toString().replace(s, "*");
	}
}
