/*
 * Starts a JDK HttpServer bound to the loopback address only and routes every path under the
 * context to one handler, running on the server's own threads.
 */
package com.welvivio.util.network.http;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Serves one handler at a context on a port.
 */
public class SimpleHttpServer
{
	private final int port;
	private final String context;
	private final HttpHandler handler;

	public SimpleHttpServer(int port, String context, HttpHandler handler)
	{
		this.port = port;
		this.context = context;
		this.handler = handler;
	}

	public void start()
	{
		try
		{
			// Backlog 0 means the system default; a port already in use ends in the catch, leaving
			// no server.
			HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			httpServer.createContext(context, handler);
			httpServer.start();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
