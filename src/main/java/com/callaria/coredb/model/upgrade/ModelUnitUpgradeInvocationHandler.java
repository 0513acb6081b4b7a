/*
 * Wraps a ModelUnitUpgradeHandler as a dynamic-proxy InvocationHandler. Each proxied call is
 * forwarded to the handler, and the outcome is added to the current thread's ModelUpgradeInfo.
 * That record holds the method name, the first argument as the model unit, a success flag and any
 * failure message. Exceptions from the handler are logged and swallowed, so a failed call returns
 * null instead of throwing.
 */
package com.callaria.coredb.model.upgrade;

import com.callaria.coredb.model.unit.ModelUnit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelUnitUpgradeInvocationHandler implements InvocationHandler {

    private ModelUnitUpgradeHandler handler;
    private static final transient Log logger = LogFactory.getLog(ModelUnitUpgradeInvocationHandler.class);

    public ModelUnitUpgradeInvocationHandler(ModelUnitUpgradeHandler handler) {
        this.handler = handler;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ModelUnitUpgradeInfo modelUnitUpgradeInfo = new ModelUnitUpgradeInfo();
        modelUnitUpgradeInfo.setOperationName(method.getName());
        // A call with no arguments, such as commit(), passes null args, so it is recorded with a
        // null unit.
        ModelUnit unit = args == null ? null : (ModelUnit)args[0];
        modelUnitUpgradeInfo.setModelUnit(unit);
        modelUnitUpgradeInfo.setSuccess(true);
        Object result = null;
        try {
            result = method.invoke(handler, args);
        } catch (Throwable e) {
            Throwable ex = e;
            if(ex instanceof InvocationTargetException) {
                // Reflection wraps the handler's own exception, so it is unwrapped here to record
                // the real message.
                ex = ((InvocationTargetException)ex).getTargetException();
            }
            modelUnitUpgradeInfo.setMessage(ex.getMessage());
            logger.warn("执行升级" + unit +"任务时捕获到异常：", ex);
            modelUnitUpgradeInfo.setSuccess(false);
        }
        // A ModelUpgradeInfo must already be set on this thread through
        // setThreadLocalModelUpgradeInfo, or this line throws NullPointerException.
        ModelUpgradeInfo.getThreadLocalModelUpgradeInfo().addModelUnitUpgradeInfo(modelUnitUpgradeInfo);
        return result;
    }
}
