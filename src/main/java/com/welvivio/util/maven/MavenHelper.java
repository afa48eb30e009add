/*
 * Holds the search endpoint and a query template whose %GROUPID% placeholder callers replace.
 */
package com.welvivio.util.maven;

public class MavenHelper {
	public static final String MAVEN_SEARCH_URL = "https://www.google.com";
	public static final String MAVEN_SEARCH_BYGID = "q=g:\"%GROUPID%\"&rows=200&wt=json";

}
