/*
 * Wraps the default EventBus so that registering an already registered subscriber, or
 * unregistering one that is not registered, does nothing; sendEvent posts to the default bus.
 */
package com.taltefen.library.util;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus 工具类；同一对象重复注册时只注册一次
 */
public class EventBusUtil {

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void sendEvent(Object event) {
        EventBus.getDefault().post(event);
    }
}
