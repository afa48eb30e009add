/*
 * Callback interface that receives an event type and its argument map.
 */
package com.welvivio.util.messaging;

import java.util.Map;

/**
 * 
 * system event handler
 * 
 *
 */
public interface SystemEventHandler {

	public void onEvent(SystemEventType eventType, Map<String, Object> args);

}
