/*
 * Signs in to a BI web server and saves report output to local files. A login POST produces a
 * cookie string that is kept as the token, and each download sends it as the Cookie header. Until
 * connect or the credential constructor runs, the token is null, and a download given that token
 * returns false without making a request. A report that answers with a script redirect is fetched
 * with a second request.
 */
package com.welvivio.util.resources;

import com.welvivio.util.network.NetUtil;
import com.welvivio.util.network.RESTUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebFocusResource {
	/**
	 * Null until a login runs; an empty string when the login found no cookie.
	 */
	private String tokenCookie = null;
	
	public WebFocusResource() {
		tokenCookie = null;
	}
	
	public WebFocusResource(String userName, String password) {
		tokenCookie = loginWebFocus(userName, password);
	}
	
	/**
	 * Overwrites any earlier token and returns true only when the new login produced a non-empty
	 * cookie string.
	 */
	public boolean connect(String userName, String password) {
		tokenCookie = loginWebFocus(userName, password);		
		return !tokenCookie.isEmpty();
	}
	
	protected String getTokenCookie() {
		return tokenCookie;
	}
	
	/**
	 * Joins every Set-Cookie entry the headers map holds after the POST; returns an empty string
	 * when the POST returns null or when no such entry exists.
	 */
	protected String loginWebFocus(String userName, String password) {
		String cookies = "";
		String url = "https://bi-server.example/ibi_apps/service/wf_security_check.jsp";
		Map<String, String> headers = new HashMap<String, String>();
		String postBody = "IBIB_userid=" + URLEncoder.encode(userName, StandardCharsets.UTF_8) + "&type=json&IBIB_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&IBIB_force_signon=false&webfocus-security-direct-response=true&IBIWF_rememberme=false&random=0.5558283480257248"; 

		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		headers.put("Accept-Language", "en-US");
		headers.put ("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; WOW64; Trident/7.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E; InfoPath.3; wbx 1.0.0)");
		headers.put("Accept-Encoding", "gzip, deflate");
		headers.put("Host", "bi-server.example");
		headers.put ("Cache-Control", "no-cache");
		// The length counts characters, which equals bytes here because URL-encoding keeps the
		// body ASCII.
		headers.put("Content-Length", Integer.toString(postBody.length()));
		headers.put("Content-Language", "en-US");
		
		if (RESTUtil.executePOSTCommand (url, postBody, null, headers) != null) {
			for (String header : headers.keySet()) {
				if ("Set-Cookie".equals(header)) {	
					cookies += headers.get(header);
				}
			}
		}
		return cookies;
	}
	
	/**
	 * Returns true only after writing the file; null arguments, an empty first response or any
	 * exception give false.
	 */
	protected boolean downloadWebFocusDocument (String url, String tokenCookie, String fileName) {
		boolean success = false;
		if (url != null && tokenCookie != null) {
			try {
			    Map<String, String> headers = new HashMap<String, String>();
				headers.put ("Cookie", tokenCookie);
				headers.put ("Accept", "text/html, application/xhtml+xml,*/*");
				headers.put("Accept-Language", "en-US");
				headers.put ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
				headers.put ("Accept-Encoding", "gzip, deflate");
				headers.put("Host", "bi-server.example");	
				
			    FileOutputStream fileOut = null;
			    ByteArrayOutputStream responseBuffer = null;
			    try {
			    	responseBuffer = new ByteArrayOutputStream(); 
			    	if (responseBuffer != null) {
			    		NetUtil.downloadHTTPContent(url, headers, responseBuffer);
			    		responseBuffer.flush();
			    		String content = responseBuffer.toString();
			    		if (content != null && content.length() > 0) {
			    			// the server may answer with a script redirect to the actual document
			    			if (content.contains("location.replace")) {
			    				int startLocation = content.indexOf("location.replace");
			    				// Example: for location.replace("/path/doc"); the substring stops
			    				// one character before the semicolon, giving
			    				// location.replace("/path/doc", and splitting on quotes leaves
			    				// /path/doc at index 1, which is then appended to the server
			    				// origin.
			    				String redirectLocation = content.substring(startLocation, content.indexOf(";", startLocation) - 1);
			    				String[] splits = redirectLocation.split("\"");
			    				String redirectTarget = "https://bi-server.example" + splits[1];
			    				 
			    				Map<String, String> redirectHeaders = new HashMap<String, String>();
			    				redirectHeaders.put ("Cookie", tokenCookie);
			    				redirectHeaders.put ("Accept", "text/html, application/xhtml+xml,*/*");
			    				redirectHeaders.put("Accept-Language", "en-US");
			    				redirectHeaders.put ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
			    				redirectHeaders.put ("Accept-Encoding", "gzip, deflate");
			    				redirectHeaders.put("Host", "bi-server.example");	
			    				
				    			fileOut = new FileOutputStream(fileName);
				    			if (fileOut != null) {
				    				// Success needs a positive result from the second download;
				    				// the file is created either way.
				    				success = NetUtil.downloadHTTPContent(redirectTarget, redirectHeaders, fileOut) > 0;				    				
				    				fileOut.flush();
				    				fileOut.close();
				    			}
			    			} else {
				    			fileOut = new FileOutputStream(fileName);
				    			if (fileOut != null) {
				    				fileOut.write(responseBuffer.toByteArray());				    				
				    				fileOut.flush();
				    				fileOut.close();
				    				success = true;
				    			}			    				
			    			}
			    		} 
			    		
			    		responseBuffer.close();
			    	}
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return success;		
	}
}
