/*
 * Publishes to one topic over a shared FailoverConnection. getSession and publish both call open,
 * which asks the connection for its current JMS connection and rebuilds the session and publisher
 * whenever that object is not the one recorded in sessionConnection. A connection replaced after
 * close or checkConnected therefore gets a fresh session on next use.
 */
package com.callaria.mq.client;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * 主题发布者。会话与发布者在首次使用时于连接上创建（未连接时先连接），连接重建后随之重建。
 */
public class FailoverTopicPublisher {
	private final FailoverConnection connection;
	private final String topic;
	private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
	private int deliveryMode = DeliveryMode.PERSISTENT;

	/**
	 * 会话所在的JMS连接
	 */
	private TopicConnection sessionConnection;
	private TopicSession session;
	private TopicPublisher publisher;

	public FailoverTopicPublisher(FailoverConnection connection, String topic) {
		this.connection = connection;
		this.topic = topic;
	}

	/**
	 * @param timeToLive
	 *            消息有效期（毫秒），0为永久
	 */
	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	/**
	 * @param deliveryMode
	 *            DeliveryMode.PERSISTENT或DeliveryMode.NON_PERSISTENT
	 */
	public void setDeliveryMode(int deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	/**
	 * 发布者所用的会话，用于创建消息。
	 */
	public synchronized Session getSession() throws JMSException {
		open();
		return session;
	}

	/**
	 * 按设定的投递模式和有效期发布消息。服务断线时按连接地址的timeout参数等待，超时抛出异常。
	 */
	public synchronized void publish(Message message) throws JMSException {
		open();
		publisher.publish(message, deliveryMode, Message.DEFAULT_PRIORITY, timeToLive);
	}

	private void open() throws JMSException {
		TopicConnection current = connection.getTopicConnection();
		// Compared by reference: only the very same connection object lets the cached session and
		// publisher be reused.
		if (session != null && sessionConnection == current)
			return;
		TopicSession newSession = connection.createTopicSession();
		publisher = newSession.createPublisher(newSession.createTopic(topic));
		// The fields are set only after the publisher exists, so if creating it throws the next
		// call tries again.
		session = newSession;
		sessionConnection = current;
	}
}
