package com.callaria.cmdb.impl.logic;

import com.callaria.cmdb.api.data.AttachFile;
import com.callaria.cmdb.api.data.AttributeValue;
import com.callaria.cmdb.api.data.BaseObject;
import com.callaria.cmdb.api.data.Relationship;
import com.callaria.cmdb.api.error.DataInvalidException;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.DictItem;
import com.callaria.cmdb.api.model.QueryCondition;
import com.callaria.cmdb.api.model.QueryOperator;
import com.callaria.cmdb.api.model.QueryRequest;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.util.ModelChecker;
import com.callaria.cmdb.impl.entity.RelationshipTypeExt;
import com.callaria.component.attachedfile.bean.AttachedFileBean;
import com.callaria.component.bizcode.bean.impl.BizCodeBean;
import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.SearchCondition;
import com.callaria.coredb.entity.SearchConditionItem;
import com.callaria.coredb.entity.SimpleInstance;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.entity.impl.AttributeBean;
import com.callaria.coredb.entity.impl.InstanceBean;
import com.callaria.coredb.logic.CoreDBFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对象类型的转换器
 */
public class BeanConverter {
	private static final Log logger = LogFactory.getLog(BeanConverter.class);

	private ModelChecker checker;

	public BeanConverter(ModelChecker checker) {
		this.checker = checker;
	}

	public Templet toTemplate(Template cmdbTemplate) {
		Templet templet = new Templet();
		templet.setAbstr(cmdbTemplate.isAbstract());
		templet.setBuiltin(cmdbTemplate.isBuiltin());
		templet.setCode(cmdbTemplate.getCode());
		templet.setDescr(cmdbTemplate.getDescr());
		templet.setDescExpr(cmdbTemplate.getDisplayExpr());
		templet.setId(cmdbTemplate.getId());
		templet.setIdentifierExpr(cmdbTemplate.getIdentifierExpr());
		templet.setName(cmdbTemplate.getName());
		templet.setShortCode(cmdbTemplate.getShortCode());
		templet.setPath(cmdbTemplate.getPath());
		templet.setSortIdx(cmdbTemplate.getSortIndex());
		return templet;
	}

	public Templet toTemplate(Template cmdbTemplate, AttributeSet cmdbAttrs) {
		Templet templet = toTemplate(cmdbTemplate);
		if (cmdbAttrs != null) {
			for (Attribute cmdbAttr : cmdbAttrs)
				templet.addAttribute(toAttribute(cmdbAttr, templet));
		}
		return templet;
	}

	public com.callaria.coredb.entity.Attribute toAttribute(Attribute cmdbAttr,
			Templet coredbTemplet) {
		com.callaria.coredb.entity.Attribute coredbAttr = new AttributeBean();
		coredbAttr.setBuiltin(cmdbAttr.isBuiltin());
		coredbAttr.setCode(cmdbAttr.getCode());
		coredbAttr.setDataType(DataTypeMgr.getInstance().getDataType(
				cmdbAttr.getDataType()));
		coredbAttr.setDefaultValue(cmdbAttr.getDefaultValue());
		coredbAttr.setDescr(cmdbAttr.getDescr());
		coredbAttr.setErrMsgExpr(cmdbAttr.getErrMsgExpr());
		coredbAttr.setExtendable(cmdbAttr.isExtendable());
		coredbAttr.setId(cmdbAttr.getId());
		coredbAttr.setMaxValCount(cmdbAttr.getMaxValCount());
		coredbAttr.setMinValCount(cmdbAttr.getMinValCount());
		coredbAttr.setName(cmdbAttr.getName());
		coredbAttr.setParams(cmdbAttr.getParams().encode());
		coredbAttr.setReadonly(cmdbAttr.isReadonly());
		coredbAttr.setRequired(cmdbAttr.isRequired());
		coredbAttr.setTemplet(coredbTemplet);
		return coredbAttr;
	}

	public com.callaria.coredb.entity.Attribute toAttribute(Attribute cmdbAttr,
			String templateId, String templateCode) {
		return toAttribute(
				cmdbAttr,
				CoreDBFactory.getInstance().getTempletFacade()
						.loadTemplet(templateId));
	}

	public Template toTemplate(Templet coredbTemplet) {
		return toTemplate(coredbTemplet, new Template());
	}
	
