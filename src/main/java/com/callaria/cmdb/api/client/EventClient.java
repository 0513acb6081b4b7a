package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.error.CMDBException;
import com.callaria.cmdb.api.error.EnvironmentException;
import com.callaria.cmdb.api.event.Event;
import com.callaria.cmdb.api.util.ObjectSerializerFactory;
import com.callaria.coredb.CoreDBConfig;
import com.callaria.mq.client.FailoverConnection;
import com.callaria.mq.client.FailoverTopicSubscriber;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.TopicSubscriber;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 事件客户端。用于订阅消息服务中的事件，并调用相应的处理程序。处理程序可以由客户端自行进行注册。
 * </p>
 *
 */
public abstract class EventClient {
    /**
     * <p>
     * 配置库服务连接服务地址默认IP属性值。
     * </p>
     */
    public static final String SERVICE_IP_DEFAULT = CoreDBConfig.getInstance().getString("mq.ip", "127.0.0.1");
    /**
     * <p>
     * 配置库服务连接服务地址默认端口属性值。
     * </p>
     */
    public static final int SERVICE_PORT_DEFAULT = CoreDBConfig.getInstance().getInteger("mq.port", 9105);

    private static final Log logger = LogFactory.getLog(EventClient.class);
    /**
     * 消息监听器注册表，事件类型：监听器集合
     */
    private Map<Class<?>, Set<EventListener>> registry = new ConcurrentHashMap<Class<?>, Set<EventListener>>();
    private String serviceIp = SERVICE_IP_DEFAULT;
    private int servicePort = SERVICE_PORT_DEFAULT;
    /**
     * Non-null exactly while the client counts as running; isRunning checks nothing else.
     */
    private FailoverConnection connection;
    /**
     * All subscribers created so far, grown by setupSubscriber and cleared by shutdown; null
     * before the first creation.
     */
    private FailoverTopicSubscriber[] subscribers;
    private String clientId;
    /**
     * One listener instance shared by every subscriber, so all topics dispatch through the same
     * registry.
     */
    private MQMessageListener mqListener = new MQMessageListener();

    /**
     * <p>
     * 构造一个事件客户端。
     * </p>
     *
     * @param clientId
     *            客户端id
     */
    public EventClient(String clientId) {
        this.clientId = clientId;
    }

    /**
     * <p>
     * 构造一个事件客户端。
     * </p>
     *
     * @param clientId
     *            客户端id
     * @param serviceIp
     *            消息中间服务地址
     * @param servicePort
     *            消息中间服务端口地址
     */
    public EventClient(String clientId, String serviceIp, int servicePort) {
        super();
        this.clientId = clientId;
        this.serviceIp = serviceIp;
        this.servicePort = servicePort;
    }

    /**
     * <p>
     * 返回客户端id。
     * </p>
     *
     * @return 客户端id
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * <p>
     * 设置客户端id。
     * </p>
     *
     * @param clientId
     *            客户端id
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * <p>
     * 获取配置库服务连接服务地址IP属性值。
     * </p>
     *
     * @return 服务地址IP
     */
    public String getServiceIp() {
        return this.serviceIp;
    }

    /**
     * <p>
     * 设置配置库服务连接服务地址IP属性值。
     * </p>
     *
     * @param serviceIp
     *            服务地址IP
     */
    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    /**
     * <p>
     * 获取配置库服务连接服务地址端口属性值。
     * </p>
     *
     * @return 服务端口
     */
    public int getServicePort() {
        return this.servicePort;
    }

    /**
     * <p>
     * 设置配置库服务连接服务地址端口属性值。
     * </p>
     *
     * @param servicePort
     *            服务端口
     */
    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    /**
     * <p>
     * 启动客户端。
     * </p>
     */
    public void startup() {
        if (this.isRunning())
            throw new IllegalStateException(String.format("事件客户端已启动，无法再次启动"));

        String url = String.format("tcp://%s:%d", this.serviceIp, this.servicePort);
        try {
            // The connection is assigned before connect, so isRunning is already true when
            // setupSubscriber runs and that method does not return early.
            this.connection = new FailoverConnection(url, this.clientId);
            this.connection.connect();
            this.setupSubscriber();
        } catch (CMDBException ex) {
            // CMDBExceptions pass through unchanged. Anything else is wrapped as an
            // EnvironmentException. Either way the client is left stopped.
            this.closeFailedConnection();
            throw ex;
        } catch (Exception ex) {
            this.closeFailedConnection();
            throw new EnvironmentException(String.format("开启事件客户端失败，错误：%s", ex), ex);
        }
    }

    /**
     * Close errors are only logged at debug, so the caller sees the exception that caused the
     * failure; the field is cleared afterwards so isRunning reports false.
     */
    private void closeFailedConnection() {
        try {
            this.connection.close();
        } catch (JMSException ex) {
            logger.debug("关闭连接出错：", ex);
        }
        this.connection = null;
    }

    /**
     * Does nothing before startup. Called from both startup and addListener, so each call after
     * startup asks the subclass for subscribers again and adds the new ones to the stored array.
     */
    private void setupSubscriber() {
        if (!this.isRunning())
            return;
        try {
            FailoverTopicSubscriber[] created = this.createSubscriber();
            if (created != null) {
                for (TopicSubscriber subscriber : created)
                    subscriber.setMessageListener(this.mqListener);
                // With a null stored array, commons-lang addAll returns a copy of the new one;
                // otherwise it appends, keeping earlier subscribers listed for shutdown.
                this.subscribers = (FailoverTopicSubscriber[]) ArrayUtils.addAll(this.subscribers, created);
            }
        } catch (Exception ex) {
            throw new EnvironmentException(String.format("注册事件订阅器失败，错误：%s", ex), ex);
        }
    }

