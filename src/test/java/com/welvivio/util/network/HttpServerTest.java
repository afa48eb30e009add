/*
 * Starts NetUtil's HTTP server on a free port with an /echo context and checks that it answers
 * with the request path followed by the query parameters as a map.
 */
package com.welvivio.util.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class HttpServerTest
{
	@Test
	void createdServerAnswersWithPathAndQuery() throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		NetUtil.createHttpServer(port, "/echo");
		long deadline = System.currentTimeMillis() + 5000;
		// The server may start on another thread, so the port is polled for up to 5 seconds until
		// it accepts connections.
		while (!NetUtil.serverListening("127.0.0.1", port) && System.currentTimeMillis() < deadline)
			Thread.sleep(20);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NetUtil.downloadHTTPContent("http://127.0.0.1:" + port + "/echo/page?name=value", null, out);
		// The answer is the path, a space and the parsed query in braces.
		assertEquals("/echo/page {name=value}", out.toString());
	}
}
