/*
 * Declares one dispose method that takes no arguments and returns nothing.
 */
package com.welvivio.util;

public interface IDispose {

	void dispose();
	
}
