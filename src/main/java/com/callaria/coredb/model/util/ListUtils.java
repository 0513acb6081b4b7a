/*
 * Set-style helpers over lists of Comparable elements that match items with compare rather than
 * equals; subtract builds on intersection and keeps list1's order.
 */
package com.callaria.coredb.model.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ListUtils {
	
	//求两个List的交集
	public static List intersection(List<? extends Comparable> list1,List<? extends Comparable> list2){
		// A null list yields the shared immutable empty list, so callers must not add to it.
		if(list1==null ||list2==null) return Collections.EMPTY_LIST;
		List r = new LinkedList();
		for( Comparable c1 : list1){
			for(Comparable c2 : list2){
				// Each list1 element is added at most once, on its first match in list2, so
				// duplicates in list1 each appear.
				if(c1.compare(c2)){
					r.add(c1);
					break;
				}
			}
		}
		return r;
	}
	//求两个List的差集(list1差去list2)
	public static List  subtract(List<? extends Comparable> list1,List<? extends Comparable> list2){
		if(list1==null) return Collections.EMPTY_LIST;
		// With list2 null, list1 itself is returned rather than a copy.
		if(list2==null) return list1;
		List c = intersection(list1,list2);
		List r = new ArrayList(list1);
		for(Object a:c){
			// remove matches by equals and drops one occurrence per intersection entry.
			r.remove(a);
		}
		return r;
		
	}
	/**
	 * Returns the first element whose compare(e) is true, or null if none matches or the list is
	 * null.
	 */
	public static Comparable find(List<? extends Comparable> list,Comparable e){
		if(list==null)return null;

		for(Comparable c : list){
			if(c.compare(e)){
				return c;
			}
		}		
		return null;
	}
}