	public Template toTemplate(Templet coredbTemplet, Template cmdbTemplet){
		cmdbTemplet.setAbstract(coredbTemplet.isAbstr());
		cmdbTemplet.setBuiltin(coredbTemplet.isBuiltin());
		cmdbTemplet.setCode(coredbTemplet.getCode());
		cmdbTemplet.setDescr(coredbTemplet.getDescr());
		cmdbTemplet.setDisplayExpr(coredbTemplet.getDescExpr());
		cmdbTemplet.setId(coredbTemplet.getId());
		cmdbTemplet.setIdentifierExpr(coredbTemplet.getIdentifierExpr());
		cmdbTemplet.setName(coredbTemplet.getName());
		cmdbTemplet.setShortCode(coredbTemplet.getShortCode());
		cmdbTemplet.setPath(coredbTemplet.getPath());
		if ("Object".equals(coredbTemplet.getCode())) {
			cmdbTemplet.setParentCode(null);
		} else {
			String[] codes = coredbTemplet.getPath().split("/");
			if (codes.length == 1)
				cmdbTemplet.setParentCode("Object");
			else
				cmdbTemplet.setParentCode(codes[codes.length - 2]);
		}
		cmdbTemplet.setSortIndex(coredbTemplet.getSortIdx());
		return cmdbTemplet;		
	}

	/**
	 * 将数据对象转换为实例对象。
	 * 
	 * @param cmdbInst 数据对象
	 * @param relationships 该实例的关系
	 */
	public Instance toInstance(BaseObject cmdbInst, Relationship[] relationships) {
		Template cmdbTemplate = checker.checkTemplateByCode(cmdbInst
				.getTemplateCode());

		InstanceBean coredbInst = new InstanceBean();
		coredbInst.setCreateTime(cmdbInst.getCreateTime());
		// 自动生成的值在末尾追加一个控制字符作为标记
		if (cmdbInst.getDisplayName() != null) {
			coredbInst.setDisplayName(cmdbInst.getDisplayName()
					+ (cmdbInst.isDisplayNameAutoGen() ? "\u0005" : ""));
		}

		coredbInst.setId(cmdbInst.getId());
		if (cmdbInst.getIdentifier() != null) {
			coredbInst.setIdentifier(cmdbInst.getIdentifier()
					+ (cmdbInst.isIdentifierAutoGen() ? "\u0005" : ""));
		}
		coredbInst.setIdInt(cmdbInst.getIdInt());
		coredbInst.setTemplet(CoreDBFactory.getInstance().getTempletFacade()
				.loadTemplet(cmdbTemplate.getId()));
		coredbInst.setUpdateTime(cmdbInst.getUpdateTime());
		coredbInst.setRelationships(relationships);
		coredbInst.setApplyStatus(cmdbInst.getApplyStatus());
		coredbInst.setStatus(cmdbInst.getStatus());
		coredbInst.setVersion(cmdbInst.getVersion());
		coredbInst.setTxTag(cmdbInst.getTxTag());
		coredbInst.setResourceChangePersonId(cmdbInst
				.getResourceChangePersonId());
		coredbInst.setSequence(cmdbInst.getSequence());

		for (AttributeValue value : cmdbInst.getValues()) {
			if (value.getValue() == null)
				continue;
			Attribute cmdbAttr = checker.checkAttributeByCode(
					cmdbInst.getTemplateCode(), value.getCode());
			com.callaria.coredb.entity.Attribute coredbAttr = coredbInst
					.getTemplet().getAttribute(cmdbAttr.getCode());
			if (coredbAttr == null)
				throw new DataInvalidException(String.format(
						"数据不一致，属性[%s]无法从coredb对象中获取", cmdbAttr.getCode()));
			coredbInst.setAttributeValue(cmdbAttr.getCode(),
					toAttributeValue(value, cmdbAttr, coredbAttr));
		}

		return coredbInst;
	}

	public com.callaria.coredb.entity.AttributeValue toAttributeValue(
			AttributeValue cmdbValue, Attribute cmdbAttr,
			com.callaria.coredb.entity.Attribute coredbAttr) {
		if (cmdbValue.isMultiValue())
			return new com.callaria.coredb.entity.AttributeValue(coredbAttr,
					cmdbValue.getValues());
		else
			return new com.callaria.coredb.entity.AttributeValue(coredbAttr,
					cmdbValue.getValue());
	}

