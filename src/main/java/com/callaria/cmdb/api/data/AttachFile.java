/*
 * Holds one attachment as a serializable bean with an id, a file name, a file type and the file
 * content, all as strings filled in through setters after the no-argument constructor.
 */
package com.callaria.cmdb.api.data;

import java.io.Serializable;

/**
 * 附件数据，附件类型属性的完整值。
 */
public class AttachFile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 附件ID。
	 */
	private String id;

	/**
	 * 文件名。
	 */
	private String fileName;

	/**
	 * 文件类型。
	 */
	private String fileType;

	/**
	 * 文件内容。
	 */
	private String fileContent;

	public AttachFile() {
	}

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

	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	@Override
	public String toString() {
		// The content is left out, so printing an attachment shows only its id, name and type.
		return String.format("附件[id: %s fileName: %s fileType: %s]", id, fileName, fileType);
	}
}
