/*
 * Specializes the event client for CMDB by mapping listener event classes to two message topics,
 * one for model events and one for data events. createSubscriber opens a topic subscriber only
 * while a registered listener needs one of that topic's event classes, and closes it once none
 * remain. Each subscriber is named from the client id plus a fixed suffix. The listener registry,
 * the connection, and when this hook runs and what happens to its result all belong to
 * EventClient.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.event.AttributeChangedEvent;
import com.callaria.cmdb.api.event.InstanceChangedEvent;
import com.callaria.cmdb.api.event.RelationshipChangedEvent;
import com.callaria.cmdb.api.event.RelationshipTypeChangedEvent;
import com.callaria.cmdb.api.event.TemplateChangedEvent;
import com.callaria.mq.client.FailoverTopicSubscriber;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * CMDB事件客户端
 * 
 */
public class CMDBEventClient extends EventClient {

	/** 配置项模型事件队列 */
	public static final String TOPIC_MODEL_EVENT = "cmdb.mq.topic.modelEvent";

	/** 配置项数据事件队列 */
	public static final String TOPIC_DATA_EVENT = "cmdb.mq.topic.dataEvent";
	
	/** CMDB模型事件类 */
	public static final Class<?>[] CMDB_MODEL_EVENT_CLASSES = {
		AttributeChangedEvent.class,
		RelationshipTypeChangedEvent.class,
		TemplateChangedEvent.class
	};
	
	/** CMDB数据事件类 */
	public static final Class<?>[] CMDB_DATA_EVENT_CLASSES = {
		InstanceChangedEvent.class,
		RelationshipChangedEvent.class
	};
	
	/**
	 * Each field is null while no listener needs its topic and is kept across calls, so a topic is
	 * subscribed only once.
	 */
	private FailoverTopicSubscriber modelEventSubscriber;
	private FailoverTopicSubscriber dataEventSubscriber;

	/**
	 * 创建事件客户端
	 * 
	 * @param clientId
	 *            客户端Id
	 */
	public CMDBEventClient(String clientId) {
		super(clientId);
	}

	/**
	 * 创建事件客户端
	 * 
	 * @param clientId
	 *            客户端Id
	 */
	public CMDBEventClient(String clientId, String serviceIp, int servicePort) {
		super(clientId, serviceIp, servicePort);
	}

	protected FailoverTopicSubscriber[] createSubscriber() throws JMSException {
		// The returned array holds only subscribers created during this call; a repeat call with
		// unchanged listeners returns an empty array.
		List<FailoverTopicSubscriber> result = new ArrayList<FailoverTopicSubscriber>();
		if (containsListener(CMDB_MODEL_EVENT_CLASSES)) {
			if (modelEventSubscriber == null) {
				modelEventSubscriber = new FailoverTopicSubscriber(getConnection(), CMDBEventClient.TOPIC_MODEL_EVENT,
						getClientId() + ".modelEventSubscriber");
				result.add(modelEventSubscriber);
			}
		} else {
			if (modelEventSubscriber != null) {
				// When the last relevant listener is gone, the subscriber is closed and cleared,
				// so a later listener gets a fresh one.
				modelEventSubscriber.close();
				modelEventSubscriber = null;
			}
		}
		
		if (containsListener(CMDB_DATA_EVENT_CLASSES)) {
			if (dataEventSubscriber == null) {
				dataEventSubscriber = new FailoverTopicSubscriber(getConnection(), CMDBEventClient.TOPIC_DATA_EVENT,
						getClientId() + ".dataEventSubscriber");
				result.add(dataEventSubscriber);
			}
		} else {
			if (dataEventSubscriber != null) {
				dataEventSubscriber.close();
				dataEventSubscriber = null;
			}
		}
		return result.toArray(new FailoverTopicSubscriber[0]);
	}
	
	/**
	 * True if any of the given classes has a listener, using the parent's single-class check.
	 */
	private boolean containsListener(Class<?>[] eventClasses) {
		for (Class<?> eventClass : eventClasses) {
			if (containsListener(eventClass)) {
				return true;
			}
		}
		return false;
	}

}
