/*
 * Shared part of the stand-ins in this package (MavenSearchServer, WebFocusServer): a small HTTPS
 * server on 127.0.0.1, one request per connection. It reads each request as sent (an unencoded
 * query, quotes and all, is taken as it is) and writes header names as given (Set-Cookie), where
 * com.sun.net.httpserver would refuse the one and rename the other.
 */
package com.welvivio.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class StubHttpsServer implements Closeable {
	protected static class Request {
		public String method;
		public String path;
		public Map<String, String> query;
		/** header names in lower case */
		public Map<String, String> headers = new HashMap<String, String>();
		public String body = "";
	}

	protected static class Response {
		public int status;
		public Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.body = body;
			headers.put("Content-Type", contentType);
		}

		public Response(int status, String contentType, String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final ServerSocket server;

	/** Listens on 127.0.0.1:port (0: a free port) with the key in keyStore (PKCS12 or JKS). */
	protected StubHttpsServer(File keyStore, char[] password, int port) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keyStore, password), password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts answering; a subclass calls this at the end of its constructor. */
	protected void start() {
		Thread t = new Thread(this::accept, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	protected abstract Response answer(Request request) throws IOException;

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> handle(s));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(Socket s) {
		try (s) {
			s.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] line = String.valueOf(in.readLine()).split(" ");
			Request r = new Request();
			for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
				int colon = h.indexOf(':');
				r.headers.put(h.substring(0, Math.max(colon, 0)).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			Response answer;
			if (line.length != 3) {
				answer = new Response(400, "text/plain", "Bad request line");
			} else {
				char[] body = new char[Integer.parseInt(r.headers.getOrDefault("content-length", "0"))];
				for (int n = 0, got; n < body.length && (got = in.read(body, n, body.length - n)) > 0; n += got) {
					// read the whole body
				}
				r.body = new String(new String(body).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				r.method = line[0];
				int q = line[1].indexOf('?');
				r.path = q < 0 ? line[1] : line[1].substring(0, q);
				r.query = params(q < 0 ? "" : line[1].substring(q + 1));
				answer = answer(r);
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.status + " " + (answer.status < 400 ? "OK" : "Error") + "\r\n");
			answer.headers.put("Content-Length", Integer.toString(answer.body.length));
			answer.headers.put("Connection", "close");
			for (Map.Entry<String, String> h : answer.headers.entrySet()) {
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			OutputStream out = s.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(answer.body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Decodes name=value pairs joined with &amp; (a query or a form body). */
	protected static Map<String, String> params(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		for (String p : encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] kv = p.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}
}
