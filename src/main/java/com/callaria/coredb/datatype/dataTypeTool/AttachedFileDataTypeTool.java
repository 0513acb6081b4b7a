/*
 * Helper routines for attachment-type attribute values, which are stored as comma-separated file
 * ids, plus per-thread state that links the save steps of one request. The first attachment save
 * in a thread uploads files and stores the new ids per attribute through setNewAttachedFileMap.
 * Later saves read those ids back with getNewAttachFileIds or getDataValueFromDBAndNew, and the
 * save counter tells the first call from later ones. clear resets all three thread-locals and must
 * run once the work on a thread is done, or the next use of that thread sees stale ids and counts.
 * The remaining static methods split, join, compare and delete id lists and need no thread state.
 */
package com.callaria.coredb.datatype.dataTypeTool;

import com.callaria.component.attachedfile.AttachedFileFacadeImpl;
import com.callaria.component.pagination.PageInfoWrapper;
import com.callaria.coredb.datatype.AbstractDataType;
import com.callaria.coredb.datatype.DataType;
import com.callaria.coredb.datatype.impl.AttachFileDataType;
import com.callaria.coredb.datatype.impl.ImageDataType;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.AttributeValue;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.Templet;
import com.callaria.coredb.logic.CoreDBFactory;
import com.callaria.coredb.logic.InstanceFacade;
import com.callaria.coredb.logic.impl.Util;
import com.callaria.coredb.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

public class AttachedFileDataTypeTool {
	private static Log log = LogFactory.getLog(AttachedFileDataTypeTool.class);

	/**
	 * Separator used when joining new ids; the split calls in this class use a literal comma
	 * rather than this field, so the two must stay equal.
	 */
	public static String AttachedFileDataValueSeparator=",";

	/**
	 * Counts attachment saves in this thread since the last clear; null is read as zero.
	 */
	private static ThreadLocal<Integer> saveCounter = new ThreadLocal();

	/**
	 * Set when a save found an upload field in the request; null is read as false.
	 */
	private static ThreadLocal<Boolean> containAttachFile = new ThreadLocal();

	/**
	 * Map(key:attrId,value:fileids)
	 */
	private static ThreadLocal<Map<String,String[]>> newAttachedFileMap= new ThreadLocal<Map<String,String[]>>();


	/**
	 * Returns the new ids for one attribute joined by the separator, or an empty string when no
	 * map was set in this thread or the attribute has none, so the result can go straight to
	 * parseValue2StringArray.
	 */
	public static String getNewAttachFileIds(String attriId) {
		if (newAttachedFileMap.get() == null)
			return "";
		String attrIds[] = (String[]) newAttachedFileMap.get().get(attriId);
		if ((attrIds == null) || (attrIds.length == 0))
			return "";
		return convertStringArray2String(attrIds,AttachedFileDataValueSeparator);
	}

	/**
	 * 属性的已有附件id（value）加上本线程中新上传的附件id，以逗号连接；新id已在value中的不重复加入。
	 */
	public static String getDataValueFromDBAndNew(String attrId, String value) {
		// Example: value "a,b" with new ids b and c gives "a,b,c"; with a null or blank value it
		// gives "b,c", since the buffer then starts empty and the first id gets no leading comma.
		String[] oldIds = parseValue2StringArray(value);
		String[] newIds = parseValue2StringArray(getNewAttachFileIds(attrId));
		StringBuffer sb = new StringBuffer(oldIds == null ? "" : value);
		if (newIds != null) {
			// olds is only searched, never extended as ids are appended, so the check is against
			// the stored ids alone.
			List<String> olds = oldIds == null ? new ArrayList<String>() : Arrays.asList(oldIds);
			for (String id : newIds) {
				if (!olds.contains(id))
					sb.append(sb.length() == 0 ? "" : AttachedFileDataValueSeparator).append(id);
			}
		}
		return sb.toString();
	}

	public static void setNewAttachedFileMap(Map<String,String[]> newAttachFileMap) {
		newAttachedFileMap.set(newAttachFileMap);
	}

	/**
	 * Stores zero on first read so countSaveCounter can always add one to an int.
	 */
	public static int getSaveCounter() {
		if (saveCounter.get() == null)
			saveCounter.set(Integer.valueOf(0));
		return ((Integer) saveCounter.get()).intValue();
	}

	public static void countSaveCounter() {
		saveCounter.set(Integer.valueOf(getSaveCounter() + 1));
	}

	/**
	 * @return the containAttachFile
	 */
	public static boolean isContainAttachFile() {
		if (containAttachFile.get() == null) {
			containAttachFile.set(false);
		}
		return containAttachFile.get();
	}

	/**
	 * @param hasAttachedFile
	 *            the containAttachFile to set
	 */
	public static void setContainAttachFile(boolean hasAttachedFile) {
		containAttachFile.set(hasAttachedFile);
	}

	/**
	 * Setting each thread-local to null rather than to defaults lets the getters re-create zero
	 * and false on the next read.
	 */
	public static void clear() {
		saveCounter.set(null);
		containAttachFile.set(null);
		newAttachedFileMap.set(null);
	}

