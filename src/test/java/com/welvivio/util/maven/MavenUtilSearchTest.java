package com.welvivio.util.maven;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvivio.stubs.MavenSearchServer;
import com.welvivio.util.network.NetTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenUtilSearchTest {
	@TempDir
	Path dir;

	@Test
	void searchByGroupGivesTheAnswerAsMap() throws Exception {
		for (String v : List.of("lib-a/1.9", "lib-a/1.10", "lib-b/2.0")) {
			Files.createDirectories(dir.resolve(v));
		}
		// Only lib-a 1.10 has a jar, and the expected line shows lib-a as jar and lib-b as pom,
		// with 1.10 chosen over 1.9 as the latest.
		Files.writeString(dir.resolve("lib-a/1.10/lib-a-1.10.jar"), "x");
		Path keys = NetTestSupport.keys();
		try (MavenSearchServer s = new MavenSearchServer("org.example", dir.toFile(), keys.resolve("server.p12").toFile(),
				NetTestSupport.PASS.toCharArray(), 443)) {
			String out = NetTestSupport.runWithHosts(MavenUtilSearchTest.class, "org.example", "org.other");
			assertTrue(out.contains("org.example 2 lib-a@1.10:jar lib-b@2.0:pom\n"), out);
			assertTrue(out.contains("org.other 0\n"), out);
		}
	}

	/** Forked with www.google.com pointed at 127.0.0.1: prints each group's hits. */
	public static void main(String[] groups) {
		for (String g : groups) {
			// The result must hold a "response" map with numFound and a docs list.
			Map<String, Object> response = (Map<String, Object>) MavenUtil.getArtifactDataByGroup(g).get("response");
			String line = g + " " + response.get("numFound");
			for (Object doc : (List<?>) response.get("docs")) {
				Map<?, ?> d = (Map<?, ?>) doc;
				// Each doc adds " a@latestVersion:p" using the values under those keys.
				line += " " + d.get("a") + "@" + d.get("latestVersion") + ":" + d.get("p");
			}
			System.out.println(line);
		}
	}
}
