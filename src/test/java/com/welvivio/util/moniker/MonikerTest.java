package com.welvivio.util.moniker;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import com.welvivio.util.IMoniker;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class MonikerTest {

	@TempDir
	Path dir;

	@Test
	void fileMonikerWritesAndReads() throws Exception {
		Path f = dir.resolve("a.txt");
		IMoniker m = Moniker.parseMoniker("file://" + f);
		try (OutputStream out = m.getMonikerOutputStream()) {
			out.write("hello".getBytes());
		}
		try (InputStream in = m.getMonikerInputStream()) {
			assertEquals("hello", new String(in.readAllBytes()));
		}
		// no protocol means a plain file path
		try (InputStream in = Moniker.parseMoniker(f.toString()).getMonikerInputStream()) {
			assertEquals("hello", new String(in.readAllBytes()));
		}
	}

	@Test
	void unresolvedMonikersGiveNull() {
		// Null input, an unknown protocol, and jspl or dtaara monikers that cannot resolve here
		// all give null rather than throw.
		assertNull(Moniker.parseMoniker(null));
		assertNull(Moniker.parseMoniker("nosuch://x"));
		assertNull(Moniker.parseMoniker("jspl://main.xml"));
		assertNull(Moniker.parseMoniker("dtaara://x"));
		assertNull(Moniker.helperGetMonikerStream("nosuch://x"));
	}

	@Test
	void helperGetMonikerStreamReadsFile() throws Exception {
		Path f = Files.writeString(dir.resolve("b.txt"), "data");
		try (InputStream in = Moniker.helperGetMonikerStream("file://" + f)) {
			assertEquals("data", new String(in.readAllBytes()));
		}
	}

	@Test
	void registeredHandlersListEveryProtocol() {
		String[] protocols = Moniker.getRegisteredMonikerHandlers();
		// containsAll lets the handler list hold more than these sixteen protocols.
		assertTrue(Arrays.asList(protocols).containsAll(Arrays.asList("archive", "zip", "file", "blob", "http",
				"progid", "jspl", "documents", "dmaimage", "cowarchive", "transaction", "xpath", "vdir", "trnstg",
				"joblog", "dtaara")), Arrays.toString(protocols));
	}

	@Test
	void mainPrintsXmlAndZipsFolder() throws Exception {
		// docControlId is an attribute on the root element, which main must print as
		// docControlId:DC-7.
		Path xml = Files.writeString(dir.resolve("doc.xml"), "<case docControlId='DC-7'><x/></case>");
		Path folder = Files.createDirectory(dir.resolve("folder"));
		Files.writeString(folder.resolve("item.txt"), "item");
		String out = capture(() -> Moniker.main(new String[] { "file://" + xml, folder.toString() }));
		assertTrue(out.contains("elDoc:case"), out);
		assertTrue(out.contains("docControlId:DC-7"), out);
		// With two arguments main leaves archive.zip inside the folder.
		assertTrue(Files.exists(folder.resolve("archive.zip")));
		out = capture(() -> Moniker.main(new String[] { "file://" + xml, folder.toString(), "item.txt" }));
		// With a third argument naming an item, main ends its output with that item's content.
		assertTrue(out.endsWith("elCaseDoc\ndocControlId:DC-7\nitem"), out);
	}
}
