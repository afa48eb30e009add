/*
 * Answers HTTP requests by parsing the URI's query string into a name-to-value map and passing it,
 * with the URI, to a subclass's getContent. That string is sent back as a 200 response.
 */
package com.welvivio.util.network.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

abstract public class BaseHttpRequestHandler implements HttpHandler
{
	private static final int PARAM_NAME_IDX = 0;
	private static final int PARAM_VALUE_IDX = 1;
	private static final int HTTP_OK_STATUS = 200;
	private static final String AND_DELIMITER = "&";
	private static final String EQUAL_DELIMITER = "=";

	abstract protected String getContent(URI uri, Map<String,String> queryParams);

	@Override
	public void handle(final HttpExchange exchange) throws IOException
	{
		final String response = createResponseFromQueryParams(exchange.getRequestURI());
		// The length comes from getBytes in the default charset, the same bytes written below, so
		// the declared length matches the body.
		exchange.sendResponseHeaders(HTTP_OK_STATUS, response.getBytes().length);
		final OutputStream output = exchange.getResponseBody();
		output.write(response.getBytes());
		output.close();
	}

	private String createResponseFromQueryParams(final URI uri)
	{
		
		
		Map<String,String> params = null;
		final String[] queryParams;
		String[] queryParam;
		
		// getQuery returns the decoded query, or null when there is none, and then getContent
		// receives a null map.
		final String queryParamsString = uri.getQuery();
		if(queryParamsString!=null){
			queryParams = queryParamsString.split(AND_DELIMITER);
			if(queryParams.length > 0)
			{
				params = new HashMap<String,String>();
				for (final String queryParamString : queryParams)
				{
					// Example: "a=1&b&a=2=3" yields a→"2" and b→""; a later duplicate name
					// overwrites an earlier one, text after a second '=' is dropped, and an empty
					// query gives one entry with an empty name.
					queryParam = queryParamString.split(EQUAL_DELIMITER);
					if (queryParam.length > 0)
					{
						for (int loopIndex = 0; loopIndex < queryParam.length; loopIndex++)
						{
							// a parameter without a value maps to an empty string
							params.put(queryParam[PARAM_NAME_IDX],
									queryParam.length > PARAM_VALUE_IDX ? queryParam[PARAM_VALUE_IDX] : "");
						}
					}
				}
			}
		}
			
		return getContent(uri, params);
	}
}
