/*
 * Durable topic subscriber that owns a session of its own on a FailoverConnection and forwards
 * every TopicSubscriber call to the inner JMS subscriber. The session is taken when the
 * constructor runs and stays bound to the JMS connection current at that moment.
 */
package com.callaria.mq.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * 主题的持久订阅者：以连接的客户端id和订阅名登记，离线期间未过期的消息在重新订阅后收到。
 * 构造时在连接上（未连接时先连接）新建会话并订阅，close时关闭订阅者及其会话（不注销订阅）。
 */
public class FailoverTopicSubscriber implements TopicSubscriber {
	private final TopicSession session;
	private final TopicSubscriber subscriber;

	/**
	 * @param subscriberName
	 *            持久订阅名，同一客户端id下唯一
	 */
	public FailoverTopicSubscriber(FailoverConnection connection, String topic, String subscriberName)
			throws JMSException {
		session = connection.createTopicSession();
		try {
			// Needs the connection's client id to have been set by FailoverConnection.connect,
			// since durable subscriptions are identified by client id and subscriber name.
			subscriber = session.createDurableSubscriber(session.createTopic(topic), subscriberName);
		} catch (JMSException e) {
			// Closes the session made above so a failed subscription leaves nothing open before
			// the exception propagates.
			session.close();
			throw e;
		}
	}

	@Override
	public Topic getTopic() throws JMSException {
		return subscriber.getTopic();
	}

	@Override
	public boolean getNoLocal() throws JMSException {
		return subscriber.getNoLocal();
	}

	@Override
	public String getMessageSelector() throws JMSException {
		return subscriber.getMessageSelector();
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		return subscriber.getMessageListener();
	}

	@Override
	public void setMessageListener(MessageListener listener) throws JMSException {
		// Once a listener is set, messages arrive on the session's delivery thread instead of
		// through the receive methods.
		subscriber.setMessageListener(listener);
	}

	@Override
	public Message receive() throws JMSException {
		return subscriber.receive();
	}

	@Override
	public Message receive(long timeout) throws JMSException {
		return subscriber.receive(timeout);
	}

	@Override
	public Message receiveNoWait() throws JMSException {
		return subscriber.receiveNoWait();
	}

	@Override
	public void close() throws JMSException {
		// The finally block closes the session even when closing the subscriber throws, so the
		// session never outlives a close call.
		try {
			subscriber.close();
		} finally {
			session.close();
		}
	}
}
