/*
 * Represents a three-part model version and writes it as text such as "V1.2.3". setVersionNum
 * reads that text back. The version also maps to and from a dom4j Version element, whose num
 * attribute holds the text and whose body holds the description. toString, getVersionNum and toXml
 * all produce the same format.
 */
package com.callaria.coredb.model.entity;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ModelVersion {
	public static final String VERSION_PREFIX="V";
	public static final String VERSION_SPLIT=".";
	public static final int REVISION_MAX=1000;
	public static final String ELEMENT_NAME="Version";
	private static final String NUM_ATTRIBUTE_NAME="num";
	
	private int major;
	private int minor;
	private int revision;
	private String desc;
	
	public ModelVersion(){}

	public ModelVersion(int major,int minor,int revision) {
		this.major=major;
		this.minor=minor;
		this.revision=revision;
		
	}
	public int getMajor() {
		return major;
	}
	public int getMinor() {
		return minor;
	}
	public int getRevision() {
		return revision;
	}
	public String getDesc() {
		return desc;
	}
	protected void setMajor(int major) {
		this.major = major;
	}
	protected void setMinor(int minor) {
		this.minor = minor;
	}
	protected void setRevision(int revision) {
		this.revision = revision;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/**
	 * If the num attribute lacks the V prefix or three parts, the numbers stay unchanged. A
	 * missing attribute gives null, which makes setVersionNum throw NullPointerException.
	 */
	public void fromXml(Element ele){
		String versionNum =ele.attributeValue(NUM_ATTRIBUTE_NAME);
		this.setVersionNum(versionNum);
		String desc=ele.getText();
		this.setDesc(desc);
	}
	public Element toXml(){
		Element ele=DocumentHelper.createElement(ELEMENT_NAME);
		ele.addAttribute(NUM_ATTRIBUTE_NAME, toString());
		ele.setText(getDesc());
		return ele;
	}
	
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append(VERSION_PREFIX);
		sb.append(major);
		sb.append(VERSION_SPLIT);
		sb.append(minor);
		sb.append(VERSION_SPLIT);
		sb.append(revision);
		return sb.toString();
	}
	
	public String getVersionNum(){
		return toString();
	}
	
	/**
	 * The dot is escaped because split takes a regular expression. For "V2.10.5" the parts are 2,
	 * 10 and 5. A non-numeric part throws NumberFormatException.
	 */
	public void setVersionNum(String version){
		if(version.startsWith(VERSION_PREFIX)){
			version=version.substring(VERSION_PREFIX.length());
			String[] strs =version.split("\\"+VERSION_SPLIT);
			if(strs.length==3){
				this.setMajor(Integer.parseInt(strs[0]));
				this.setMinor(Integer.parseInt(strs[1]));
				this.setRevision(Integer.parseInt(strs[2]));
			}
		}
	}
	
	public static void main(String[] args) {
		
	}
	
}
