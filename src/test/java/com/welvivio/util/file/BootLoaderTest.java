/*
 * Checks end to end that the boot loader, run in its own JVM, downloads a system archive over
 * HTTP, unpacks it under the given root and starts the class named in the archive's info file. The
 * test builds the zip in memory and serves it from a local HttpServer. It then forks the loader
 * with system properties that point at that server and at a temp root. It waits for the started
 * class's log line, then checks the platform it reported, the extracted files and the name of the
 * downloaded archive. childJar supplies the only code the extracted system carries.
 */
package com.welvivio.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvivio.util.network.NetTestSupport;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootLoaderTest {
	@TempDir
	Path dir;

	@Test
	void mainDownloadsExtractsAndStartsTheSystem() throws Exception {
		// The info file names the class to start and a library folder; "auto:lib" is passed to the
		// loader exactly as written.
		String info = "system.binaries=com.welvivio.util.process.StartupChild\nsystem.libraries=auto:lib\n";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("sys/"));
			z.putNextEntry(new ZipEntry("sys/lib/"));
			z.putNextEntry(new ZipEntry("sys/loader.info"));
			z.write(info.getBytes());
			z.putNextEntry(new ZipEntry("sys/lib/child.jar"));
			z.write(childJar());
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context path is built from the platform id with spaces turned into dots, the same
		// change the detected-platform check below applies; a request for any other path finds no
		// handler.
		http.createContext("/fw/" + BootLoader.getPlatformId().replace(' ', '.') + "/system.bios", ex -> {
			ex.sendResponseHeaders(200, zip.size());
			ex.getResponseBody().write(zip.toByteArray());
			ex.close();
		});
		http.start();
		Path root = Files.createDirectories(dir.resolve("root"));
		Path log = dir.resolve("boot.log");
		// The server was bound to port 0, so the free port it got is read back here to build the
		// update URL.
		Process p = NetTestSupport.fork(log, List.of("-DCONST_UPDATE_URL=http://127.0.0.1:" + http.getAddress().getPort() + "/fw/",
				"-DCONST_SYSTEM_ROOT=" + root), BootLoader.class.getName());
		try {
			// Blocks until the started class prints its line, or fails after await's 120-second
			// limit.
			String out = NetTestSupport.await(log, "StartupChild loaded...");
			assertTrue(out.contains("Detected Platform: " + System.getProperty("os.name").replace(' ', '.') + "."
					+ System.getProperty("os.arch")), out);
			assertEquals(info, Files.readString(root.resolve("sys/loader.info")));
			assertTrue(Files.size(root.resolve("sys/lib/child.jar")) > 0);
			// the download lands inside the root, which was given without a trailing '/'
			try (var files = Files.list(root)) {
				assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("system\\.\\d+\\.bios")));
			}
		} finally {
			// The forked loader's descendants are killed first, so a system it started does not
			// outlive the test.
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly().waitFor();
			http.stop(0);
		}
	}

	/** A jar holding only the StartupChild classes, so the child runs from the extracted system. */
	static byte[] childJar() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (JarOutputStream j = new JarOutputStream(b)) {
			// StartupChild$1 is the anonymous class compiled along with StartupChild; both are
			// read from the test class path and stored under their package path, so the class
			// loads from the jar.
			for (String c : List.of("StartupChild", "StartupChild$1")) {
				String name = "com/welvivio/util/process/" + c + ".class";
				j.putNextEntry(new JarEntry(name));
				j.write(BootLoaderTest.class.getClassLoader().getResourceAsStream(name).readAllBytes());
			}
		}
		return b.toByteArray();
	}
}
