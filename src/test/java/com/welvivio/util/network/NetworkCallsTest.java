/*
 * Runs a plain HTTP server and an HTTPS server on free loopback ports, both routed to one echo
 * handler, and checks the NetUtil and RESTUtil client calls against them. The handler writes the
 * request method, URI, decoded Basic credentials and body into the shared static last, and also
 * returns that text as the response body. Tests can therefore assert on the returned body, or on
 * last after calls that return only a byte count. Both servers start once before all tests and
 * stop after them, and url() builds an address for whichever server is passed.
 */
package com.welvivio.util.network;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welvivio.util.maven.MavenUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetworkCallsTest {
	static HttpServer http;
	static HttpsServer https;
	/**
	 * Volatile because the handler sets it on a server thread while the test thread reads it after
	 * the call returns.
	 */
	static volatile String last;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 asks for the default queue
		// length.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The TLS context comes from NetTestSupport, so clients only reach this server once they
		// trust its certificate (see secureCallsTrustTheRuntimeTrustStore).
		https.setHttpsConfigurator(new HttpsConfigurator(NetTestSupport.serverContext()));
		// HttpsServer extends HttpServer, so one loop registers the echo handler on both and
		// starts them.
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", NetworkCallsTest::echo);
			s.start();
		}
	}

	@AfterAll
	static void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Answers "METHOD URI USER:PASSWORD BODY"; paths under /auth ask for Basic credentials first. */
	static void echo(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Only /auth paths challenge. Elsewhere a request without credentials is answered with
		// user "-".
		if (auth == null && ex.getRequestURI().getPath().startsWith("/auth")) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
			// A length of -1 sends the 401 with no body.
			ex.sendResponseHeaders(401, -1);
			ex.close();
			return;
		}
		// substring(6) skips the six characters of "Basic ", and the rest decodes to
		// "user:password", which is echoed as is.
		String user = auth == null ? "-" : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
		// Example: a GET of /doc?x=1 with no body gives "GET /doc?x=1 user:pw " with a trailing
		// space for the empty body.
		last = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + user + " " + body;
		byte[] reply = last.getBytes(StandardCharsets.UTF_8);
		// The extra response header lets tests check that response headers are copied back into
		// the caller's map.
		ex.getResponseHeaders().add("Reply", "yes");
		ex.sendResponseHeaders(200, reply.length);
		ex.getResponseBody().write(reply);
		ex.close();
	}

	static String url(HttpServer s, String path) {
		// Picks the scheme by comparing identity with the https field, so only the two static
		// servers are valid arguments.
		return (s == https ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	@Test
	void downloadSendsHeadersAndReturnsResponseHeaders() {
		Map<String, String> headers = new HashMap<>();
		// The same map is later expected to hold the response headers (Reply) and no longer the
		// Authorization header that was put in here.
		assertTrue(NetUtil.addSecureHTTPHeader("ann", "pw1", headers));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = NetUtil.downloadHTTPContent(url(http, "/doc?x=1"), headers, out);
		assertEquals("GET /doc?x=1 ann:pw1 ", out.toString());
		// The returned count must equal the number of bytes written to the stream.
		assertEquals(out.size(), n);
		assertEquals("yes", headers.get("Reply"));
		assertFalse(headers.containsKey("Authorization"));
	}

	@Test
	void putSendsBody() {
		byte[] data = "payload".getBytes();
		// Null headers are accepted, and the result 7 is the payload length. With no credentials
		// the echo shows "-".
		assertEquals(7, NetUtil.putHTTPContent(url(http, "/up"), null, new ByteArrayInputStream(data), data.length));
		assertEquals("PUT /up - payload", last);
	}

	@Test
	void secureCallsTrustTheRuntimeTrustStore() throws Exception {
		// The trust-store property and the default socket factory are saved so the finally block
		// can put both back for other tests.
		String before = System.getProperty("javax.net.ssl.trustStore");
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Constructing RuntimeCertStore before any store is placed must leave the system property
		// unchanged.
		new RuntimeCertStore();
		assertEquals(before, System.getProperty("javax.net.ssl.trustStore"));
		Path placed = NetTestSupport.placeTrustStore();
		try {
			NetUtil.acceptAllCerts();
			// With the store file placed but no RuntimeCertStore built since, the secure download
			// is expected to fail with -1 even after acceptAllCerts.
			assertEquals(-1, NetUtil.downloadSecureHTTPContent("ann", "pw1", url(https, "/s"), null, new ByteArrayOutputStream()));
			// Rebuilding RuntimeCertStore after placement is what lets the next calls succeed.
			new RuntimeCertStore();
			NetUtil.acceptAllCerts();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(NetUtil.downloadSecureHTTPContent("ann", "pw1", url(https, "/s"), null, out) > 0);
			assertEquals("GET /s ann:pw1 ", out.toString());
			// The put returns 4, the number of body bytes sent, and the echo shows the second
			// user's credentials.
			assertEquals(4, NetUtil.putSecureHTTPContent("bob", "pw2", url(https, "/p"), null, new ByteArrayInputStream("data".getBytes()), 4));
			assertEquals("PUT /p bob:pw2 data", last);
		} finally {
			NetTestSupport.restoreTrustStore(before, placed);
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
	}

	@Test
	void listeningAndLookup() throws Exception {
		int closed;
		// A port taken from a socket that is then closed serves as one with no listener.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		int port = http.getAddress().getPort();
		assertTrue(NetUtil.serverListening("127.0.0.1", port));
		assertTrue(NetUtil.serverListening("127.0.0.1", port, true));
		assertFalse(NetUtil.serverListening("127.0.0.1", closed));
		// The name returned for the loopback address must resolve back to the same address.
		assertEquals("127.0.0.1", InetAddress.getByName(NetUtil.nsLookup("127.0.0.1")).getHostAddress());
	}

	@Test
	void restGetWithQueryAndPostWithBody() {
		Map<String, String> headers = new HashMap<>();
		// Without an authenticator the /auth path answers 401, and the call is expected to return
		// null.
		assertNull(RESTUtil.executeGETCommand(url(http, "/auth/items"), "a=1", null, headers));
		// The query string is appended after '?', and the authenticator supplies the credentials
		// once the server challenges.
		String got = RESTUtil.executeGETCommand(url(http, "/auth/items"), "a=1&b=2", new MavenUtil.ProxyAuthenticator("cy", "pw3"), headers);
		assertEquals("GET /auth/items?a=1&b=2 cy:pw3 ", got);
		assertEquals("yes", headers.get("Reply"));
		// Map.of is immutable, so it is copied into a HashMap because these calls write response
		// headers into the map passed in.
		headers = new HashMap<>(Map.of("Content-Type", "application/json"));
		// /items does not challenge, so the user shows as "-" and the JSON body is echoed back.
		assertEquals("POST /items - {\"k\":1}", RESTUtil.executePOSTCommand(url(http, "/items"), "{\"k\":1}", null, headers));
	}
}
