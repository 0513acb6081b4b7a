package com.callaria.coredb.entity.impl;

import com.callaria.cmdb.api.data.GlobalDataRegion;
import com.callaria.cmdb.api.data.InstanceApplyStatus;
import com.callaria.cmdb.api.data.InstanceChangeStatus;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.impl.service.CMDBDataServiceImpl;
import com.callaria.cmdb.impl.service.CMDBModelServiceImpl;
import com.callaria.common.util.TextUtil;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.DataValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SimpleAttributeValue;
import com.callaria.coredb.entity.SimpleInstance;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.module.beantrace.bean.PropertyTraced;
import com.callaria.module.beantrace.bean.Traceable;
import com.callaria.module.beantrace.bean.VersionDifference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ognl.ExpressionSyntaxException;
import ognl.NoSuchPropertyException;
import ognl.Node;
import ognl.ObjectPropertyAccessor;
import ognl.Ognl;
import ognl.OgnlContext;
import ognl.OgnlException;
import ognl.OgnlRuntime;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.BeanMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NotReadablePropertyException;

public class InstanceBean extends SimpleInstance implements Instance, Traceable,
		Cloneable {

	private Relationship[] relationships;

	public void setRelationships(Relationship[] rss) {
		relationships = rss;
	}

	private static Relationship getRelationship(Relationship[] relationships,
			String code) {
		if (relationships == null)
			return null;
		for (Relationship rs : relationships) {
			if (rs.getTemplateCode().equalsIgnoreCase(code)) {
				return rs;
			}
		}
		return null;
	}

	private transient static final Log logger = LogFactory
			.getLog(InstanceBean.class);

	private static final long serialVersionUID = 1L;

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	private transient Map beanMap = new BeanMap(this);

	private Templet templet;

	public Object get(Object key) {
		if (beanMap.containsKey(key))
			return beanMap.get(key);
		AttributeValue av = attrVals.get(key);
		if (av != null && av.getDataValues() != null) {
			List<DataValue> vals = av.getDataValues();
			if (vals.size() == 1)
				return vals.get(0).getTargetValue();
			else {
				Object[] targetVals = new Object[vals.size()];
				int i = 0;
				for (DataValue dv : vals) {
					targetVals[i++] = dv.getTargetValue();
				}
				return targetVals;
			}
		} else
			return null;
	}

	protected LinkedHashMap<String, AttributeValue> attrVals = new LinkedHashMap<String, AttributeValue>(); // Map
	// <属性Code,属性值>

	private int idInt;

	private boolean real;

	private int applyStatus;

	static {
		/**
		 * 实现属性的OGNL存取
		 */
		OgnlRuntime.setPropertyAccessor(InstanceBean.class,
				new ObjectPropertyAccessor() {

					@Override
					public Object getProperty(Map context, Object target,
							Object name) throws OgnlException {
						InstanceBean ib = (InstanceBean) target;
						if (ib.attrVals.containsKey(name)) {
							AttributeValue av = ib
									.getAttributeValue((String) name);
							DataValue dv = av.getDataValue();
							if (isLastProp(context))
								return dv.getDisplayValue(false);
							else
								return dv.getTargetValue();
						} else {
							return super.getProperty(context, target, name);
						}
					}

					@Override
					public void setProperty(Map context, Object target,
							Object name, Object value) throws OgnlException {
						InstanceBean ib = (InstanceBean) target;
						if (ib.attrVals.containsKey(name)) {
							AttributeValue av = ib
									.getAttributeValue((String) name);
							av.setValue(value);
						} else {
							super.setProperty(context, target, name, value);
						}
					}

					private boolean isLastProp(Map context) {
						Node n = ((OgnlContext) context).getCurrentNode();
						while (true) {
							Node par = n.jjtGetParent();
							if (par == null)
								return false;
							else if (par.jjtGetParent() == null) {
								par = n.jjtGetParent();
								if (par.jjtGetChild(par.jjtGetNumChildren() - 1) == n)
									return true;
								else
									return false;
							} else
								n = par;
						}
					}

				});
	}

	public Templet getTemplet() {
		if (templet == null && StringUtils.isNotEmpty(templetId)) {
			templet = CoreDBFactory.getInstance().getTempletFacade()
					.loadTemplet(templetId);
		}
		return templet;
	}

	@Override
	public String getBarcode() {
		if (StringUtils.isEmpty(barcode) && sequence > 0 && templet != null) {
			barcode = generateBarCode();
		}
		return barcode;
	}

	public String getTempletCode() {
		return templet == null ? null : templet.getCode();
	}

	public void setCode(String code) {
	}

	public String getShortCode() {
		return templet == null ? null : templet.getShortCode();
	}

	private String generateBarCode() {
		Templet t = templet;
		while (t != null && StringUtils.isEmpty(t.getShortCode())) {
			t = t.getParent();
		}

		if (t == null)
			return null;
		StringBuffer barc = new StringBuffer(t.getShortCode());
		barc.append(StringUtils.leftPad(String.valueOf(sequence), 8, '0'));
		return barc.toString();
	}

	public void setTemplet(Templet templet) {
		this.templet = templet;
		templetId = templet.getId();
	}

	private String calcExpr(String expr) throws ExprInvalidException {
		final Instance obj = this;
		BeanWrapper ciwrapper = new BeanWrapperImpl(obj);
		return TextUtil.replaceHolder(expr, "${", "}",
				new TextUtil.HolderHandler() {

					@Override
					public String dealHolder(String holder) {
						boolean isAttr = obj.getTemplet().getAttribute(holder) != null;
						if (isAttr) {
							if (obj.getAttributeValue(holder) == null)
								return "";
							AttributeValue av = obj.getAttributeValue(holder);
							if (av == null)
								return "";
							return av.getDisplayValue();
						} else {
							RelationshipType rt = CMDBModelServiceImpl
									.getDefault().getRelationshipTypeByCode(
											holder);
							if (rt != null) { // 关系
								Relationship rs = null;
								String text = null;
								if (relationships == null && getId() != null) {
									text = CMDBDataServiceImpl.getDefault()
											.getRelationshipDestDisplayName(
													rt.getCode(), getId());
								} else {
									rs = getRelationship(relationships,
											rt.getCode());
									if (rs != null) {
										text = CMDBDataServiceImpl.getDefault()
												.getInstanceDisplayName(
														rs.getDest());
									}
								}
								if (text == null)
									return "";
								return text;
							} else {
								try {
									Object propertyValue = ciwrapper
											.getPropertyValue(holder);
									return propertyValue == null ? ""
											: propertyValue.toString();
								} catch (NotReadablePropertyException e) {
									logger.warn("发现"
											+ obj.getTemplet().getName()
											+ "的显示表达式/唯一标志符表达式引用了无效的属性code："
											+ holder);
									return "";
								}
							}
						}
					}
				});
	}

	/**
	 * 按源或目标查找关系
	 */
	private static Relationship[] getRelationshipByField(String typeCodeOrId,
			String srcId, String destId) {
		QueryRequest request = new QueryRequest();
		if (srcId != null)
			request.addCondition(new QueryCondition("src", srcId));
		if (destId != null)
			request.addCondition(new QueryCondition("dest", destId));
		return CMDBDataServiceImpl.getDefault().getRelationshipByQuery(
				GlobalDataRegion.INSTANCE, typeCodeOrId, request);
	}

	private String calcExpr(String expr, Instance inst)
			throws ExprInvalidException {
		final Instance obj = inst;
		return TextUtil.replaceHolder(expr, "${", "}",
				new TextUtil.HolderHandler() {

					@Override
					public String dealHolder(String holder) {
						if (obj.getTemplet().getAttributes().contains(holder)
								&& obj.getAttributeValue(holder) == null) {
							return "";
						}
						Object o = null;
						try {
							if ("sequence".equals(o))
								o = inst.getSequence();
							else
								o = Ognl.getValue(holder, obj);
						} catch (Exception e) {
							logger.warn("处理占位符:" + holder + "时出错");
							if (logger.isDebugEnabled())
								logger.debug(e);
							if (e instanceof NoSuchPropertyException)
								throw new ExprInvalidException("属性" + holder
										+ "不存在！");
							else if (e instanceof ExpressionSyntaxException)
								throw new ExprInvalidException("表达式语法错误！");
							else
								throw new ExprInvalidException("未知表达式错误", e);
						}
						return o == null ? "${" + holder + "}" : o.toString();
					}
				});
	}

	@Override
	public String getDisplayName() {
		return convertDisplayName(getInnerDisplayName());
	}

	public static String convertDisplayName(String name) {
		if (name == null)
			return null;
		return name.endsWith("\u0005") ? name.substring(0, name.length() - 1)
				: name;
	}

	public String getInnerDisplayName() {
		if (StringUtils.isNotEmpty(displayName))
			return displayName;
		if (getTemplet() == null)
			return null;

		displayName = calcExpr(templet.getDisplayExpr()) + "\u0005";
		return displayName;
	}

	public boolean isDisplayNameEmpty() {
		return StringUtils.isEmpty(displayName);
	}

	public boolean isIdentifierEmpty() {
		return StringUtils.isEmpty(identifier);
	}

	public boolean isIdentifierAutoGen() {
		String identifier = this.getInnerIdentifier();
		if (identifier == null)
			return false;
		return identifier.endsWith("\u0005");
	}

	public boolean isDisplayNameAutoGen() {
		String displayName = this.getInnerDisplayName();
		if (displayName == null)
			return false;
		return displayName.endsWith("\u0005");
	}

	@Override
	public String getIdentifier() {
		String identifier = this.getInnerIdentifier();
		if (identifier == null)
			return null;
		return identifier.endsWith("\u0005") ? identifier.substring(0,
				identifier.length() - 1) : identifier;
	}

	public String getInnerIdentifier() {
		if (StringUtils.isNotEmpty(identifier))
			return identifier;
		if (getTemplet() == null)
			return null;

		identifier = calcExpr(templet.getIdentifierExpr()) + "\u0005";
		return identifier;
	}

	public String getCombineIdentifier() {
		return calcExpr(this.getTemplet().getIdentifierExpr(), this) + "\u0005";
	}

	@Override
	public String getDesc() {
		if (desc == null) {
			if (templet == null)
				return null;
			desc = calcExpr(templet.getDescExpr());
		}
		return desc;
	}

	public AttributeValue getAttributeValue(String attrCode) {
		return attrVals.get(attrCode);
	}

	public AttributeValue setAttributeValue(String attrCode, AttributeValue value) {
		identifier = null;
		value.setOwner(this);
		return attrVals.put(attrCode, value);
	}

	public AttributeValue removeAttributeValue(String attrCode) {
		identifier = null;
		return attrVals.remove(attrCode);
	}

	public List<AttributeValue> getAttributeValues() {
		return new ArrayList<AttributeValue>(attrVals.values());
	}

	public int getAttributeSize() {
		return attrVals.size();
	}

	@Override
	public SimpleAttributeValue getValue(String attrCode) {
		AttributeValue av = attrVals.get(attrCode);
		return av == null ? null : toSAV(av);
	}

	@Override
	public SimpleAttributeValue[] getValues() {
		SimpleAttributeValue[] savs = new SimpleAttributeValue[attrVals.size()];
		int i = 0;
		for (Iterator<AttributeValue> avs = attrVals.values().iterator(); avs
				.hasNext();)
			savs[i++] = toSAV(avs.next());
		return savs;
	}

	private SimpleAttributeValue toSAV(AttributeValue av) {
		SimpleAttributeValue sav = new SimpleAttributeValue();
		sav.setAttribute((AttributeBean) av.getAttribute());
		sav.setValue(av.getDataValue().getValue());
		sav.setDisplayValue(av.getDataValue().getDisplayValue(false));
		return sav;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		InstanceBean ib = (InstanceBean) super.clone();
		ib.beanMap = new BeanMap(ib);
		if (ib == null || this.attrVals == null) {
			return ib;
		} else {
			ib.attrVals = new LinkedHashMap<String, AttributeValue>();
			Set<Map.Entry<String, AttributeValue>> entrySet = this.attrVals
					.entrySet();
			for (Map.Entry<String, AttributeValue> entry : entrySet) {
				ib.attrVals.put(entry.getKey(), (AttributeValue) entry
						.getValue().clone());
			}
		}

		return ib;
	}

	public String getBeanId() {
		return id;
	}

	public String getBeanType() {
		return "CoreDB";
	}

	public List getCompositeProps() throws Exception {
		PropertyTraced pt = new PropertyTraced();
		pt.setName("templet");
		pt.setLabel("配置项类别");
		pt.setValue(templet.getId());
		PropertyTraced.CompositeProperty comp = pt
				.addComposite(new PropertyTraced.CompositeProperty());
		PropertyTraced compPt = comp.addProperty(new PropertyTraced());
		compPt.setName("ID");
		compPt.setLabel("配置项类别ID");
		compPt.setValue(templet.getId());
		return Arrays.asList(new Object[] { pt });
	}

	public Object getDisplayValue(String property, Object value) {
		if (beanMap.containsKey(property))
			return value;
		else if (attrVals.containsKey(property))
			return attrVals.get(property).getDataValue().getDisplayValue(false);
		else
			return null;
	}

	public List getTracedDynaProperties() {
		List<PropertyTraced> l = new ArrayList<PropertyTraced>();
		for (AttributeValue av : attrVals.values()) {
			PropertyTraced pt = new PropertyTraced();
			Attribute attr = av.getAttribute();
			pt.setDynamic(true);
			pt.setName(attr.getCode());
			pt.setLabel(attr.getName());
			pt.setValue(av.getDataValue().getValue());
			pt.setDisplayValue(av.getDataValue().getDisplayValue(false));
			l.add(pt);
		}
		return l;
	}

	public void resolveProperty(PropertyTraced pt) throws Exception {
		if (pt.isComposite()) {
			if (pt.getName().equals("templet")) {
				templet = CoreDBFactory.getInstance().getTempletFacade()
						.loadTemplet(pt.getValueAsString());
				if (templet == null) {
					Instance i = CoreDBFactory.getInstance()
							.getInstanceFacade().getInstance(id);
					if (i != null)
						templet = i.getTemplet();
				}
			}
		} else if (pt.isDynamic()) {
			String code = pt.getName();
			AttributeValue av = attrVals.get(code);
			if (av == null) {
				Attribute attr = templet.getAttribute(code);
				if (attr == null)
					return;
				av = new AttributeValue(attr, (Object) pt.getValue());
				attrVals.put(code, av);
			} else
				av.setDataValue(new DataValueImpl(templet.getAttribute(code), pt
						.getValue()));
		} else
			BeanUtils.setProperty(this, pt.getName(), pt.getValue());
	}

	public VersionDifference compareCompositeProp(PropertyTraced compositeProp)
			throws Exception {
		return null;
	}

	public Templet getClz() {
		return getTemplet();
	}

	public String getOriginalIdentifier() {
		return identifier;
	}

	public int getIdInt() {
		return idInt;
	}

	public void setIdInt(int idInt) {
		this.idInt = idInt;
	}

	public boolean isReal() {
		return real;
	}

	public void setReal(boolean real) {
		this.real = real;
	}

	public String getChangeStatusName() {
		for (InstanceChangeStatus ics : InstanceChangeStatus.values()) {
			if (ics.getCode().equals(status))
				return ics.getName();
		}
		return null;
	}

	public String getOriginalDisplayName() {
		return displayName;
	}

	public int getApplyStatus() {
		return applyStatus;
	}

	public void setApplyStatus(int applyStatus) {
		this.applyStatus = applyStatus;
	}

	public String getApplyStatusName() {
		for (InstanceApplyStatus ics : InstanceApplyStatus.values()) {
			if (ics.getCode() == applyStatus)
				return ics.getName();
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format("资源[id: %s typeId:%s disp: %s ident: %s]", id,
				templetId, displayName, identifier);
	}
}
