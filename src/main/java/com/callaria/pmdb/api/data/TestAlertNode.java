/*
 * Builds small alert trees by hand and prints them from main, showing the indented layout that
 * AlertNode.toString produces for a single node, a two-level tree and a three-level tree.
 */
package com.callaria.pmdb.api.data;

import com.callaria.cmdb.api.data.Relationship;

import java.util.Date;

import junit.framework.TestCase;

/**
 * 配置项告警节点的输出示例
 */
public class TestAlertNode extends TestCase {	
	public static void main(String[] args) {
		AlertNode n1 = new AlertNode("n1", 
				new StateIndicatorHistory("n1", "alert_lev", new Date(), new Date(), "30", null, 1, null), 
				new StateIndicatorHistory("n1", "alert_lev", new Date(), new Date(), "30", null, 1, null), null, null);
		// A single node with no children and no relationship prints one line with no arrow text.
		System.out.println(n1);
		
		// n1 is rebuilt with a relationship so that, once placed under n2, its line shows the
		// relationship code and arrow.
		n1 = new AlertNode("n1", 
				new StateIndicatorHistory("n1", "alert_lev", new Date(), new Date(), "30", null, 1, null), 
				new StateIndicatorHistory("n1", "alert_lev", new Date(), new Date(), "30", null, 1, null), null, 
				new Relationship("ComponentOf", "n2", "n1"));
		
		// n2's overall level 30 differs from its own level 10, so getCauseNode on n2 returns n1,
		// its only child.
		AlertNode n2 = new AlertNode("n2", 
				new StateIndicatorHistory("n2", "alert_lev", new Date(), new Date(), "30", null, 1, null), 
				new StateIndicatorHistory("n2", "alert_lev", new Date(), new Date(), "10", null, 1, null), 
				new AlertNode[]{n1}, null);
		System.out.println(n2);
		
		n2 = new AlertNode("n2", 
				new StateIndicatorHistory("n2", "alert_lev", new Date(), new Date(), "30", null, 1, null), 
				new StateIndicatorHistory("n2", "alert_lev", new Date(), new Date(), "10", null, 1, null), 
				new AlertNode[]{n1}, 
				new Relationship("RunningOn", "n3", "n2"));
		
		// n2_1 has equal overall and own levels, so its getCauseNode returns null.
		AlertNode n2_1 = new AlertNode("n2_1", 
				new StateIndicatorHistory("n2_1", "alert_lev", new Date(), new Date(), "10", null, 1, null), 
				new StateIndicatorHistory("n2_1", "alert_lev", new Date(), new Date(), "10", null, 1, null), 
				null, new Relationship("RunningOn", "n3", "n2_1"));
		
		AlertNode n3 = new AlertNode("n3", 
				new StateIndicatorHistory("n3", "alert_lev", new Date(), new Date(), "30", null, 1, null), 
				new StateIndicatorHistory("n3", "alert_lev", new Date(), new Date(), "10", null, 1, null), 
				new AlertNode[]{n2, n2_1}, null);
		// Prints three levels: n3 unindented, n2 and n2_1 with two spaces, and n1 with four.
		System.out.println(n3);		
	}
}
