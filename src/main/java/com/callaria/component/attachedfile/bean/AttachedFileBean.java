/*
 * Mutable holder for one attachment: the upload code sets the id, name, type and path before
 * insertion, and the web lookup later adds the access URL.
 */
package com.callaria.component.attachedfile.bean;

/**
 * 附件：上传的文件名、类型，存储位置，以及供页面访问的地址。
 */
public class AttachedFileBean {
	/**
	 * Random UUID text assigned at upload; it also forms the stored file name.
	 */
	private String id;
	/**
	 * 上传时的文件名
	 */
	private String fileName;
	/**
	 * 上传时的内容类型，如image/png
	 */
	private String fileType;
	/**
	 * 文件在附件目录中的相对路径
	 */
	private String filePath;
	/**
	 * 文件内容的访问地址，由getFiles4Web根据应用上下文地址设置
	 */
	private String fileContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}
}
