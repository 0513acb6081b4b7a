/*
 * Handles uploaded attachments through one process-wide instance. Uploads are copied into the
 * attachment directory and recorded through the injected DAO. Web lookups turn stored records into
 * URLs under the application context, and deletion removes the files before the records. The DAO
 * must be set before any instance method is used. A static helper answers over a plain JDBC
 * connection whether any id in a comma-separated list has a file name containing given text.
 */
package com.callaria.component.attachedfile;

import com.callaria.common.util.UUID;
import com.callaria.component.attachedfile.bean.AttachedFileBean;
import com.callaria.component.attachedfile.dao.AttachedFileDao;
import com.callaria.coredb.CoreDBConfig;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

/**
 * 附件的上传、查询与删除。文件存放在附件目录（conf/system.properties的coredb.attachfile.dir，
 * 缺省为${user.dir}/attachfiles）中，以附件id加原扩展名命名；附件记录存放在表ITIL_ATTACHEDFILE中。
 */
public class AttachedFileFacadeImpl {
	private static final transient Log logger = LogFactory.getLog(AttachedFileFacadeImpl.class);

	/**
	 * 上传字段名的前缀，其后为属性id
	 */
	public static final String UPLOAD_FIELD_PREFIX = "__up_";

	/**
	 * 附件目录在应用中的访问路径
	 */
	public static final String WEB_PATH = "/attachfiles/";

	/**
	 * Eager singleton with a private constructor, so the DAO can only arrive through
	 * setAttachedFileDao.
	 */
	private static final AttachedFileFacadeImpl instance = new AttachedFileFacadeImpl();

	public static AttachedFileFacadeImpl getInstance() {
		return instance;
	}

	private AttachedFileFacadeImpl() {
	}

	private AttachedFileDao attachedFileDao;

	public void setAttachedFileDao(AttachedFileDao attachedFileDao) {
		this.attachedFileDao = attachedFileDao;
	}

	/**
	 * Read from configuration on each call rather than held here; falls back to an attachfiles
	 * folder under the user directory.
	 */
	private File getAttachFileDir() {
		return new File(CoreDBConfig.getInstance().getString("coredb.attachfile.dir",
				CoreDBConfig.getUserDir() + "/attachfiles"));
	}

	/**
	 * 保存请求中名为__up_&lt;属性id&gt;的上传文件
	 * 
	 * @return 属性id到新附件id的映射
	 */
	public Map<String, String[]> uploadFileInWebWork(MultiPartRequestWrapper request) throws IOException {
		// Keys are attribute ids with the __up_ prefix removed; a field that stores no file gets
		// no entry.
		Map<String, String[]> result = new HashMap<String, String[]>();
		File dir = getAttachFileDir();
		// Collects every file copied during this call, across all fields, so a failure can remove
		// all of them.
		List<File> stored = new ArrayList<File>();
		try {
			for (Enumeration<String> names = request.getFileParameterNames(); names.hasMoreElements();) {
				String fieldName = names.nextElement();
				if (!fieldName.startsWith(UPLOAD_FIELD_PREFIX))
					continue;
				File[] files = request.getFiles(fieldName);
				if (files == null)
					continue;
				String[] fileNames = request.getFileNames(fieldName);
				String[] contentTypes = request.getContentTypes(fieldName);
				List<String> ids = new ArrayList<String>();
				// Indexes into fileNames and contentTypes follow the files array; when those
				// arrays are missing or shorter, the temporary file's own name is used and the
				// type stays null.
				for (int i = 0; i < files.length; i++) {
					if (files[i] == null)
						continue;
					AttachedFileBean file = new AttachedFileBean();
					file.setId(UUID.getUUID());
					// FilenameUtils.getName drops any directory part sent with the name, e.g.
					// "C:\docs\a.pdf" becomes "a.pdf".
					file.setFileName(fileNames != null && i < fileNames.length ? FilenameUtils.getName(fileNames[i]) : files[i]
							.getName());
					file.setFileType(contentTypes != null && i < contentTypes.length ? contentTypes[i] : null);
					String ext = FilenameUtils.getExtension(file.getFileName());
					// The stored name is the new id plus the original extension, e.g. id abc and
					// a.pdf give abc.pdf; a name without an extension is stored as the bare id.
					file.setFilePath(StringUtils.isEmpty(ext) ? file.getId() : file.getId() + "." + ext);
					File target = new File(dir, file.getFilePath());
					// The copy comes before the insert, and the target is recorded right after it,
					// so a failing insert still leaves the copied file on the cleanup list.
					FileUtils.copyFile(files[i], target);
					stored.add(target);
					attachedFileDao.insertFile(file);
					ids.add(file.getId());
				}
				if (!ids.isEmpty())
					result.put(fieldName.substring(UPLOAD_FIELD_PREFIX.length()), ids.toArray(new String[ids.size()]));
			}
		} catch (IOException e) {
			for (File f : stored)
				FileUtils.deleteQuietly(f);
			throw e;
		} catch (RuntimeException e) {
			for (File f : stored)
				FileUtils.deleteQuietly(f);
			throw e;
		}
		return result;
	}

