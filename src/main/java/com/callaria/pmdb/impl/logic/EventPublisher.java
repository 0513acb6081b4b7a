/*
 * Publishes performance and state change events as text from ObjectSerializerFactory to two JMS
 * topics over one shared failover connection. The constructor connects to the client's default
 * service address and creates one publisher per event kind, both non-persistent with a ten-minute
 * time-to-live. getDefault lazily shares one instance. Sending is best-effort: an event is dropped
 * without logging when the connection reports it is not connected, and serialization or publish
 * failures are logged, not thrown.
 */
package com.callaria.pmdb.impl.logic;

import com.callaria.cmdb.api.util.ObjectSerializerFactory;
import com.callaria.mq.client.FailoverConnection;
import com.callaria.mq.client.FailoverTopicPublisher;
import com.callaria.pmdb.api.client.PMDBEventClient;
import com.callaria.pmdb.api.error.EnvironmentException;
import com.callaria.pmdb.api.error.PMDBException;
import com.callaria.pmdb.api.event.PerfChangedEvent;
import com.callaria.pmdb.api.event.StateChangedEvent;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 事件发布者。使用com.callaria.mq组件将性能及状态变更事件发布到消息服务器。
 */
public class EventPublisher {
	private static final Log logger = LogFactory.getLog(EventPublisher.class);
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes; events not delivered within that expire.
	 */
	private static final long EVENT_TIME_TO_LIVE = 10 * 60 * 1000L;
	private static volatile EventPublisher instance;
	/**
	 * 客户端连接器
	 */
	private FailoverConnection connection;

	/**
	 * 性能操作事件发布者
	 */
	private FailoverTopicPublisher perfEventPublisher;
	
	/**
	 * 状态操作事件发布者
	 */
	private FailoverTopicPublisher stateEventPublisher;

	/**
	 * Double-checked lazy init; the field is volatile, so no thread sees a partly built instance.
	 */
	public static EventPublisher getDefault() {
		if (instance == null) {
			synchronized (EventPublisher.class) {
				if (instance == null) {
					instance = new EventPublisher();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Public as well, so each direct construction opens its own connection, separate from the
	 * shared one.
	 */
	public EventPublisher() {
		// Host and port come only from the PMDBEventClient defaults, so this publisher cannot be
		// pointed at another server.
		String url = String.format("tcp://%s:%d?startupMaxReconnectAttempts=1&timeout=3000", PMDBEventClient.SERVICE_IP_DEFAULT, PMDBEventClient.SERVICE_PORT_DEFAULT);
		try {
			connection = new FailoverConnection(url, "pmdb.eventSender");
			perfEventPublisher = new FailoverTopicPublisher(connection, "pmdb.mq.topic.perfEvent");
			perfEventPublisher.setTimeToLive(EVENT_TIME_TO_LIVE);
			perfEventPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			stateEventPublisher = new FailoverTopicPublisher(connection, "pmdb.mq.topic.stateEvent");
			stateEventPublisher.setTimeToLive(EVENT_TIME_TO_LIVE);
			stateEventPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		} catch (PMDBException e) {
			// PMDBException passes through unchanged, while any other failure is wrapped in
			// EnvironmentException with the cause attached.
			throw e;
		} catch (Exception e) {
			throw new EnvironmentException(String.format("开启事件客户端失败，错误：%s", e), e);
		}
	}

	/**
	 * 发送性能事件
	 * 
	 * @param event
	 *            性能事件
	 */
	public void sendEvent(PerfChangedEvent event) {
		// Checked before serializing, so an offline connection costs no work and leaves no log
		// entry.
		if (!connection.checkConnected())
			return;
		try {
			String text = ObjectSerializerFactory.getDefault().writeObject(event);
			Message msg = perfEventPublisher.getSession().createTextMessage(text);
			perfEventPublisher.publish(msg);
		} catch (Exception e) {
			logger.warn(String.format("性能事件发送失败，%s。错误：%s", event, e));
			// The full stack trace appears only at debug level, and the warning carries just the
			// event and the error text.
			logger.debug("堆栈：", e);
		}
	}
	
	/**
	 * 发送状态事件
	 * 
	 * @param event
	 *            状态事件
	 */
	public void sendEvent(StateChangedEvent event) {
		if (!connection.checkConnected())
			return;
		try {
			String text = ObjectSerializerFactory.getDefault().writeObject(event);
			// Uses the state publisher's own session to build the message, matching the topic it
			// is sent on.
			Message msg = stateEventPublisher.getSession().createTextMessage(text);
			stateEventPublisher.publish(msg);
		} catch (Exception e) {
			logger.warn(String.format("状态事件发送失败，%s。错误：%s", event, e));
			logger.debug("堆栈：", e);
		}
	}
	
}
