/*
 * Stand-in for the Maven Central search service (solrsearch/select) that MavenUtil queries at
 * MavenHelper.MAVEN_SEARCH_URL. Over HTTPS on 127.0.0.1 it answers GET ?q=g:"GROUP"&rows=N&wt=json
 * in the service's JSON form, built from a folder of artifacts for that group (for example a Maven
 * repository's folder for the group: ARTIFACT/VERSION/files). The query arrives unencoded (quotes and
 * all), as StubHttpsServer takes it.
 * Start: java -cp "target/classes:target/lib/*" com.welvivio.stubs.MavenSearchServer GROUP FOLDER KEYSTORE.p12 STOREPASS [PORT]
 * and point the searched host (www.google.com) at 127.0.0.1 in the client with -Djdk.net.hosts.file.
 */
package com.welvivio.stubs;

import java.io.File;
import java.lang.module.ModuleDescriptor;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MavenSearchServer extends StubHttpsServer {
	private static final Pattern GROUP_QUERY = Pattern.compile("g:\"?([^\"]+)\"?");
	private static final Pattern ARTIFACT_FILE = Pattern.compile("(-[^.]+)?\\.(jar|pom|war|ear|aar|zip)");

	private final String group;
	private final File folder;

	/** Serves group's artifacts from folder on 127.0.0.1:port (0: a free port) with the key in keyStore. */
	public MavenSearchServer(String group, File folder, File keyStore, char[] password, int port) throws Exception {
		super(keyStore, password, port);
		this.group = group;
		this.folder = folder;
		start();
	}

	protected Response answer(Request r) {
		if (!r.method.equals("GET") || !r.query.containsKey("q") || !"json".equals(r.query.getOrDefault("wt", "json"))) {
			return new Response(400, "application/json", "{\"error\":\"expected GET ?q=g:GROUP&rows=N&wt=json\"}");
		}
		return new Response(200, "application/json;charset=UTF-8", search(r.query).toString());
	}

	private JSONObject search(Map<String, String> params) {
		int rows = Integer.parseInt(params.getOrDefault("rows", "20"));
		Matcher m = GROUP_QUERY.matcher(params.get("q"));
		JSONArray docs = new JSONArray();
		int found = 0;
		File[] artifacts = m.matches() && m.group(1).equals(group) ? folder.listFiles(File::isDirectory) : null;
		if (artifacts != null) {
			Arrays.sort(artifacts);
			for (File artifact : artifacts) {
				File[] versions = artifact.listFiles(File::isDirectory);
				if (versions != null && versions.length > 0) {
					Arrays.sort(versions, MavenSearchServer::compareVersions);
					if (found++ < rows) {
						docs.put(doc(artifact.getName(), versions[versions.length - 1], versions.length));
					}
				}
			}
		}
		return new JSONObject()
				.put("responseHeader", new JSONObject().put("status", 0).put("params", new JSONObject(params)))
				.put("response", new JSONObject().put("numFound", found).put("start", 0).put("docs", docs));
	}

	private JSONObject doc(String artifact, File latest, int versionCount) {
		String prefix = artifact + "-" + latest.getName();
		String packaging = "pom";
		JSONArray ec = new JSONArray();
		String[] files = latest.list();
		Arrays.sort(files);
		for (String f : files) {
			String suffix = f.startsWith(prefix) ? f.substring(prefix.length()) : "";
			if (ARTIFACT_FILE.matcher(suffix).matches()) {
				ec.put(suffix);
				if (suffix.startsWith(".") && !suffix.equals(".pom")) {
					packaging = suffix.substring(1);
				}
			}
		}
		JSONArray text = new JSONArray().put(group).put(artifact).putAll(ec);
		return new JSONObject().put("id", group + ":" + artifact).put("g", group).put("a", artifact)
				.put("latestVersion", latest.getName()).put("p", packaging).put("timestamp", latest.lastModified())
				.put("versionCount", versionCount).put("text", text).put("ec", ec);
	}

	private static int compareVersions(File a, File b) {
		try {
			return ModuleDescriptor.Version.parse(a.getName()).compareTo(ModuleDescriptor.Version.parse(b.getName()));
		} catch (IllegalArgumentException e) {
			return a.getName().compareTo(b.getName());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: MavenSearchServer GROUP FOLDER KEYSTORE.p12 STOREPASS [PORT (443)]");
			System.exit(2);
		}
		MavenSearchServer s = new MavenSearchServer(args[0], new File(args[1]), new File(args[2]), args[3].toCharArray(),
				args.length > 4 ? Integer.parseInt(args[4]) : 443);
		System.out.println("Maven search stand-in for " + args[0] + " on https://127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
