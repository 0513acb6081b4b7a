/*
 * Holds an attribute definition whose template and parameter map are resolved lazily. getTemplet
 * loads the template through the CoreDB template facade on first use when only its id is known.
 * getParamsMap builds a map on first call by having the data type parse the params string, then
 * caches it. setParams and setDataType discard that cached map so it is rebuilt, and setTempletId
 * discards the cached template when the id changes.
 */
package com.callaria.coredb.entity.impl;

import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.UnknownDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.SimpleAttribute;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.render.Renderable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 属性定义实体，获取dataType、param、Templet等属性
 */
public class AttributeBean extends SimpleAttribute implements Attribute, Renderable, Cloneable {

	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(AttributeBean.class);

	/** 数据类型实例 */
	private DataType dataType;
	/** 模板实例 */
	private Templet templet;
	/** 属性定义的描述参数，描述属性附加的特定信息 */
	private String params;
	/** 参数映射表 */
	private Map<String, Object> paramsMap;

	public AttributeBean() {
	}

	public AttributeBean(String id, String code) {
		super(id, code);
	}

	@Override
	public Templet getTemplet() {
		// A lookup happens only when no template is cached and the id is non-empty; an empty id
		// returns null without calling the facade.
		if (templet == null && StringUtils.isNotEmpty(templetId)) {
			templet = CoreDBFactory.getInstance().getTempletFacade()
					.loadTemplet(templetId);
		}
		return templet;
	}

	@Override
	public void setTemplet(Templet templet) {
		this.templet = templet;
		// Keeps templetId in step with the instance so getTemplet and getClzId agree; passing null
		// clears both.
		if (templet == null)
			templetId = null;
		else
			templetId = templet.getId();
	}

	/**
	 * 获取属性定义的描述参数，描述属性附加的特定信息
	 */
	@Override
	public String getParams() {
		return params;
	}

	/**
	 * 设置属性定义的描述参数，描述属性附加的特定信息
	 */
	@Override
	public void setParams(String params) {
		this.params = params;
		// Dropping the cached map makes the next getParamsMap call parse the new string.
		this.paramsMap = null;
	}

	/**
	 * 获取对应的数据类型
	 */
	@Override
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * 获取对应的数据类型ID
	 */
	public String getDataTypeId() {
		return dataType == null ? null : dataType.getId();
	}

	/**
	 * 设置对应的数据类型
	 */
	@Override
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
		// The map is produced by the data type, so replacing the type also invalidates it.
		this.paramsMap = null;
	}

	/**
	 * 设置对应的数据类型ID
	 */
	public void setDataTypeId(String dataTypeId) {
		this.dataType = DataTypeMgr.getInstance().getDataType(dataTypeId);
		// An id the manager cannot resolve falls back to the shared unknown type, so dataType is
		// non-null after this call.
		if (this.dataType == null)
			this.dataType = UnknownDataType.INSTANCE;
	}

	@Override
	public void setTempletId(String templetId) {
		if (templetId == null) {
			// A null id clears only the id; any cached template instance is kept.
			this.templetId = null;
			return;
		}
		// Setting the same id again keeps the cached template, while a different id forces
		// getTemplet to reload.
		if (!templetId.equals(this.templetId)) {
			this.templetId = templetId;
			this.templet = null;
		}
	}

	public Templet getClz() {
		// Returns only the cached field and, unlike getTemplet, never triggers a load.
		return templet;
	}

	@Override
	public String getClzId() {
		return templetId;
	}

	public String getDesc() {
		return this.getDescr();
	}

	@Override
	public Object clone() {
		Object object = null;
		try {
			object = super.clone();
		} catch (CloneNotSupportedException e) {
			// If cloning fails, the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return object;
	}

    public String toString() {
        return String
                .format("AttributeBean[id: %s code: %s name: %s dataType: %s]",
                        getId(), getCode(), getName(), getDataTypeId());
    }

	public Map<String, Object> getParamsMap() {
		if (paramsMap == null) {
			// A null string gives an empty map; a non-null string with no data type, or one the
			// type parses to null, also ends as an empty map below.
			if (params == null) {
				paramsMap = new HashMap<String, Object>(0);
			} else {
				if (dataType != null)
				    paramsMap = dataType.asParamMap(params);
			}
			if (paramsMap == null)
				paramsMap = new HashMap<String, Object>(0);
            Object attr = null;
            try {
				// paramsMap is already assigned here, so when describe invokes this bean's
				// getters, getParamsMap returns the map being built instead of recursing.
				attr = BeanUtils.describe(this);
			} catch (Exception e) {
				logger.warn(String.format("生成attr属性失败。错误：%s", e));
				logger.debug("堆栈：", e);
			}
			// If describe failed, the "attr" key is still added, mapped to null.
			paramsMap.put("attr", attr);
		}
		return paramsMap;
	}
}
