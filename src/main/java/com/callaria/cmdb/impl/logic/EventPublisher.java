/*
 * Sends model and data change events to two message topics and passes data events to in-process
 * listeners. The constructor builds one failover connection and both topic publishers; if that
 * fails they stay null and topic sends are skipped. Between pause and resume, topic messages are
 * queued with their publisher and sent in arrival order on resume, while listener calls go on at
 * once.
 */
package com.callaria.cmdb.impl.logic;

import com.callaria.cmdb.api.client.CMDBEventClient;
import com.callaria.cmdb.api.client.EventListener;
import com.callaria.cmdb.api.event.Event;
import com.callaria.cmdb.api.event.InstanceChangedEvent;
import com.callaria.cmdb.api.util.ObjectSerializerFactory;
import com.callaria.cmdb.impl.entity.RealInstanceChangedEvent;
import com.callaria.mq.client.FailoverConnection;
import com.callaria.mq.client.FailoverTopicPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 事件发布者。使用com.callaria.mq组件将配置项模型及数据变更事件发布到消息服务器，并通知进程内的监听器。
 */
public class EventPublisher {
	private static final Log logger = LogFactory.getLog(EventPublisher.class);
	/**
	 * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), used as the message time-to-live on
	 * both topics.
	 */
	private static final long EVENT_TIME_TO_LIVE = 10 * 60 * 1000L;
	/**
	 * Volatile so the double-checked locking in getDefault sees a fully built instance.
	 */
	private static volatile EventPublisher instance;
	/**
	 * 客户端连接器，连接失败时为null
	 */
	private FailoverConnection connection;

	/**
	 * 模型事件发布者
	 */
	private FailoverTopicPublisher modelEventPublisher;

	/**
	 * 数据事件发布者
	 */
	private FailoverTopicPublisher dataEventPublisher;

	/**
	 * 进程内监听器
	 */
	private List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

	/**
	 * 暂停期间（模型升级）积压的消息事件，恢复时按顺序发布
	 */
	private List<Object[]> pausedEvents = new ArrayList<Object[]>();
	/**
	 * Read and written only inside synchronized(this), together with pausedEvents.
	 */
	private boolean paused = false;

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

	public EventPublisher() {
		// The broker address comes from the event client's default IP and port constants.
		String url = String.format("tcp://%s:%d?startupMaxReconnectAttempts=1&timeout=3000", CMDBEventClient.SERVICE_IP_DEFAULT, CMDBEventClient.SERVICE_PORT_DEFAULT);
		try {
			connection = new FailoverConnection(url, "cmdb.eventSender");
			modelEventPublisher = new FailoverTopicPublisher(connection, CMDBEventClient.TOPIC_MODEL_EVENT);
			modelEventPublisher.setTimeToLive(EVENT_TIME_TO_LIVE);
			// Non-persistent delivery means messages are not kept across a broker restart, and
			// with the time-to-live they expire after ten minutes undelivered.
			modelEventPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			dataEventPublisher = new FailoverTopicPublisher(connection, CMDBEventClient.TOPIC_DATA_EVENT);
			dataEventPublisher.setTimeToLive(EVENT_TIME_TO_LIVE);
			dataEventPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		} catch (Exception e) {
			// Events are sent after the data is committed, so a failure here must not fail the
			// caller; the events are then dropped. The connection itself is made on the first send.
			logger.warn(String.format("开启CMDB事件发布连接失败，事件将无法发送到消息服务[%s]，错误：%s", url, e));
			logger.debug("堆栈：", e);
		}
	}

	/**
	 * 添加进程内事件监听器，数据事件（含实时数据事件）发生时调用
	 * 
	 * @param listener
	 *            监听器
	 */
	public void addEventListener(EventListener listener) {
		// Listeners are compared with equals, so adding the same one again does nothing.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * 发送模型事件
	 * 
	 * @param event
	 *            模型事件
	 */
	public void sendModelEvent(Event event) {
		publish(modelEventPublisher, event);
	}

	/**
	 * 发送数据事件
	 * 
	 * @param event
	 *            配置项变更事件
	 */
	public void sendDataEvent(InstanceChangedEvent event) {
		// Listeners run first and synchronously, so they see the event even while publishing is
		// paused or the connection is down.
		notifyListeners(event);
		publish(dataEventPublisher, event);
	}

	/**
	 * 发送实时数据事件，仅通知进程内监听器
	 * 
	 * @param event
	 *            实时配置项变更事件
	 */
	public void sendRealDataEvent(RealInstanceChangedEvent event) {
		notifyListeners(event);
	}

	/**
	 * 暂停发布，之后的消息事件被积压，直到resume
	 */
	public synchronized void pause() {
		paused = true;
	}

	/**
	 * 恢复发布，并按顺序发布暂停期间积压的事件
	 */
	public void resume() {
		// The queue is swapped for a fresh list under the lock and then sent outside it; paused is
		// already false, so each publish goes straight to its topic.
		List<Object[]> events;
		synchronized (this) {
			paused = false;
			events = pausedEvents;
			pausedEvents = new ArrayList<Object[]>();
		}
		for (Object[] item : events)
			publish((FailoverTopicPublisher) item[0], (Event) item[1]);
	}

	private void notifyListeners(Event event) {
		// Each listener's exception is caught and logged, so one failing listener does not stop
		// the others or the topic publish that follows.
		for (EventListener listener : listeners) {
			try {
				listener.handle(event);
			} catch (Exception e) {
				logger.warn(String.format("处理事件失败，在%s处理%s时发生错误：%s", listener, event, e));
				logger.debug("堆栈：", e);
			}
		}
	}

	private void publish(FailoverTopicPublisher publisher, Event event) {
		// While paused, the publisher is stored with the event so resume can send it to the right
		// topic.
		synchronized (this) {
			if (paused) {
				pausedEvents.add(new Object[] { publisher, event });
				return;
			}
		}
		// When the connection is down the event is dropped rather than queued or raised.
		if (connection == null || publisher == null || !connection.checkConnected())
			return;
		try {
			// The event is turned into text by the default serializer and sent as a JMS text
			// message created from the publisher's session.
			String text = ObjectSerializerFactory.getDefault().writeObject(event);
			Message msg = publisher.getSession().createTextMessage(text);
			publisher.publish(msg);
		} catch (Exception e) {
			logger.warn(String.format("CMDB事件发送失败，%s。错误：%s", event, e));
			logger.debug("堆栈：", e);
		}
	}
}
