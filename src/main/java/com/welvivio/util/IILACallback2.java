/*
 * Adds an Init method, taking an Object and returning an int, to the boolean callback.
 */
package com.welvivio.util;

public interface IILACallback2 extends IILACallback {
	
	public int Init(Object oUtilMethod);

}
