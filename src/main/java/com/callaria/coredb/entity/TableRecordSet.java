/*
 * Holds up to ten TableRecord objects in a list and exposes them through the fixed accessors
 * getRecord0 to getRecord9, which return null for positions that hold no record.
 */
package com.callaria.coredb.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableRecordSet {
	private List<TableRecord> records = new ArrayList<TableRecord>(5);

	/**
	 * The check runs before adding. With 10 records already held, size() is 10 and the 11th call
	 * throws IllegalAccessError; with 9 records held, the new one is added.
	 */
	public void addRecord(TableRecord record){
		if (records.size() > 9)
			throw new IllegalAccessError(String.format("TablerRecordSet目前不支持10个以上的元素"));
		records.add(record);
	}
	
	public void reverse() {
		Collections.reverse(records);
	}
	
	/**
	 * Returns the list itself, so changes made through it are seen by the numbered getters.
	 */
	public List<TableRecord> getRecords() {
		return records;
	}
	
	public TableRecord getRecord0() {
		return getRecord(0);
	}

	public TableRecord getRecord1() {
		return getRecord(1);
	}

	public TableRecord getRecord2() {
		return getRecord(2);
	}

	public TableRecord getRecord3() {
		return getRecord(3);
	}

	public TableRecord getRecord4() {
		return getRecord(4);
	}

	public TableRecord getRecord5() {
		return getRecord(5);
	}

	public TableRecord getRecord6() {
		return getRecord(6);
	}

	public TableRecord getRecord7() {
		return getRecord(7);
	}

	public TableRecord getRecord8() {
		return getRecord(8);
	}

	public TableRecord getRecord9() {
		return getRecord(9);
	}

	/**
	 * An index past the end gives null instead of an exception.
	 */
	private TableRecord getRecord(int index) {
		if (index >= records.size())
			return null;
		return records.get(index);
	}
}
