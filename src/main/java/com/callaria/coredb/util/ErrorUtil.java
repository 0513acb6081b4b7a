/*
 * Converts any Throwable into a CMDBException for the caller to throw, logging it at a level
 * chosen by its kind.
 */
package com.callaria.coredb.util;

import com.callaria.cmdb.api.error.CMDBException;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;

import java.sql.SQLException;

import org.apache.commons.logging.Log;

public class ErrorUtil {
	public static final int ERROR_LEVEL_NORMAL = 0;
	public static final int ERROR_LEVEL_WARN = 1;
	public static final int ERROR_LEVEL_CRITICAL = 2;

	/**
	 * ObjectNotFoundException is copied and logged at debug with its stack. Any other
	 * CMDBException, and a SQLException found directly or as the immediate cause, becomes an
	 * EnvironmentException logged as a warning message, with the original only at debug. Anything
	 * else is treated as critical and warned with its stack. Only the first cause is inspected, so
	 * a SQLException nested deeper counts as unknown.
	 */
	public static CMDBException processThrowable(Throwable err, Log logger) {
		int errorLevel = ERROR_LEVEL_WARN;
		CMDBException throwError;
		if (err instanceof ObjectNotFoundException) {
			errorLevel = ERROR_LEVEL_NORMAL;
			ObjectNotFoundException e = (ObjectNotFoundException)err;
			throwError = new ObjectNotFoundException(e.getType(), e.getSymbol(), e.getMessage());
		} else if (err instanceof CMDBException) {
			throwError = new EnvironmentException(err.getMessage());
		} else if (err instanceof SQLException) {
			throwError = new EnvironmentException("数据库访问错误：" + err.getMessage());
		} else if (err.getCause() != null && err.getCause() instanceof SQLException) {
			throwError = new EnvironmentException("数据库访问错误：" + err.getCause().getMessage());
		} else {
			errorLevel = ERROR_LEVEL_CRITICAL;
			throwError = new EnvironmentException("未知错误：" + err.getMessage());
		}
		
		switch (errorLevel) {
			case ERROR_LEVEL_NORMAL:
				logger.debug(throwError.getMessage(), err);
				break;
			case ERROR_LEVEL_WARN:
				logger.warn(throwError.getMessage());
				logger.debug(err);
				break;
			case ERROR_LEVEL_CRITICAL:
			default:
				logger.warn(throwError.getMessage(), err);
		}

		return throwError;
	}
}
