package com.callaria.cmdb.api.service;

public class TestCMDBServiceFactory {
	public static void main(String[] args) {
		// Builds a remote-only factory, skipping the local lookup, and prints the data service
		// stub it got.
		CMDBServiceFactory test = new CMDBServiceFactory("192.168.18.12", 9103);

		System.out.println(test.getDataService());
	}
}
