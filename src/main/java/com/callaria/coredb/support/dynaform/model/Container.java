/*
 * Groups child elements into a grid of cols columns and holds them in a map keyed by each child's
 * id. Serialization writes the container's attributes and then every child as a nested element.
 * fromXml reads the attributes, creates each child from its tag name through the shared tag map,
 * recurses into nested containers and re-links parents with addChild. Column bounds are checked
 * against the children when cols changes and against the parent's cols when a position is set.
 */
package com.callaria.coredb.support.dynaform.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * <b>功能描述：</b> 表示一个容器组件（如一个tab或者一个窗口）<br>
 */
public class Container extends Viewable {
	private static final String XML_TAG="Container";
	static{
		XML_TAG_CLASS.put(XML_TAG,Container.class);
	}
	/** 普通容器 */
	public static final String TYPE_COMMON="common";
	/** 组容器 （带有边框显示效果）*/
	public static final String TYPE_GROUP="group";
	/** 可收合容器 */
	public static final String TYPE_ACCORDION="accordion";
	/** 多标签容器 */
	public static final String TYPE_TAB="tab";
	/** 多标签容器中的某个标签 */
	public static final String TYPE_TABPAGE="tabPage";
	
	private int cols=1;  //总列数
	private String[] colWidth=null; //各列宽度，为空时表示用默认宽度，为"100"时表示用固定宽度，为"20%"时表示按百分比宽度，数组长度与总列之相等
	private String type=TYPE_COMMON; //容器的类型
	private String title;
	private String styleClassName;
	private boolean showHR;
	
	/**
	 * HashMap iteration order is unspecified, so child order in the XML need not match insertion
	 * order; a child with an existing id replaces the earlier one.
	 */
	protected Map<String,Viewable> childs=new HashMap<String,Viewable>();
	
	public Container() {
	}
	
	public Container(String title) {
		this.title = title;
	}

	public Map<String, Viewable> getChilds() {
		return childs;
	}

	/**
	 * Merges into the existing map instead of replacing it, and does not set the parent of the
	 * added children.
	 */
	public void setChilds(Map<String, Viewable> childs) {
		this.childs.putAll(childs);
	}
	
	public void setComponents(Map<String, Viewable> childs) {
		this.childs.putAll(childs);
	}
	
	/**
	 * 增加一个子元素
	 * @param viewable 子元素
	 * @return 返回增加的子元素（方便链式调用）
	 */
	public Viewable addChild(Viewable viewable){
		// setPosition(row,col) on a child container reads this parent link.
		viewable.parent=this;
		childs.put(viewable.getId(),viewable);
		return viewable;
	}
	
	public void removeChild(String viewableId){
		childs.remove(viewableId);
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getCols() {
		return cols;
	}
	/**
	 * Rejects a column count smaller than any child's column, so a child at col 3 makes setCols(2)
	 * throw. Children whose position was never set are skipped.
	 */
	public void setCols(int cols) {
		Iterator<Viewable> i=childs.values().iterator();
		while(i.hasNext()){
			Viewable v=i.next();
			Position p=v.position;
			if(p!=null && cols<p.col){
				throw new RuntimeException("总列数："+cols+" 小于列位置："+p.col);
			}
		}
		this.cols = cols;
	}
	
	/**
	 * The parent must be set first, through addChild, because this reads the parent's cols; with
	 * parent cols 3, col 4 throws.
	 */
	public void setPosition(int row,int col){
		Container pc=(Container)parent;
		if(col>pc.cols){
			throw new RuntimeException("列位置(col)："+col+" 不在限定范围：0——"+pc.cols+"之内！");
		}
		super.setPosition(new Position(row,col));
	}
	/**
	 * Created once with cols empty strings and then cached, so a later setCols does not resize it.
	 */
	public String[] getColWidth() {
		if(colWidth==null){
			colWidth=new String[cols];
			Arrays.fill(colWidth,"");
		}
		return colWidth;
	}
	public void setColWidth(String[] colWidth) {
		this.colWidth=colWidth;		
	}
	
	@Override
	protected void addXmlAttrs(Element ele) {
		super.addXmlAttrs(ele);
		addAttr(ele,"cols",cols);
		// Arrays are written by ArrayUtils.toString as {a,b}, the form that resolveAttrs unwraps
		// by stripping the braces and splitting on commas.
		addAttr(ele,"colWidth",colWidth);
		addAttr(ele,"type",type);
		addAttr(ele,"title",title);
		addAttr(ele,"styleClassName",styleClassName);
		addAttr(ele,"showHR",showHR);		
	}
	@Override
	protected void resolveAttrs(Element ele) {
		super.resolveAttrs(ele);
		// cols must be present and numeric, otherwise parseInt throws; a missing showHR reads as
		// false.
		cols=Integer.parseInt(ele.attributeValue("cols"));
		type=ele.attributeValue("type");
		title=ele.attributeValue("title");
		String s=ele.attributeValue("colWidth");
		if(s!=null && s.startsWith("{") && s.endsWith("}")){
			s=s.substring(1,s.length()-1);
			this.colWidth=s.split(",");
		}
		styleClassName = ele.attributeValue("styleClassName");
		showHR = Boolean.valueOf(ele.attributeValue("showHR"));
	}
	
	protected Viewable fromXml(Element ele){
		resolveAttrs(ele);
		Iterator<Element> i=ele.elementIterator();
		while(i.hasNext()){
			Element childE=i.next();
			Viewable childV=createViewableForAlias(childE.getName());
			if(childV instanceof Container){
				((Container)childV).fromXml(childE);
			} else {
				childV.resolveAttrs(childE);
			}
			this.addChild(childV);
		}
		return this;
	}
	
	/**
	 * With includeThis false the attributes land on the given element itself, as Window does for
	 * the document root.
	 */
	public void toXml(Element ele,boolean includeThis) {
		Element e=ele;
		if(includeThis){
			e=ele.addElement(XML_TAG);
		}
		addXmlAttrs(e);
		if(childs.size()==0){
			return;
		}
		Iterator<Viewable> i=childs.values().iterator();
		while(i.hasNext()){
			i.next().toXml(e, true);
		}
	}
	
	/**
	 * getPosition creates a default 1,1 position, so every child counts as at least row 1 and
	 * later serializes with row and col; an empty container gives 0.
	 */
	public int getRows(){
		int rows = 0;
		Iterator<Viewable> i = childs.values().iterator();
		while(i.hasNext()) {
			Viewable view = i.next();
			if(view.getPosition() != null)
				rows = Math.max(rows, view.getPosition().getRow());
		}
		return rows;
	}

	public String getStyleClassName() {
		return styleClassName;
	}

	public void setStyleClassName(String styleClassName) {
		this.styleClassName = styleClassName;
	}

	public boolean isShowHR() {
		return showHR;
	}

	public void setShowHR(boolean showHR) {
		this.showHR = showHR;
	}
	
	
}
