package com.welvivio.util.processor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welvivio.util.messaging.SystemEventType;

class FileProcessMonitorTest {

	@Test
	void reportsAddedAndChangedFiles(@TempDir Path dir) throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "a");
		Files.setLastModifiedTime(a, FileTime.fromMillis(1000000L));
		FileProcessMonitor mon = new FileProcessMonitor(dir.toString());
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			mon.onEvent(SystemEventType.SYSTEM_EVENT_TIMER, null);
			Files.writeString(dir.resolve("b.txt"), "b");
			Files.setLastModifiedTime(a, FileTime.fromMillis(2000000L));
			mon.onEvent(SystemEventType.SYSTEM_EVENT_TIMER, null);
		} finally {
			System.setOut(old);
		}
		String log = buf.toString();
		assertTrue(log.contains("FILE ADDED CHANGE[b.txt]"), log);
		assertTrue(log.contains("FILE[a.txt] DATE CHANGE[a.txt]"), log);
	}
}
