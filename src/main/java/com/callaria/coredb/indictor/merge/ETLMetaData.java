/*
 * Carries one ETL job's identity (group code, transformation name, type and time span), its source
 * and target tables, and its scheduling times. ETLTask reads the time span and type to look up its
 * interval and stores the reserved interval here. The scheduler uses the tables to keep jobs that
 * share a table from running at once.
 */
package com.callaria.coredb.indictor.merge;

import java.util.Date;

import org.apache.commons.lang.ObjectUtils;

public class ETLMetaData {
  private String groupCode;
  private String ktrType;
  private String timeSpan;
  private String srcTable;
  private String trgTable;
  private String ktrName;
  private Date timeStamp;
  private Date lastScheduledTime;
  /**
   * Stays 0 unless the interval config for this job has a part after a comma.
   */
  private long reservedInterval;
  
  public long getReservedInterval() {
	  return reservedInterval;
  }

  public void setReservedInterval(long reservedInterval) {
	  this.reservedInterval = reservedInterval;
  }
  
  public Date getLastScheduledTime() {
	  // An unset time reads as the epoch, so a job that never ran is due at once: its next run is
	  // 0 plus its interval.
	  if (lastScheduledTime == null)
		  return new Date(0);
	  return lastScheduledTime;
  }

  public void setLastScheduledTime(Date lastScheduledTime) {
	  this.lastScheduledTime = lastScheduledTime;
  }

  public String getGroupCode() {
    return this.groupCode;
  }

  public void setGroupCode(String groupCode) {
    this.groupCode = groupCode;
  }

  public String getKtrType() {
    return this.ktrType;
  }

  public void setKtrType(String ktrType) {
    this.ktrType = ktrType;
  }

  public String getTimeSpan() {
    return this.timeSpan;
  }

  public void setTimeSpan(String timeSpan) {
    this.timeSpan = timeSpan;
  }

  public String getSrcTable() {
    return this.srcTable;
  }

  public void setSrcTable(String srcTable) {
    this.srcTable = srcTable;
  }

  public String getTrgTable() {
    return this.trgTable;
  }

  public void setTrgTable(String trgTable) {
    this.trgTable = trgTable;
  }

  public String getKtrName() {
    return this.ktrName;
  }

  public void setKtrName(String ktrName) {
    this.ktrName = ktrName;
  }

  public Date getTimeStamp() {
    return this.timeStamp;
  }

  public void setTimeStamp(Date timeStamp) {
    this.timeStamp = timeStamp;
  }

  public String toString() {
    // Prints the raw field, so an unset time shows as null rather than the epoch.
    return String.format("ETL元数据[groupCode: %s ktrType: %s timeSpan: %s date: %s]",
        new Object[] { this.groupCode, this.ktrType, this.timeSpan, this.lastScheduledTime });
  }

  /**
   * Null values compare equal (DELETE rows have no ktrName); hashCode is not overridden, so this
   * only fits list lookups such as contains.
   */
  public boolean equals(Object obj) {
    if ((obj == null) || (!(obj instanceof ETLMetaData)))
      return false;
    ETLMetaData other = (ETLMetaData) obj;
    // Only these three fields decide equality; type, tables and times are ignored.
    if ((ObjectUtils.equals(other.groupCode, this.groupCode))
        && (ObjectUtils.equals(other.ktrName, this.ktrName))
        && (ObjectUtils.equals(other.timeSpan, this.timeSpan)))
      return true;
    return false;
  }
}
