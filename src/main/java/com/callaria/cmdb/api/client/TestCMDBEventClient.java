/*
 * Exercises CMDBEventClient against a reachable broker. The test only opens and closes a
 * connection, while main keeps a client subscribed to InstanceChangedEvent and prints each event
 * until a key is read.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.event.Event;
import com.callaria.cmdb.api.event.InstanceChangedEvent;

import java.io.IOException;

import junit.framework.TestCase;

/**
 * <p>
 * 配置库消息客户端测试类。
 * </p>
 *
 */
public class TestCMDBEventClient extends TestCase {

	public void testStartup() {
		CMDBEventClient client = new CMDBEventClient("test");
		client.startup();
		client.shutdown();
	}

	public static void main(String[] args) throws InterruptedException{
		TestEventListener listener=new TestEventListener();

		CMDBEventClient client = new CMDBEventClient("test");
		client.startup();
		client.addListener(InstanceChangedEvent.class, listener);
		System.out.println("客户端开始运行，按任意键退出运行...");
		try {
	         System.in.read();
	      } catch (IOException e) {
	          e.printStackTrace();
	      }
	     System.out.println("客户端结束运行...");
	     client.shutdown();
	     // Exits with status 1 once shutdown returns, whatever happened before.
	     System.exit(1);
	}

	private static class TestEventListener implements EventListener {

		@Override
		public void handle(Event event) {
			System.out.println("收到消息："+event);
		}
	}
}
