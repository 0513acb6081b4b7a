/*
 * Builds a factory from the configured or default CMDB ip and port, which always connects
 * remotely, and prints the data service object that lookup returns.
 */
package com.callaria.cmdb.api.service;

import com.callaria.cmdb.api.util.SystemProperties;

public class TestCMDBServiceFactory {
	public static void main(String[] args) {
		CMDBServiceFactory test = new CMDBServiceFactory(SystemProperties.getString(CMDBServiceFactory.SERVICE_IP_CONFIG, CMDBServiceFactory.SERVICE_IP_DEFAULT),
				SystemProperties.getInteger(CMDBServiceFactory.SERVICE_PORT_CONFIG, CMDBServiceFactory.SERVICE_PORT_DEFAULT));

		System.out.println(test.getDataService());
	}
}
