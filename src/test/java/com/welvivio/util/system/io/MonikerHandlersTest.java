/*
 * Drives each moniker scheme that Moniker.parseMoniker hands out (zip, archive, http, progid,
 * file, vdir, cowarchive and blob) through its input and output streams, and checks that
 * setMoniker retargets the same handler. It also runs the command-line mains of ZipMonikerImpl,
 * HTTPMonikerImpl and COWZipMonikerImpl and inspects what they leave on disk or print. Shared
 * helpers read a moniker as UTF-8, write through one, and build zips, while Resolver records what
 * the copy-on-write handler passes it.
 */
package com.welvivio.util.system.io;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.welvivio.util.IDispose;
import com.welvivio.util.IMoniker;
import com.welvivio.util.moniker.Moniker;
import com.welvivio.util.xml.XMLHelper;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class MonikerHandlersTest {

	@TempDir
	Path dir;

	/**
	 * Named by class in index.xml's convobj so the cowarchive handler can load it; the static
	 * fields keep the two strings from the last resolveSimpleNaming call for the test to read.
	 */
	public static class Resolver implements ICOWResolve {
		static String one, two;

		public int resolveNaming(ICOWResolveEntry p) {
			return 0;
		}

		public int resolveSimpleNaming(String strOne, String strTwo) {
			one = strOne;
			two = strTwo;
			return 0;
		}
	}

	static String read(IMoniker m) throws Exception {
		try (InputStream in = m.getMonikerInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Writes the text as UTF-8, then disposes the moniker if it implements IDispose, and only
	 * after that closes the stream.
	 */
	static void write(IMoniker m, String s) throws Exception {
		OutputStream out = m.getMonikerOutputStream();
		out.write(s.getBytes("UTF-8"));
		if (m instanceof IDispose)
			((IDispose) m).dispose();
		out.close();
	}

	/**
	 * Arguments alternate entry name and text, so an odd count reads past the end of the array.
	 */
	static void zip(Path z, String... namesAndTexts) throws Exception {
		try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(z))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zo.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zo.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
	}

	@Test
	void zipAndArchiveReadAndWriteEntries() throws Exception {
		Path z = dir.resolve("a.zip");
		// zip and archive write into the same file; the third write replaces one.txt, and reading
		// through the other scheme shows both share one archive.
		write(Moniker.parseMoniker("zip://" + z + "!one.txt"), "first");
		write(Moniker.parseMoniker("archive://" + z + "!two.txt"), "second");
		write(Moniker.parseMoniker("archive://" + z + "!one.txt"), "first again");
		assertEquals("first again", read(Moniker.parseMoniker("archive://" + z + "!one.txt")));
		assertEquals("second", read(Moniker.parseMoniker("zip://" + z + "!two.txt")));
		IMoniker m = Moniker.parseMoniker("zip://" + z + "!one.txt");
		// setMoniker takes the path without the scheme prefix and points this handler at a new
		// entry.
		m.setMoniker(z + "!three.txt");
		write(m, "third");
		assertEquals("third", read(Moniker.parseMoniker("zip://" + z + "!three.txt")));
		// A zip under a folder that does not exist gives a null output stream rather than an
		// exception.
		m.setMoniker(dir + "/none/b.zip!x");
		assertNull(m.getMonikerOutputStream());
	}

	@Test
	void httpMonikerAndProgramReadServedPage() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", ex -> {
			byte[] b = "<p>served page</p>".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
			IMoniker m = Moniker.parseMoniker(url);
			assertEquals("<p>served page</p>", read(m));
			// An http moniker hands out no output stream.
			assertNull(m.getMonikerOutputStream());
			// HTTPMonikerImpl.main prints the fetched page to standard out, which capture
			// collects.
			String out = capture(() -> HTTPMonikerImpl.main(new String[] { url }));
			assertTrue(out.contains("<p>served page</p>"), out);
			try (InputStream in = Moniker.helperGetMonikerStream(url)) {
				assertEquals("<p>served page</p>", new String(in.readAllBytes()));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	void progidOpensFile() throws Exception {
		Path f = Files.writeString(dir.resolve("c.class"), "bytes");
		assertEquals("bytes", read(Moniker.parseMoniker("progid://" + f)));
	}

	@Test
	void fileAndProgidOpenZipEntryAndFollowSetMoniker() throws Exception {
		Path z = dir.resolve("e.zip");
		zip(z, "x.txt", "entry");
		Path f = Files.writeString(dir.resolve("f.txt"), "plain");
		for (String p : new String[] { "file://", "progid://" }) {
			IMoniker m = Moniker.parseMoniker(p + z + "!x.txt");
			assertTrue(read(m).startsWith("entry"));
			write(m, "entry " + p);
			assertEquals("entry " + p, read(Moniker.parseMoniker("zip://" + z + "!x.txt")));
			m.setMoniker(f.toString());
			assertEquals("plain", read(m));
			m.setMoniker(dir + "/none/g.txt");
			assertNull(m.getMonikerOutputStream());
		}
	}

	@Test
	void vdirResolvesUnderConfiguredRoot() throws Exception {
		Path root = Files.createDirectory(dir.resolve("root"));
		Files.writeString(dir.resolve("outside.txt"), "secret");
		// The vdir root comes from this property; finally clears it so later tests do not inherit
		// it.
		System.setProperty("ila.virtual.directory.root", root.toString());
		try {
			write(Moniker.parseMoniker("vdir:///sub.txt"), "in root");
			assertEquals("in root", Files.readString(root.resolve("sub.txt")));
			assertEquals("in root", read(Moniker.parseMoniker("vdir:///sub.txt")));
			// A path that climbs out of the root with .. gives a null stream although the file
			// exists, for reading here and for writing after setMoniker below.
			assertNull(Moniker.parseMoniker("vdir:///../outside.txt").getMonikerInputStream());
			IMoniker m = Moniker.parseMoniker("vdir:///sub.txt");
			m.setMoniker("/two.txt");
			write(m, "two");
			assertEquals("two", Files.readString(root.resolve("two.txt")));
			m.setMoniker("/../outside.txt");
			assertNull(m.getMonikerOutputStream());
		} finally {
			System.clearProperty("ila.virtual.directory.root");
		}
	}

	@Test
	void cowarchiveCopiesToSourceAndCallsResolver() throws Exception {
		Path z = dir.resolve("cow.zip");
		Path src = dir.resolve("out/sub/doc.txt");
		// The index maps doc.txt to a source path whose folders do not exist yet and names
		// Resolver as the converter class.
		zip(z, "index.xml", "<index><entry name='doc.txt' src='" + src + "' convobj='" + Resolver.class.getName()
				+ "'/></index>", "doc.txt", "original");
		IMoniker m = Moniker.parseMoniker("cowarchive://" + z + "!doc.txt");
		assertEquals("original", read(m));
		// Opening the output stream has already called resolveSimpleNaming with the full moniker
		// and the entry's source path, before anything is written.
		try (OutputStream out = m.getMonikerOutputStream()) {
			assertEquals("cowarchive://" + z + "!doc.txt", Resolver.one);
			assertEquals(src.toString(), Resolver.two);
			out.write("changed".getBytes());
		}
		// After close the moniker reads the new text and the source file holds it, while the entry
		// inside the zip still reads original.
		assertEquals("changed", read(m));
		assertEquals("changed", Files.readString(src));
		// index.xml has no entry of its own in the index yet can still be read through the
		// moniker.
		m.setMoniker(z + "!index.xml");
		assertTrue(read(m).startsWith("<index>"));
		assertEquals("original", read(Moniker.parseMoniker("zip://" + z + "!doc.txt")));
	}

	@Test
	void cowarchiveGivesNoStreamWhenResolverIsMissing() throws Exception {
		Path z = dir.resolve("cow2.zip");
		zip(z, "index.xml", "<index><entry name='d.txt' src='" + dir.resolve("d.txt") + "' convobj='no.Such'/></index>",
				"d.txt", "x");
		// When convobj names a class that cannot be found, no output stream is handed out.
		assertNull(Moniker.parseMoniker("cowarchive://" + z + "!d.txt").getMonikerOutputStream());
	}

	@Test
	void blobWritesAndReadsItsArchive() throws Exception {
		// blob monikers use this fixed folder; the test creates it and afterwards deletes the
		// archivetest.zip it expects there.
		Path d = Path.of("/ila/aedibtesting");
		Files.createDirectories(d);
		try {
			write(Moniker.parseMoniker("blob://TEST2"), "<root/>");
			assertEquals("<root/>", read(Moniker.parseMoniker("blob://TEST2")));
		} finally {
			Files.deleteIfExists(d.resolve("archivetest.zip"));
		}
	}

	@Test
	void zipDirectoryProgramDeletesOnlyWithFlagAndSetting() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("f"));
		Path a = Files.writeString(folder.resolve("a.txt"), "A");
		// Without -d the folder's files are packed into archive.zip inside that folder.
		ZipMonikerImpl.main(new String[] { folder.toString() });
		assertEquals("A", read(Moniker.parseMoniker("archive://" + folder + "/archive.zip!a.txt")));
		// Originals are removed only when -d is given and the property is exactly 1: -d alone, yes
		// with -d, and 1 without -d all leave a.txt in place.
		ZipMonikerImpl.main(new String[] { folder.toString(), "-d" });
		assertTrue(Files.exists(a));
		try {
			System.setProperty("com.ila.compressor.delete.original", "yes");
			ZipMonikerImpl.main(new String[] { folder.toString(), "-d" });
			assertTrue(Files.exists(a));
			System.setProperty("com.ila.compressor.delete.original", "1");
			ZipMonikerImpl.main(new String[] { folder.toString() });
			assertTrue(Files.exists(a));
			ZipMonikerImpl.main(new String[] { folder.toString(), "-d" });
			assertFalse(Files.exists(a));
			assertTrue(Files.exists(folder.resolve("archive.zip")));
		} finally {
			System.clearProperty("com.ila.compressor.delete.original");
		}
		assertEquals("A", read(Moniker.parseMoniker("archive://" + folder + "/archive.zip!a.txt")));
	}

	@Test
	void zipDirectorySkipsSubfolderAndDeletesOnlyZipped() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("g"));
		Files.createDirectory(folder.resolve("sub"));
		Path a = Files.writeString(folder.resolve("a.txt"), "A");
		// opens, but reading it fails
		Path bad = Files.createSymbolicLink(folder.resolve("bad"), Path.of("/proc/self/mem"));
		System.setProperty("com.ila.compressor.delete.original", "1");
		try {
			// With deletion turned on the call still returns 0: the subfolder is skipped, a.txt is
			// zipped and deleted, and the link whose read failed is kept.
			assertEquals(0, ZipMonikerImpl.ZipDirectory(folder.toString(), true));
		} finally {
			System.clearProperty("com.ila.compressor.delete.original");
		}
		assertEquals("A", read(Moniker.parseMoniker("archive://" + folder + "/archive.zip!a.txt")));
		assertFalse(Files.exists(a));
		assertTrue(Files.exists(bad, LinkOption.NOFOLLOW_LINKS));
		Files.createSymbolicLink(folder.resolve("gone"), dir.resolve("none"));
		// A dangling link makes the one-argument form return -1, yet the archive.zip left behind
		// still opens as a valid zip.
		assertEquals(-1, ZipMonikerImpl.ZipDirectory(folder.toString()));
		new java.util.zip.ZipFile(folder.resolve("archive.zip").toFile()).close();
	}

	@Test
	void cowProgramWritesIndexOut() throws Exception {
		Path z = dir.resolve("idx.zip");
		zip(z, "index.xml", "<index><entry name='old.trn' src='/s/old.trn' convobj='x.Y'/></index>");
		// COWZipMonikerImpl.main writes archive.index.xml into this fixed folder; the test creates
		// the folder if absent and removes it afterwards only if it made it.
		Path home = Path.of("/home/user2");
		boolean made = !Files.isDirectory(home);
		Files.createDirectories(home);
		Path out = home.resolve("archive.index.xml");
		try {
			COWZipMonikerImpl.main(new String[] { z.toString() });
			HashMap<?, ?> entries;
			try (InputStream in = Files.newInputStream(out)) {
				entries = new ArchiveIndex(XMLHelper.load(in)).getEntries();
			}
			assertEquals("/s/old.trn", ((ArchiveIndexEntry) entries.get("old.trn")).getSourceLocation());
			// Besides keeping the entry already in the zip's index, main adds one fixed entry
			// whose source and converter class are checked here.
			ArchiveIndexEntry added = (ArchiveIndexEntry) entries.get("DBC9D315-704F-4104-A2BB-9B923D3B9817.trn");
			assertEquals("/home/user1/file1.trn", added.getSourceLocation());
			assertEquals("com.ila.support.fakeObject", added.getConversionClassName());
		} finally {
			Files.deleteIfExists(out);
			if (made)
				Files.delete(home);
		}
	}
}