	/**
	 * 检测附件修改：先检查请求中是否有当前属性的上传文件，再分别分隔原值和新值，然后调用compareArray（从datatype）进行比较。
	 * @param dataType AttachedFileDataType 附件类型具体实现类
	 * @param av  AttributeValue 需要检查的当前值。
	 * @param dbValue 需要检查的数据库值。
	 */
	public static boolean checkAttachFileChanged(AbstractDataType dataType,AttributeValue av, AttributeValue dbValue)
	{
		//检查上传组件是否存在
		HttpServletRequest request=ServletActionContext.getRequest();
		// Only multipart requests can carry uploads; for any other request the check falls through
		// to comparing the stored values.
		if (request instanceof MultiPartRequestWrapper) {
			MultiPartRequestWrapper mulityPartrequest=(MultiPartRequestWrapper)request;
			Enumeration<String> fileParamNames=mulityPartrequest.getFileParameterNames();
			while(fileParamNames.hasMoreElements()){
				String fieldName=fileParamNames.nextElement();
				// Upload fields are named "__up_" followed by an attribute id; e.g. "__up_42"
				// belongs to attribute "42".
				if(!fieldName.startsWith("__up_")) continue;
				//检查上传文件的提交的属性ID与当前的属性ID是否相同
				String attributeId=fieldName.substring("__up_".length());
				if(!attributeId.equals(av.getAttribute().getId())) continue;
				File[] files = mulityPartrequest.getFiles(fieldName);
				// Any non-null file for this attribute counts as a change, without looking at the
				// values.
				for (int i = 0; i < files.length; i++) {
					if(files[i]!=null){
						return true;
					}
				}
			}
		}
		String oldValue=(String)dbValue.getValue();
		String newValue=(String)av.getValue();

		boolean oldEmpty=StringUtil.isNullOrBlank(oldValue);
		boolean newEmpty=StringUtil.isNullOrBlank(newValue);
		// Both blank means no change and exactly one blank means a change; only when both hold ids
		// is the result the negation of compareArray on the split lists.
		if(oldEmpty&&newEmpty){
			return false;
		}
		if((oldEmpty&&!newEmpty)||(!oldEmpty&&newEmpty)){
			return true;
		}

		return !dataType.compareArray(oldValue.split(","), newValue.split(","));
	}

	/**
	 * 把字符串中以逗号分隔的数据转换成数组
	 * 附件数据类型用
	 * @param value Object 要分隔的字符串
	 */
	public static String[] parseValue2StringArray(Object value)
	{
		// Null, a blank string or an unsupported type all give null, so callers test for null
		// rather than an empty array; a String[] is returned as is.
		if(value==null) return null;
		String[] stringArray;
		if(value instanceof String){
			String strValue=(String)value;
			if(StringUtil.isBlank(strValue)) return null;
			stringArray=((String) value).split(",");
		}else if(value instanceof String[]){
			stringArray=(String[])value;
		}else{
			log.error("附件数据类型解析附件真实值出错：请确认属性值为字符串或者字串数组！");
			return null;
		}
		return stringArray;
	}

