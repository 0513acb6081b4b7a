/*
 * Base of every layout element, giving each a lazily generated id, a grid position, a parent link
 * and dom4j attribute helpers. Subclasses register their XML tag in a shared static map, which
 * createViewableForAlias reads to rebuild elements from XML.
 */
package com.callaria.coredb.support.dynaform.model;

import com.callaria.common.util.UUID;
import com.callaria.coredb.support.dynaform.Render;
import com.callaria.coredb.support.dynaform.Renderable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * <b>功能描述：</b> 表示可显示的元素
 */
public abstract class Viewable implements Renderable {
	/**
	 * Filled by subclass static blocks and by alias lookups; a tag resolves only after its class
	 * has loaded or through a same-package class of that name.
	 */
	protected static final Map<String,Class> XML_TAG_CLASS=new HashMap<String, Class>();
	protected Viewable parent;
	protected String id;
	protected Position position;
	protected String tempid;
	
	public String getTempid() {
		// Recomputed from the id on each call with hyphens dropped, so any value set through
		// setTempid is overwritten.
		this.tempid = this.getId().replaceAll("-", "");
		return tempid;
	}

	public void setTempid(String tempid) {
		this.tempid = tempid;
	}

	public final String getId() {
		// The id is fixed by the first call, which matters because containers key their children
		// by it.
		if(id==null){
			id= UUID.getUUID();
		}
		return id;
	}
	public final void setId(String id) {
		this.id = id;
	}
	public final Viewable getParent() {
		return parent;
	}
	public final Position getPosition(){
		if(position==null){
			position=new Position(1,1);
		}
		return position;
	}
	public void setPosition(Position pos) {
		this.position=pos;
	}
	protected void addXmlAttrs(Element ele){
		ele.addAttribute("id",getId());
		// Uses the field, not getPosition, so an unset position writes no row or col.
		if(position!=null){
			addAttr(ele,"row",position.row);
			addAttr(ele,"col",position.col);
		}
	}
	protected void resolveAttrs(Element ele){
		id=ele.attributeValue("id");
		String srow=ele.attributeValue("row");
		String scol=ele.attributeValue("col");
		// Position changes only when both row and col are non-empty; id is always overwritten,
		// even with null.
		if(StringUtils.isNotEmpty(srow) && StringUtils.isNotEmpty(scol)){
			int row=Integer.parseInt(srow);
			int col=Integer.parseInt(scol);
			position=new Position(row,col);
		}
	}
	protected final Viewable createViewableForAlias(String alias){
		try {
			Class clz=XML_TAG_CLASS.get(alias);
			if(clz==null){
				// Unknown aliases fall back to a class of that name in this package, cached for
				// later. The class needs an accessible no-argument constructor, and any failure is
				// rethrown unchecked.
				String pkg=Viewable.class.getPackage().getName(); 
				clz=Class.forName(pkg+"."+alias);
				XML_TAG_CLASS.put(alias,clz);
			}
			if(clz==null){
				return null;
			} else {
				return (Viewable)clz.newInstance();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public String rend(Render render){
		return render.rend(this);
	}
	public abstract void toXml(Element ele,boolean includeThis); 	
	protected final void addAttr(Element ele,String prop,Object val){
		if(val==null) return;
		ele.addAttribute(prop,toStr(val));
	}
	protected List toList(Object []arr){
		List l=new ArrayList();
		if(arr==null){
			return l;
		}
		for(int i=0;i<arr.length;i++){
			l.add(arr[i]);
		}
		return l;		
	}
	
	private String toStr(Object o){
		if(o==null){
			return null;
		}
		if(o instanceof String){
			return (String)o;
		}
		if(o.getClass().isArray()){
			return ArrayUtils.toString(o);
		}
		if(o instanceof Collection){
			// Collections join non-null items with commas, so [a, null, b] becomes a,b.
			Iterator i=((Collection)o).iterator();
			StringBuffer sb=new StringBuffer();
			while(i.hasNext()){
				Object obj=i.next();
				if(obj!=null){
					sb.append(obj.toString()).append(",");
				}
			}
			if(sb.length()>0){
				sb.setLength(sb.length()-1);
			}
			return sb.toString();
		}
		return o.toString();
	}
}
