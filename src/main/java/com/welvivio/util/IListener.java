/*
 * Declares one method that receives an untyped event payload and returns nothing.
 */
package com.welvivio.util;

public interface IListener {

	void listenedEvent(Object oEventData);

}
