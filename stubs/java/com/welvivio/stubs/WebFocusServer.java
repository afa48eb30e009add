/*
 * Stand-in for a WebFOCUS BI server (bi-server.example), as WebFocusResource and EnterpriseBIResources
 * use it over HTTPS: POST /ibi_apps/service/wf_security_check.jsp signs the posted IBIB_userid and
 * IBIB_password in and sets a WF_SESSIONID session cookie; GET /ibi_apps/run.bip with
 * BIP_REQUEST_TYPE=BIP_RUN, BIP_folder (an IBFS:/WFC/Repository path) and BIP_item answers a caller
 * holding that cookie with a location.replace script page, whose target (BIP_RUN_DOC with a one-time
 * ticket) then serves the report: the file FOLDER/<path below IBFS:/WFC/Repository>/<BIP_item>.
 * Start: java -cp "target/classes:target/lib/*" com.welvivio.stubs.WebFocusServer FOLDER USER PASSWORD KEYSTORE.p12 STOREPASS [PORT]
 * (port 443 by default) and point bi-server.example at 127.0.0.1 in the client with -Djdk.net.hosts.file.
 */
package com.welvivio.stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WebFocusServer extends StubHttpsServer {
	public static final String COOKIE = "WF_SESSIONID";
	private static final String REPOSITORY = "IBFS:/WFC/Repository/";

	private final File folder;
	private final String user;
	private final String password;
	/** session id to the tickets of the reports it has run */
	private final Map<String, Map<String, File>> sessions = new ConcurrentHashMap<String, Map<String, File>>();

	/** Serves the reports under folder to user on 127.0.0.1:port (0: a free port) with the key in keyStore. */
	public WebFocusServer(File folder, String user, String password, File keyStore, char[] storePass, int port) throws Exception {
		super(keyStore, storePass, port);
		this.folder = folder.getCanonicalFile();
		this.user = user;
		this.password = password;
		start();
	}

	protected Response answer(Request r) throws IOException {
		if (r.path.equals("/ibi_apps/service/wf_security_check.jsp") && r.method.equals("POST")) {
			return login(params(r.body));
		}
		Map<String, File> tickets = sessions.get(session(r.headers.get("cookie")));
		if (!r.path.equals("/ibi_apps/run.bip")) {
			return new Response(404, "text/plain", "Not found");
		} else if (tickets == null) {
			return new Response(401, "text/plain", "Sign in first");
		}
		String type = r.query.get("BIP_REQUEST_TYPE");
		if ("BIP_RUN".equals(type)) {
			// the folder arrives encoded twice
			String path = URLDecoder.decode(r.query.getOrDefault("BIP_folder", ""), StandardCharsets.UTF_8);
			path = path.startsWith(REPOSITORY) ? path.substring(REPOSITORY.length()) : path;
			File report = new File(new File(folder, path), r.query.getOrDefault("BIP_item", "")).getCanonicalFile();
			if (report.isFile() && report.getPath().startsWith(folder.getPath() + File.separator)) {
				String ticket = UUID.randomUUID().toString().replace("-", "");
				tickets.put(ticket, report);
				return new Response(200, "text/html; charset=UTF-8", "<html><head><script type=\"text/javascript\">"
						+ "window.location.replace(\"/ibi_apps/run.bip?BIP_REQUEST_TYPE=BIP_RUN_DOC&BIP_ticket=" + ticket
						+ "\");</script></head><body>Running " + report.getName() + "</body></html>");
			}
		} else if ("BIP_RUN_DOC".equals(type)) {
			File report = tickets.remove(r.query.getOrDefault("BIP_ticket", ""));
			if (report != null) {
				String contentType = Files.probeContentType(report.toPath());
				return new Response(200, contentType != null ? contentType : "application/octet-stream", Files.readAllBytes(report.toPath()));
			}
		}
		return new Response(404, "text/plain", "No such report");
	}

	private Response login(Map<String, String> form) {
		boolean ok = user.equals(form.get("IBIB_userid")) && password.equals(form.get("IBIB_password"));
		JSONObject answer = new JSONObject().put("status", ok ? "success" : "failure").put("userid", form.get("IBIB_userid"));
		Response response = new Response(ok ? 200 : 401, "application/json", answer.toString());
		if (ok) {
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.put(id, new ConcurrentHashMap<String, File>());
			response.headers.put("Set-Cookie", COOKIE + "=" + id + "; Path=/ibi_apps; Secure; HttpOnly");
		}
		return response;
	}

	private static String session(String cookies) {
		for (String c : cookies == null ? new String[0] : cookies.split(";")) {
			if (c.trim().startsWith(COOKIE + "=")) {
				return c.trim().substring(COOKIE.length() + 1);
			}
		}
		return "";
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: WebFocusServer FOLDER USER PASSWORD KEYSTORE.p12 STOREPASS [PORT (443)]");
			System.exit(2);
		}
		WebFocusServer s = new WebFocusServer(new File(args[0]), args[1], args[2], new File(args[3]), args[4].toCharArray(),
				args.length > 5 ? Integer.parseInt(args[5]) : 443);
		System.out.println("WebFOCUS stand-in serving " + args[0] + " on https://127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