    /**
     * Gives createSubscriber implementations the connection opened by startup.
     */
    protected FailoverConnection getConnection() {
        return this.connection;
    }

    /**
     * Called on each setupSubscriber pass while running; returning null adds nothing, and any
     * exception is wrapped in EnvironmentException.
     */
    protected abstract FailoverTopicSubscriber[] createSubscriber() throws JMSException;

    /**
     * <p>
     * 返回客户端是否已经启动。
     * </p>
     *
     * @return 已启动时返回true
     */
    public boolean isRunning() {
        if (this.connection != null)
            return true;
        return false;
    }

    /**
     * <p>
     * 关闭客户端。
     * </p>
     */
    public void shutdown() {
        // Subscribers are closed before the connection that carries them.
        if (!this.isRunning())
            throw new IllegalStateException(String.format("事件客户端已关闭，无法再次关闭"));

        try {
            if (this.subscribers != null) {
                for (TopicSubscriber subscriber : this.subscribers)
                    subscriber.close();
                this.subscribers = null;
            }

            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception ex) {
            // If a close throws, the connection field may still be set, so the client keeps
            // reporting running and shutdown can be called again.
            throw new EnvironmentException(String.format("关闭事件客户端失败，错误：%s", ex), ex);
        }
    }

    /**
     * <p>
     * 添加消息监听器。在注册时使用监听器的引用作唯一标识。
     * </p>
     *
     * @param eventClass
     *            事件类型
     * @param listener
     *            消息监听器
     */
    public void addListener(Class<?> eventClass, EventListener listener) {
        // Listeners are kept per exact event class and held in a set, so adding the same
        // listener twice has no effect. The message thread may be dispatching meanwhile.
        Set<EventListener> listeners = this.registry.get(eventClass);
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<EventListener>();
            this.registry.put(eventClass, listeners);
        }
        listeners.add(listener);
        // Before startup this returns at once and startup creates the subscribers later. After
        // startup every call, even for a class already registered, asks the subclass for
        // subscribers again.
        this.setupSubscriber();
        logger.debug(String.format("消息监听器注册完成：%s监听[%s]类型事件", listener, eventClass.getSimpleName()));
    }

    /**
     * <p>
     * 取消消息监听器。在取消时使用监听器的引用作唯一标识。
     * </p>
     *
     * @param listener
     *            消息监听器
     */
    public void removeListener(EventListener listener) {
        // Removes the listener from every event class it was registered under. Emptied sets stay
        // in the registry, so containsListener keeps returning true for those classes.
        for (Map.Entry<Class<?>, Set<EventListener>> entry : this.registry.entrySet()) {
            entry.getValue().remove(listener);
        }
        logger.debug(String.format("消息监听器取消注册：%s监听器", listener));
    }

    private class MQMessageListener implements MessageListener {

        @Override
        public void onMessage(Message msg) {
            if (logger.isDebugEnabled())
                logger.debug(String.format("[%s]接收到消息：%s", clientId, msg));

            if (msg instanceof TextMessage) {
                TextMessage txtMsg = (TextMessage) msg;
                Event event;
                try {
                    // Null or non-Event results throw IllegalArgumentException, which the
                    // JMSException handler below does not catch, so such messages end onMessage
                    // with that exception instead of a logged warning.
                    Object object = ObjectSerializerFactory.getDefault().readObject(txtMsg.getText());
                    if (object == null)
                        throw new IllegalArgumentException("解析到null对象");
                    if (!(object instanceof Event))
                        throw new IllegalArgumentException(String.format("解析到非Event对象%s", object));

                    event = (Event) object;
                } catch (JMSException ex) {
                    logger.warn(String.format("解析监听消息失败，无法从文本解析到事件对象，错误：%s", ex));
                    logger.debug("堆栈：", ex);
                    return;
                }
                for (Map.Entry<Class<?>, Set<EventListener>> entry : EventClient.this.registry.entrySet()) {
                    // Exact class match: a listener registered for a supertype does not receive
                    // instances of a subclass, because only keys equal to the event's runtime
                    // class are dispatched.
                    if (!entry.getKey().equals(event.getClass()))
                        continue;
                    for (EventListener listener : entry.getValue()) {
                        try {
                            // Each listener's failure is logged and the loop continues, so one
                            // failing handler does not stop the others from seeing the event.
                            listener.handle(event);
                        } catch (Exception ex) {
                            logger.warn(String.format("处理监测消息失败，在%s处理%s时发生错误：%s", listener, msg, ex));
                            logger.debug("堆栈：", ex);
                        }
                    }
                }

            } else
                logger.warn(String.format("解析监听消息失败，错误：消息[%s]不是一个TextMessage", msg));
        }
    }

    public boolean containsListener(Class<?> eventClass) {
        // Compares keys with equals, so it answers whether a set was ever created for that exact
        // class, not whether any listener remains in it.
        for (Class<?> key : this.registry.keySet()) {
            if (key.equals(eventClass))
                return true;
        }
        return false;
    }
}
