/*
 * Exercises the data type registered under "refer" against one stored attribute and one stored
 * instance, both fetched through the facades of the shared test context. A single parameter map is
 * built when the test object is created, and every method passes it to one operation of the data
 * type. Where a method checks anything, it checks only that the result is non-null, non-empty or
 * true, using Spring's Assert, which throws IllegalArgumentException with the given message.
 * saveDataValueTest writes "command" into the shared map again before saving, so later calls see
 * that entry.
 */
package com.callaria.coredb.datatype.test;

import com.callaria.coredb.datatype.DataTypeMgr;
import com.callaria.coredb.datatype.impl.ReferDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.logic.TempletFacade;
import com.callaria.coredb.render.HtmlComponentBuilder;
import com.callaria.coredb.test.TestContext;

import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.util.Assert;

public class ReferDataTypeTest extends TestCase {
	
	private TempletFacade templetFacade = TestContext.getInstance()
			.getTempletFacade();

	private InstanceFacade instanceFacade = TestContext.getInstance()
			.getInstanceFacade();

	/**
	 * The cast throws ClassCastException if the manager maps "refer" to a different data type
	 * class; a null lookup result passes through the cast unchanged.
	 */
	private ReferDataType referDataType = ((ReferDataType) DataTypeMgr
			.getInstance().getDataType("refer"));

	/**
	 * Field initializers run in declaration order, so this line must stay below templetFacade and
	 * referDataType, which getParams reads; moved above them, getParams would see null fields.
	 */
	private Map param = getParams();

	public void parseDisplayValueTest() {
		String displayValue = this.referDataType.parseDisplayValue(this.param,
				"a39ddf44-110a-4d65-a941-425651eba280");
		Assert.notNull(displayValue, "解析显示值失败！");
	}

	public void parseIdsTest() {
		String[] ids = this.referDataType.parseIds(this.param,
				"a39ddf44-110a-4d65-a941-425651eba280");
		Assert.notEmpty(ids, "解析ids失败！");
	}

	public void parseTargetValueTest() {
		Object targetValue = this.referDataType.parseTargetValue(this.param,
				"a39ddf44-110a-4d65-a941-425651eba280");
		Assert.notNull(targetValue, "解析真实值失败！");
	}

	public void parseHtmlStrTest() {
		String htmlStr = this.referDataType.parseHtmlStr(HtmlComponentBuilder.RENDERTYPE_VIEW, this.param,
				"a39ddf44-110a-4d65-a941-425651eba280");
		Assert.notNull(htmlStr, "解析出了空的html字符串！");
	}

	public void getDbDataTypeTest() {
		String dbType = this.referDataType.getDbDataType(this.param, "oracle");
		Assert.notNull(dbType, "解析dbType失败！");
	}

	public void saveParamTest() {
		Attribute attr = this.templetFacade
				.loadAttribute("c782fa5b-aa00-4848-ab22-d94bc2693038");
		// The attribute's stored configuration is deleted first, then the map from getParams is
		// saved under the same attribute id.
		this.referDataType.delParam(attr.getId());
		boolean saveSuccess = this.referDataType.saveParam(attr.getId(),
				this.param);
		Assert.isTrue(saveSuccess, "保存引用类型配置失败！");
	}

	public void saveDataValueTest() {
		Attribute attr = this.templetFacade
				.loadAttribute("c782fa5b-aa00-4848-ab22-d94bc2693038");
		Instance inst = this.instanceFacade
				.loadInstance("a1dfa58a-77f4-478d-bc0f-3345af6f46f1");
		this.param.put("command", "update");
		// The instance and the fixed value are handed to the data type together with the attribute
		// id; nothing is asserted, so only an exception makes this fail.
		this.referDataType.saveDataValue(attr.getId(), this.param, inst,
				"a39ddf44-110a-4d65-a941-425651eba280");
	}

	public void delDataValueByAttrId() {
		this.referDataType
				.delDataValueByAttrId("c782fa5b-aa00-4848-ab22-d94bc2693038");
	}

	public void delDataValueByInstTest() {
		Instance inst = this.instanceFacade
				.loadInstance("a1dfa58a-77f4-478d-bc0f-3345af6f46f1");
		this.referDataType.delDataValueByInst(inst);
	}

	public void getSqlQueryStrTest() {
		this.referDataType.getSqlQueryStr("oracle", this.param,
				"a39ddf44-110a-4d65-a941-425651eba280");
	}

	public void compareValueTest() {
		String newValue = "12121212,2123123";
		String[] ids = { "12121212", "2123123" };
		// Passes no old value, and two ids that match the comma-separated parts of newValue.
		this.referDataType.compareValue(newValue, null, ids, this.param);
	}

	public void getValueMapTest() {
		this.referDataType.getValueMap(this.param,
				"a39ddf44-110a-4d65-a941-425651eba280");
	}

	/**
	 * Starts from the attribute's raw params string parsed by asParamMap, then adds the command,
	 * the attribute object itself, and under "attr" a BeanUtils description of its readable
	 * properties. If describe throws, the stack trace is printed and the map is returned without
	 * "attr".
	 */
	private Map getParams() {
		Attribute attr = this.templetFacade
				.loadAttribute("c782fa5b-aa00-4848-ab22-d94bc2693038");
		Map param = this.referDataType.asParamMap(attr.getParams());
		param.put("command", "update");
		param.put("attribute", attr);
		try {
			param.put("attr", BeanUtils.describe(attr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param;
	}
}
