/*
 * Command-line client for a CoreDB server. main reads the -s, -p, -c and -h options with Getopt,
 * takes the next argument as the command name, and hands the remaining key=value arguments to
 * CmdLineParams. The export and server commands run statically, using an Oracle JDBC connection or
 * an in-process CoreDB. Every other command builds a CmdTool, whose constructor wires CMDB and
 * PMDB model and data clients to one host and port. Instance methods read their parameters and
 * call those clients to create, query, save or delete templates, relationship types, indicator
 * types, instances and indicator samples, printing results through a family of printResult
 * overloads. The rand* commands loop count times under a CounterManager to time bulk saves, and
 * the checkCoreDB flag decides whether indicator saves first look up the target instance.
 */
package com.callaria.coredb.cmdtool;

import com.callaria.cmdb.api.client.CMDBDataClient;
import com.callaria.cmdb.api.client.CMDBModelClient;
import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.data.BaseObject;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.datatype.DataTypeFactory;
import com.callaria.cmdb.api.error.CMDBException;
import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryOperator;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.common.util.CounterManager;
import com.callaria.coredb.CoreDB;
import com.callaria.pmdb.api.client.PMDBDataClient;
import com.callaria.pmdb.api.client.PMDBModelClient;
import com.callaria.pmdb.api.data.PerfIndicator;
import com.callaria.pmdb.api.data.PerfIndicatorGroup;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.StateIndicatorHistory;
import com.callaria.pmdb.api.data.TimeRange;
import com.callaria.pmdb.api.error.ObjectNotFoundException;
import com.callaria.pmdb.api.model.PerfIndicatorType;
import com.callaria.pmdb.api.model.PerfIndicatorTypeGroup;
import com.callaria.pmdb.api.model.StateIndicatorType;
import com.callaria.pmdb.api.model.StateIndicatorTypeDictItem;
import com.callaria.pmdb.api.service.PMDBServiceFactory;

import gnu.getopt.Getopt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 测试命令行工具
 *
 */
public class CmdTool {
	private static final Log logger = LogFactory.getLog(CmdTool.class);
	/**
	 * Source system and source id used when srcSys or srcId is not given; randInst splits srcId on
	 * commas, so this default yields a single id.
	 */
	private static final String SRCSYS_DEFAULT = "CmdTool";
	private static final String SRCID_DEFAULT = "CmdTool.1";
	private CMDBServiceFactory cmdbServiceFactory;
	private PMDBServiceFactory pmdbServiceFactory;
	/**
	 * Built once in the constructor and shared by every command method; the data clients and the
	 * DataTypeFactory are constructed from the model clients.
	 */
	private CMDBModelClient cmdbModelClient;
	private PMDBModelClient pmdbModelClient;
	private CMDBDataClient cmdbDataClient;
	private PMDBDataClient pmdbDataClient;
	private DataTypeFactory dataTypeFactory;
	/**
	 * Parameters that follow the command name; each command reads only the keys it needs.
	 */
	private CmdLineParams params;
	/**
	 * Set by -c, default true; when true, saveState and savePerf look the instance up before
	 * writing any indicator data.
	 */
	private boolean checkCoreDB;

	/**
	 * Builds the CMDB and PMDB service factories for the same host and port, then layers clients
	 * on them in dependency order: model clients first, because the CMDB data client, the PMDB
	 * data client and the DataTypeFactory are constructed from them. startIndex already points
	 * past the command name, so params never contain the command itself.
	 */
	public CmdTool(String ip, int port, boolean checkCoreDB, String[] args, int startIndex) {
		this.cmdbServiceFactory = new CMDBServiceFactory(ip, port);
		this.pmdbServiceFactory = new PMDBServiceFactory(ip, port);
		this.cmdbModelClient = new CMDBModelClient(cmdbServiceFactory.getModelService());
		this.pmdbModelClient = new PMDBModelClient(pmdbServiceFactory.getModelService());
		this.cmdbDataClient = new CMDBDataClient(cmdbServiceFactory.getDataService(), cmdbModelClient);
		this.pmdbDataClient = new PMDBDataClient(cmdbDataClient, cmdbModelClient, pmdbServiceFactory.getDataService(), pmdbModelClient);
		this.dataTypeFactory = new DataTypeFactory(cmdbModelClient, cmdbDataClient);
		this.params = new CmdLineParams(args, startIndex);
		this.checkCoreDB = checkCoreDB;
	}

