/*
 * Static helpers for HTTP downloads and uploads, TCP reachability checks, host name lookup and
 * starting an embedded HTTP server. The download and upload methods take a header map that works
 * both ways. Request headers are copied onto the connection and the map is cleared, and the
 * download path then refills it with the response headers. The secure variants add a Basic
 * Authorization header and then call the plain methods; the secure upload also installs a
 * default-trust SSL socket factory first. Transfer failures show up in the returned byte count,
 * not as exceptions.
 */
package com.welvivio.util.network;

import com.welvivio.util.network.http.HttpRequestHandler;
import com.welvivio.util.network.http.SimpleHttpServer;
import com.welvivio.util.serialization.BASE64Encoder;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NetUtil
{
	// Download secure http content
	public static int downloadSecureHTTPContent(String username, String password, String url, Map<String, String> headers, OutputStream out)
	{
		int cnt = 0;
		
		try
		{
			if (headers == null)
			{
				headers = new HashMap<String, String>();
			}

			// Credentials are joined as "user:pass" and turned into ASCII bytes before encoding; a
			// null map is replaced by a new local one, so the request still carries the header but
			// the caller never sees the response headers.
			byte[] userpassword = (new String(username + ":" + password)).getBytes("ascii");
			
			headers.put("Authorization", "Basic " + new BASE64Encoder().encode(userpassword));
			
			cnt = downloadHTTPContent(url, headers, out);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Returns 0 if ASCII encoding fails, otherwise the count from downloadHTTPContent, which
		// may be -1.
		return cnt;
	}

	// Download http content
	public static int downloadHTTPContent(String urlStr, Map<String, String> headers, OutputStream out)
	{
		// Result is the number of bytes copied to out, 0 when no connection or stream is obtained,
		// and -1 on any exception, including an error status, for which getInputStream throws.
		int cnt = 0;

		try
		{
			URL url = new URL(urlStr);
			HttpURLConnection cnn = (HttpURLConnection) url.openConnection();

			if (cnn != null)
			{
				// set request headers
				if (headers != null && headers.size() > 0)
				{
					for (String h : headers.keySet())
					{
						cnn.setRequestProperty(h, headers.get(h));
					}

					// Clearing lets the same map carry the response headers back to the caller; a
					// null map is left alone and an empty one is filled later.
					headers.clear();
				}

				// connect and read response
				InputStream inStream = cnn.getInputStream();
				if (inStream != null)
				{
					byte[] chunkBuff = new byte[8192];

					// read the response body
					int len = 0;
					// read returns -1 only at end of stream, so a zero-length read just adds
					// nothing to the count.
					while ((len = inStream.read(chunkBuff, 0, chunkBuff.length)) > -1)
					{
						out.write(chunkBuff, 0, len);
						cnt += len;
					}

					out.flush();

					// set response headers
					if (headers != null)
					{
						Map<String, List<String>> hds = cnn.getHeaderFields();

						for (String k : hds.keySet())
						{
							List<String> list = hds.get(k);
							if (list != null && list.size() > 0)
							{
								// Several values for one header are joined with single spaces,
								// e.g. two entries "a=1" and "b=2" become "a=1 b=2".
								String value = "";

								for (String v : list)
								{
									if (value.length() > 0)
									{
										value += " ";
									}

									value += v;
								}

								headers.put(k, value);
							}
						}
					}

					// close the connection
					inStream.close();
				}
			}
		}
		catch (Exception e)
		{
			// Bytes already written to out stay there; only the return value reports the failure.
			cnt = -1;
		}

		return cnt;
	}

	public static int putSecureHTTPContent(String username, String password, String url,
			Map<String, String> headers, InputStream in, long contentLength)
	{
		int cnt = 0;

		try
		{
			if (headers == null)
			{
				headers = new HashMap<String, String>();
			}
			
			// Same Basic credential encoding as the download variant; with a null map the header
			// still reaches the request through the local map.
			byte[] userpassword = (new String(username + ":" + password)).getBytes("ascii");
			
			headers.put("Authorization", "Basic " + new BASE64Encoder().encode(userpassword));

			// The socket factory set here is process-wide, so it also applies to every later HTTPS
			// connection, not just this upload.
			acceptAllCerts();
			cnt = putHTTPContent(url, headers, in, contentLength);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return cnt;
	}

	/**
	 * Install trust managers backed by the platform's configured trust store
	 * (including any store set through javax.net.ssl.trustStore).
	 */
	public static void acceptAllCerts()
	{
		try
		{
			// Create trust managers from the configured trust store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the default trust store.
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			// Install the trust managers
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());
			// Affects every HttpsURLConnection created after this call; on any caught exception
			// only a stack trace is printed and the previous factory stays in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		}
		catch (KeyManagementException e)
		{
			e.printStackTrace();
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

	}

	public static boolean addSecureHTTPHeader(String username, String password, Map<String, String> headers)
	{
		boolean result = false;
		try
		{
			if (headers == null)
			{
				headers = new HashMap<String, String>();
			}

			byte[] userpassword = (new String(username + ":" + password)).getBytes("ascii");
			headers.put("Authorization", "Basic " + new BASE64Encoder().encode(userpassword));
			// Set to true only after the header has been stored.
			result = true;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public static int putHTTPContent(String urlStr, Map<String, String> headers, InputStream in, long contentLength)
	{
		int cnt = 0;
		
		
		try
		{
					
			URL url = new URL(urlStr);		
			HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
			if (cnn != null)
			{
				// set request headers
				if (headers != null && headers.size() > 0)
				{
					for (String h : headers.keySet())
					{
						cnn.setRequestProperty(h, headers.get(h));
					}
					
					headers.clear();
				}
				
				cnn.setDoInput(true);
				cnn.setDoOutput(true);
				cnn.setAllowUserInteraction(true);
				// Set after the caller's headers, so it replaces any Content-Type they supplied.
				cnn.setRequestProperty("Content-Type", "application/octet-stream");
                try{
                	// The method must be set before connecting; a ProtocolException ends up in the
                	// outer catch and gives 0.
                	cnn.setRequestMethod("PUT");
                }catch(ProtocolException pe){
                	throw pe;
                }
                // 8k
                int bufferSize = 8192;
                // A chunk length of 0 selects the default chunk size; this must happen before
                // getOutputStream and sends the body without buffering all of it in memory.
                cnn.setChunkedStreamingMode( 0 );
                
                OutputStream os = null;
                InputStream inputStream = null;
 
                try {
                    os = cnn.getOutputStream();
                    // read the input with a buffer
                    inputStream = new BufferedInputStream(in);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = -1;
                    int httpCode = -1;
                    InputStream errorStream =null;
                    long sent =0;
                    // write output
                    while((bytesRead = inputStream.read(buffer,0, bufferSize)) > -1) {
						os.write(buffer, 0, bytesRead);
						cnt+= bytesRead;
                    }
                    os.flush();        	
                    	
                    // Reading the response code completes the exchange; the code is only printed,
                    // so an error status still returns the byte count.
                    httpCode = cnn.getResponseCode();
                    System.out.println("httpCode:" + httpCode );               	
                    				
                }catch(FileNotFoundException fnf){
                	throw fnf; 
                }catch(IOException ioe){
                	throw ioe;
                }catch(Exception e){
                	throw e;
                }finally{
                	try {
                		if(inputStream!=null){
                			// Closing the BufferedInputStream also closes the caller's in stream.
                			inputStream.close();
                		}
                		if(os!=null){
                			os.close(); 	
                		}
                	}catch(IOException ioe){
                		throw ioe;
                	}
                	
                	cnn.disconnect();
                }									
			}
		}
		catch (Exception e)
		{
			// Any failure, even midway through the upload, reports 0 regardless of how many bytes
			// were sent.
			cnt = 0;
		}

		return cnt;
	}
	
	public static boolean serverListening(String host, int port){
		return serverListening(host, port, false);
	}
	
	public static boolean serverListening(String host, int port, boolean resolve)
	{
	    Socket s = null;
	    try
	    {
	        if(resolve){
	        	// The lookup may swap host for a name from nsLookup.
	        	host = nsLookup(host);
	        }
	        
	    	s = new Socket();	    	
	        // The connect timeout is 2000 ms; a refused, unreachable or unresolvable target throws
	        // and yields false.
	        s.connect(new InetSocketAddress(host, port),2000);
	        return true;
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	    finally
	    {
	        if(s != null)
	            try
	            {
	                s.close();
	            }
	            catch(Exception e)
	            {
	            	// A return in finally replaces an earlier true, so a failed close reports the
	            	// server as not listening.
	            	return false;
	            }
	    }
	    
	}
	
	public static String nsLookup(String host){
        InetAddress ipAddr = null;
        
        try
        {
          // Accepts a name or an IP literal; getHostName may do a reverse lookup, so an IP literal
          // comes back as its host name when one resolves.
          ipAddr = InetAddress.getByName(host);
          String hostName = ipAddr.getHostName();
          // Host is replaced only when the name differs case-insensitively; on
          // UnknownHostException the input is returned unchanged.
          if(hostName !=null && !hostName.equalsIgnoreCase(host)){
        	  host= hostName;
          }
          System.out.println("The host name was[" + host + "]: " + hostName);
          System.out.println("The hosts IP address is: " + ipAddr.getHostAddress());
        }
        catch (UnknownHostException ex) 
        {
          System.out.println("Unrecognized host");
        }
        
        return host;
	}
	
	public static SimpleHttpServer createHttpServer(final int port, final String context){
		return  createHttpServer(port, context, new HttpRequestHandler());
	}
	
	public static SimpleHttpServer createHttpServer(final int port, final String context, HttpHandler handler){
        final SimpleHttpServer simpleHttpServer = new SimpleHttpServer(port, context, handler);

        Thread thread = new Thread() {
            @Override
            public void run() {
                simpleHttpServer.start();
            }
        };

        // A daemon thread does not keep the JVM alive; the server is returned possibly before
        // start has run on that thread.
        thread.setDaemon(true);
        // For example, port 8080 and context "/api" give the thread name "HttpServer:8080:/api".
        thread.setName("HttpServer:" + port + ":" + context);
        thread.start();
        
        return simpleHttpServer;
	}
}
