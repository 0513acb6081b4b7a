/*
 * Tests the CMDB data client held in the inherited dataClient field by writing data through it and
 * then reading that data back. The tests check path-expression validation, instances saved with
 * relationships and found by id, path, query and source, impact relationships between instances,
 * and alert states that spread along those relationships through the PMDB client. The three
 * InstanceSource fields are the shared state: a test records a saved instance id on them, and
 * tearDown removes each source that carries one. Within each test the order of steps matters,
 * because later queries use the ids returned by earlier saves. testLoop is private and runs only
 * through main, which calls setUp and tearDown itself.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.Instance;
import com.callaria.cmdb.api.data.InstanceSource;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryOperator;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.coredb.test.TestContext;
import com.callaria.pmdb.api.client.PMDBDataClient;
import com.callaria.pmdb.api.data.AlertNode;
import com.callaria.pmdb.api.data.StateIndicator;
import com.callaria.pmdb.api.data.TimeRange;

import java.util.Date;
import java.util.Map;

/**
 * 实现数据查询接口的测试用例
 * 
 */
public class TestCMDBDataClient extends TestCMDBClient {

    /**
     * Source for the PC instance. Its instance id stays null until
     * testSaveInstanceWithRelationship or testLoop stores the saved PC's id on it, and tearDown
     * removes the source only after that.
     */
    private InstanceSource sourcePC = new InstanceSource("numen", "test.1");
    /**
     * Source for the port instance. testLoop saves two ports through it and sets the id after each
     * save, so the second port's id is the one tearDown sees.
     */
    private InstanceSource sourcePort = new InstanceSource("numen", "port.1");
    /**
     * Used only to save the duplicate relationship. No code here sets its instance id, so
     * tearDown's null check skips it.
     */
    private InstanceSource sourcePS = new InstanceSource("numen", "rs.1");

    public TestCMDBDataClient() {
    }

    /**
     * 测试路径检查
     */
    public void testCheckPath() {
        // Each try block expects checkPath to throw. fail is reached only if no exception came,
        // and the empty catch turns the expected exception into a pass. Syntax faults (empty path,
        // bare class, a segment with several dots, an attribute before a hop) must raise
        // ExprInvalidException. A well-formed path that names an unknown class or relationship
        // must raise ObjectNotFoundException instead.
        try {
            dataClient.checkPath("");
            fail("没有对空字符串有反映");
        } catch (ExprInvalidException e) {
        }
        try {
            // A class with no following segment counts as an incomplete path.
            dataClient.checkPath("BaseDevice");
            fail("没有对不完整的路径有反映");
        } catch (ExprInvalidException e) {
        }
        try {
            // A segment may hold at most one dot between its two parts; ipaddr.value.value has
            // two.
            dataClient.checkPath("BaseDevice/ipaddr.value.value");
            fail("没有多多个.有反映");
        } catch (ExprInvalidException e) {
        }
        try {
            // The syntax is valid here, so only the class lookup fails, which is why the expected
            // exception type changes to ObjectNotFoundException.
            dataClient.checkPath("BaseDeviceABC/ipaddr.value.value");
            fail("没有对不存在的CI类有反映");
        } catch (ObjectNotFoundException e) {
        }    
        try {
            // The class exists but the relationship ComponentOf1 does not, so this is a lookup
            // failure rather than a syntax error.
            dataClient.checkPath("BaseDevice/Processor.ComponentOf1");
            fail("没有对不存在的关系有反映");
        } catch (ObjectNotFoundException e) {
        }
        try {
            // ipaddr is an attribute, and an attribute may only end the path; here a relationship
            // hop and a trailing slash follow it.
            dataClient.checkPath("BaseDevice/ipaddr/Processor.ComponentOf/");
            fail("没有对中间出现属性有映射");
        } catch (ExprInvalidException e) {
        }
        // The same hop must pass whether it is written as relationship.class or as
        // class.relationship, as the next line shows.
        dataClient.checkPath("ConnectionResource/uplinkTo.Router/vender");
        dataClient.checkPath("ConnectionResource/Router.uplinkTo/vender");
        // A class followed directly by an attribute is a complete path with no relationship hop.
        dataClient.checkPath("NetDev/ipAddr");
        // A dotted final segment after a relationship hop is accepted, unlike the dotted attribute
        // segment rejected above.
        dataClient.checkPath("BaseDevice/Processor.ComponentOf/cpu-use.cpu-usage");
    }
    