	public static void main(String[] args) {
		// In the spec "s:p:c:h", the colon after s, p and c means each takes a value; h takes
		// none.
		Getopt getopt = new Getopt("coredbcmd", args, "s:p:c:h");
		String server = CMDBServiceFactory.SERVICE_IP_DEFAULT;
		int port = CMDBServiceFactory.SERVICE_PORT_DEFAULT;
		boolean checkCoreDB = true;

		int c;
		while ((c = getopt.getopt()) != -1) {
			switch (c) {
				case 's':
					server = getopt.getOptarg();
					break;

				case 'p':
					port = Integer.parseInt(getopt.getOptarg());
					break;

				case 'c':
					// Boolean.parseBoolean yields true only for the text "true" in any letter
					// case, so any other value, e.g. -c yes, turns the instance check off.
					checkCoreDB = Boolean.parseBoolean(getopt.getOptarg());
					break;

				// printUsage ends with System.exit(1), so -h or an unrecognised option stops the
				// program before any command runs.
				case 'h':
				default:
					printUsage();
					break;
			}
		}

		try {
			// getOptind is the index of the first argument that Getopt did not consume as an
			// option or option value; that argument is taken as the command.
			int startIndex = getopt.getOptind();
			int argCount = args.length - startIndex;
			if (argCount < 1)
				throw new IllegalArgumentException("未提供命令参数");
			// The post-increment moves startIndex past the command name, so export and CmdTool
			// receive only the command parameters.
			String cmd = args[startIndex++];
			// export and server are handled before a CmdTool is built, so they never create the
			// CMDB/PMDB clients and ignore -s and -p.
			if (cmd.equalsIgnoreCase("export")) {
				export(args, startIndex);
			} else if (cmd.equalsIgnoreCase("server")) {
				Properties opts = new Properties();
				// The started CoreDB is given the coredb.rmi.enable option set to true.
				opts.put("coredb.rmi.enable", Boolean.toString(true));
				CoreDB coredb = new CoreDB(opts);
				coredb.startup();
				System.out.println("输入任意字符按回车退出：");
				// Blocks until one byte arrives on standard input, e.g. the newline from pressing
				// Enter, and then shuts the server down.
				System.in.read();
				System.out.println("测试服务进程退出。");
				coredb.shutdown();
			} else {
				CmdTool command = new CmdTool(server, port, checkCoreDB, args, startIndex);
				// Command names are matched case-insensitively, so QUERY and query both dispatch
				// to query().
				if (cmd.equalsIgnoreCase("randperf"))
					command.randPerf();
				else if (cmd.equalsIgnoreCase("randstate"))
					command.randState();
				else if (cmd.equalsIgnoreCase("randinst"))
					command.randInst();
				else if (cmd.equalsIgnoreCase("save"))
					command.save();
				else if (cmd.equalsIgnoreCase("refer2rs"))
					command.convertReferToRelationship();
				else if (cmd.equalsIgnoreCase("query"))
					command.query();
				else if (cmd.equalsIgnoreCase("delete"))
					command.delete();
				else if (cmd.equalsIgnoreCase("queryIndicatorType"))
					command.queryIndicatorType();
				else if (cmd.equalsIgnoreCase("queryindicator"))
					command.queryIndicator();
				else if (cmd.equalsIgnoreCase("queryrelationshiptype"))
					command.queryRelationshipType();
				else if (cmd.equalsIgnoreCase("querytemplate"))
					command.queryTemplate();
				else if (cmd.equalsIgnoreCase("createtemplate"))
					command.createTemplate();
				else if (cmd.equalsIgnoreCase("deletetemplate"))
					command.deleteTemplate();
				else if (cmd.equalsIgnoreCase("createrelationshiptype"))
					command.createRelationshipType();
				else if (cmd.equalsIgnoreCase("createperfindicator"))
					command.createPerfIndicator();
				else if (cmd.equalsIgnoreCase("createstateindicator"))
					command.createStateIndicator();
				else if (cmd.equalsIgnoreCase("createperfindicatorgroup"))
					command.createPerfIndicatorGroup();
				else
					throw new IllegalArgumentException(String.format("不支持的命令[%s]", cmd));
			}
		} catch (CMDBException e) {
			System.out.println("CMDB操作失败，错误：" + e.getMessage());
		} catch (IllegalArgumentException e) {
			// NumberFormatException extends IllegalArgumentException, so a non-numeric value
			// parsed inside the try, such as an int attribute value in save, is also reported here
			// as a command-line error.
			System.out.println("命令行错误，请使用-h参数显示帮助：\n" + e.getMessage());
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the link between the instance and one source (srcSys, srcId), each defaulting
	 * to the class constants; a false result prints a hint that the instance may not exist.
	 */
	private void delete() {
		String instanceId = params.checkString("instanceId");
		String srcSys = params.getString("srcSys", SRCSYS_DEFAULT);
		String srcId = params.getString("srcId", SRCID_DEFAULT);
		boolean ret = cmdbDataClient.removeInstanceSource(new InstanceSource(srcSys, srcId, instanceId));
		if (ret) {
			System.out.println("移除配置项来源关联完成");
		} else {
			System.out.println("移除配置项来源关联失败，请确认是否存在此配置项");
		}
	}

	/**
	 * templateCode takes precedence, so when both are given templateId is ignored.
	 */
	private void queryTemplate() {
		String templateCode = params.getString("templateCode");
		String templateId = params.getString("templateId");
		if (templateCode == null && templateId == null)
			throw new IllegalArgumentException("必须提供templateCode或templateId");
		if (templateCode != null) {
			printResult(cmdbModelClient.getTemplateByCode(templateCode));
		} else {
			printResult(cmdbModelClient.getTemplateById(templateId));
		}
	}

	/**
	 * Prints the template, then its attributes numbered from 1; a null attribute array prints
	 * nothing further.
	 */
	private void printResult(Template template) {
		if (template == null) {
			System.out.println("没有查询到任何符合条件的Template。");
			return;
		}
		System.out.println(template);
		Attribute[] attrs = cmdbModelClient.getAttributeByTemplateCode(template.getCode());
		for (int i = 0; attrs != null && i < attrs.length; i++) {
			System.out.println(String.format("   %d. %s", i + 1, attrs[i]));
		}
	}

	/**
	 * Creates a perf indicator type group from existing perf indicator types, then reads the group
	 * back by code so the printed group and its members come from the server.
	 */
	private void createPerfIndicatorGroup() {
		String code = params.checkString("code");
		// The group id is its code, as the CMDB model service does for templates without an id.
		PerfIndicatorTypeGroup group = new PerfIndicatorTypeGroup(code, code, params.getString("name", code),
				params.getString("descr", ""), params.getBoolean("buildin", false));
		// indicators lists the codes of existing perf indicator types, e.g. indicators=cpu_usage,mem_usage.
		String[] typeCodes = params.checkString("indicators").split(",");
		// Each code is trimmed before lookup, so indicators=a, b resolves "b" without its leading
		// space; typeIds keeps the order in which the codes were given.
		int[] typeIds = new int[typeCodes.length];
		for (int i = 0; i < typeCodes.length; i++)
			typeIds[i] = pmdbModelClient.checkPerfIndicatorTypeByCode(typeCodes[i].trim()).getId();
		// addPerfIndicatorTypeGroup takes member ids rather than codes, which is why the codes are
		// resolved first.
		pmdbModelClient.addPerfIndicatorTypeGroup(group, typeIds);
		group = pmdbModelClient.getPerfIndicatorTypeGroupByCode(code);
		System.out.println("性能指标组建立成功。");
		System.out.println(group);
		for (PerfIndicatorType type : pmdbModelClient.getPerfIndicatorTypeGroupDetail(group.getId())) {
			System.out.println(type);
		}
	}

	/**
	 * name defaults to code and descr to an empty string; the type is read back by code so the
	 * printed object is what the server stored.
	 */
	private void createStateIndicator() {
		String code = params.checkString("code");
		// The id 0 lets the server take the next id.
		StateIndicatorType type = new StateIndicatorType(0, code, params.getString("name", code),
				params.getString("descr", ""), params.getBoolean("buildin", false));
		pmdbModelClient.addStateIndicatorType(type);
		type = pmdbModelClient.getStateIndicatorTypeByCode(code);
		System.out.println("状态指标建立成功。");
		System.out.println(type);
	}

	/**
	 * unit has no default and may be null, decimalSize defaults to 0 and buildin to false; the
	 * stored type is re-read by code because the object passed in carries only the id 0.
	 */
	private void createPerfIndicator() {
		String code = params.checkString("code");
		PerfIndicatorType type = new PerfIndicatorType(0, code, params.getString("name", code),
				params.getString("descr", ""), params.getString("unit"), params.getInteger("decimalSize", 0),
				params.getBoolean("buildin", false));
		pmdbModelClient.addPerfIndicatorType(type);
		type = pmdbModelClient.getPerfIndicatorTypeByCode(code);
		System.out.println("性能指标建立成功。");
		System.out.println(type);
	}

	/**
	 * parentCode wins over srcTemplateCode and destTemplateCode and is resolved to a template id
	 * first. In the other branch one of the two codes may be null, and both are passed on as
	 * given.
	 */
	private void queryRelationshipType() {
		String parentCode = params.getString("parentCode");
		if (parentCode != null) {
			RelationshipType[] types = cmdbModelClient.getRelationshipTypeByParentId(cmdbModelClient.checkTemplateByCode(parentCode).getId());
			printResult(types);
		} else {
			String srcTemplateCode = params.getString("srcTemplateCode");
			String destTemplateCode = params.getString("destTemplateCode");
			if (srcTemplateCode == null && destTemplateCode == null)
				throw new IllegalArgumentException("必须提供srcTemplateCode或destTemplateCode");
			RelationshipType[] types = cmdbModelClient.getRelationshipTypeByTemplate(srcTemplateCode, destTemplateCode);
			printResult(types);
		}
	}

	/**
	 * Parameters are checked in the order templateCode, groupCode, indicatorCode, and the first
	 * one present decides the query; for a template, both its perf groups and its state indicator
	 * types are printed.
	 */
	private void queryIndicatorType() {
		String templateCode = params.getString("templateCode");
		if (templateCode != null) {
			Template template = cmdbModelClient.checkTemplateByCode(templateCode);
			PerfIndicatorTypeGroup[] groups = pmdbModelClient.getTemplatePerfIndicatorTypeGroup(template.getId());
			printResult(groups);
			StateIndicatorType[] states = pmdbModelClient.getTemplateStateIndicatorType(template.getId());
			printResult(states);
			return;
		}
		String groupCode = params.getString("groupCode");
		if (groupCode != null) {
			PerfIndicatorTypeGroup group = pmdbModelClient.getPerfIndicatorTypeGroupByCode(groupCode);
			printResult(group);
			return;
		}
		String indicatorCode = params.getString("indicatorCode");
		// The code is looked up as a perf type first and then as a state type, so a code used by
		// both prints only the perf type.
		if (indicatorCode != null) {
			PerfIndicatorType perf = pmdbModelClient.getPerfIndicatorTypeByCode(indicatorCode);
			if (perf != null) {
				printResult(perf);
				return;
			}
			StateIndicatorType state = pmdbModelClient.getStateIndicatorTypeByCode(indicatorCode);
			if (state != null) {
				printResult(state);
				return;
			}
			System.out.println("没有查询到任何指标。");
			return;
		}
		throw new IllegalArgumentException("命令必须提供templateCode、groupCode、indicatorCode等参数。");
	}

	/**
	 * Wraps a single group, or an empty array for null, so the array printer reports 0 rows
	 * instead of failing on null.
	 */
	private void printResult(PerfIndicatorTypeGroup group) {
		if (group != null) {
			printResult(new PerfIndicatorTypeGroup[]{group});
		} else {
			printResult(new PerfIndicatorTypeGroup[0]);
		}
	}

	/**
	 * Same wrapping for a single state type, letting the array printer also fetch its dictionary
	 * items.
	 */
	private void printResult(StateIndicatorType state) {
		if (state != null) {
			printResult(new StateIndicatorType[]{state});
		} else {
			printResult(new StateIndicatorType[0]);
		}
	}

	/**
	 * Same wrapping for a single perf type; null prints as 0 rows.
	 */
	private void printResult(PerfIndicatorType perf) {
		if (perf != null) {
			printResult(new PerfIndicatorType[]{perf});
		} else {
			printResult(new PerfIndicatorType[0]);
		}
	}

	/**
	 * Looks the code up as a state type first and then as a perf type, the reverse of
	 * queryIndicatorType; only the perf case needs groupCode. The printed elapsed time covers just
	 * the data call, not the type lookup.
	 */
	private void queryIndicator() {
		String instanceId = params.checkString("instanceId");
		String indicatorCode = params.checkString("indicatorCode");
		StateIndicatorType state = pmdbModelClient.getStateIndicatorTypeByCode(indicatorCode);
		if (state != null) {
			long time = System.currentTimeMillis();
			// TIME_SNAPSHOT is passed as the time range for the state history lookup; the perf
			// branch passes it as well.
			StateIndicatorHistory[] result = pmdbDataClient.getInstanceStateHistory(instanceId, state.getCode(), TimeRange.TIME_SNAPSHOT);
			printResult(result, System.currentTimeMillis() - time);
			return;
		}
		PerfIndicatorType perf = pmdbModelClient.getPerfIndicatorTypeByCode(indicatorCode);
		if (perf != null) {
			String groupCode = params.checkString("groupCode");
			long time = System.currentTimeMillis();
			PerfIndicator[] result = pmdbDataClient.getInstancePerfIndicator(instanceId, groupCode, perf.getCode(), TimeRange.TIME_SNAPSHOT);
			printResult(result, System.currentTimeMillis() - time);
			return;
		}
		// Neither a state type nor a perf type matched, so the code is reported as not found.
		throw ObjectNotFoundException.createIndicatorNotFound(indicatorCode);
	}

	/**
	 * A null result prints as zero rows; rows are numbered from 1, followed by the row count and
	 * the elapsed milliseconds passed in.
	 */
	private void printResult(StateIndicatorHistory[] result, long time) {
		if (result == null)
			result = new StateIndicatorHistory[0];
		for (int i = 0; i < result.length; i++) {
			System.out.println(String.format("%d. %s", i + 1, result[i]));
		}
		System.out.println(String.format("得到符合条件的结果：%d行 耗时：%dms", result.length, time));
	}

	/**
	 * Same layout as the state history printer, for perf indicator samples.
	 */
	private void printResult(PerfIndicator[] result, long time) {
		if (result == null)
			result = new PerfIndicator[0];
		for (int i = 0; i < result.length; i++) {
			System.out.println(String.format("%d. %s", i + 1, result[i]));
		}
		System.out.println(String.format("得到符合条件的结果：%d行 耗时：%dms", result.length, time));
	}

	/**
	 * For each state type one more model call fetches its dictionary items, which are printed
	 * indented below it, so N types cost N extra calls.
	 */
	private void printResult(StateIndicatorType[] states) {
		if (states == null)
			states = new StateIndicatorType[0];
		System.out.println(String.format("共查询到状态指标 %d 行：", states.length));
		int i = 1;
		for (StateIndicatorType state : states) {
			System.out.println(String.format("%d. %s", i, state));
			i++;
			StateIndicatorTypeDictItem[] items = pmdbModelClient.getStateIndicatorTypeDictItem(state.getId());
			if (items != null) {
				for (StateIndicatorTypeDictItem item : items) {
					System.out.println(String.format("   %s", item));
				}
			}
		}
	}

	/**
	 * Prints the count, then each perf type numbered from 1; null counts as zero rows.
	 */
	private void printResult(PerfIndicatorType[] perfs) {
		if (perfs == null)
			perfs = new PerfIndicatorType[0];
		System.out.println(String.format("共查询到性能指标 %d 行：", perfs.length));
		int i = 1;
		for (PerfIndicatorType perf : perfs) {
			System.out.println(String.format("%d. %s", i, perf));
			i++;
		}
	}

	/**
	 * Prints the count, then each relationship type numbered from 1; null counts as zero rows.
	 */
	private void printResult(RelationshipType[] types) {
		if (types == null)
			types = new RelationshipType[0];
		System.out.println(String.format("共查询到关系 %d 行：", types.length));
		int i = 1;
		for (RelationshipType type : types) {
			System.out.println(String.format("%d. %s", i, type));
			i++;
		}
	}

	/**
	 * Each group is followed by its member perf types, fetched per group by id and numbered from 1
	 * beneath it.
	 */
	private void printResult(PerfIndicatorTypeGroup[] groups) {
		if (groups == null) {
			groups = new PerfIndicatorTypeGroup[0];
		}
		System.out.println(String.format("共查询到性能指标组 %d 行：", groups.length));
		int i = 1;
		for (PerfIndicatorTypeGroup group : groups) {
			System.out.println(String.format("%d. %s", i, group));
			PerfIndicatorType[] details = pmdbModelClient.getPerfIndicatorTypeGroupDetail(group.getId());
			int j = 1;
			for (PerfIndicatorType detail : details) {
				System.out.println(String.format("   %d. %s", j, detail));
				j++;
			}
			i++;
		}
	}

	/**
	 * Reuses fillTemplate for the shared fields, then sets the relationship-specific ones.
	 * parentCode is set again after fillTemplate, so here a missing parentCode becomes
	 * RelationshipType.ROOT_CODE rather than null.
	 */
	private void createRelationshipType() {
		RelationshipType template = new RelationshipType();
		AttributeSet attrs = new AttributeSet();
		fillTemplate(template, attrs);
		template.setParentCode(params.getString("parentCode", RelationshipType.ROOT_CODE));
		template.setSrcTemplateCode(params.checkString("srcTemplateCode"));
		template.setDestTemplateCode(params.checkString("destTemplateCode"));
		// displayType defaults to "1" when not given.
		template.setDisplayType(params.getString("displayType", "1"));
		cmdbModelClient.addTemplate(template, attrs);
		// Read back by code so the printed type and attribute list are the stored versions.
		template = cmdbModelClient.getRelationshipTypeByCode(template.getCode());
		System.out.println("CI关系建立成功。");
		System.out.println(template);
		attrs = cmdbModelClient.getAttributeSetByTemplateCode(template.getCode());
		for (Attribute attr : attrs) {
			System.out.println(attr);
		}
	}

	/**
	 * Fills the common template fields from params and collects attributes from numbered keys
	 * attr1.code, attr2.code and so on. Numbering must start at 1 and stay contiguous: with attr1
	 * and attr3 but no attr2, the loop stops at attr2 and attr3 is ignored.
	 */
	private void fillTemplate(Template template, AttributeSet attrs) {
		template.setCode(params.checkString("code"));
		template.setName(params.checkString("name"));
		template.setDescr(params.getString("descr", ""));
		template.setIdentifierExpr(params.getString("identifierExpr"));
		template.setDisplayExpr(params.getString("displayExpr"));
		// shortCode defaults to the code just set, which is why setCode must run first.
		template.setShortCode(params.getString("shortCode", template.getCode()));
		template.setParentCode(params.getString("parentCode", null));
		template.setAbstract(params.getBoolean("abstract", false));
		template.setBuiltin(params.getBoolean("buildin", false));
		int i = 1;
		while (true) {
			String attrCode = params.getString("attr" + i + ".code", null);
			if (attrCode == null)
				break;
			// dataType defaults to text; checkDataType resolves the given name, and the code it
			// returns is what the attribute stores.
			attrs.add(new Attribute(
					attrCode,
					params.getString("attr" + i + ".name", attrCode),
					dataTypeFactory.checkDataType(params.getString("attr" + i + ".dataType", "text")).getCode()));
			i++;
		}
	}

	/**
	 * Prints each instance id with its attribute value, in the map's iteration order, followed by
	 * the count and the elapsed milliseconds.
	 */
	private void printResult(Map<Instance, AttributeValue> result, long time) {
		if (result == null)
			result = new HashMap<Instance, AttributeValue>();
		int i = 1;
		for (Map.Entry<Instance, AttributeValue> entry : result.entrySet()) {
			System.out.println(String.format("%d. CI: %s %s", i, entry.getKey().getId(), entry.getValue()));
			i++;
		}
		System.out.println(String.format("得到符合条件的结果：%d行 耗时：%dms", result.size(), time));
	}

	/**
	 * Runs queryOnce count times (default 1), stepping a counter each time; output=false
	 * suppresses printing so the loop measures the queries alone. The CounterManager summary is
	 * printed only when count is above 1.
	 */
	private void query() {
		int count = params.getInteger("count", 1);
		boolean output = params.getBoolean("output", true);
		CounterManager cm = new CounterManager("计数器");
		CounterManager.Counter counter = cm.createCounter("计数");
		cm.start(count);
		for (int i = 0; i < count; i++) {
			queryOnce(output);
			counter.step();
		}
		if (count > 1)
			System.out.println("查询性能：" + cm.toString());
	}

	/**
	 * Chooses the query by the first parameter present: path, then attrPath, then perfPath, and
	 * with none of them falls back to an attribute-condition query. The first three need
	 * instanceId, and every branch times only the client call. Parameters are re-read on each
	 * call.
	 */
	private void queryOnce(boolean output) {
		String path = params.getString("path");
		if (path != null) {//使用path查询
			String instanceId = params.checkString("instanceId");
			long time = System.currentTimeMillis();
			Instance[] result = cmdbDataClient.getInstanceByPath(instanceId, path);
			if (output)
				printResult(result, System.currentTimeMillis() - time);
		} else {
			path = params.getString("attrPath");
			if (path != null) {//使用属性路径查询
				String instanceId = params.checkString("instanceId");
				long time = System.currentTimeMillis();
				Map<Instance, AttributeValue> result = cmdbDataClient.getInstanceAttrByPath(instanceId, path);
				if (output)
					printResult(result, System.currentTimeMillis() - time);
			} else {
				path = params.getString("perfPath");
				if (path != null) {//使用性能指标路径查询
					String instanceId = params.checkString("instanceId");
					long time = System.currentTimeMillis();
					PerfIndicator[] perfs = pmdbDataClient.getInstancePerfByPath(instanceId, path);
					if (output)
						printResult(perfs, System.currentTimeMillis() - time);
				} else {//使用属性条件查询
					// Without templateCode the query runs against "Object". Each template
					// attribute whose code appears as a parameter becomes one condition, e.g.
					// templateCode=Computer ip=x adds ip LIKE x because ip is text, while a
					// non-text attribute is compared with EQUALS.
					String templateCode = params.getString("templateCode", "Object");
					AttributeSet attrs = cmdbModelClient.getAttributeSetByTemplateCode(templateCode);
					QueryRequest request = new QueryRequest();
					// A null attribute set is replaced with an empty one, giving a request with no
					// conditions.
					for (Attribute attr : attrs == null ? new AttributeSet() : attrs) {
						String valueText = params.getString(attr.getCode());
						if (valueText == null)
							continue;
						QueryOperator oper = QueryOperator.EQUALS;
						if (attr.getDataType().equals("text"))
							oper = QueryOperator.LIKE;
						QueryCondition cond = new QueryCondition(attr.getCode(), oper, valueText);
						request.addCondition(cond);
					}
					long time = System.currentTimeMillis();
					Instance[] insts = cmdbDataClient.getInstanceByQuery(GlobalDataRegion.INSTANCE, templateCode, request);
					if (output)
						printResult(insts, System.currentTimeMillis() - time);
				}
			}
		}
	}

	/**
	 * Rows are numbered from 0 here, unlike the other printers. Each row shows the instance's ids,
	 * template, identifier and display name, plus every attribute value as rendered by
	 * dataTypeFactory for the instance's template.
	 */
	private void printResult(Instance[] result, long time) {
		if (result == null)
			result = new Instance[0];
		for (int i = 0; i < result.length; i++) {
			Instance inst = result[i];
			StringBuffer sb = new StringBuffer();
			sb.append(i).append(". ");
			sb.append(String.format("CI[ID：%s ID_INT: %s 类型：%s 标识符：%s 显示名：%s",
					inst.getId(), inst.getIdInt(), inst.getTemplateCode(), inst.getIdentifier(), inst.getDisplayName()));
			for (AttributeValue value : inst.getValues().toArray()) {
				sb.append(String.format(" %s: %s", value.getCode(), dataTypeFactory.getDisplayText(inst.getTemplateCode(), value)));
			}
			sb.append("]");
			System.out.println(sb);
		}
		System.out.println(String.format("得到符合条件的结果：%d行 耗时：%dms", result.length, time));
	}

	/**
	 * Builds the template from the same parameters as relationship types, adds it, then reads it
	 * back by code so the output shows the stored template and its attributes.
	 */
	private void createTemplate() {
		Template template = new Template();
		AttributeSet attrs = new AttributeSet();
		fillTemplate(template, attrs);
		cmdbModelClient.addTemplate(template, attrs);
		template = cmdbModelClient.getTemplateByCode(template.getCode());
		System.out.println("CI类建立成功。");
		System.out.println(template);
		attrs = cmdbModelClient.getAttributeSetByTemplateCode(template.getCode());
		for (Attribute attr : attrs) {
			System.out.println(attr);
		}
	}

	private void deleteTemplate() {
		// The code is resolved to an id first because deleteTemplate takes the id.
		String templateCode = params.checkString("code");
		cmdbModelClient.deleteTemplate(cmdbModelClient.checkTemplateByCode(templateCode).getId());
		System.out.println("CI类删除成功。");
	}

	private static Connection getConnectionByParams(CmdLineParams params) throws SQLException {
		String username = params.checkString("username");
		String password = params.checkString("password");
		String url = params.getString("url");
		if (url == null) {
			String ip = params.checkString("ip");
			int port = params.getInteger("port", 1521);
			url = String.format("jdbc:oracle:thin:@%s:%d:orcl", ip, port);
		}
		// Registering the Oracle driver with DriverManager lets the following getConnection find a
		// driver for a jdbc:oracle: URL.
		DriverManager.registerDriver(new OracleDriver());
		return DriverManager.getConnection(url, username, password);
	}

	/**
	 * Static because main runs it before any CmdTool exists. Any SQLException, whether from
	 * connecting or from Exporter.export, becomes a RuntimeException, which main's generic handler
	 * prints as a stack trace. The connection is closed in finally either way.
	 */
	private static void export(String[] args, int startIndex) {
		CmdLineParams params = new CmdLineParams(args, startIndex);
		Connection conn = null;
		try {
			conn = getConnectionByParams(params);
			Exporter.export(conn);
		} catch (SQLException e) {
			throw new RuntimeException("连接数据库失败");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.warn(String.format("关闭数据库连接失败失败。错误：%s", e));
					logger.debug("堆栈：", e);
				}
			}
		}
	}

