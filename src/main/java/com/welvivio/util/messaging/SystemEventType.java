package com.welvivio.util.messaging;

/**
 * Keys for handler registration. SystemEventManager itself only sends SYSTEM_EVENT_TIMER.
 */
public enum SystemEventType {

	SYSTEM_EVENT_TIMER, // timer event type

	SYSTEM_EVENT_DATECHANGE, // date change event type

	SYSTEM_EVENT_DIR_CHANGE; // directory being watched has changed.

}