    /**
     * Removes only the field sources that received an instance id during the test, then calls the
     * base tearDown after those removals.
     */
    @Override
	protected void tearDown() throws Exception {
    	if (sourcePC.getInstanceId() != null)
    		dataClient.removeInstanceSource(sourcePC);
    	if (sourcePort.getInstanceId() != null)
    		dataClient.removeInstanceSource(sourcePort);
    	if (sourcePS.getInstanceId() != null)
    		dataClient.removeInstanceSource(sourcePS);
		super.tearDown();
	}
	
	/**
	 * Runs a relationship count with a free-form condition and asserts nothing, so it passes
	 * whenever the call completes without an exception.
	 */
	public void testQuery() {
    	String id = "";
    	
        QueryRequest request = new QueryRequest();
        // The condition value is text built by concatenation that tests whether either src or dest
        // equals id, and it is passed under the field name extQuerySql.
        QueryCondition condition = new QueryCondition("extQuerySql",
                QueryOperator.EQUALS, new StringBuilder("(src='")
                        .append(id).append("' or dest='").append(id).append(
                                "')").toString());
        request.addCondition(condition);
        
        // The returned count is discarded.
        dataClient.getInstanceCountByType(GlobalDataRegion.INSTANCE, "Relationship", "class_id", request);
    }

