/*
 * Declares one callback that takes an untyped request object and returns a boolean.
 */
package com.welvivio.util;

public interface IILACallback {

	public boolean processCallbackRequest(Object sXML);

}
