/*
 * Runs the coredbcmd refer2rs command end to end. The test creates two CI types and a relationship
 * type between them, then saves three CIs. It writes reference rows and their type mappings
 * straight into the database and calls CmdTool.main against the RMI port with the data source's
 * credentials. The tool's printed summary is captured from System.out and parsed for its counts.
 * The relationships it saved are then read back along with their instance source.
 */
package com.callaria.coredb.cmdtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.SystemProperties;
import com.callaria.coredb.indictor.logic.IndictorFacade;
import com.callaria.coredb.integrity.RuleMgr;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.service.PMDBModelService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * coredbcmd refer2rs：res_reference中的引用按res_refer_rs_type转为关系（direct为1时源、目标对调），经RMI保存。
 */
public class CmdToolRefer2rsTest {
	private static final String S = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * The value doubles as the source id under system S1, so each CI's source is distinct.
	 */
	private static String save(CMDBDataClient data, String code, String attr, String value) {
		Instance inst = new Instance();
		inst.setTemplateCode(code);
		inst.getValues().add(attr, value);
		return data.saveInstance(new InstanceSource("S1", value), inst, null);
	}

	@Test
	public void refer2rsTurnsReferencesIntoRelationships() throws Exception {
		// A server context is needed because the tool reaches the service over RMI. It also
		// replaces the shared TestContext for the rest of the JVM.
		TestContext.setInstance(new TestContext(true));
		ApplicationContext context = TestContext.getInstance().getContext();
		CMDBModelClient model = TestContext.getInstance().getCMDBModelClient();
		CMDBDataClient data = TestContext.getInstance().getCMDBDataClient();
		String pc = "RefPc" + S, srv = "RefSrv" + S, hosts = "RefHosts" + S;
		Template t = new Template();
		t.setCode(pc);
		t.setName(pc);
		AttributeSet attrs = new AttributeSet();
		attrs.add(new Attribute("name", "name", "text"));
		model.addTemplate(t, attrs);
		t = new Template();
		t.setCode(srv);
		t.setName(srv);
		model.addTemplate(t, attrs);
		RelationshipType rt = new RelationshipType();
		rt.setCode(hosts);
		rt.setName(hosts);
		rt.setParentCode(RelationshipType.ROOT_CODE);
		rt.setSrcTemplateCode(pc);
		rt.setDestTemplateCode(srv);
		model.addTemplate(rt, new AttributeSet());
		File file = File.createTempFile("ci-rules", ".xml");
		file.deleteOnExit();
		// Relationships are keyed on src and dest, and each CI type is keyed on name.
		FileUtils.writeStringToFile(file, "<rules><rule clzcode=\"Relationship\"><keys attrs=\"src, dest\"/></rule><rule clzcode=\"" + pc
				+ "\"><keys attrs=\"name\"/></rule><rule clzcode=\"" + srv + "\"><keys attrs=\"name\"/></rule></rules>", "UTF-8");
		new RuleMgr((CMDBModelService) context.getBean("cmdbModelService"), (PMDBModelService) context.getBean("pmdbModelService"),
				(IndictorFacade) context.getBean("indictorFacade"), file.getPath());
		String pc1 = save(data, pc, "name", "pc1" + S), pc2 = save(data, pc, "name", "pc2" + S), srv1 = save(data, srv, "name", "srv" + S);

		// Cast to BasicDataSource so that its user name, password and URL can be handed to the
		// tool.
		BasicDataSource ds = (BasicDataSource) context.getBean("coredbDataSource");
		JdbcTemplate jdbc = new JdbcTemplate(ds);
		String insertRef = "insert into res_reference (id, attr_id, sourceid, targetid) values (?, ?, ?, ?)";
		String insertType = "insert into res_refer_rs_type (attr_id, rs_type, direct) values (?, ?, ?)";
		// r1 links pc1 to srv1 as hosts. r2 points from srv1 to pc2 with direct set to 1 and a
		// trailing space on the type code, so it should become pc2->srv1. r3 names a type that
		// does not exist and should fail.
		jdbc.update(insertRef, "r1" + S, "a1" + S, pc1, srv1);
		jdbc.update(insertRef, "r2" + S, "a2" + S, srv1, pc2);
		jdbc.update(insertRef, "r3" + S, "a3" + S, pc1, srv1);
		jdbc.update(insertType, "a1" + S, hosts, 0);
		jdbc.update(insertType, "a2" + S, hosts + " ", 1);
		jdbc.update(insertType, "a3" + S, "NoSuch" + S, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is swapped for an auto-flushing UTF-8 stream so the tool's report can be
		// read afterwards. The finally block restores it and deletes the inserted rows even if the
		// tool throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			int port = SystemProperties.getInteger(CMDBServiceFactory.SERVICE_PORT_CONFIG, CMDBServiceFactory.SERVICE_PORT_DEFAULT);
			// -p and the port come before the command, and the remaining arguments are name=value
			// parameters.
			CmdTool.main(new String[] { "-p", Integer.toString(port), "refer2rs", "username=" + ds.getUsername(),
					"password=" + ds.getPassword(), "url=" + ds.getUrl() });
		} finally {
			System.setOut(stdout);
			jdbc.update("delete from res_reference where id in (?, ?, ?)", "r1" + S, "r2" + S, "r3" + S);
			jdbc.update("delete from res_refer_rs_type where attr_id in (?, ?, ?)", "a1" + S, "a2" + S, "a3" + S);
		}

		// Finds the summary line and captures the success count and the failure count.
		Matcher m = Pattern.compile("升级完成\\[成功:(\\d+) 失败:(\\d+)\\]").matcher(out.toString("UTF-8"));
		assertTrue(out.toString("UTF-8"), m.find());
		// The assertion checks minimum counts rather than exact ones, because res_reference may
		// hold rows from earlier runs.
		assertTrue(Integer.parseInt(m.group(1)) >= 2 && Integer.parseInt(m.group(2)) >= 1);
		// r1 and r3 both join pc1 and srv1, but only r1 has a valid type, so exactly one hosts
		// relationship exists between them.
		Relationship[] rs = data.getRelationshipByField(hosts, pc1, srv1);
		assertEquals(1, rs.length);
		assertEquals(1, data.getRelationshipByField(hosts, pc2, srv1).length);
		InstanceSource[] sources = data.getInstanceSourceByInstanceId(GlobalDataRegion.INSTANCE, rs[0].getId());
		// Relationships made by the tool are sourced from system "upgrade", with the reference row
		// id as the source id.
		assertEquals("upgrade", sources[0].getSrcSys());
		assertEquals("r1" + S, sources[0].getSrcId());
	}
}
