/*
 * Exercises the file helpers in a JUnit temp folder. It covers line write and read round trips,
 * file copies, zip creation, extraction to a map and to disk, recursive delete, and an entry that
 * climbs out of the target folder. A missing source gives zero or an empty array rather than an
 * exception, while deleting a missing file throws FileNotFoundException.
 */
package com.welvivio.util.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DRFileUtilTest {
	@TempDir
	Path dir;

	@Test
	void copyReadWriteLines() throws Exception {
		File a = dir.resolve("a.txt").toFile(), b = dir.resolve("b.txt").toFile();
		String[] lines = {"one", "two"};
		// writeFileLines returns how many lines it wrote, here 2.
		assertEquals(2, DRFileUtil.writeFileLines(a, lines));
		assertArrayEquals(lines, DRFileUtil.readFileLines(a));
		assertEquals(a.length(), DRFileUtil.copyFileToFile(a, b));
		// Each line is written with a CRLF ending, so "one" and "two" make 10 characters, the same
		// length copyFileToFile reported above.
		assertEquals("one\r\ntwo\r\n", DRFileUtil.copyFileToString(b));
		assertEquals(0, DRFileUtil.copyFileToFile(dir.resolve("none").toFile(), b));
		assertEquals(0, DRFileUtil.readFileLines(dir.resolve("none").toFile()).length);
	}

	@Test
	void createZipUnzipDelete() throws Exception {
		Path src = dir.resolve("src");
		Files.createDirectories(src.resolve("sub/deep"));
		Files.writeString(src.resolve("a.txt"), "A");
		Files.writeString(src.resolve("sub/deep/c.txt"), "C");
		String zip = dir.resolve("t.zip").toString();
		DRFileUtil.createZip(src.toString(), zip);
		Map<String, byte[]> map = DRFileUtil.unzip(zip);
		assertEquals("C", new String(map.get("sub/deep/c.txt")));
		// Directory entries appear in the map under their name with a trailing slash.
		assertTrue(map.containsKey("sub/"));
		File out = dir.resolve("out").toFile();
		DRFileUtil.unzip(zip, out.getPath());
		assertEquals("A", Files.readString(out.toPath().resolve("a.txt")));
		assertEquals("C", Files.readString(out.toPath().resolve("sub/deep/c.txt")));
		DRFileUtil.delete(out);
		assertFalse(out.exists());
		assertThrows(FileNotFoundException.class, () -> DRFileUtil.delete(out));
	}

	@Test
	void unzipRefusesClimbingEntry() throws Exception {
		File zip = dir.resolve("evil.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry name starts with "../", so extracting it into x would put the file in dir
			// itself; the assertion checks that no such file shows up there.
			zos.putNextEntry(new ZipEntry("../evil.txt"));
			zos.write(1);
		}
		DRFileUtil.unzip(zip.getPath(), dir.resolve("x").toString());
		assertFalse(dir.resolve("evil.txt").toFile().exists());
	}
}
