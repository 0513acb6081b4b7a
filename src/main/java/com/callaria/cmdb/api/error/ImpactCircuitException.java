/*
 * Exception for an impact cycle among instances: it keeps the ids forming the loop, and the
 * one-argument constructor builds its message from them through createMessage.
 */
package com.callaria.cmdb.api.error;

/**
 * 影响环路的异常。
 * 
 */
public class ImpactCircuitException extends CMDBException {
	private static final long serialVersionUID = 1L;
	private String[] instanceIds;

	public ImpactCircuitException(String[] instanceIds) {
		this(createMessage(instanceIds), instanceIds, null);
	}

	public static String createMessage(String[] instanceIds) {
		// Ids are joined with " -> " inside brackets after a fixed prefix, so {"a","b","a"} yields
		// "...[a -> b -> a]"; an empty array gives empty brackets.
		final StringBuffer message = new StringBuffer();
		message.append("模型中存在影响环路[");
		for (int i = 0; i < instanceIds.length; i++) {
			if (i > 0)
				message.append(" -> ");
			message.append(instanceIds[i]);
		}
		message.append("]");
		return message.toString();
	}
	public ImpactCircuitException(String message, String[] instanceIds) {
		this(message, instanceIds, null);
	}

	public ImpactCircuitException(String message, String[] instanceIds, Throwable cause) {
		super(message, cause);
		this.instanceIds = instanceIds;
	}

	public String[] getInstanceIds() {
		return instanceIds;
	}

}
