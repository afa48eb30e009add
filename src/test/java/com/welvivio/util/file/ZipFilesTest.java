/*
 * Tests the Zip, ZipCreate and ISOFileUtil helpers against real files in a JUnit temp folder.
 * names returns a zip's entry names sorted, so assertions do not depend on the order entries were
 * written. The cases cover a string round trip with null and garbage input, and isZipFile on a
 * valid zip, short and text files, a folder and a missing path. They also cover ZipCreate packing
 * files and folders and decoding a serialized object from a named entry. The last case builds an
 * ISO image and reads it back with the loopy ISO9660 reader.
 */
package com.welvivio.util.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welvivio.util.serialization.SerializeUtil;

import net.didion.loopy.iso9660.ISO9660FileEntry;
import net.didion.loopy.iso9660.ISO9660FileSystem;

class ZipFilesTest {
	@TempDir
	Path dir;

	static List<String> names(String zip) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			List<String> l = new ArrayList<>();
			z.stream().forEach(e -> l.add(e.getName()));
			Collections.sort(l);
			return l;
		}
	}

	@Test
	void zipCompressStringUncompressAndIsZipFile() throws Exception {
		Path p = dir.resolve("s.zip");
		Files.write(p, Zip.compressString("h\u00e9llo"));
		assertTrue(Zip.isZipFile(p.toString()));
		// The accented character checks that the round trip keeps non-ASCII text.
		assertEquals("h\u00e9llo", Zip.uncompress(Files.readAllBytes(p)));
		assertNull(Zip.uncompress(Zip.compressString(null)));
		// Two bytes that are not a zip make uncompress return null instead of throwing.
		assertNull(Zip.uncompress(new byte[] {1, 2}));
		Files.writeString(p, "PK");
		// Two bytes matching only the start of a zip signature are too short, and isZipFile
		// reports false.
		assertFalse(Zip.isZipFile(p.toFile()));
		Files.writeString(p, "plain text");
		assertFalse(Zip.isZipFile(p.toFile()));
		assertFalse(Zip.isZipFile(dir.toFile()));
		assertThrows(IOException.class, () -> Zip.isZipFile(dir.resolve("none").toString()));
	}

	@Test
	void zipCreateCompressZipFilesDecompress() throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "A");
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/b.txt"), "B");
		// The output is placed beside the temp folder rather than in it, so zipFiles below does
		// not pack the zip into itself.
		String out = dir.getParent().resolve(dir.getFileName() + "c.zip").toString();
		new ZipCreate().compress(out, new String[] {a.toString()});
		// compress names the entry by the full path it was given, unlike zipFiles, which names
		// entries relative to the folder.
		assertEquals(List.of(a.toString()), names(out));
		// The folder is passed with a trailing separator, and the entries come out relative to it,
		// with "sub/" as a directory entry.
		ZipCreate.zipFiles(dir + File.separator, out);
		assertEquals(List.of("a.txt", "sub/", "sub/b.txt"), names(out));
		new File(out).delete();

		String enc = dir.resolve("e.zip").toString();
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(Path.of(enc)))) {
			zos.putNextEntry(new ZipEntry("obj"));
			// The entry holds the object's encoded text as UTF-8 bytes; decompress finds the entry
			// by name and decodes it back into the list, or returns null for a missing name.
			zos.write(SerializeUtil.getEncodedObject(new ArrayList<>(List.of("x", 7))).getBytes("UTF-8"));
		}
		assertEquals(List.of("x", 7), new ZipCreate().decompress(enc, "obj"));
		assertNull(new ZipCreate().decompress(enc, "missing"));
		assertThrows(IOException.class, () -> new ZipCreate().compress(enc, new String[] {"no/such"}));
	}

	@Test
	void createIsoHoldsFiles() throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "alpha");
		Path b = Files.writeString(dir.resolve("b.txt"), "bravo!");
		File iso = dir.resolve("t.iso").toFile();
		// The trailing null in the file array is skipped, since only the two files turn up in the
		// image.
		ISOFileUtil.createIso(iso.getPath(), "VOL", new String[] {a.toString(), b.toString(), null});
		ISO9660FileSystem fs = new ISO9660FileSystem(iso, true);
		try {
			List<String> found = new ArrayList<>();
			// getEntries returns a raw Enumeration, so each entry must be cast.
			for (Object o : Collections.list(fs.getEntries())) {
				ISO9660FileEntry e = (ISO9660FileEntry) o;
				if (!e.isDirectory()) {
					found.add(e.getName() + "=" + new String(fs.getInputStream(e).readAllBytes()));
				}
			}
			Collections.sort(found);
			assertEquals(List.of("a.txt=alpha", "b.txt=bravo!"), found);
		} finally {
			fs.close();
		}
	}
}
