/*
 * Declares an empty event class with no fields or methods.
 */
package com.welvivio.util.messaging;

public class SystemEvent {

}
