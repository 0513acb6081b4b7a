/*
 * Base for change events: holds the kind of change and when it happened, and requires each
 * subclass to give its object type and key. writeObject stores the kind by its code and the time
 * as epoch milliseconds, and readObject reverses that. Subclasses call both super methods before
 * handling their own fields.
 */
package com.callaria.cmdb.api.event;

import com.callaria.cmdb.api.util.StringMapParams;

import java.util.Date;
import java.util.Map;

/**
 * 元数据变更事件基类。
 */
public abstract class ObjectChangedEvent extends Event {

	private ObjectChangedType changedType;
	
	private Date occurTime;

	public abstract String getObjectType();

	public abstract String getObjectKey();

	public ObjectChangedEvent() {

	}

	/**
	 * occurTime is set to the moment of construction.
	 */
	public ObjectChangedEvent(ObjectChangedType changedType) {
		this.changedType = changedType;
		this.occurTime = new Date();
	}
	
	public ObjectChangedEvent(ObjectChangedType changedType, Date occurTime) {
		this.changedType = changedType;
		this.occurTime = occurTime;
	}

	public ObjectChangedType getChangedType() {
		return changedType;
	}

	@Override
	public void writeObject(Map<String, String> data) {
		data.put("changedType", changedType.getCode());
		data.put("occurTime", Long.toString(occurTime.getTime()));
	}

	@Override
	public void readObject(Map<String, String> data) {
		this.changedType = ObjectChangedType.checkByCode(StringMapParams.checkString(data, "changedType"));
		String str = StringMapParams.checkString(data, "occurTime");
		// Times are written as millisecond numbers; if the stored text does not parse as a long,
		// the same key is read again with StringMapParams.checkDate, so maps holding a formatted
		// date also load.
		try {
			this.occurTime = new Date(Long.parseLong(str));
		} catch (NumberFormatException e) {
			this.occurTime = StringMapParams.checkDate(data, "occurTime");
		}
	}

	public Date getOccurTime() {
		return occurTime;
	}

	@Override
	public String toString() {
		return String.format("%s[changeType: %s objectType: %s objectKey: %s]",
				getType(),
				getChangedType(),
				getObjectType(),
				getObjectKey());
	}

}
