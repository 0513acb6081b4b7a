/*
 * Treats an image attribute's value as comma-separated attached-file ids. Rendering resolves the
 * ids to web file entries and keeps only the first one. The column length comes from
 * valueMaxLength. Saving works with shared state in AttachedFileDataTypeTool: a save counter
 * decides whether this call scans a multipart request for this attribute's file field and uploads
 * it. Once new files exist, the submitted ids are deleted and the merged value is returned.
 */
package com.callaria.coredb.datatype.impl;

import com.callaria.component.attachedfile.AttachedFileFacadeImpl;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.datatype.dataTypeTool.AttachedFileDataTypeTool;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.environment.CoreDBContext;
import com.callaria.coredb.logic.internal.ThreadLocalInstanceHelper;
import com.callaria.coredb.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

// 图片字段
public class ImageDataType extends AbstractDataType {
  private static final Log log = LogFactory.getLog(ImageDataType.class);

  /**
   * For renderType 5 no targetValue is computed, so the parent receives an empty map; otherwise it
   * gets the first image under "targetValue".
   */
  public String parseHtmlStr(int renderType, Map params, Object value) {
    Map valueMap = new HashMap();
    if (5 == renderType) {
    } else {
      Object targetValue = parseTargetValue(params, value);
      valueMap.put("targetValue", targetValue);
    }
    return super.parseHtmlStr(renderType, params, valueMap);
  }

  public Object parseTargetValue(Map params, Object value) {
    // Returns null when no ids or no file entries are found, so nothing is shown; with several ids
    // only the first entry is used.
    String[] attachedFileIds = AttachedFileDataTypeTool.parseValue2StringArray(value);
    if (attachedFileIds == null || attachedFileIds.length == 0) {
      return null;
    }
    List images = AttachedFileFacadeImpl.getInstance().getFiles4Web(
      attachedFileIds, CoreDBContext.getInstance().getContextUrl());
    if (images == null || images.isEmpty()) {
      return null;
    }
    return images.get(0);
  }

  public String getDbDataType(Map params, String dbType) {
    String dbDataType = super.getDbDataType(params, dbType);
    // Used when params has no "params" map or valueMaxLength is empty; e.g. valueMaxLength "200"
    // puts 200 into every ${length} of the parent's type string.
    String length = "64"; 
    Map map = (Map)params.get("params");
    if (map != null) {
      String temp = (String)map.get("valueMaxLength");
      if (StringUtils.isNotEmpty(temp))
        length = temp;
    }
    return dbDataType.replace("${length}", length);
  }

  public Object saveDataValue(String attrId, Map param, Instance instance, Object value) {
    // A query only carries a search value, so nothing is uploaded or deleted.
    String cmd = (String)param.get("command");
    if ((cmd != null) && (cmd.equals("query")))
      return value;
    Attribute attribute = (Attribute)param.get("attribute");

    // The counter is bumped before it is read, so the first counted save sees 1 and uploads below;
    // later ones merge with the file map the tool already holds.
    AttachedFileDataTypeTool.countSaveCounter();
    if (AttachedFileDataTypeTool.getSaveCounter() > 1) {
      String newValue = AttachedFileDataTypeTool.getDataValueFromDBAndNew(attrId, "");
      // No merged value means no new files, so the submitted ids are kept and nothing is deleted.
      if ((newValue == null) || ("".equals(newValue))) {
        return value;
      }

      String fileIds = (String)value;
      if (!StringUtil.isNullOrBlank(fileIds)) {
        AttachedFileFacadeImpl.getInstance().deleteFile(fileIds.split(","));
      }
      return newValue;
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    if ((request instanceof MultiPartRequestWrapper)) {
      MultiPartRequestWrapper requestWrapper = (MultiPartRequestWrapper)request;
      try {
        Enumeration<String> fileParameterNames = requestWrapper.getFileParameterNames();
        String parameterName;
        String _relateType;
        boolean needUpload = false;
        while (fileParameterNames.hasMoreElements()) {
          parameterName = (String)fileParameterNames.nextElement();
          // Upload fields are named "__up_" plus an attribute id; e.g. "__up_42" triggers an
          // upload only when attrId is "42".
          if (parameterName.startsWith("__up_")) {
            _relateType = parameterName.substring("__up_".length());
            if ((_relateType == null) || (!_relateType.equals(attrId)))
              continue;
            needUpload = true;
            break;
          }
        }

        if (needUpload)
        {
          // Flag and file map are set on the tool before getDataValueFromDBAndNew, which reads the
          // uploaded ids from it.
          AttachedFileDataTypeTool.setContainAttachFile(true);

          Map<String, String[]> newAttachFileMap = AttachedFileFacadeImpl.getInstance().uploadFileInWebWork(requestWrapper);
          AttachedFileDataTypeTool.setNewAttachedFileMap(newAttachFileMap);
          String newValue = AttachedFileDataTypeTool.getDataValueFromDBAndNew(attrId, "");
          if ((newValue == null) || ("".equals(newValue))) {
            return value;
          }

          String fileIds = (String)value;
          if (!StringUtil.isNullOrBlank(fileIds)) {
            AttachedFileFacadeImpl.getInstance().deleteFile(fileIds.split(","));
          }
          return newValue;
        }

        return value;
      } catch (Exception e) {
        log.error("上传图片错误," + "工单id：" + instance.getId(), e);
        throw new RuntimeException("上传图片错误!可能是以下原因：<br>1、上传了相同的文件。<br>2、网络传输错误。", e);
      }
    }
    
	// For non-multipart updates and inserts, the submitted ids are compared with the stored value.
	// Virtual instances delete the ids marked toDelete; real instances delete none, as their files
	// go when the change is applied. The submitted value is returned in both cases.
	if ("update".equals(cmd) || "insert".equals(cmd)) {
	  Instance oldInstance = ThreadLocalInstanceHelper.loadInstanceInThreadLocal(instance.getId());
	  // Without a stored instance oldValue is null, so only the submitted ids are compared.
	  String oldValue = oldInstance == null ? null : (String) oldInstance.getAttributeValue(attribute.getCode()).getValue();
	  Map<String, StringBuffer> compareResult = AttachedFileDataTypeTool.compareAttachFileIds((String) value, oldValue);
	  String deleteIds = compareResult.get("toDelete").toString();
	  if (!instance.isReal()) {//虚拟工单的值，应该被删除
	  if (!StringUtil.isNullOrBlank(deleteIds)) {
	    AttachedFileFacadeImpl.getInstance().deleteFile(deleteIds.split(","));
	  }
	  }
	}

    return value;
  }

  public int delDataValueByAttrId(String attrId) {
    return AttachedFileDataTypeTool.deleteAttachFileByAttrId(attrId);
  }

  public int delDataValueByInst(Instance inst) {
    return AttachedFileDataTypeTool.deleteAttachFileByInst(inst);
  }

  public String getSqlQueryStr(String dbType, Map params, Object value) {
    if ((value instanceof String)) {
      String attachFileName = (String)value;
      if ("".equals(attachFileName)) {
        return null;
      }

      Map attrBeanMap = (Map)params.get("attr");
      String attrCode = (String)attrBeanMap.get("code");

      StringBuilder sb = new StringBuilder();
      // Single quotes are doubled, e.g. O'Neil becomes 'O''Neil'; an empty or non-String value
      // gives null, so no condition is added.
      sb.append("(searchAttachFile(").append(attrCode).append(",'").append(attachFileName.replace("'", "''")).append("')=1)");
      return sb.toString();
    }
    return null;
  }
}
