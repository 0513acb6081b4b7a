/*
 * Implements the attachment attribute type, whose stored value is a comma-separated list of file
 * ids. Reads turn ids into file beans through AttachedFileFacadeImpl, sorted by file name, and
 * from them build display text, HTML values, indexed value maps and API AttachFile arrays. Writes
 * go through saveDataValue, which uses the per-thread state of AttachedFileDataTypeTool so that
 * only the first save in a thread uploads the request's files while later saves reuse the new ids.
 * Deleting by instance or attribute and the id-list work are delegated to
 * AttachedFileDataTypeTool.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.cmdb.api.data.AttachFile;
import com.callaria.cmdb.api.datatype.ServerDataType;
import com.callaria.cmdb.api.error.IllegalParameterException;
import com.callaria.cmdb.api.model.AttributeParamSet;
import com.callaria.cmdb.api.service.CMDBDataService;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.ModelChecker;
import com.callaria.cmdb.impl.logic.BeanConverter;
import com.callaria.component.attachedfile.AttachedFileFacadeImpl;
import com.callaria.component.attachedfile.bean.AttachedFileBean;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.datatype.dataTypeTool.AttachedFileDataTypeTool;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.environment.CoreDBContext;
import com.callaria.coredb.logic.internal.ThreadLocalInstanceHelper;
import com.callaria.coredb.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

/**
 * 附件类型
 * 
 * 名称：attachFile ； 类名： AttachFileDataType ； 数据存储格式 ：varchar2(4000) ;
 *              其他特殊属性配置：{<br>
 *              valueMaxLength 字段最大长度，缺省为64<br>
 *              }
 */
