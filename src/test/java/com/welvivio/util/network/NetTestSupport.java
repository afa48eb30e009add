package com.welvivio.util.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Keys made with keytool, a class-path trust store, and JVMs forked on the test class path. */
public class NetTestSupport {
	public static final String PASS = "changeit";
	/**
	 * Cached folder, null until the first keys call.
	 */
	private static Path keys;

	/** Folder with server.p12 (for 127.0.0.1, www.google.com, bi-server.example), trust.jks and hosts. */
	public static synchronized Path keys() throws Exception {
		if (keys == null) {
			Path d = Files.createTempDirectory("netkeys");
			// The hook deletes the folder's files and then the folder without recursing, which
			// covers the flat files keys and runWithHosts write there.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				for (File f : d.toFile().listFiles()) {
					f.delete();
				}
				d.toFile().delete();
			}));
			// The EC key is valid for 2 days, and its SAN entries cover both host names and the
			// loopback IP, so a hostname check passes for each.
			keytool(d, "-genkeypair", "-keystore", "server.p12", "-alias", "srv", "-keyalg", "EC", "-validity", "2",
					"-dname", "CN=bi-server.example", "-ext", "SAN=dns:bi-server.example,dns:www.google.com,ip:127.0.0.1");
			// The exported certificate is imported as a trusted entry into a separate JKS store.
			keytool(d, "-exportcert", "-keystore", "server.p12", "-alias", "srv", "-file", "srv.cer");
			keytool(d, "-importcert", "-noprompt", "-keystore", "trust.jks", "-storetype", "JKS", "-alias", "srv", "-file", "srv.cer");
			Files.writeString(d.resolve("hosts"), "127.0.0.1 localhost www.google.com bi-server.example\n");
			keys = d;
		}
		return keys;
	}

	private static void keytool(Path dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(bin("keytool")));
		cmd.addAll(List.of(args));
		// Every keytool call uses the same store password, which serverContext and the forks rely
		// on.
		cmd.addAll(List.of("-storepass", PASS));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
		// Fails if keytool takes over 60 seconds or exits non-zero, naming the subcommand.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, "keytool " + args[0]);
	}

	private static String bin(String tool) {
		return Paths.get(System.getProperty("java.home"), "bin", tool).toString();
	}

	public static SSLContext serverContext() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keys().resolve("server.p12").toFile(), PASS.toCharArray()), PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source mean the defaults; the context only needs to
		// present the key.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Copies trust.jks to runtimeTruststore.jks on the test class path and returns that file. */
	public static Path placeTrustStore() throws Exception {
		// The code source location is where the test classes load from; resolving a file inside it
		// works only when that is a folder.
		Path target = Paths.get(NetTestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolve("runtimeTruststore.jks");
		return Files.copy(keys().resolve("trust.jks"), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * before is the trust store property value saved before the test; null means it was unset, so
	 * the property is cleared.
	 */
	public static void restoreTrustStore(String before, Path placed) throws Exception {
		Files.deleteIfExists(placed);
		if (before == null) {
			System.clearProperty("javax.net.ssl.trustStore");
		} else {
			System.setProperty("javax.net.ssl.trustStore", before);
		}
	}

	/** Starts main in a JVM on the test class path, its output going to the file log. */
	public static Process fork(Path log, List<String> jvmArgs, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(bin("java")));
		cmd.addAll(jvmArgs);
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		// stderr is merged into stdout, and both overwrite the log file.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	public static String await(Path log, String text) throws Exception {
		// Rereads the whole log every 100 ms; the deadline is checked before matching, so text
		// that first appears after 120 seconds still fails.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);; Thread.sleep(100)) {
			String out = Files.readString(log);
			assertTrue(System.nanoTime() < end, "no '" + text + "' in:\n" + out);
			if (out.contains(text)) {
				return out;
			}
		}
	}

	/** Runs main with the hosts file and trust store of keys(), returning its output once it ends. */
	public static String runWithHosts(Class<?> main, String... args) throws Exception {
		Path k = keys();
		Path log = Files.createTempFile(k, "fork", ".log");
		Process p = fork(log, List.of("-Djdk.net.hosts.file=" + k.resolve("hosts"), "-Djavax.net.ssl.trustStore="
				+ k.resolve("trust.jks"), "-Djavax.net.ssl.trustStorePassword=" + PASS), main.getName(), args);
		try {
			// The finally kills the fork even after a timeout, before the log is read.
			assertTrue(p.waitFor(120, TimeUnit.SECONDS), "forked " + main.getSimpleName() + " did not end");
		} finally {
			p.destroyForcibly().waitFor();
		}
		String out = Files.readString(log);
		// Echoes the fork's output into the test's own output so it shows up in reports.
		System.out.println(out);
		return out;
	}
}
