/*
 * Reads and writes dynamic form records through iBATIS statements named under the "form."
 * namespace. The form model XML is stored encoded: insertForm and updateFormModel pad it, turn it
 * into GBK bytes and store Base64 text. loadForm, loadDefaultForm and loadPrintForm decode it back
 * and trim it. selectForm returns rows as the query maps them, without decoding, and the two
 * default lookups reuse it unpaged before decoding their first match. Writes store the encoded
 * text back on the caller's form, so that object no longer holds plain XML afterwards.
 */
package com.callaria.coredb.support.dynaform.form.dao.ibatis;

import com.callaria.common.util.UUID;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.component.pagination.PagedList;
import com.callaria.coredb.environment.spring.PagedSqlMapClientDaoSupport;
import com.callaria.coredb.support.dynaform.form.bean.DynaForm;
import com.callaria.coredb.support.dynaform.form.bean.DynaFormImpl;
import com.callaria.coredb.support.dynaform.form.dao.DynaFormDao;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import java.util.Base64;

/**
 * 动态表单DAO实现类.<br>
 */
public class IbatisDynaFormDao extends PagedSqlMapClientDaoSupport implements DynaFormDao {
	private static final String FORM_NAMESPACE = "form.";

	// MIME encoder with 76-char lines and "\n", like the former sun.misc.BASE64Encoder
	private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(76, new byte[] { '\n' });
	/**
	 * MIME decoding skips line separators, so the newline-broken text that ENCODER produces
	 * decodes as it is.
	 */
	private static final Base64.Decoder DECODER = Base64.getMimeDecoder();

	public IbatisDynaFormDao() {
		super();
	}

	/**
	 * 删除表单记录
	 * 
	 * @param id
	 *            表单记录ID
	 */
	public void deleteForm(String id) {
		getSqlMapClientTemplate().delete(FORM_NAMESPACE + "deleteForm", id);
	}

	/**
	 * 创建一个动态表单记录
	 * 
	 * @param form
	 *            表单
	 */
	public void insertForm(DynaForm form) {
		// The generated id is set on the caller's object, so the caller can read it after the
		// insert.
		if (StringUtils.isEmpty(form.getId()))
			form.setId(UUID.getUUID());
		if (form.getFormModel() != null && form.getFormModel().length() > 0)
			form.setFormModel(encodeModelXml(form.getFormModel()));
		getSqlMapClientTemplate().insert(FORM_NAMESPACE + "inserForm", form);
	}

	/**
	 * 根据表单记录ID加载表单记录
	 * 
	 * @param id
	 *            表单记录ID
	 * @return DynaForm 表单记录实体
	 */
	public DynaForm loadForm(String id) {
		DynaForm r = (DynaForm) getSqlMapClientTemplate().queryForObject(FORM_NAMESPACE + "loadForm", id);
		if (r != null)
			r.setFormModel(decodeModelXml(r.getFormModel()));
		return r;
	}

	/**
	 * 根据业务模块模型id获取默认的查看表单
	 * 
	 * @param bizModuleId
	 * @return
	 */
	public DynaForm loadDefaultForm(String bizModuleId) {
		if (StringUtils.isEmpty(bizModuleId))
			return null;
		DynaForm f = new DynaFormImpl();
		f.setBizModuleId(bizModuleId);
		f.setDefaultForm(true);
		// A null page info makes selectForm use the unpaged default. If several forms match, the
		// one the query returns first wins.
		List list = selectForm(f, null);
		if (list != null && list.size() > 0) {
			f = (DynaForm) list.get(0);
			// Rows from selectForm still hold the encoded model, so only the returned form is
			// decoded.
			f.setFormModel(decodeModelXml(f.getFormModel()));
			return f;
		}
		return null;
	}

	/**
	 * 根据业务模块模型id获取默认的打印表单
	 * 
	 * @param bizModuleId
	 * @return
	 */
	public DynaForm loadPrintForm(String bizModuleId) {
		if (StringUtils.isEmpty(bizModuleId))
			return null;
		DynaForm f = new DynaFormImpl();
		f.setBizModuleId(bizModuleId);
		f.setPrintForm(true);
		List list = selectForm(f, null);
		if (list != null && list.size() > 0) {
			f = (DynaForm) list.get(0);
			f.setFormModel(decodeModelXml(f.getFormModel()));
			return f;
		}
		return null;
	}

	/**
	 * 根据查询条件分页查询满足条件的表单记录
	 * 
	 * @param form
	 *            表单记录查询条件
	 * @param pageInfo
	 *            分页信息
	 * @return PagedList 表单分页记录列表（装载的是动态表单记录实体：DynaForm）
	 */
	public PagedList selectForm(DynaForm form, PageInfoWrapper pageInfo) {
		if (pageInfo == null)
			pageInfo = PageInfoWrapper.DEF_NONE_PAGED;

		return (PagedList) getPagedSqlMapClientTemplate().queryForPaginatedList(FORM_NAMESPACE + "selectForm", form,
				pageInfo.getPageSize());
	}

	/**
	 * 更新一个表单纪录
	 * 
	 * @param form
	 */
	public void updateForm(DynaForm form) {
		getSqlMapClientTemplate().update(FORM_NAMESPACE + "updateForm", form);
	}

	/**
	 * 更新动态表单（form）模型内容
	 * 
	 * @param form
	 *            表单记录（含表单模型内容XML）
	 */
	public void updateFormModel(DynaForm form) {
		// Unlike insertForm, an empty model is encoded too: it is padded to 2001 spaces. A null
		// model stays null.
		form.setFormModel(encodeModelXml(form.getFormModel()));
		getSqlMapClientTemplate().update(FORM_NAMESPACE + "updateFormModel", form);
	}

	private static String encodeModelXml(String orig) {
		if (orig == null)
			return null;
		String str = null;
		try {
			// Example: a 7-character model is padded to 2001 characters, which is 2001 bytes in
			// ASCII. Since 2001 % 57 = 6, no extra newline is added. A model of 2000 or more
			// characters is not padded. decodeModelXml trims the padding away, along with any
			// whitespace at either end of the original.
			if (orig.length() < 2000)
				// 不足2000字符时用空格补齐到2001字符
				orig = StringUtils.rightPad(orig, 2001, " ");
			byte[] bytes = orig.getBytes("GBK");
			// sun.misc also ended a last full line (57 bytes) with "\n"
			str = ENCODER.encodeToString(bytes) + (bytes.length > 0 && bytes.length % 57 == 0 ? "\n" : "");
		} catch (UnsupportedEncodingException e) {
			// 转码错误
			e.printStackTrace();
		}
		// If GBK is unsupported, str stays null and null is stored as the model.
		return str;
	}

	private static String decodeModelXml(String orig) {
		if (orig == null)
			return null;
		String str = null;
		try {
			// Catching Exception also covers text that is not valid Base64; the method then
			// returns null instead of throwing.
			str = new String(DECODER.decode(orig), "GBK");
		} catch (Exception e) {
			// 转码错误
			e.printStackTrace();
		}
		return str == null ? null : str.trim();
	}
}
