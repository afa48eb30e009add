/*
 * Declares an empty public class with no fields or methods.
 */
package com.welvivio.util.activedirectory.config;

public class ActiveDirectoryConnectionFactory {
}
