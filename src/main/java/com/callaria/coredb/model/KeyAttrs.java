/*
 * Parses a key-attribute expression into attribute names and whether they are joined by AND ("&&")
 * or OR ("||").
 */
package com.callaria.coredb.model;

public class KeyAttrs{
	private String[] keyAttrs;
	//如果关键属性为多个的话，是否多个属性是交集关系
	private boolean andRelation;
	public KeyAttrs(String keyAttrsStr){
		// "&&" is tested first and only counts after position 0; with no separator the one name is
		// kept and andRelation stays false.
		if(keyAttrsStr.indexOf("&&")>0){
			keyAttrs=keyAttrsStr.split("&&");
			andRelation=true;
		}else if(keyAttrsStr.indexOf("||")>0){
			keyAttrs=keyAttrsStr.split("\\|\\|");
			andRelation=false;
		}else{
			keyAttrs=new String[]{keyAttrsStr};
		}
		
	}
	public String[] getKeyAttrs() {
		return keyAttrs;
	}
	public boolean isAndRelation() {
		return andRelation;
	}

}
