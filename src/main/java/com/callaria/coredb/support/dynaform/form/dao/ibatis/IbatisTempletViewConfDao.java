/*
 * Stores per-templet view configuration through iBATIS statements under "templetViewConf.". The
 * edit and view forms are kept as padded GBK text in Base64. insert, update, updateEditForm and
 * updateViewForm encode them, while load, loadEditForm and loadViewForm decode them and set the
 * object's decoded flag. The remaining configuration fields pass through updateExcludeForm and
 * loadExcludeForm unchanged. A failed encode or decode is logged at debug level and yields null.
 */
package com.callaria.coredb.support.dynaform.form.dao.ibatis;

import com.callaria.coredb.support.dynaform.form.bean.TempletViewConf;
import com.callaria.coredb.support.dynaform.form.dao.TempletViewConfDao;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

import java.util.Base64;

/**
 * TempletViewConf的Dao实现.<br>
 */
public class IbatisTempletViewConfDao extends SqlMapClientDaoSupport implements TempletViewConfDao {
	private static final transient Log logger = LogFactory.getLog(IbatisTempletViewConfDao.class);
	
	private static final String NAMESPACE = "templetViewConf.";
	// MIME encoder with 76-char lines and "\n", like the former sun.misc.BASE64Encoder
	private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(76, new byte[] { '\n' });
	/**
	 * MIME decoding ignores the line breaks that ENCODER inserts every 76 characters.
	 */
	private static final Base64.Decoder DECODER = Base64.getMimeDecoder();
	
	/**
	 * 删除视图配置信息
	 * 
	 * @param templetId
	 */
	public void delete(String templetId) {
		getSqlMapClientTemplate().delete(NAMESPACE + "delete", templetId);
	}
	
	/**
	 * 插入视图配置信息
	 * 
	 * @param conf
	 */
	public void insert(TempletViewConf conf) {
		// Both form fields are replaced on the caller's object, so after the insert that object
		// holds encoded text. A null form stays null.
		conf.setEditForm(encodeForm(conf.getEditForm()));
		conf.setViewForm(encodeForm(conf.getViewForm()));
		getSqlMapClientTemplate().insert(NAMESPACE + "insert", conf);
	}
	
	/**
	 * 根据对象模型id获取视图配置信息(包括编辑表单,查看表单和屏蔽表单)
	 * @param templetId
	 * @return
	 */
    public TempletViewConf load(String templetId) {
    	TempletViewConf conf = (TempletViewConf)getSqlMapClientTemplate().queryForObject(NAMESPACE + "load", templetId); 
    	// Feeding already-plain XML to the decoder again would corrupt it or fail, so an object
    	// whose flag is set is returned as it is.
    	if (conf != null && conf.isDecoded() == false) { //避免多次解码
    		conf.setEditForm(decodeForm(conf.getEditForm()));
    		conf.setViewForm(decodeForm(conf.getViewForm()));
    		conf.setDecoded(true);
    	}
    	return conf;
    }

	/**
	 * 根据对象模型id获取编辑表单信息
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadEditForm(String templetId) {
		TempletViewConf conf = (TempletViewConf)getSqlMapClientTemplate().queryForObject(NAMESPACE + "loadEditForm", templetId); 
		if (conf != null && conf.isDecoded() == false) { //避免多次解码
			// Only the edit form is decoded, but the flag is still set. So the flag cannot tell
			// whether this object's view form is plain text.
			conf.setEditForm(decodeForm(conf.getEditForm()));
			conf.setDecoded(true);
		}
		return conf;
	}
	
	/**
	 * 根据对象模型id获取屏蔽表单信息
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadExcludeForm(String templetId) {
		// The exclude-form fields are stored as plain text, so nothing is decoded and the decoded
		// flag is left as read.
		return (TempletViewConf)getSqlMapClientTemplate().queryForObject(NAMESPACE + "loadExcludeForm", templetId); 
	}

	/**
	 * 根据对象模型id获取查看表单信息
	 * @param templetId
	 * @return
	 */
	public TempletViewConf loadViewForm(String templetId) {
		TempletViewConf conf = (TempletViewConf)getSqlMapClientTemplate().queryForObject(NAMESPACE + "loadViewForm", templetId); 
		if (conf != null && conf.isDecoded() == false) { //避免多次解码
			conf.setViewForm(decodeForm(conf.getViewForm()));
			conf.setDecoded(true);
		}
		return conf;
	}
	
	/**
	 * 更新视图配置信息
	 * 
	 * @param conf
	 */
	public void update(TempletViewConf conf) {
		// Like insert, this overwrites both form fields on the caller's object with their encoded
		// text.
		conf.setEditForm(encodeForm(conf.getEditForm()));
		conf.setViewForm(encodeForm(conf.getViewForm()));
		getSqlMapClientTemplate().update(NAMESPACE + "update", conf);
	}

	/**
	 * 更新视图配置信息的编辑表单
	 * 
	 * @param templetId
	 * @param form
	 */
	public void updateEditForm(String templetId, String form) {
		// The fresh object carries only the templet id and the encoded edit form, which is all
		// that this statement receives.
		TempletViewConf conf = new TempletViewConf();
		conf.setTempletId(templetId);
		conf.setEditForm(encodeForm(form));
		getSqlMapClientTemplate().update(NAMESPACE + "updateEditForm", conf);
	}
	
	/**
	 * 更新视图配置信息的屏蔽表单
	 * 
	 * @param conf
	 */
	public void updateExcludeForm(TempletViewConf conf) {
		// No encoding here: the exclude-form fields are written exactly as the caller set them.
		getSqlMapClientTemplate().update(NAMESPACE + "updateExcludeForm", conf);
	}

	/**
	 * 更新视图配置信息的查看表单
	 * 
	 * @param templetId
	 * @param form
	 */
	public void updateViewForm(String templetId, String form) {
		TempletViewConf conf = new TempletViewConf();
		conf.setTempletId(templetId);
		conf.setViewForm(encodeForm(form));
		getSqlMapClientTemplate().update(NAMESPACE + "updateViewForm", conf);
	}

    private static String encodeForm(String orig) {
    	if (orig == null) 
    		return null;
    	String str = null;
    	try {
    		// Example: 1999 characters are padded to 2001, while exactly 2000 are left as they
    		// are. decodeForm's trim removes the padding again, and also any leading or trailing
    		// whitespace of the original.
    		if (orig.length() < 2000)
    			//不足2000字符时用空格补齐到2001字符
	    		orig = StringUtils.rightPad(orig, 2001, " ");
				byte[] bytes = orig.getBytes("GBK");
				// sun.misc also ended a last full line (57 bytes) with "\n"
				str = ENCODER.encodeToString(bytes) + (bytes.length > 0 && bytes.length % 57 == 0 ? "\n" : "");
		} catch (UnsupportedEncodingException e) {
			//转码错误
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
		}
        // str stays null when GBK is unsupported, so the stored form becomes null.
        return str;

    }

    private static String decodeForm(String orig) {
        if (orig == null)
        	return null;
        String str = null;
        try {
			// Catching Exception also covers text that is not valid Base64; the method then
			// returns null.
			str = new String(DECODER.decode(orig), "GBK");
		} catch (Exception e) {
			//转码错误
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
		}
        return str == null ? null : str.trim();
    }
}
