/*
 * Declares an empty class with no fields or methods.
 */
package com.welvivio.util.activedirectory.transform;

public class ActiveDirectoryDetailMapper{
	
}
