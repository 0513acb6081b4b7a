/*
 * Subscribes to the performance-change and state-change topics only while listeners for the
 * matching event types are registered. Each time the base client asks for subscribers, the method
 * opens a subscriber for a wanted topic that has none yet and closes the subscriber of a topic
 * that no longer has a listener. Only the subscribers opened by that call are returned; each is
 * named from the client id plus a fixed suffix.
 */
package com.callaria.pmdb.api.client;

import com.callaria.cmdb.api.client.EventClient;
import com.callaria.mq.client.FailoverTopicSubscriber;
import com.callaria.pmdb.api.event.PerfChangedEvent;
import com.callaria.pmdb.api.event.StateChangedEvent;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * 性能库MQ服务消息监听器。按已注册的监听器订阅性能变更与状态变更事件。
 */
public class PMDBEventClient extends EventClient {
	/**
	 * 性能变更事件
	 */
	public static final String TOPIC_PERF_EVENT = "pmdb.mq.topic.perfEvent";
	/**
	 * 状态变更事件
	 */
	public static final String TOPIC_STATE_EVENT = "pmdb.mq.topic.stateEvent";
	private FailoverTopicSubscriber perfEventSubscriber;
	private FailoverTopicSubscriber stateEventSubscriber;

	public PMDBEventClient(String clientId) {
		super(clientId);
	}

	public PMDBEventClient(String clientId, String serviceIp, int servicePort) {
		super(clientId, serviceIp, servicePort);
	}

	@Override
	protected FailoverTopicSubscriber[] createSubscriber() throws JMSException {
		List<FailoverTopicSubscriber> result = new ArrayList<FailoverTopicSubscriber>();
		// A subscriber is created only when a listener for the type exists and none is open yet;
		// one that is already open is kept but not returned again.
		if (containsListener(PerfChangedEvent.class)) {
			if (perfEventSubscriber == null) {
				perfEventSubscriber = new FailoverTopicSubscriber(getConnection(), PMDBEventClient.TOPIC_PERF_EVENT,
						getClientId() + ".perfEventSubscriber");
				result.add(perfEventSubscriber);
			}
		} else {
			// Once no listener for the type remains, the subscriber is closed and cleared, so a
			// later listener leads to a fresh one.
			if (perfEventSubscriber != null) {
				perfEventSubscriber.close();
				perfEventSubscriber = null;
			}
		}
		if (containsListener(StateChangedEvent.class)) {
			if (stateEventSubscriber == null) {
				stateEventSubscriber = new FailoverTopicSubscriber(getConnection(), PMDBEventClient.TOPIC_STATE_EVENT,
						getClientId() + ".stateEventSubscriber");
				result.add(stateEventSubscriber);
			}
		} else {
			if (stateEventSubscriber != null) {
				stateEventSubscriber.close();
				stateEventSubscriber = null;
			}
		}
		return result.toArray(new FailoverTopicSubscriber[0]);
	}
}
