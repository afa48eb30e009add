/*
 * Builds a zip whose index.xml sits between two other entries, then checks that ArchiveIndex,
 * given only the zip file, finds that entry. It also checks that each entry element becomes a map
 * value keyed by its name, keeping src, convobj and redirect.
 */
package com.welvivio.util.system.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveIndexZipTest
{
	@Test
	void readsIndexXmlFromZip(@TempDir Path dir) throws Exception
	{
		File zip = dir.resolve("archive.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
		{
			zos.putNextEntry(new ZipEntry("data.txt"));
			zos.write("data".getBytes());
			zos.putNextEntry(new ZipEntry("index.xml"));
			// The first element carries all four attributes and the second only name and src, so
			// the count of 2 shows an entry without convobj or redirect is still taken.
			zos.write(("<index><entry name=\"a.txt\" src=\"file:///tmp/a.txt\" convobj=\"x.Conv\" redirect=\"b.txt\"/>"
					+ "<entry name=\"c.txt\" src=\"file:///tmp/c.txt\"/></index>").getBytes());
			zos.putNextEntry(new ZipEntry("after.txt"));
			zos.write("after".getBytes());
		}

		ArchiveIndex index = new ArchiveIndex(zip);

		assertEquals(2, index.getEntries().size());
		ArchiveIndexEntry entry = (ArchiveIndexEntry) index.getEntries().get("a.txt");
		assertEquals("file:///tmp/a.txt", entry.getSourceLocation());
		assertEquals("x.Conv", entry.getConversionClassName());
		assertEquals("b.txt", entry.getRedirection());
		// Handing the same map back through the setter must leave the count unchanged.
		index.setEntires(index.getEntries());
		assertEquals(2, index.getEntries().size());
	}
}