	/**
	 * 把数组以参数指定的分隔符连接成字符串。
	 * @param strArray String[] 需要连接的数组
	 * @param separator String 分隔符
	 */
	public static String convertStringArray2String(String[] strArray,String separator){
		// Each element is followed by the separator and the last character is cut off, which
		// assumes a one-character separator; e.g. {"1","2"} with "," gives "1,2", and an empty
		// array gives null.
		if(strArray==null) return null;
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<strArray.length;i++){
			sb.append(strArray[i]).append(separator);
		}
		if(sb.length()==0) return null;
		return sb.substring(0, sb.length()-1);
	}

	/**
	 * Diff newIds with oldIds,return ids in newIds but not in oldIds,in oldIds but not in newIds
	 * as map&lt;toDelete,StringBuffer&gt; &lt;toAdd,StringBuffer&gt;
	 */
	public static Map<String,StringBuffer> compareAttachFileIds(String newIds,String oldIds){
		Map<String,StringBuffer> resultMap=new HashMap<String,StringBuffer>();
		resultMap.put("toDelete", new StringBuffer());
		resultMap.put("toAdd", new StringBuffer());
		// Blank cases are handled first: if only one side is blank, that other whole string goes
		// unchanged under one key.
		boolean newIdsEmpty=StringUtil.isNullOrBlank(newIds);
		boolean oldIdsEmpty=StringUtil.isNullOrBlank(oldIds);
		if(newIdsEmpty&&oldIdsEmpty){
			return resultMap;
		}
		if(newIdsEmpty&&!oldIdsEmpty){
			resultMap.get("toDelete").append(oldIds);
			return resultMap;
		}
		if(!newIdsEmpty&&oldIdsEmpty){
			resultMap.get("toAdd").append(newIds);
			return resultMap;
		}
		String[] newArray=newIds.split(",");
		String[] oldArray=oldIds.split(",");
		// Membership is tested with String.contains on the whole other string; e.g. new "1,3" and
		// old "1,2" give toAdd "3" and toDelete "2".
		for(int i=0;i<newArray.length;i++){
			if(!oldIds.contains(newArray[i])){
				resultMap.get("toAdd").append(newArray[i]).append(",");
				continue;
			}
		}
		for(int i=0;i<oldArray.length;i++){
			if(!newIds.contains(oldArray[i])){
				resultMap.get("toDelete").append(oldArray[i]).append(",");
				continue;
			}
		}
		// Removes the trailing comma the loops leave behind.
		if(resultMap.get("toDelete").length()>0){
			resultMap.get("toDelete").deleteCharAt(resultMap.get("toDelete").length()-1);
		}
		if(resultMap.get("toAdd").length()>0){
			resultMap.get("toAdd").deleteCharAt(resultMap.get("toAdd").length()-1);
		}
		return resultMap;
	}

	/**
	 * delete AttachFile in file disk.return the number of the file to delete,
	 * wether you delete a instance of some different type,steps:get all of
	 * value of attachFile field in this instance;assemble those values and put
	 * it into values(StringBuffer) separated with "," ;if values has some
	 * element ;split values with "," into the String[] arrays;finally call
	 * deletefile to delete them config
	 * 
	 * attribute in this instance. at last, return the number of the file to
	 * delete.
	 * 
	 * @param inst Instance
	 */
	public static int deleteAttachFileByInst(Instance inst) {
		// Ids from every attachment or image attribute are gathered into one comma list and
		// deleted in a single call; e.g. values "1,2" and "3" give "1,2,3," before trimming, so
		// the count is 3.
		int attachFileCount = 0;
		StringBuffer values = new StringBuffer();
		List<AttributeValue> attributeValueList = inst.getAttributeValues();
		for (AttributeValue av : attributeValueList) {
			DataType dataType = av.getAttribute().getDataType();
			if (dataType != null) {
				if ((dataType instanceof AttachFileDataType)||(dataType instanceof ImageDataType)) {
					String value =(String) av.getValue();
					if (value != null && !"".equals(value)) {
						values.append(value).append(',');
					}
				}
			}
		}
		if (values.length() > 0) {
			String[] attachFileIds = values.substring(0, values.length() - 1)
					.split(",");
			attachFileCount = attachFileIds.length;
			AttachedFileFacadeImpl.getInstance().deleteFile(
					values.substring(0, values.length() - 1).split(","));
		}
		return attachFileCount;
	}

	/**
	 * delete AttachFile in file disk and return the number of AttachFile
	 * 
	 * @param attrId 属性ID
	 */
	public static int deleteAttachFileByAttrId(String attrId) {
		// Files are found by scanning instances across the attribute's template tree, not by a
		// direct lookup.
		final Attribute attr = CoreDBFactory.getInstance().getTempletFacade().loadAttribute(attrId);
		final Templet templet = attr.getTemplet();
		// Holds the running count as text because the anonymous visitor can only capture final
		// locals; the buffer itself is mutated.
		final StringBuffer countFils = new StringBuffer();
		Util.visitTemplate(templet, false, new Util.TemplateVisitor() {
			@Override
			public void visit(Templet tpl) {
				if ("Object".equalsIgnoreCase(templet.getCode()))
					return;
				Instance inst = tpl.createInstance();
				int pageSize = 200;
				InstanceFacade instanceFacade=CoreDBFactory.getInstance().getInstanceFacade();
				boolean isReal = false;
				// Each template is scanned in two passes, first through queryInstance and then
				// through selectRealInstance, 200 instances per page.
				while (true) {
					int page = 0;
					while (true) {
						PageInfoWrapper pageInfoWraper = new PageInfoWrapper(page,pageSize);
						List<Instance> instanceList =  (isReal ? instanceFacade
								.selectRealInstance(inst, pageInfoWraper, false):
							instanceFacade.queryInstance(inst, pageInfoWraper));
						for (Instance tempInst : instanceList) {
							String fileIds = (String) tempInst
									.getAttributeValue(attr.getCode()).getValue();
							if (StringUtil.isNullOrBlank(fileIds))
								continue;
							String[] fileIdArray = fileIds.split(",");
							// Adds this instance's id count to the total kept in countFils.
							int oldValue = Integer.parseInt(countFils.toString());
							countFils.delete(0, countFils.length());
							countFils.append(oldValue + fileIdArray.length);
							AttachedFileFacadeImpl.getInstance().deleteFile(
									fileIds.split(","));
						}
						// A short page ends a pass: the first toggle sets isReal to true and
						// breaks to restart at page 0 for real instances; the second sets it back
						// to false and returns from visit.
						if (instanceList.size() < pageSize) {
							if (!(isReal = !isReal))
								return;
							else
								break;
						}
						page++;

					}
				}
			}
		}, null);

		return Integer.parseInt(countFils.toString());
	}
}
