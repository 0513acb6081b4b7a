package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.event.Event;

/**
 * <p>
 * 事件监听器。
 * </p>
 *
 */
public interface EventListener {

    /**
     * <p>
     * 在有消息时调用该方法，处理监听到的事件。
     * </p>
     *
     * @param event 要处理的事件
     */
    public void handle(Event event);
}
