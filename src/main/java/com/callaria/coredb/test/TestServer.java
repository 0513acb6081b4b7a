/*
 * Starts a test CoreDB with RMI as the shared TestContext, then exits the JVM once input is read
 * from the console.
 */
package com.callaria.coredb.test;

import java.io.IOException;

public class TestServer {
	public static void main(String[] args) {
		try {
			TestContext.setInstance(new TestContext(true));
			System.out.println("输入任意字符按回车退出：");
			System.in.read();
			System.out.println("测试服务进程退出。");
			System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
