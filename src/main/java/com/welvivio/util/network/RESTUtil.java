/*
 * Sends GET or POST requests over HttpURLConnection and returns the response body as UTF-8 text,
 * or null on any failure. The caller's header map works both ways: its entries become request
 * headers, it is then emptied, and after a successful read it is refilled with the response
 * headers.
 */
package com.welvivio.util.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Sends REST requests with the headers of a map, then refills the map with the response headers.
 */
public class RESTUtil
{
	public static String executeGETCommand(String url, String query, Authenticator authenticator, Map<String, String> headers)
	{
		// A null or empty query leaves the URL unchanged; no encoding is applied.
		String target = (query != null && query.length() > 0) ? url + "?" + query : url;
		return executeCommand("GET", target, null, authenticator, headers);
	}

	public static String executePOSTCommand(String url, String body, Authenticator authenticator, Map<String, String> headers)
	{
		return executeCommand("POST", url, body, authenticator, headers);
	}

	/**
	 * Returns the response body, or null when the request fails. An authenticator, when given,
	 * answers the server's credential requests for this connection.
	 */
	private static String executeCommand(String method, String urlStr, String body, Authenticator authenticator, Map<String, String> headers)
	{
		try
		{
			HttpURLConnection cnn = (HttpURLConnection) new URL(urlStr).openConnection();
			cnn.setRequestMethod(method);
			if (authenticator != null)
			{
				cnn.setAuthenticator(authenticator);
			}
			if (headers != null)
			{
				for (String h : headers.keySet())
				{
					cnn.setRequestProperty(h, headers.get(h));
				}
				// Cleared before sending, so after a failure the map comes back empty.
				headers.clear();
			}
			if (body != null)
			{
				cnn.setDoOutput(true);
				OutputStream out = cnn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// For a status of 400 or higher getInputStream throws, so such responses return null.
			InputStream in = cnn.getInputStream();
			in.transferTo(content);
			in.close();

			if (headers != null)
			{
				Map<String, List<String>> hds = cnn.getHeaderFields();
				for (String k : hds.keySet())
				{
					List<String> list = hds.get(k);
					if (list != null && list.size() > 0)
					{
						// Repeated headers become one entry with their values joined by spaces.
						headers.put(k, String.join(" ", list));
					}
				}
			}
			return content.toString("UTF-8");
		}
		catch (Exception e)
		{
			System.out.println("RESTUtil::" + method + " Exception:" + e.toString());
			return null;
		}
	}
}