	public Attribute toAttribute(com.callaria.coredb.entity.Attribute coredbAttr) {
		Attribute cmdbAttr = new Attribute();

		cmdbAttr.setBuiltin(coredbAttr.isBuiltin());
		cmdbAttr.setCode(coredbAttr.getCode());
		if (coredbAttr.getDataType() == null) {
			logger.warn(String.format("%s的数据类型未知", coredbAttr));
		} else {
			cmdbAttr.setDataType(coredbAttr.getDataType().getId());
		}
		cmdbAttr.setDefaultValue(coredbAttr.getDefaultValue());
		cmdbAttr.setDescr(coredbAttr.getDescr());
		cmdbAttr.setErrMsgExpr(coredbAttr.getErrMsgExpr());
		cmdbAttr.setExtendable(coredbAttr.isExtendable());
		cmdbAttr.setId(coredbAttr.getId());
		cmdbAttr.setMaxValCount(coredbAttr.getMaxValCount());
		cmdbAttr.setMinValCount(coredbAttr.getMinValCount());
		cmdbAttr.setName(coredbAttr.getName());
		cmdbAttr.setParamsCode(coredbAttr.getParams());
		cmdbAttr.setReadonly(coredbAttr.isReadonly());
		cmdbAttr.setRequired(coredbAttr.isRequired());
		cmdbAttr.setTemplateCode(checker.checkTemplateById(
				coredbAttr.getTempletId()).getCode());

		return cmdbAttr;
	}

	public com.callaria.cmdb.api.data.Instance toInstance(Instance coredbInst) {
		return (com.callaria.cmdb.api.data.Instance) toBaseObject(coredbInst,
				new com.callaria.cmdb.api.data.Instance());
	}

	public Relationship toRelationship(Instance coredbInst) {
		return (Relationship) toBaseObject(coredbInst, new Relationship());
	}

	public BaseObject toBaseObject(Instance coredbInst, BaseObject cmdbInst) {
		cmdbInst.setCreateTime(coredbInst.getCreateTime());
		cmdbInst.setDisplayName(coredbInst.getDisplayName());
		cmdbInst.setDisplayNameAutoGen(coredbInst.isDisplayNameAutoGen());
		cmdbInst.setId(coredbInst.getId());
		cmdbInst.setIdentifier(coredbInst.getIdentifier());
		cmdbInst.setIdentifierAutoGen(coredbInst.isIdentifierAutoGen());
		cmdbInst.setIdInt(coredbInst.getIdInt());
		cmdbInst.setApplyStatus(coredbInst.getApplyStatus());
		cmdbInst.setStatus(coredbInst.getStatus());
		cmdbInst.setResourceChangePersonId(coredbInst
				.getResourceChangePersonId());
		cmdbInst.setVersion(coredbInst.getVersion());
		cmdbInst.setUpdateTime(coredbInst.getUpdateTime());
		cmdbInst.setSequence(coredbInst.getSequence());

		if (coredbInst instanceof SimpleInstance) {
			cmdbInst.setTemplateCode(checker.checkTemplateById(
					((SimpleInstance) coredbInst).getTempletId()).getCode());
		} else {
			cmdbInst.setTemplateCode(coredbInst.getTempletCode());
		}

		cmdbInst.getValues().clear();
		List<com.callaria.coredb.entity.AttributeValue> coredbAttrs = coredbInst
				.getAttributeValues();
		for (com.callaria.coredb.entity.AttributeValue av : coredbAttrs) {
			cmdbInst.getValues().add(toAttributeValue(av));
		}

		return cmdbInst;
	}

	public AttributeValue toAttributeValue(
			com.callaria.coredb.entity.AttributeValue coredbValue) {
		return new AttributeValue(coredbValue.getAttribute().getCode(),
				coredbValue.getValue());
	}

	public SearchCondition toQueryRequest(QueryRequest cmdbRequest) {
		if (cmdbRequest == null)
			return new SearchCondition();

		SearchCondition coredbConds = new SearchCondition();
		for (int i = 0; i < cmdbRequest.getConditionSize(); i++)
			addQueryCondition(coredbConds, cmdbRequest.getCondition(i));
		return coredbConds;
	}

