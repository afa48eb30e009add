/*
 * Exercises FileUtil helpers and two io classes against files in a per-test temporary folder. It
 * covers reading a moniker, copying without overwriting, framing long UTF strings, an ArchiveIndex
 * XML round trip and FileMonitor change notices. The class-wide timeout bounds the monitor test,
 * which blocks on a latch.
 */
package com.welvivio.util.system.io;

import static org.junit.jupiter.api.Assertions.*;

import com.welvivio.util.xml.XMLHelper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class FileUtilTest {

	@TempDir
	Path dir;

	@Test
	void initStringFromMonikerReadsFile() throws Exception {
		Path f = Files.writeString(dir.resolve("s.txt"), "moniker text");
		assertEquals("moniker text", FileUtil.initStringFromMoniker("file://" + f));
		// An unknown scheme yields null rather than an exception.
		assertNull(FileUtil.initStringFromMoniker("nosuch://x"));
	}

	@Test
	void copyFileNeverOverwrites() throws Exception {
		Path src = Files.writeString(dir.resolve("src.txt"), "source");
		Path dst = dir.resolve("dst.txt");
		// The destination comes first and the source second; a later copy onto an existing
		// destination returns false and keeps the old text, and a missing source also returns
		// false.
		assertTrue(FileUtil.copyFile(dst.toString(), src.toString()));
		assertEquals("source", Files.readString(dst));
		Files.writeString(src, "changed");
		assertFalse(FileUtil.copyFile(dst.toString(), src.toString()));
		assertEquals("source", Files.readString(dst));
		assertFalse(FileUtil.copyFile(dir.resolve("d2").toString(), dir.resolve("missing").toString()));
	}

	@Test
	void longUtfStringRoundTrip() throws Exception {
		// Each repeat is six chars taking 2+1+2+1+3+1 = 10 UTF-8 bytes, so 12000 repeats make
		// about 120000 bytes, beyond the 65535-byte limit of plain writeUTF; the round trip holds
		// only if the long format carries larger lengths.
		String s = "\u00e9t\u00e9 \u2713 ".repeat(12000);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		FileUtil.writeLongUTFString(new DataOutputStream(bo), s);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
		assertEquals(s, FileUtil.readLongUTFString(in));
	}

	@Test
	void archiveIndexSerializeReadsBack() throws Exception {
		// A null Document gives an empty index to fill with add; the source path has accented
		// letters, an ampersand and apostrophes, which serialize must escape for XMLHelper.load to
		// read them back unchanged.
		ArchiveIndex ai = new ArchiveIndex((org.w3c.dom.Document) null);
		ai.add(new ArchiveIndexEntry("a.trn", "/d\u00e9p\u00f4t/a & 'b'.trn", "x.Conv", "r"));
		// The three-argument form sets no redirection.
		ai.add(new ArchiveIndexEntry("b.trn", "/b.trn", "y.Conv"));
		ArchiveIndex back = new ArchiveIndex(XMLHelper.load(ai.serialize()));
		assertEquals(2, back.getEntries().size());
		ArchiveIndexEntry a = (ArchiveIndexEntry) back.getEntries().get("a.trn");
		assertEquals("/d\u00e9p\u00f4t/a & 'b'.trn", a.getSourceLocation());
		assertEquals("x.Conv", a.getConversionClassName());
		assertEquals("r", a.getRedirection());
		assertEquals("y.Conv", ((ArchiveIndexEntry) back.getEntries().get("b.trn")).getConversionClassName());
	}

	@Test
	void fileMonitorTellsObserverOfChange() throws Exception {
		File f = Files.writeString(dir.resolve("watched.txt"), "v1").toFile();
		FileMonitor fm = new FileMonitor(f);
		CountDownLatch changed = new CountDownLatch(1);
		fm.addObserver((o, arg) -> changed.countDown());
		// No notice may come within 1.6 s while the file is untouched; moving its modification
		// time back 10 s must then reach the observer within 10 s.
		assertFalse(changed.await(1600, TimeUnit.MILLISECONDS));
		assertTrue(f.setLastModified(f.lastModified() - 10000));
		assertTrue(changed.await(10, TimeUnit.SECONDS));
	}
}