    /**
     * Builds a small graph and checks the impact queries and alert propagation over it. A disk is
     * ComponentOf the PC, and two instances are RunningOn the PC. A tablespace is ComponentOf the
     * first RunningOn instance and Uses the disk.
     */
    public void testImpact() {
    	// 当前实例
    	Instance instPC = new Instance();
    	instPC.setTemplateCode("pc");
    	instPC.setId("instPC");
    	instPC.getValues().add("name", "mycomputer");
    	instPC.getValues().add("ipaddr", "11.11.11.12");
    	// saveInstance returns the stored id, which replaces the placeholder set above. Every
    	// later relationship and query uses this returned id, so an instance must be saved before
    	// any relationship that points at it.
    	instPC.setId(dataClient.saveInstance(new InstanceSource("numen", "impact.1"), instPC, null));
    	// 硬盘
    	Instance instDisk = new Instance();
    	instDisk.setTemplateCode("physicalDisk");
    	instDisk.setId("instDISK");
    	instDisk.getValues().add("name", "disk1");
    	// Links the disk to the PC. The assertions below later find the disk as the PC's peer.
    	instDisk.setId(dataClient.saveInstance(new InstanceSource("numen", "impact.1-1"), instDisk, new Relationship[] {
    		new Relationship("ComponentOf", null, instPC.getId()),
    	}));
    	// PC上运行Oracle
    	Instance instOracle = new Instance();
    	instOracle.setTemplateCode("Oracle");
    	instOracle.setId("instOracle");
    	instOracle.getValues().add("name", "mycomputer");
    	instOracle.getValues().add("oracleSID", "orcl");
    	instOracle.setId(dataClient.saveInstance(new InstanceSource("numen", "impact.2"), instOracle, new Relationship[] {
    		new Relationship("RunningOn", null, instPC.getId()),
    	}));
    	
    	// Oracle的表空间，使用硬盘
    	Instance instTablespace = new Instance();
    	instTablespace.setTemplateCode("DBTablespace");
    	instTablespace.setId("instOracleTablespace");
    	instTablespace.getValues().add("code", "system");
    	// The tablespace gets two relationships in one save, which gives it both an impact source
    	// and an impact destination.
    	instTablespace.setId(dataClient.saveInstance(new InstanceSource("numen", "impact.2-2"), instTablespace, new Relationship[] {
    		new Relationship("ComponentOf", null, instOracle.getId()),
    		new Relationship("Use", null, instDisk.getId()),
    	}));
    	
    	
    	// 基于当前实例的应用
    	Instance instWebSphere = new Instance();
    	instWebSphere.setTemplateCode("WebSphere");
    	instWebSphere.setId("instWebsphere");
    	instWebSphere.getValues().add("installPath", "c:\\");
    	instWebSphere.setId(dataClient.saveInstance(new InstanceSource("numen", "impact.3"), instWebSphere, new Relationship[] {
    		new Relationship("RunningOn", null, instPC.getId()),
    	}));
     
        Relationship[] rs;

        // PC没有影响源,影响对象应该包含的是Oracle,WebSphere,Disk
        rs = dataClient.getRelationshipByImpactSrc(GlobalDataRegion.INSTANCE, instPC.getId());
        assertTrue(rs == null || rs.length == 0);
        
        rs = dataClient.getRelationshipByImpactDest(GlobalDataRegion.INSTANCE, instPC.getId());
        // Three relationships: the disk's ComponentOf and the two RunningOn links. Their order is
        // not fixed, so each of the next checks accepts the expected peer in any of the three
        // slots.
        assertTrue(rs.length == 3);
        // getPeer is given the queried instance's id and is compared with the id at the other end.
        assertTrue(rs[0].getPeer(instPC.getId()).equals(instOracle.getId()) || rs[1].getPeer(instPC.getId()).equals(instOracle.getId()) || rs[2].getPeer(instPC.getId()).equals(instOracle.getId()));
        assertTrue(rs[0].getPeer(instPC.getId()).equals(instWebSphere.getId()) || rs[1].getPeer(instPC.getId()).equals(instWebSphere.getId()) || rs[2].getPeer(instPC.getId()).equals(instWebSphere.getId()));
        assertTrue(rs[0].getPeer(instPC.getId()).equals(instDisk.getId()) || rs[1].getPeer(instPC.getId()).equals(instDisk.getId()) || rs[2].getPeer(instPC.getId()).equals(instDisk.getId()));

        // Oracle的影响源是PC,影响对象是表空间
        rs = dataClient.getRelationshipByImpactSrc(GlobalDataRegion.INSTANCE, instOracle.getId());
        // The first RunningOn instance has exactly one impact source, the PC, and its one impact
        // destination is the tablespace, which is ComponentOf it.
        assertTrue(rs.length == 1);
        assertTrue(rs[0].getPeer(instOracle.getId()).equals(instPC.getId()) || rs[1].getPeer(instOracle.getId()).equals(instPC.getId()));
        
        rs = dataClient.getRelationshipByImpactDest(GlobalDataRegion.INSTANCE, instOracle.getId());
        assertTrue(rs.length == 1);
        assertTrue(rs[0].getPeer(instOracle.getId()).equals(instTablespace.getId()) || rs[1].getPeer(instOracle.getId()).equals(instTablespace.getId()));

        // WebSphere的影响源是PC,没有影响对象
        rs = dataClient.getRelationshipByImpactSrc(GlobalDataRegion.INSTANCE, instWebSphere.getId());
        // The second RunningOn instance hangs off the PC, and nothing points at it.
        assertTrue(rs.length == 1);
        assertTrue(rs[0].getPeer(instWebSphere.getId()).equals(instPC.getId()) || rs[1].getPeer(instWebSphere.getId()).equals(instPC.getId()));
        
        rs = dataClient.getRelationshipByImpactDest(GlobalDataRegion.INSTANCE, instWebSphere.getId());
        assertTrue(rs == null || rs.length == 0);
        
        // tabespace的影响源是oracle,影响对象是disk
        rs = dataClient.getRelationshipByImpactSrc(GlobalDataRegion.INSTANCE, instTablespace.getId());
        // Through its Use relationship, the tablespace lists the disk as its impact destination.
        assertTrue(rs.length == 1);
        assertTrue(rs[0].getPeer(instTablespace.getId()).equals(instOracle.getId()) || rs[1].getPeer(instTablespace.getId()).equals(instOracle.getId()));
        
        rs = dataClient.getRelationshipByImpactDest(GlobalDataRegion.INSTANCE, instTablespace.getId());
        assertTrue(rs.length == 1);
        assertTrue(rs[0].getPeer(instTablespace.getId()).equals(instDisk.getId()) || rs[1].getPeer(instTablespace.getId()).equals(instDisk.getId()));

        String[] destIds;
        // PC的影响源是空
        destIds = dataClient.getInstanceImpactDestIds(GlobalDataRegion.INSTANCE, instPC.getId());
        assertTrue(destIds == null || destIds.length == 0);

        // Oracle的影响源是PC
        destIds = dataClient.getInstanceImpactDestIds(GlobalDataRegion.INSTANCE, instOracle.getId());
        assertTrue(destIds.length == 1 && destIds[0].equals(instPC.getId()));

        // tablespace的影响源是oracle,PC
        destIds = dataClient.getInstanceImpactDestIds(GlobalDataRegion.INSTANCE, instTablespace.getId());
        // For the tablespace the chain is its ComponentOf owner and then the PC, in that order.
        assertTrue(destIds.length == 2 && destIds[0].equals(instOracle.getId()) && destIds[1].equals(instPC.getId()));

        // disk的影响源是Tablespace, Oracle_inst, pc
        destIds = dataClient.getInstanceImpactDestIds(GlobalDataRegion.INSTANCE, instDisk.getId());
        // For the disk the chain runs through the tablespace (via Use), then the tablespace's
        // owner, then the PC: three ids in that order.
        assertTrue(destIds.length == 3 && destIds[0].equals(instTablespace.getId()) && destIds[1].equals(instOracle.getId()) && destIds[2].equals(instPC.getId()));
        
		// 初始状态：所有实例都是正常的
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instPC.getId(), "alert_lev", new Date(), "10", "恢复状态"));
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instDisk.getId(), "alert_lev", new Date(), "10", "恢复状态"));
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instOracle.getId(), "alert_lev", new Date(), "10", "恢复状态"));
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instTablespace.getId(), "alert_lev", new Date(), "10", "恢复状态"));
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instWebSphere.getId(), "alert_lev", new Date(), "10", "恢复状态"));

        // 测试PC告警
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instPC.getId(), "alert_lev", new Date(), "20", "测试状态"));
        
        // The assertions expect a node's alert state to be the higher of its own value and its
        // cause's. With only the PC at 20, both states read 20.
        AlertNode alertNode = PMDBDataClient.getDefault().getInstanceAlertCause(instPC.getId());
        assertEquals(alertNode.getAlertState().getValue(), "20");
        assertEquals(alertNode.getSelfAlertState().getValue(), "20");
        assertEquals(PMDBDataClient.getDefault().getInstanceStateHistory(instPC.getId(), "alert_lev", TimeRange.TIME_SNAPSHOT)[0].getValue(), "20");
        System.out.println(alertNode);

        // 测试硬盘实例告警
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instDisk.getId(), "alert_lev", new Date(), "30", "测试状态30"));

        // Disk at 30 reaches the PC through tablespace and owner, so the PC's alert state becomes
        // 30 while its own value stays 20.
        alertNode = PMDBDataClient.getDefault().getInstanceAlertCause(instPC.getId());
        assertEquals(alertNode.getAlertState().getValue(), "30");
        assertEquals(alertNode.getSelfAlertState().getValue(), "20");
        
        System.out.println(alertNode);

        // Worked chain: owner (state 30, own 10), then tablespace (state 30, own 10), then disk
        // (state 30, own 30). The cause node at each level is the next hop toward the highest
        // value.
        alertNode = PMDBDataClient.getDefault().getInstanceAlertCause(instOracle.getId());
        assertEquals(alertNode.getAlertState().getValue(), "30");
        assertEquals(alertNode.getSelfAlertState().getValue(), "10");
        assertEquals(alertNode.getCauseNode().getInstanceId(), instTablespace.getId());
        assertEquals(alertNode.getCauseNode().getAlertState().getValue(), "30");
        assertEquals(alertNode.getCauseNode().getSelfAlertState().getValue(), "10");
        assertEquals(alertNode.getCauseNode().getCauseNode().getInstanceId(), instDisk.getId());
        assertEquals(alertNode.getCauseNode().getCauseNode().getAlertState().getValue(), "30");
        assertEquals(alertNode.getCauseNode().getCauseNode().getSelfAlertState().getValue(), "30");
        // The snapshot of alert_lev holds the combined alert state (30), not the instance's own
        // value (10).
        assertEquals(PMDBDataClient.getDefault().getInstanceStateHistory(instOracle.getId(), "alert_lev", TimeRange.TIME_SNAPSHOT)[0].getValue(), "30");
        System.out.println(alertNode);

        // 测试表空间告警
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instTablespace.getId(), "alert_lev", new Date(), "40", "测试状态40"));

        // Tablespace at 40 now beats disk at 30, so the PC's cause chain ends at the tablespace:
        // owner (40, own 10), then tablespace (40, own 40).
        alertNode = PMDBDataClient.getDefault().getInstanceAlertCause(instPC.getId());
        assertEquals(alertNode.getAlertState().getValue(), "40");
        assertEquals(alertNode.getSelfAlertState().getValue(), "20");
        assertEquals(alertNode.getCauseNode().getInstanceId(), instOracle.getId());
        assertEquals(alertNode.getCauseNode().getAlertState().getValue(), "40");
        assertEquals(alertNode.getCauseNode().getSelfAlertState().getValue(), "10");
        assertEquals(alertNode.getCauseNode().getCauseNode().getInstanceId(), instTablespace.getId());
        assertEquals(alertNode.getCauseNode().getCauseNode().getAlertState().getValue(), "40");
        assertEquals(alertNode.getCauseNode().getCauseNode().getSelfAlertState().getValue(), "40");
        // The PC's snapshot reads 40 even though its own value is 20.
        assertEquals(PMDBDataClient.getDefault().getInstanceStateHistory(instPC.getId(), "alert_lev", TimeRange.TIME_SNAPSHOT)[0].getValue(), "40");
        System.out.println(alertNode);

        // 测试硬盘恢复正常
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instDisk.getId(), "alert_lev", new Date(), "10", "恢复正常"));

        // Disk back to 10 changes nothing for the PC, because the tablespace's 40 still dominates
        // the chain.
        alertNode = PMDBDataClient.getDefault().getInstanceAlertCause(instPC.getId());
        assertEquals(alertNode.getAlertState().getValue(), "40");
        assertEquals(alertNode.getSelfAlertState().getValue(), "20");
        assertEquals(alertNode.getCauseNode().getInstanceId(), instOracle.getId());
        assertEquals(alertNode.getCauseNode().getAlertState().getValue(), "40");
        assertEquals(alertNode.getCauseNode().getSelfAlertState().getValue(), "10");
        assertEquals(alertNode.getCauseNode().getCauseNode().getInstanceId(), instTablespace.getId());
        assertEquals(alertNode.getCauseNode().getCauseNode().getAlertState().getValue(), "40");
        assertEquals(alertNode.getCauseNode().getCauseNode().getSelfAlertState().getValue(), "40");
        assertEquals(PMDBDataClient.getDefault().getInstanceStateHistory(instPC.getId(), "alert_lev", TimeRange.TIME_SNAPSHOT)[0].getValue(), "40");
        System.out.println(alertNode);

        // 测试表空间恢复正常
        PMDBDataClient.getDefault().saveStateIndicator(new InstanceSource("numen", ""), 
        		new StateIndicator(instTablespace.getId(), "alert_lev", new Date(), "10", "恢复正常"));

        // With the tablespace back to 10, every node below the PC is at 10, so the PC's state
        // falls back to its own 20.
        alertNode = PMDBDataClient.getDefault().getInstanceAlertCause(instPC.getId());
        assertEquals(alertNode.getAlertState().getValue(), "20");
        assertEquals(alertNode.getSelfAlertState().getValue(), "20");
        assertEquals(PMDBDataClient.getDefault().getInstanceStateHistory(instPC.getId(), "alert_lev", TimeRange.TIME_SNAPSHOT)[0].getValue(), "20");
        System.out.println(alertNode);
        
        // The owner has no higher cause left, so its state and its own value are both 10.
        alertNode = PMDBDataClient.getDefault().getInstanceAlertCause(instOracle.getId());
        assertEquals(alertNode.getAlertState().getValue(), "10");
        assertEquals(alertNode.getSelfAlertState().getValue(), "10");
        assertEquals(PMDBDataClient.getDefault().getInstanceStateHistory(instOracle.getId(), "alert_lev", TimeRange.TIME_SNAPSHOT)[0].getValue(), "10");
        System.out.println(alertNode);
    }

    /**
     * 测试带关系的实例保存
     */
    public void testSaveInstanceWithRelationship() {
        // Saves a PC and a port linked by ComponentOf, then checks lookup by field, duplicate
        // relationship saving, path navigation, attribute paths, queries and the instance's
        // sources.
        Instance instPC = new Instance();
        instPC.setTemplateCode("pc");
        instPC.getValues().add("name", "mycomputer");
        instPC.getValues().add("ipaddr", "11.11.11.11");
        instPC.setId(dataClient.saveInstance(sourcePC, instPC, null));
        // Recording the id lets tearDown remove sourcePC once the test finishes.
        sourcePC.setInstanceId(instPC.getId());
        Instance instTemp = dataClient.getInstanceById(
                GlobalDataRegion.INSTANCE, instPC.getId());
        // The display name is kept for the relationship display-name check further down.
        String pcName = instTemp.getDisplayName();
        System.out.println(instTemp.toStringFull());

        Instance instPort = new Instance();
        instPort.setTemplateCode("netdevport");
        instPort.getValues().add("ipaddr", "11.11.11.11");
        instPort.getValues().add("name", "eth0/0");
        instPort.getValues().add("portName", "eth0/0");
        // Only the template code and dest are set; the src end comes from the port being saved.
        // The lowercase code is still expected to be found under ComponentOf.
        Relationship rsPort2PC = new Relationship();
        rsPort2PC.setTemplateCode("componentof");
        rsPort2PC.setDest(instPC.getId());
        instPort.setId(dataClient.saveInstance(sourcePort, instPort,
                new Relationship[] { rsPort2PC }));
        sourcePort.setInstanceId(instPort.getId());
        instTemp = dataClient.getInstanceById(GlobalDataRegion.INSTANCE, instPort.getId());
        String portName = instTemp.getDisplayName();
        System.out.println(instTemp.toStringFull());

        // 根据instId查关系
        Relationship[] relationships = dataClient.getRelationshipByField(
                "ComponentOf", instPort.getId(), instPC.getId());
        // Exactly one ComponentOf relationship from the port to the PC is expected after the save.
        assertNotNull(relationships);
        assertEquals(relationships.length, 1);
        // 再保存同样的关系，应与查到的关系相同
        Relationship rsPort2PC2 = new Relationship();
        // Saves the same link again, this time with src set explicitly and under a different
        // source.
        rsPort2PC2.setTemplateCode("ComponentOf");
        rsPort2PC2.setSrc(instPort.getId());
        rsPort2PC2.setDest(instPC.getId());
        rsPort2PC2.setId(dataClient.saveRelationship(sourcePS, rsPort2PC2));
        // The re-saved relationship is expected to equal the one already found, rather than being
        // a second, different link.
        assertEquals(relationships[0], rsPort2PC2);
        // The relationship's display name is expected to join the two instance display names read
        // back earlier with the connecting text in between.
        assertTrue(relationships[0].getDisplayName().contains(portName+" 组成↗ "+pcName));
        System.out.println(relationships[0].toStringFull());

        // 根据path查实例关系
        Instance[] insts = dataClient.getInstanceByPath(instPC.getId(),
                "Object/NetDevPort.ComponentOf");
        // Starting from the PC, the hop names the port class with ComponentOf, and it yields
        // exactly the port.
        assertEquals(insts[0], instPort);
        assertEquals(insts.length, 1);
        
        // From the port, a bare relationship hop reaches the PC.
        insts = dataClient.getInstanceByPath(instPort.getId(),
                "NetDevPort/ComponentOf");
        assertEquals(insts[0], instPC);
        assertEquals(insts.length, 1);
        
        // Adding a target class to the hop must still yield the PC.
        insts = dataClient.getInstanceByPath(instPort.getId(),
                "NetDevPort/ComponentOf.BaseDevice");
        assertEquals(insts[0], instPC);
        assertEquals(insts.length, 1);
        
        // 多个path的引用
        Map<String, Instance[]> instsMap = dataClient.getInstanceByPath(instPort.getId(), new String[]{
                "NetDevPort/ComponentOf",
              "NetDevPort/ComponentOf.BaseDevice"});
        // The map form returns one entry per requested path, keyed by the path string. Both paths
        // are expected to reach the same instance.
        assertEquals(instsMap.size(), 2);        
        assertEquals(instsMap.get("NetDevPort/ComponentOf")[0], instsMap.get("NetDevPort/ComponentOf.BaseDevice")[0]);
        // belongToDevice is expected to reach the same device as ComponentOf did.
        instsMap = dataClient.getInstanceByPath(instPort.getId(), new String[]{
                "NetDevPort/belongToDevice",
              "NetDevPort/belongToDevice.BaseDevice"});
        assertEquals(instsMap.size(), 2);        
        assertEquals(instsMap.get("NetDevPort/belongToDevice")[0], instsMap.get("NetDevPort/belongToDevice.BaseDevice")[0]);
        
        // 根据path查实例属性（实例水平）
        Map<String, Map<Instance, AttributeValue>> attrsMap = dataClient.getInstanceAttrByPath(instPC.getId(),
                new String[]{"Object/NetDevPort.ComponentOf/portName",
                			"Object/NetDevPort.ComponentOf/ipaddr"});
        // Each path ending in an attribute maps instances to that attribute's value. Only one port
        // is linked, so taking the first value from the iterator is enough.
        assertEquals(attrsMap.size(), 2);        
        assertEquals(attrsMap.get("Object/NetDevPort.ComponentOf/portName").values().iterator().next(), instPort.getValues().get("portName"));
        assertEquals(attrsMap.get("Object/NetDevPort.ComponentOf/ipaddr").values().iterator().next(), instPort.getValues().get("ipaddr"));
        attrsMap = dataClient.getInstanceAttrByPath(instPC.getId(),
                new String[]{"Object/NetDevPort.belongToDevice/portName",
        		"Object/NetDevPort.belongToDevice/ipaddr"});
        // The same attribute values are expected through the belongToDevice hop.
        assertEquals(attrsMap.size(), 2);        
        assertEquals(attrsMap.get("Object/NetDevPort.belongToDevice/portName").values().iterator().next(), instPort.getValues().get("portName"));
        assertEquals(attrsMap.get("Object/NetDevPort.belongToDevice/ipaddr").values().iterator().next(), instPort.getValues().get("ipaddr"));

        // 根据query查实例
        insts = dataClient.getInstanceByQuery(GlobalDataRegion.INSTANCE,
                "NetDevPort",new QueryRequest(new QueryCondition(
                		"ipAddr","11.11.11.11")));
        // A query on the saved address must return only the port.
        assertEquals(insts[0], instPort);
        assertEquals(insts.length, 1);
        insts = dataClient.getInstanceByQuery(GlobalDataRegion.INSTANCE,
                "NetDevPort",new QueryRequest(new QueryCondition(
                		"ipAddr","1.1.1.2")));
        // An address no instance has may come back as null or as an empty array.
        assertTrue(insts == null || insts.length==0);
        
        // The PC was saved through sourcePC only, so that is the single source expected.
        InstanceSource[] instSrcs = dataClient.getInstanceSourceByInstanceId(GlobalDataRegion.INSTANCE, instPC.getId());
        assertEquals(instSrcs[0], sourcePC);
        assertEquals(instSrcs.length, 1);
    }
    
    /**
     * Saves a PC and then two ports with identical attributes, both linked to a fixed destination
     * id under the same source, and prints each result. It makes no assertions.
     */
    private void testLoop() {
    	Instance instPC = new Instance();
    	instPC.setTemplateCode("pc");
    	instPC.getValues().add("name", "mycomputer");
    	instPC.getValues().add("ipaddr", "11.11.11.11");
    	instPC.setId(dataClient.saveInstance(sourcePC, instPC, null));
    	sourcePC.setInstanceId(instPC.getId());
    	Instance instTemp = dataClient.getInstanceById(
    			GlobalDataRegion.INSTANCE, instPC.getId());
    	// The display name is computed but the result is not kept.
    	instTemp.getDisplayName();
    	System.out.println(instTemp.toStringFull());

    	Instance instPort = new Instance();
    	instPort.setTemplateCode("netdevport");
    	instPort.getValues().add("ipaddr", "11.11.11.11");
    	instPort.getValues().add("name", "en0; Product: PCI Ethernet Adapter (23100020)  Manufacturer: not available! Part Number: not available! FRU Number: not availabl");
    	instPort.getValues().add("portName", "en0; Product: PCI Ethernet Adapter (23100020)  Manufacturer: not available! Part Number: not available! FRU Number: not availabl");
    	Relationship rsPort2PC = new Relationship();
    	rsPort2PC.setTemplateCode("componentof");
    	// The destination is a fixed id literal, not the PC saved above.
    	rsPort2PC.setDest("d8b1f7cb-a707-4270-9fe8-9ec1e037805a");
    	instPort.setId(dataClient.saveInstance(sourcePort, instPort,
    			new Relationship[] { rsPort2PC }));
    	sourcePort.setInstanceId(instPort.getId());
    	instTemp = dataClient.getInstanceById(GlobalDataRegion.INSTANCE, instPort.getId());
    	System.out.println(instTemp.toStringFull());

    	// 再次保存同名端口
    	instPort = new Instance();
    	// Second save with the same attributes and the same source, so its result can be compared
    	// with the first in the printed output.
    	instPort.setTemplateCode("netdevport");
    	instPort.getValues().add("ipaddr", "11.11.11.11");
    	instPort.getValues().add("name", "en0; Product: PCI Ethernet Adapter (23100020)  Manufacturer: not available! Part Number: not available! FRU Number: not availabl");
    	instPort.getValues().add("portName", "en0; Product: PCI Ethernet Adapter (23100020)  Manufacturer: not available! Part Number: not available! FRU Number: not availabl");
    	rsPort2PC = new Relationship();
    	rsPort2PC.setTemplateCode("componentof");
    	rsPort2PC.setDest("d8b1f7cb-a707-4270-9fe8-9ec1e037805a");
    	instPort.setId(dataClient.saveInstance(sourcePort, instPort,
    			new Relationship[] { rsPort2PC }));
    	// Overwrites the previous id, so tearDown acts on the second port's id.
    	sourcePort.setInstanceId(instPort.getId());
    	instTemp = dataClient.getInstanceById(GlobalDataRegion.INSTANCE, instPort.getId());
    	System.out.println(instTemp.toStringFull());		
    }
    
    /**
     * Runs testLoop outside a test runner. It calls setUp by hand first, and tearDown is reached
     * only through the catch block.
     */
    public static void main(String[] args) throws Exception {
		// The returned client is discarded; the call is made before the test object is built.
		TestContext.getInstance().getCMDBDataClient();
		TestCMDBDataClient client = new TestCMDBDataClient();
		try {
			client.setUp();
			client.testLoop();
		} catch (Exception e) {
			e.printStackTrace();
			// Cleanup runs here after the stack trace is printed; it is not reached when testLoop
			// returns normally.
			client.tearDown();
		}
	}

}