	public void addQueryCondition(SearchCondition coredbConds,
			QueryCondition cmdbCond) {
		if ("extQuerySql".equals(cmdbCond.getField()))
		{
			coredbConds.setExtQureySql((String)cmdbCond.getValue());
			return ;
		}
		SearchConditionItem coredbCond = new SearchConditionItem();
		coredbCond.setField(cmdbCond.getField());
		coredbCond.setComparator_int(cmdbCond.getOperator().getValue());
		if (QueryOperator.BETWEEN.equals(cmdbCond.getOperator())) {
			if (cmdbCond.getValue() instanceof Object[]) {
				Object[] values = (Object[]) cmdbCond.getValue();
				if (values.length != 2)
					throw new DataInvalidException(String.format("查询条件%s的值必须是长度为2的数组",
							cmdbCond.getOperator()));
				coredbCond.setValue(values[0]);
				coredbCond.setValue_End(values[1]);
			} else if (cmdbCond.getValue() instanceof Collection<?>) {
				Collection<?> values = (Collection<?>) cmdbCond.getValue();
				if (values.size() != 2)
					throw new DataInvalidException(String.format("查询条件%s的值必须是长度为2的集合",
							cmdbCond.getOperator()));
				Iterator<?> iter = values.iterator();
				coredbCond.setValue(iter.next());
				coredbCond.setValue_End(iter.next());
			} else {
				throw new DataInvalidException(String.format(
						"查询条件%s的值必须是长度为2的数组或集合", cmdbCond.getOperator()));
			}
		} else if (QueryOperator.IN.equals(cmdbCond.getOperator())) {
			if (cmdbCond.getValue() instanceof Object[]) {
				Object[] values = (Object[]) cmdbCond.getValue();
				coredbCond.setAllValues(values);
			} else if (cmdbCond.getValue() instanceof Collection<?>) {
				Collection<?> values = (Collection<?>) cmdbCond.getValue();
				coredbCond.setAllValues(values);
			} else {
				throw new DataInvalidException(String.format("查询条件%s的值必须是数组或集合",
						cmdbCond.getOperator()));
			}
		} else {
			coredbCond.setValue(cmdbCond.getValue());
		}
		coredbConds.addConditionItem(coredbCond);
	}

	public com.callaria.cmdb.api.data.Instance[] toInstances(
			List<Instance> coredbInsts) {
		if (coredbInsts == null || coredbInsts.isEmpty())
			return null;
		com.callaria.cmdb.api.data.Instance[] result = new com.callaria.cmdb.api.data.Instance[coredbInsts
				.size()];
		for (int i = 0; i < coredbInsts.size(); i++)
			result[i] = toInstance(coredbInsts.get(i));
		return result;
	}

	public Relationship[] toRelationships(List<Instance> coredbInsts) {
		if (coredbInsts == null || coredbInsts.isEmpty())
			return null;
		Relationship[] result = new Relationship[coredbInsts.size()];
		for (int i = 0; i < coredbInsts.size(); i++)
			result[i] = toRelationship(coredbInsts.get(i));
		return result;
	}

	public RelationshipType toRelationshipType(Templet templet,
			RelationshipTypeExt result) {
		result.setSrcTemplateCode(checker.checkTemplateById(
				result.getSrcTemplateId()).getCode());
		result.setDestTemplateCode(checker.checkTemplateById(
				result.getDestTemplateId()).getCode());
		return ((RelationshipTypeExt) toTemplate(templet, result)).getSuper();
	}

	public DictItem toDictItem(BizCodeBean bean) {
		return new DictItem(bean.getDsBusinessName(), bean.getId(), bean
				.getDsCode(), bean.getLabel());
	}

	public AttachFile toAttachFile(AttachedFileBean attachFileBean) {
		AttachFile apiAttachFile = new AttachFile();
		try {
			BeanUtils.copyProperties(apiAttachFile, attachFileBean);
			return apiAttachFile;
		} catch (Exception e) {
			logger.warn("转换coredb附件为API附件失败！", e);
			throw new EnvironmentException("转换coredb附件为API附件失败！", e);
		}
	}

}