	/**
	 * Reads reference rows through JDBC and saves one relationship per distinct source, target,
	 * relationship type and direction. min(r.id) picks one reference id per group, and that id
	 * becomes the source id under the "upgrade" source system.
	 */
	private void convertReferToRelationship() {
		Connection conn = null;
		try {
			conn = getConnectionByParams(params);
			PreparedStatement ps = conn.prepareStatement("select sourceid, targetid, rt.rs_type, rt.direct, min(r.id) id"
					+ "  from res_reference r"
					+ "  left join res_refer_rs_type rt on r.attr_id = rt.attr_id"
					+ " group by sourceid, targetid, rt.rs_type, rt.direct");
			// Columns by position: 1 sourceid, 2 targetid, 3 rs_type, 4 direct, 5 the grouped
			// minimum id.
			ResultSet rs = ps.executeQuery();
			int count = 0, countSuccess = 0;
			while (rs.next()) {
				count++;
				String id = rs.getString(5);
				String src = rs.getString(1);
				String dest = rs.getString(2);
				String type = rs.getString(3);
				// getInt returns 0 for SQL NULL, so a row without a direction keeps the stored
				// order; direct=1 swaps the ends, e.g. sourceid A, targetid B and direct 1 save a
				// relationship from B to A.
				int direct = rs.getInt(4);
				if (direct == 1) {
					src = rs.getString(2);
					dest = rs.getString(1);
				}
				// Each row is saved in its own try, so a failing row is logged and counted without
				// stopping the loop. When the left join finds no type, rs_type is null and
				// type.trim() makes that row fail.
				try {
					Relationship ship = new Relationship(type.trim(), src, dest);
					cmdbDataClient.saveRelationship(new InstanceSource("upgrade", id), ship);
					countSuccess++;
				} catch (Exception e) {
					logger.warn(String.format("转换引用[%s]失败。错误：%s", id, e));
					logger.debug("堆栈：", e);
				}
			}
			// The failure count is the number of rows read minus the successes.
			System.out.println(String.format("升级完成[成功:%d 失败:%d]", countSuccess, count - countSuccess));
		} catch (SQLException e) {
			throw new RuntimeException("连接数据库失败", e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.warn(String.format("关闭数据库连接失败失败。错误：%s", e));
					logger.debug("堆栈：", e);
				}
			}
		}
	}

	/**
	 * Builds value pools from attr.<code> parameters, then saves count instances, each taking a
	 * random value from every pool and a random source id.
	 */
	private void randInst() {
		String typeCode = params.checkString("templateCode");
		long count = params.getInteger("count", 1);
		String srcSys = params.getString("srcSys", SRCSYS_DEFAULT);
		// srcId may list several ids separated by commas; one is drawn for each save.
		String[] srcid = params.getString("srcId", SRCID_DEFAULT).split(",");
		Template templet = cmdbModelClient.getTemplateByCode(typeCode);
		// A missing template is reported as a NullPointerException, which falls through to main's
		// generic handler and prints a stack trace.
		if (templet == null) {
			throw new NullPointerException(String.format("类型[code: %s]不存在", typeCode));
		}
		// One Instance object is reused for every save, and its values are cleared at the start of
		// each iteration.
		Instance inst = new Instance();
		inst.setTemplateCode(typeCode);
		CounterManager cm = new CounterManager("计数器");
		CounterManager.Counter counter = cm.createCounter("计数");
		cm.start(count);
		AttributeSet attrs = new AttributeSet(cmdbModelClient.getAttributeByTemplateId(templet.getId()));
		Map<Attribute, Object[]> attrValues = new HashMap<Attribute, Object[]>();
		for (Attribute attr : attrs) {
			String attrCode = attr.getCode();
			// Only attributes given as attr.<code> get values. Each value list is split on commas,
			// e.g. attr.cpuNum=1,2 on an int attribute becomes the Integer pool {1, 2}.
			String attrValueText = params.getString("attr." + attrCode, null);
			if (attrValueText == null)
				continue;
			String[] attrValue = attrValueText.split(",");
			Object[] value;
			// text, longText and refer keep the strings, float and int are parsed, and any other
			// data type stops the command before anything is saved.
			if (attr.getDataType().equals("text")
					|| attr.getDataType().equals("longText")) {
				value = attrValue;
			} else if (attr.getDataType().equals("float")) {
				value = new Double[attrValue.length];
				for (int j = 0; j < value.length; j++)
					value[j] = Double.parseDouble(attrValue[j]);
			} else if (attr.getDataType().equals("int")) {
				value = new Integer[attrValue.length];
				for (int j = 0; j < value.length; j++)
					value[j] = Integer.parseInt(attrValue[j]);
			} else if (attr.getDataType().equals("refer")) {
				value = attrValue;
			} else
				throw new DataInvalidException(String.format("属性[%s]是暂不支持的数据类型[%s]", attrCode, attr.getDataType()));
			attrValues.put(attr, value);
		}

		for (int i = 0; i < count; i++) {
			inst.getValues().clear();
			for (Map.Entry<Attribute, Object[]> entry : attrValues.entrySet()) {
				Object value;
				// Math.random() is below 1, so (int)(random * length) is always between 0 and
				// length-1; with 3 values and random 0.7 the index is 2. Single-value pools skip
				// the draw.
				if (entry.getValue().length > 1)
					value = entry.getValue()[(int) (Math.random() * entry.getValue().length)];
				else
					value = entry.getValue()[0];
				inst.getValues().add(new AttributeValue(entry.getKey().getCode(), value));
			}
			InstanceSource source;
			if (srcid.length > 1) {
				source = new InstanceSource(srcSys, srcid[(int) (Math.random() * srcid.length)]);
			} else {
				source = new InstanceSource(srcSys, srcid[0]);
			}

			// Saves through the data service taken from cmdbServiceFactory rather than through
			// cmdbDataClient, passing null as the third argument.
			cmdbServiceFactory.getDataService().saveInstance(source, inst, null);
			System.out.println("saveinst: " + i);
			counter.step();
		}
		// The counter is stopped after the loop so the printed summary covers all count saves.
		cm.stop();
		System.out.println("实例：" + cm.toString());
	}

	/**
	 * templateCode takes precedence over groupCode, and at least one of them is required.
	 */
	private void save() {
		String templateCode = params.getString("templateCode");
		if (templateCode != null) {
			saveInst(templateCode);
			return;
		}

		String perfGroupCode = params.getString("groupCode");
		if (perfGroupCode != null) {
			savePerf(perfGroupCode);
			return;
		}

		throw new IllegalArgumentException("必须提供以下参数之一：templateCode, groupCode");
	}

	private void saveInst(String templateCode) {
		// The template path decides whether a Relationship or a plain Instance is built. The same
		// test later picks saveRelationship or saveInstance, so the cast always matches the object
		// that was built.
		Template template = cmdbModelClient.checkTemplateByCode(templateCode);
		BaseObject inst;
		if (RelationshipType.isTypeOf(template.getPath())) {
			inst = new Relationship();
		} else {
			inst = new Instance();
		}
		inst.setTemplateCode(templateCode);
		AttributeSet attrs = cmdbModelClient.getAttributeSetByTemplateCode(inst.getTemplateCode());
		for (Attribute attr : attrs) {
			// Only attributes whose code is given as a parameter are set. text, longText,
			// directRefer and refer pass the string through, float and int are parsed, and any
			// other type throws DataInvalidException.
			String valueText = params.getString(attr.getCode(), null);
			if (valueText == null)
				continue;
			Object value;
			if (attr.getDataType().equals("text")
					|| attr.getDataType().equals("longText")
					|| attr.getDataType().equals("directRefer")) {
				value = valueText;
			} else if (attr.getDataType().equals("float")) {
				value = Double.parseDouble(valueText);
			} else if (attr.getDataType().equals("int")) {
				value = Integer.parseInt(valueText);
			} else if (attr.getDataType().equals("refer")) {
				value = valueText;
			} else
				throw new DataInvalidException(String.format("%s的数据类型暂不支持暂不支持", attr));
			inst.getValues().add(new AttributeValue(attr.getCode(), value));
		}
		String srcSys = params.getString("srcSys", SRCSYS_DEFAULT);
		String src = params.getString("srcId", SRCID_DEFAULT);
		InstanceSource source = new InstanceSource(srcSys, src);
		// When the id parameter is absent, setId receives null.
		inst.setId(params.getString("id"));
		String instId;
		if (RelationshipType.isTypeOf(template.getPath())) {
			instId = cmdbServiceFactory.getDataService().saveRelationship(source, (Relationship) inst);
		} else {
			instId = cmdbServiceFactory.getDataService().saveInstance(source, (Instance) inst, null);
		}
		System.out.println("保存CI成功，ID为: " + instId);
	}

	/**
	 * sampleTime must match yyyy-MM-dd HH:mm:ss. Values come from perf.<code> parameters for the
	 * codes in the group, and group members without a parameter are left out of the saved group.
	 */
	private void savePerf(String perfGroupCode) {
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String instanceId = params.checkString("instanceId");
		String srcSys = params.getString("srcSys", SRCSYS_DEFAULT);
		Date sampleTime;
		try {
			// A parse failure is rethrown as IllegalArgumentException so that main reports it as a
			// command-line error.
			sampleTime = formater.parse(params.checkString("sampleTime"));
		} catch (ParseException e) {
			throw new IllegalArgumentException("参数sampleTime日期格式错误");
		}
		PerfIndicatorTypeGroup groupType = pmdbModelClient.getPerfIndicatorTypeGroupByCode(perfGroupCode);
		if (groupType == null) {
			throw new NullPointerException(String.format("指标组[code: %s]不存在", perfGroupCode));
		}
		PerfIndicatorGroup group = new PerfIndicatorGroup();
		group.setGroupCode(perfGroupCode);
		group.setInstanceId(instanceId);
		group.setSampleTime(sampleTime);
		PerfIndicatorType[] perfTypes = pmdbModelClient.getPerfIndicatorTypeGroupDetail(groupType.getId());
		for (PerfIndicatorType perfType : perfTypes) {
			String code = perfType.getCode();
			String valueText = params.getString("perf." + code);
			if (valueText != null) {
				// Double.parseDouble throws NumberFormatException on non-numeric text, which main
				// also reports as a command-line error.
				Double value = Double.parseDouble(valueText);
				PerfIndicatorType type = null;
				for (PerfIndicatorType temp : perfTypes) {
					if (temp.getCode().equalsIgnoreCase(code)) {
						type = temp;
					}
				}
				if (type == null) {
					throw new NullPointerException(String.format("指标[code: %s]不存在", code));
				}
				group.add(code, value);
			}
		}
		savePerf(group, srcSys);
	}

	/**
	 * Saves count samples for one instance and group, giving every member type a random value.
	 * Sample times start at the current time and advance 1000 ms per iteration, so samples are one
	 * second apart however fast they are written.
	 */
	private void randPerf() throws Exception {
		String perfGroupCode = params.checkString("groupCode");
		long count = params.getInteger("count", 1);
		String instanceId = params.checkString("instanceId");
		String srcSys = params.getString("srcSys", SRCSYS_DEFAULT);
		long time = System.currentTimeMillis();
		PerfIndicatorTypeGroup groupType = pmdbModelClient.getPerfIndicatorTypeGroupByCode(perfGroupCode);
		if (groupType == null) {
			throw new NullPointerException(String.format("指标组[code: %s]不存在", perfGroupCode));
		}
		PerfIndicatorGroup group = new PerfIndicatorGroup();
		group.setGroupCode(perfGroupCode);
		group.setInstanceId(instanceId);
		CounterManager cm = new CounterManager("计数器");
		CounterManager.Counter counter = cm.createCounter("计数");
		cm.start(count);
		// Group members are fetched once before the loop and reused in every iteration.
		PerfIndicatorType[] perfTypes = pmdbModelClient.getPerfIndicatorTypeGroupDetail(groupType.getId());
		for (int i = 0; i < count; i++) {
			group.setSampleTime(new Date(time));
			// The same group object is reused; its sample time is set first and its values are
			// then cleared for this round.
			group.clear();
			for (PerfIndicatorType type : perfTypes) {
				// (long)(random * 1000) / 10.0 gives 0.0 to 99.9 in steps of 0.1, e.g. random
				// 0.4567 gives 456.7, truncated to 456, which becomes 45.6.
				group.add(type.getCode(), (long) (Math.random() * 1000) / 10.0);
			}
			savePerf(group, srcSys);
			System.out.println("saveperf: " + i);
			counter.step();
			time += 1000;
		}
		cm.stop();
		System.out.println("性能指标：" + cm.toString());
	}

	/**
	 * Follows the same pattern as randPerf for a state indicator: each of the count samples gets a
	 * random entry from the comma-separated value list, e.g. value=10,20,30 draws one of three
	 * strings, and sample times step by 1000 ms from now.
	 */
	private void randState() throws Exception {
		String stateCode = params.checkString("typeCode");
		long count = params.getInteger("count", 1);
		String instanceId = params.checkString("instanceId");
		String[] stateValues = params.checkString("value").split(",");
		String srcSys = params.getString("srcSys", SRCSYS_DEFAULT);
		long time = System.currentTimeMillis();
		StateIndicatorType stateType = pmdbModelClient.getStateIndicatorTypeByCode(stateCode);
		if (stateType == null) {
			throw new NullPointerException(String.format("指标[code: %s]不存在", stateCode));
		}
		StateIndicator state = new StateIndicator();
		state.setTypeCode(stateType.getCode());
		state.setInstanceId(instanceId);
		// Every generated sample carries the same fixed description.
		state.setDescr("测试指标");
		CounterManager cm = new CounterManager("计数器");
		CounterManager.Counter counter = cm.createCounter("计数");
		cm.start(count);
		for (int i = 0; i < count; i++) {
			state.setSampleTime(new Date(time));
			state.setValue(stateValues[(int) (Math.random() * stateValues.length)]);
			saveState(state, srcSys);
			System.out.println("savestate: " + i);
			counter.step();
			time += 1000;
		}
		cm.stop();
		System.out.println("状态指标：" + cm.toString());
	}

	/**
	 * With checkCoreDB on, the instance is looked up first, and a missing one throws before
	 * anything reaches PMDB. The source pairs srcSys with the instance id as its source id.
	 */
	private void saveState(StateIndicator state, String srcSys) {
		if (checkCoreDB) {
			Instance inst = cmdbDataClient.getInstanceById(GlobalDataRegion.INSTANCE, state.getInstanceId());
			if (inst == null) {
				throw new NullPointerException(String.format("CI[id: %s]不存在", state.getInstanceId()));
			}
		}
		pmdbDataClient.saveStateIndicator(new InstanceSource(srcSys, state.getInstanceId()), state);
	}

	/**
	 * Same existence check and source pairing as saveState, applied to a perf indicator group.
	 */
	private void savePerf(PerfIndicatorGroup group, String srcSys) {
		if (checkCoreDB) {
			Instance inst = cmdbDataClient.getInstanceById(GlobalDataRegion.INSTANCE, group.getInstanceId());
			if (inst == null) {
				throw new NullPointerException(String.format("CI[id: %s]不存在", group.getInstanceId()));
			}
		}
		pmdbDataClient.savePerfIndicatorGroup(new InstanceSource(srcSys, group.getInstanceId()), group);
	}

	/**
	 * Prints help and exits with status 1, so it never returns; main reaches it for -h or for any
	 * unrecognised option.
	 */
	private static void printUsage() {
		System.out.println("命令格式：");
		System.out.println("   coredbcmd [选项] 命令 [命令参数]");
		System.out.println();
		System.out.println("命令选项：");
		System.out.println("   -s\tCoreDB服务端IP");
		System.out.println("   -p\tCoreDB服务端端口");
		System.out.println("   -c true|false\t是否检查实例是否存在");
		System.out.println("   列表参数可使用逗号分隔，将产生随机值");
		System.out.println();
		System.out.println("使用举例：");
		System.out.println("启动CoreDB服务");
		System.out.println("   coredbcmd server");
		System.out.println();
		System.out.println("导出CMDB模型为EXCEL文档");
		System.out.println("   coredbcmd export ip=数据库IP port=数据库端口 username=用户名 password=密码");
		System.out.println("   coredbcmd export ip=192.168.0.136 port=1521 username=cos_user password=cos_password");
		System.out.println();
		System.out.println("随机产生实例");
		System.out.println("   coredbcmd randinst templateCode=类编码 count=产生次数 srcSys=来源系统名称  srcId=来源系统ID attr.属性1编码=值 attr.属性2编码=值");
		System.out.println("   coredbcmd randinst templateCode=PCServer count=100 srcId=node.1,node.2 attr.name=test-name attr.ipAddr=1.1.1.1,1.1.1.2 attr.cpuNum=1,2");
		System.out.println();
		System.out.println("随机产生性能指标");
		System.out.println("   coredbcmd randperf groupCode=性能指标组编码 count=产生次数 instanceId=实例ID");
		System.out.println("   coredbcmd randperf groupCode=ram-use count=1000 instanceId=1b9ebf85-79bd-49e6-8a84-cba5e414c065");
		System.out.println();
		System.out.println("随机产生状态指标");
		System.out.println("   coredbcmd randstate typeCode=状态指标编码 count=产生次数 instanceId=实例ID value=值列表");
		System.out.println("   coredbcmd randstate typeCode=alert_lev count=1000 instanceId=1b9ebf85-79bd-49e6-8a84-cba5e414c065 value=10,20,30,40,50");
		System.out.println();
		System.out.println("保存性能指标");
		System.out.println("   coredbcmd saveperf groupCode=性能指标组编码 instanceI=实例ID \"sampleTime=yyyy-mm-dd hh:mi:ss\" perf.指标1编码=值 perf.指标2编码=值");
		System.out.println("   coredbcmd saveperf groupCode=ram-use instanceId=1b9ebf85-79bd-49e6-8a84-cba5e414c065 perf.cpu_usage=23 perf.cpu_used=234");
		System.out.println();
		System.out.println("建立CI类");
		System.out.println("   coredbcmd createtemplate code=Computer shortCode=PC name=计算机 parentCode=Object identifierExpr=PC-${sequence} displayExpr=PC-${name} attr1.code=ip attr1.name=IP地址 attr1.dataType=text");
		System.out.println();
		System.out.println("删除CI类");
		System.out.println("   coredbcmd deletetemplate code=Computer");
		System.out.println();
		System.out.println("查询CI实例");
		System.out.println("   coredbcmd queryinst templateCode=Computer \"cond1=name = value\" \"cond2=ip like value\"");
		System.exit(1);
	}
}
