/*
 * Holds the outcome of one upgrade operation on a model unit: the operation name, the unit, a
 * success flag and a message. toString renders these as a single Chinese status line.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.model.unit.ModelUnit;

public class ModelUnitUpgradeInfo {
	private String operationName;
	private ModelUnit modelUnit;
	private boolean success;
	private String message;

	/**
	 * 获取modelunit操作的名字，如create、update、delete
	 */
	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public ModelUnit getModelUnit() {
		return modelUnit;
	}

	public void setModelUnit(ModelUnit modelUnit) {
		this.modelUnit = modelUnit;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The line is operation label, then unit, then the success or failure word; on failure it
		// adds the message, or a fixed unknown-error text when the message is null or empty. For
		// example, delete with success false and a null message gives 删除, the unit, 失败。 and 未知错误！.
		sb.append(translateOperationName(operationName)).append(modelUnit).append(success ? "成功。" : "失败。");
		if (!success) {
			if (message != null && !"".equals(message)) {
				sb.append("错误原因：").append(message);
			} else {
				sb.append("未知错误！");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Names other than create, delete and update map to an empty label, so the line starts
	 * directly with the unit.
	 */
	private String translateOperationName(String operationName) {
		if("create".equals(operationName)) {
			return "创建";
		} else if("delete".equals(operationName)) {
			return "删除";
		} else if("update".equals(operationName)) {
			return "更新";
		} else {
			return "";
		}
	}
}
