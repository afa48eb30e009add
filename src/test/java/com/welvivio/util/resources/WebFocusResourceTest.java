/*
 * Runs a WebFocusServer stub on port 443 that serves a report tree from a temp dir. It then forks
 * this class's main through NetTestSupport.runWithHosts, with bi-server.example mapped to
 * loopback. The forked main signs in with EnterpriseBIResources and WebFocusResource for each
 * password and prints one result line. The tests match that line for right, wrong and form-special
 * passwords.
 */
package com.welvivio.util.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvivio.stubs.WebFocusServer;
import com.welvivio.util.network.NetTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebFocusResourceTest {
	@TempDir
	Path dir;

	@Test
	void loginAndSaveServerMapping() throws Exception {
		// The folder chain must match where the stub serves the server-mapping report from.
		Path reports = Files.createDirectories(dir.resolve("Enterprise_BI/Remedy_Assets/Remedy_Assets_Reports"));
		String report = "server,mapping\nsrv1,db1\n";
		Files.writeString(reports.resolve("Remedy_Server_Mappings.fex"), report);
		Path keys = NetTestSupport.keys();
		try (WebFocusServer s = new WebFocusServer(dir.toFile(), "ann", "pw1", keys.resolve("server.p12").toFile(),
				NetTestSupport.PASS.toCharArray(), 443)) {
			// Arguments are the user, then password/output-file pairs, so one forked JVM tries
			// both the right and the wrong password.
			String out = NetTestSupport.runWithHosts(WebFocusResourceTest.class, "ann", "pw1", dir.resolve("ok.csv").toString(),
					"wrong", dir.resolve("no.csv").toString());
			assertTrue(out.contains("pw1 cookie=true saved=true connect=true\n"), out);
			assertTrue(out.contains("wrong cookie=false saved=false connect=false\n"), out);
			// A good sign-in saves the report text unchanged.
			assertEquals(report, Files.readString(dir.resolve("ok.csv")));
			// A failed sign-in must not create the output file.
			assertFalse(Files.exists(dir.resolve("no.csv")));
		}
	}

	@Test
	void signsInWithFormCharactersInPassword() throws Exception {
		try (WebFocusServer s = new WebFocusServer(dir.toFile(), "ann", "p&w+1=", NetTestSupport.keys().resolve("server.p12").toFile(),
				NetTestSupport.PASS.toCharArray(), 443)) {
			String out = NetTestSupport.runWithHosts(WebFocusResourceTest.class, "ann", "p&w+1=", dir.resolve("x.csv").toString());
			// Signing in works with &, + and = in the password, so it must be form-encoded. saved
			// is false because this temp dir holds no report.
			assertTrue(out.contains("p&w+1= cookie=true saved=false connect=true\n"), out);
		}
	}

	/** Forked with bi-server.example pointed at 127.0.0.1: args user, then password and file pairs. */
	public static void main(String[] a) {
		// Starts at 1 and steps by 2: a[i] is a password and a[i+1] its output file, so a missing
		// file name throws.
		for (int i = 1; i < a.length; i += 2) {
			EnterpriseBIResources bi = new EnterpriseBIResources(a[0], a[i]);
			// Only the "name=" prefix of the cookie is checked, not its value.
			boolean cookie = bi.getTokenCookie().startsWith(WebFocusServer.COOKIE + "=");
			System.out.println(a[i] + " cookie=" + cookie + " saved=" + bi.retrieveServerMapping(a[i + 1])
					+ " connect=" + new WebFocusResource().connect(a[0], a[i]));
		}
	}
}
