/*
 * Two indicator kinds, state and performance, each holding a fixed integer code that getType
 * returns.
 */
package com.callaria.coredb.indictor.entity.impl;

public enum IndictorTypeEnum {

	/** 状态型指标 */
	STATE(0),
	/** 性能型指标 */
	PERF(1);
	
	private  int type;
	
	public int getType(){
		return type;
	}
	
	private IndictorTypeEnum(int type){
		this.type = type;
	}
}
