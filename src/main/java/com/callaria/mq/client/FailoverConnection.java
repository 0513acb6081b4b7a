/*
 * Wraps one ActiveMQ connection behind a failover URL and hands it to the topic publisher and
 * subscriber classes in this package. connect creates and starts the connection once and keeps it
 * in the shared field, checkConnected drops a closed or transport-failed connection and limits
 * reconnect attempts through lastFailTime, and close clears the field so the next connect builds a
 * new connection. The methods that read or change the field are synchronized on this object.
 */
package com.callaria.mq.client;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 到ActiveMQ消息服务的自动重连连接。地址如"tcp://127.0.0.1:9105?startupMaxReconnectAttempts=1&timeout=3000"，
 * 以"failover:(tcp://127.0.0.1:9105)?startupMaxReconnectAttempts=1&timeout=3000"连接，问号后为failover传输的参数；
 * 连接建立后断线由failover传输在后台重连。
 */
public class FailoverConnection {
	private static final Log logger = LogFactory.getLog(FailoverConnection.class);

	/**
	 * 连接失败后，checkConnected在此间隔（毫秒）内不再尝试连接
	 */
	private static final long RETRY_INTERVAL = 10 * 1000L;

	private final String clientId;
	private final ActiveMQConnectionFactory factory;
	private ActiveMQConnection connection;
	private long lastFailTime;

	/**
	 * 只记下地址，不连接。
	 * 
	 * @param url
	 *            消息服务地址，可带failover传输参数
	 * @param clientId
	 *            客户端id，持久订阅以它区分订阅者
	 */
	public FailoverConnection(String url, String clientId) {
		this.clientId = clientId;
		this.factory = new ActiveMQConnectionFactory(toFailoverUrl(url));
	}

	private static String toFailoverUrl(String url) {
		if (url.startsWith("failover:"))
			return url;
		int query = url.indexOf('?');
		if (query < 0)
			return "failover:(" + url + ")";
		return "failover:(" + url.substring(0, query) + ")" + url.substring(query);
	}

	/**
	 * 连接消息服务并开始接收消息，已连接时不做事。服务不可达时，按地址参数重试后抛出异常。
	 */
	public synchronized void connect() throws JMSException {
		// Makes repeated calls harmless, so getTopicConnection can call connect every time.
		if (connection != null)
			return;
		// The cast is needed for setClientID on the concrete class's isTransportFailed and
		// getTransport, used by checkConnected.
		ActiveMQConnection con = (ActiveMQConnection) factory.createConnection();
		try {
			con.setClientID(clientId);
			con.start();
		} catch (JMSException e) {
			// Closing here keeps the field null, so a failed start leaves no half-open connection
			// and the next call starts over.
			closeQuietly(con);
			throw e;
		}
		connection = con;
	}

	/**
	 * 检查是否与消息服务连通。尚未连接（或连接已失效）时尝试连接，失败后10秒内不再尝试；
	 * 已连接而正在断线重连时返回false。不抛出异常。
	 */
	public synchronized boolean checkConnected() {
		// A connection closed elsewhere or whose transport gave up is discarded, so the block
		// below can build a replacement.
		if (connection != null && (connection.isClosed() || connection.isTransportFailed())) {
			closeQuietly(connection);
			connection = null;
		}
		if (connection == null) {
			// lastFailTime starts at 0, so the first check tries at once; after a failure, checks
			// within 10 seconds return false without any network attempt.
			if (System.currentTimeMillis() - lastFailTime < RETRY_INTERVAL)
				return false;
			try {
				connect();
			} catch (JMSException e) {
				lastFailTime = System.currentTimeMillis();
				logger.warn(String.format("连接消息服务失败，客户端：%s，错误：%s", clientId, e));
				logger.debug("堆栈：", e);
				return false;
			}
		}
		// A live connection object can still be reconnecting in the background, in which case this
		// returns false.
		return connection.getTransport().isConnected();
	}

	/**
	 * 关闭连接，其上的会话、发布者、订阅者随之关闭。
	 */
	public synchronized void close() throws JMSException {
		if (connection == null)
			return;
		try {
			connection.close();
		} finally {
			// Clearing in finally leaves the object ready for a fresh connect even when close
			// throws.
			connection = null;
		}
	}

	/**
	 * 当前的JMS连接，未连接时先连接。
	 */
	synchronized TopicConnection getTopicConnection() throws JMSException {
		connect();
		return connection;
	}

	/**
	 * 在当前连接上新建一个自动确认的非事务会话，未连接时先连接。
	 */
	TopicSession createTopicSession() throws JMSException {
		return getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	private static void closeQuietly(ActiveMQConnection con) {
		try {
			con.close();
		} catch (JMSException e) {
			logger.debug("关闭连接出错：", e);
		}
	}
}