public class AttachFileDataType extends AbstractDataType implements
		ServerDataType {
	private static final transient Log logger = LogFactory
			.getLog(AttachFileDataType.class);

	@Override
	public String parseDisplayValue(Map params, Object value) {
		Object obj = parseTargetValue(params, value);
		if (obj == null)
			return null;
		List<AttachedFileBean> list = (List<AttachedFileBean>) obj;
		List<String> temp = new ArrayList<String>();
		if (list != null && !list.isEmpty()) {
			for (Iterator<AttachedFileBean> it = list.iterator(); it.hasNext();) {
				AttachedFileBean file = it.next();
				if (file != null)
					temp.add(file.getFileName());
			}
		}
		return StringUtils.join(temp.iterator(), ",");
	}

	@Override
	public String parseHtmlStr(int renderType, Map params, Object value) {
		Map valueMap = new HashMap();
		// For any render type other than 5 the parsed files reach the parent under the key
		// targetValues; for 5 the parent gets an empty map.
		if (5 != renderType) {
			valueMap.put("targetValues", parseTargetValue(params, value));
		}
		return super.parseHtmlStr(renderType, params, valueMap);
	}


	/**
	 * 特殊数据类型属性设置，需配置最大长度
	 * valueMaxLength——最大长度，缺省为64
	 * @param params 数据类型属性
	 * @return 该数据类型的默认长度（默认：64）
	 */
	@Override
	public String getDbDataType(Map params, String dbType) {
		// Example: a base type "varchar2(${length})" with params {params={valueMaxLength=2000}}
		// gives "varchar2(2000)"; with no nested map or an empty length it uses 64.
		String baseType = super.getDbDataType(params, dbType);
		String length = "64";
		Map map = (Map) params.get("params");
		if (map != null) {
			String temp = (String) map.get("valueMaxLength");
			if (StringUtils.isNotEmpty(temp)) {
				length = temp;
			}
		}
		return baseType.replace("${length}", length);
	}

	@Override
	public List<AttachedFileBean> parseTargetValue(Map params, Object value) {
		// Null means the value held no ids, so no file lookup is made.
		String[] attachFileIds = AttachedFileDataTypeTool.parseValue2StringArray(value);
		if (attachFileIds == null) {
			return null;
		}
		List<AttachedFileBean> allFiles = AttachedFileFacadeImpl.getInstance().getFiles4Web(attachFileIds,CoreDBContext.getInstance().getContextUrl());
		if(allFiles!=null&&!allFiles.isEmpty()){
	    	//把附件排好序
	    	Collections.sort(allFiles, new Comparator<AttachedFileBean>(){
	    		// Files with a null name sort before named ones; the rest sort by String.compareTo
	    		// on the name.
	    		public int compare(AttachedFileBean o1,AttachedFileBean o2){
	    			if(o1.getFileName()==null){
	    				return -1;
	    			}
	    			if(o2.getFileName()==null){
	    				return 1;
	    			}
	    			return o1.getFileName().compareTo(o2.getFileName());
	    		}
	    	});
	    }
		return allFiles;
	}

	@Override
	public int delDataValueByAttrId(String attrId) {
		return AttachedFileDataTypeTool.deleteAttachFileByAttrId(attrId);
	}

	@Override
	public int delDataValueByInst(Instance inst) {
		return AttachedFileDataTypeTool.deleteAttachFileByInst(inst);
	}

	@Override
	public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
		// A query command only passes the value through, without touching the save counter.
		String cmd = (String) param.get("command");
		if (cmd != null && cmd.equals("query"))
			return value;
		Attribute attribute = (Attribute) param.get("attribute");
		// The counter is raised before the check, so the first save in a thread sees 1 and may
		// upload, while every later save sees 2 or more and merges the ids stored by the first;
		// e.g. stored value "5" and new id 7 give "5,7".
		AttachedFileDataTypeTool.countSaveCounter();
		if (AttachedFileDataTypeTool.getSaveCounter() > 1)
			return AttachedFileDataTypeTool.getDataValueFromDBAndNew(attrId, (String) value);

		HttpServletRequest request = ServletActionContext.getRequest();
		if (request instanceof MultiPartRequestWrapper) {
			boolean needUpload = false;
			MultiPartRequestWrapper mulityPartrequest = (MultiPartRequestWrapper) request;
			// One field with the "__up_" prefix is enough to mark the thread as carrying uploads,
			// so the scan stops there.
			for (Enumeration enu = mulityPartrequest.getFileParameterNames(); enu.hasMoreElements();) {
				String parameterName = (String) enu.nextElement();
				if (parameterName.startsWith("__up_")) {
					needUpload = true;
					AttachedFileDataTypeTool.setContainAttachFile(true);
					break;
				}
			}
			if (!needUpload) {
				return value;
			} else {
				try {
					// Only a real instance uploads: the facade stores every file in the request at
					// once, keyed by attribute id, and this attribute's new ids are merged into
					// its value; a temporary instance keeps its value and only drops ids it no
					// longer lists.
					if (instance.isReal()) {
						Map<String, String[]> newAttachFileMap;
						newAttachFileMap = AttachedFileFacadeImpl.getInstance().uploadFileInWebWork((MultiPartRequestWrapper) request);
						AttachedFileDataTypeTool.setNewAttachedFileMap(newAttachFileMap);// 新上传附件的ID暂存于当前线程
						return AttachedFileDataTypeTool.getDataValueFromDBAndNew(attrId, (String) value);
					} else {
						auditAttachFiles(instance, value, cmd, attribute);
						return value;
					}
				} catch (Exception e) {
					// An upload failure is logged with the instance id and rethrown unchecked, so
					// the save stops.
					logger.warn("上传附件错误,配置项id：" + instance.getId());
					if (logger.isDebugEnabled())
						logger.debug(e);
					throw new RuntimeException(
							"上传附件错误!可能是以下原因：<br>1、上传了相同的文件。<br>2、网络传输错误。", e);
				}
			}

		} else {
			// Without a multipart request no upload can happen, so only the id reconciliation
			// runs.
			auditAttachFiles(instance, value, cmd, attribute);
			return value;
		}
	}

	private void auditAttachFiles(Instance instance, Object value, String cmd,
			Attribute attribute) {
		// Only insert and update reconcile ids; on insert the old value stays null, so every id
		// lands under toAdd and nothing is deleted. Example on update: new "1,3" and old "1,2"
		// give toDelete "2".
		if ("update".equals(cmd) || "insert".equals(cmd)) {
			String oldValue = null;
			if ("update".equals(cmd)) {
				Instance oldInstance = ThreadLocalInstanceHelper
						.loadInstanceInThreadLocal(instance.getId());
				// 未审核过的CI没有已审核的记录，原值为空
				oldValue = oldInstance == null ? null : (String) oldInstance.getAttributeValue(attribute.getCode()).getValue();
			}
			Map<String, StringBuffer> compareResult = AttachedFileDataTypeTool
					.compareAttachFileIds((String) value, oldValue);
			String deleteIds = compareResult.get("toDelete").toString();
			// A temporary instance deletes the files it no longer references. A real instance
			// deletes none: its old value is the audited record's, whose files stay until the
			// change is applied, and the apply deletes them then.
			if (!instance.isReal()) {
				// 如果是作为临时实例而保存的附件
				if (!StringUtil.isNullOrBlank(deleteIds))
					AttachedFileFacadeImpl.getInstance().deleteFile(deleteIds.split(","));
			}
		}
	}

	@Override
	public String[] parseIds(Map params, Object value) {
		return AttachedFileDataTypeTool.parseValue2StringArray(value);
	}

	@Override
	public boolean compareValue(Object newObj, Object dbObj, String[] ids,Map params) {
		// Both null counts as equal and exactly one null as different; past this check dbObj is
		// not read, and the stored ids come from the ids argument.
		if (newObj == null || dbObj == null) {
			return newObj == dbObj;
		}
		String[] newids = null;
		// A String is split on commas and a String[] is used as is.
		if (newObj.getClass().isArray()) {
			newids = (String[]) newObj;
		} else {
			String newStr = (String) newObj;
			newids = newStr.split(",");
		}
		return compareArray(ids, newids);
	}

	@Override
	public Map getValueMap(Map params, Object value) {
		if (value == null) {
			return null;
		}
		List files = parseTargetValue(params, value);
		// A value that yields no files gives an immutable empty map, while a null value gives
		// null.
		if (files == null || files.isEmpty()) {
			return Collections.EMPTY_MAP;
		}else {
			Map result = new HashMap();
			int index = 0;
			for(Iterator<AttachedFileBean> iter=files.iterator();iter.hasNext();){
				AttachedFileBean file = iter.next();
				// Each file gives four keys by position; e.g. two files give "[0].id" through
				// "[1].fileType".
				result.put(String.format("[%s].%s", index, "id"), file.getId());
				result.put(String.format("[%s].%s", index, "fileContent"), file.getFileContent());
				result.put(String.format("[%s].%s", index, "fileName"), file.getFileName());
				result.put(String.format("[%s].%s", index, "fileType"), file.getFileType());
				index++;
			}
			return result;
		}
	}

	/**
	 * 得到在数据库中查询附件的字符串
	 * 
	 * @param dbType
	 * @param params
	 * @return 访问数据库的字符串
	 */
	@Override
	public String getSqlQueryStr(String dbType, Map params, Object value) {
		// Example: attribute code "docs" and search text "o'k" give
		// "(searchAttachFile(docs,'o''k')=1)"; an empty string or a non-String value returns null.
		if (value instanceof String) {
			String attachFileName = (String) value;
			if ("".equals(attachFileName)) {
				return null;
			} else {
				Map attrBeanMap = (Map) params.get("attr");
				String attrCode = (String) attrBeanMap.get("code");
				// 转义单引号，防止SQL注入
				return new StringBuilder("(searchAttachFile(").append(attrCode).append(",'").append(attachFileName.replace("'", "''")).append("')=1)").toString();
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Set by setService and used only when the converter is built; if it is null, the default
	 * factory's model service is used instead.
	 */
	private CMDBModelService modelService;
	
	private CMDBDataService dataService;
	
	@Override
	public String getDBDataType(AttributeParamSet param) {
		// The API-side column type is fixed and ignores the parameter set, unlike getDbDataType
		// above.
		return "varchar2(4000)";
	}
	
	@Override
	public Object loadFromSource(AttributeParamSet attrParam, Object value,
			String type) {
		// displayText returns the joined file names; full returns an AttachFile array, or null
		// when no non-null file is found; any other type throws IllegalParameterException.
		if(value == null){
			return null;
		}
		if ("displayText".equals(type))
			return parseDisplayValue(null, value);
		else if ("full".equals(type)) {
			List<AttachedFileBean> beans = parseTargetValue(null, value);
			if (beans == null || beans.size() == 0)
				return null;
			List<AttachFile> apiInstance = new ArrayList<AttachFile>();
			for (AttachedFileBean bean : beans) {
				if (bean == null)
					continue;
				apiInstance.add(getConverter().toAttachFile(bean));
			}
			if(apiInstance.size()==0){
				return null;
			}
			return apiInstance.toArray(new AttachFile[0]);
		}
		throw new IllegalParameterException("不识别的加载类型：" + type);
	}

	@Override
	public String getCode() {
		return "attachFile";
	}

	@Override
	public String getDisplayText(AttributeParamSet param, Object value) {
		return parseDisplayValue(null, value);
	}

	@Override
	public Object loadFromService(AttributeParamSet param, Object value,
			String type) {
		// The service path loads exactly as the source path does.
		return loadFromSource(param, value, type);
	}

	@Override
	public void setService(CMDBModelService modelService,
			CMDBDataService dataService) {
		this.modelService = modelService;
		this.dataService = dataService;
	}
	
	private BeanConverter converter = null;

	private BeanConverter getConverter() {
		// Built once on first use and kept, so a setService call after that does not change the
		// model checker in use.
		if (converter == null) {
			if (modelService != null)
				converter = new BeanConverter(new ModelChecker(modelService));
			else
				converter = new BeanConverter(new ModelChecker(
						CMDBServiceFactory.getDefault().getModelService()));
		}
		return converter;
	}
}
