/*
 * Turns any exception from the service into a CMDBException and logs it at a level chosen by its
 * kind. It is used as Spring throws advice, where afterThrowing rethrows the converted error, and
 * is also called directly by addTemplate's rollback. SQL errors become EnvironmentException with a
 * database message. For CMDBExceptions, a cause chain holding foreign exception types is cut off.
 */
package com.callaria.cmdb.impl.service;

import com.callaria.cmdb.api.error.CMDBException;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.error.ObjectNotFoundException;

import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.ThrowsAdvice;

public class ServiceExceptionHandler implements ThrowsAdvice {

	private static final Log logger = LogFactory
			.getLog(ServiceExceptionHandler.class);

	/**
	 * These levels only choose how processError logs; they do not change the returned exception.
	 */
	private static final int ERROR_LEVEL_NORMAL = 0;
	private static final int ERROR_LEVEL_WARN = 1;
	private static final int ERROR_LEVEL_CRITICAL = 2;

	public static CMDBException processError(Throwable err) {
		// ObjectNotFoundException is logged only at debug level. Other CMDBExceptions and SQL
		// errors log the message as a warning and the stack only at debug level. Unknown errors
		// log a warning with the full stack. The replacement exceptions copy the original stack
		// trace but do not keep the original as their cause.
		int errorLevel = ERROR_LEVEL_WARN;
		CMDBException throwError;
		if (err instanceof ObjectNotFoundException) {
			errorLevel = ERROR_LEVEL_NORMAL;
			throwError = getNoThirdError(((CMDBException) err));
		} else if (err instanceof CMDBException) {
			throwError = getNoThirdError(((CMDBException) err));
		} else if (err instanceof SQLException) {
			throwError = new EnvironmentException("数据库访问错误："	+ err.getMessage());
			throwError.setStackTrace(err.getStackTrace());
		} else if (err.getCause() != null
				&& err.getCause() instanceof SQLException) {
			throwError = new EnvironmentException("数据库访问错误："
					+ err.getCause().getMessage());
			throwError.setStackTrace(err.getStackTrace());
		} else {
			errorLevel = ERROR_LEVEL_CRITICAL;
			throwError = new EnvironmentException("未知错误：" + err.getMessage());
			throwError.setStackTrace(err.getStackTrace());
		}
		switch (errorLevel) {
		case ERROR_LEVEL_NORMAL:
			if (logger.isDebugEnabled())
				logger.debug(throwError.getMessage(), err);
			break;
		case ERROR_LEVEL_WARN:
			logger.warn(throwError.getMessage());
			logger.debug("堆栈：", err);
			break;
		case ERROR_LEVEL_CRITICAL:
			logger.warn(throwError.getMessage(), err);
			break;

		}
		return throwError;
	}

	public void afterThrowing(Method method, Object[] args, Object target,
			Throwable err) throws Throwable {
		throw processError(err);
	}

	/**
	 * Walks the cause chain and clears the whole chain if any link is neither a CMDBException nor
	 * a java.lang class. The same object is always returned. Because of the return inside finally,
	 * any exception raised while walking the chain is discarded.
	 */
	@SuppressWarnings("finally")
	private static CMDBException getNoThirdError(CMDBException err) {
		boolean hasThirdException = false;
		try {
			Throwable next = err.getCause();
			while (next != null) {
				if (!isThirdError(next)) {
					hasThirdException = true;
					break;
				}
				next = next.getCause();
			}
		} finally {
			if (hasThirdException) {
				err.setCause(null);
				return err;
			} else {
				return err;
			}
		}

	}

	/**
	 * Returns true for CMDBExceptions and java.lang types; for example,
	 * java.lang.IllegalStateException gives true, while java.sql.SQLException gives false and so
	 * makes getNoThirdError drop the chain.
	 */
	private static boolean isThirdError(Throwable err) {
		if (!(err instanceof CMDBException)
				&& !err.getClass().getName().startsWith("java.lang."))
			return false;
		return true;
	}

}
