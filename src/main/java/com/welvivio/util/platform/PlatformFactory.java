/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.welvivio.util.platform;

public class PlatformFactory {
}