	/**
	 * 加载附件，并以应用上下文地址设置其访问地址（fileContent）
	 * 
	 * @return 可修改的列表，找不到的id被忽略
	 */
	public List<AttachedFileBean> getFiles4Web(String[] fileIds, String contextUrl) {
		// Ids are trimmed and de-duplicated first; an empty list returns early without calling the
		// DAO.
		List<String> ids = toIdList(fileIds);
		if (ids.isEmpty())
			return new ArrayList<AttachedFileBean>();
		// Copied into a new ArrayList, so the returned list is modifiable whatever list the DAO
		// returns.
		List<AttachedFileBean> files = new ArrayList<AttachedFileBean>(attachedFileDao.getFilesByIds(ids));
		// The context URL loses one trailing slash before WEB_PATH is added, e.g. "/app/" and
		// "/app" both give "/app/attachfiles/", and null gives "/attachfiles/".
		String base = StringUtils.removeEnd(StringUtils.defaultString(contextUrl), "/") + WEB_PATH;
		for (AttachedFileBean file : files)
			file.setFileContent(base + file.getFilePath());
		return files;
	}

	/**
	 * 删除附件记录及其文件
	 */
	public void deleteFile(String[] fileIds) {
		List<String> ids = toIdList(fileIds);
		if (ids.isEmpty())
			return;
		File dir = getAttachFileDir();
		// Files are located from the stored records before those records are deleted, because only
		// the record knows the path; a missing file is skipped, and a failed delete is only
		// logged.
		for (AttachedFileBean file : attachedFileDao.getFilesByIds(ids)) {
			File f = new File(dir, file.getFilePath());
			if (f.exists() && !f.delete())
				logger.warn("无法删除附件文件：" + f.getAbsolutePath());
		}
		// Records are removed even when some of their files could not be deleted.
		attachedFileDao.deleteFilesByIds(ids);
	}

	/**
	 * Trims each id, drops blank ones and keeps only the first occurrence; e.g. {" a", "a", "",
	 * null, "b"} gives [a, b].
	 */
	private static List<String> toIdList(String[] fileIds) {
		List<String> ids = new ArrayList<String>();
		if (fileIds != null) {
			for (String id : fileIds) {
				if (StringUtils.isNotBlank(id) && !ids.contains(id.trim()))
					ids.add(id.trim());
			}
		}
		return ids;
	}

	/**
	 * 数据库函数searchAttachFile(附件属性列, 文件名)的实现：以逗号分隔的附件中有文件名包含该文字的，返回1，否则返回0。
	 */
	public static int searchAttachFile(Connection conn, String fileIds, String fileName) throws SQLException {
		// A null or blank column value yields no ids, so the method returns 0 without touching the
		// database; a null file name does the same.
		List<String> ids = toIdList(fileIds == null ? null : fileIds.split(","));
		if (ids.isEmpty() || fileName == null)
			return 0;
		// One placeholder per distinct id; for ids [x, y] the text ends "ID IN (?,?)", the name
		// pattern binds to parameter 1 and the ids bind to 2 and 3.
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ITIL_ATTACHEDFILE WHERE FILE_NAME LIKE ? AND ID IN (");
		for (int i = 0; i < ids.size(); i++)
			sql.append(i == 0 ? "?" : ",?");
		sql.append(")");
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		try {
			// The name is wrapped in % for a contains match; any % or _ inside it keeps its LIKE
			// meaning.
			ps.setString(1, "%" + fileName + "%");
			for (int i = 0; i < ids.size(); i++)
				ps.setString(i + 2, ids.get(i));
			ResultSet rs = ps.executeQuery();
			// Any count above zero maps to 1, giving the database function a 0/1 result; closing
			// the statement in finally also closes this result set, as JDBC requires.
			return rs.next() && rs.getInt(1) > 0 ? 1 : 0;
		} finally {
			ps.close();
		}
	}
}
