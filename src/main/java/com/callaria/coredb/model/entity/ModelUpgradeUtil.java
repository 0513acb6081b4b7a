/*
 * Keeps three upgrade flags: a per-thread sign, a process-wide upgrading flag whose setter pauses
 * or resumes the default EventPublisher, and a process-wide clean-model flag.
 */
package com.callaria.coredb.model.entity;

import com.callaria.cmdb.impl.logic.EventPublisher;

public class ModelUpgradeUtil {
	private static boolean isCleanModel;
	
	
	private static ThreadLocal<Boolean> currentThreadUpgradeSign=new ThreadLocal<Boolean>();
	private static boolean isUpgrading=false;

	/**
	 * An unset thread value is stored as false before reading, so the result is never null.
	 */
	public static boolean getCurrentThreadUpgradeSign(){
		if(currentThreadUpgradeSign.get()==null){
			currentThreadUpgradeSign.set(false);
		}
		return currentThreadUpgradeSign.get().booleanValue();
	}
	public static void setCurrentThreadUpgradeSign(boolean isUpgrade){
		currentThreadUpgradeSign.set(isUpgrade);
	}
	public static boolean isUpgrading() {
		return isUpgrading;
	}
	/**
	 * Setting true pauses the default EventPublisher and setting false resumes it, so events flow
	 * again only after a matching false.
	 */
	public static void setUpgrade(boolean isUpgrade) {
		isUpgrading = isUpgrade;
		if(isUpgrading){
			EventPublisher.getDefault().pause();
		}else{
			EventPublisher.getDefault().resume();
		}
	}

	public static boolean isCleanModel() {
		return isCleanModel;
	}
	public static void setCleanModel(boolean isCleanModel) {
		ModelUpgradeUtil.isCleanModel = isCleanModel;
	}
	/**
	 * Sets the thread's value to null, so the next getCurrentThreadUpgradeSign on this thread
	 * returns false.
	 */
	public static void clear() {
		currentThreadUpgradeSign.set(null);
	}
	
}
