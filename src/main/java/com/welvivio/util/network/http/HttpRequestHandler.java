package com.welvivio.util.network.http;

import java.net.URI;
import java.util.Map;

/**
 * Answers each request with its path and its query parameters.
 */
public class HttpRequestHandler extends BaseHttpRequestHandler
{
	@Override
	protected String getContent(URI uri, Map<String, String> queryParams)
	{
		return uri.getPath() + (queryParams != null ? " " + queryParams : "");
	}
}
