/*
 * Drives FileProcessMonitor with timer events over a temporary folder and captures printed output.
 * The checks are that a new file is reported as added, a changed modification time as a date
 * change, and a first file in a folder that started empty as added.
 */
package com.welvivio.util.processor;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
		// A fixed old timestamp makes the later change to 2000000 ms a certain difference of 1000
		// seconds, whatever the filesystem's time resolution.
		Files.setLastModifiedTime(a, FileTime.fromMillis(1000000L));
		FileProcessMonitor mon = new FileProcessMonitor(dir.toString());
		String log = capture(() -> {
			// The first timer event is the baseline scan. Only changes made between the two events
			// should be reported.
			mon.onEvent(SystemEventType.SYSTEM_EVENT_TIMER, null);
			Files.writeString(dir.resolve("b.txt"), "b");
			Files.setLastModifiedTime(a, FileTime.fromMillis(2000000L));
			mon.onEvent(SystemEventType.SYSTEM_EVENT_TIMER, null);
		});
		assertTrue(log.contains("FILE ADDED CHANGE[b.txt]"), log);
		assertTrue(log.contains("FILE[a.txt] DATE CHANGE[a.txt]"), log);
		// a folder that starts empty reports its first file as added
		Path empty = Files.createDirectory(dir.resolve("empty"));
		FileProcessMonitor first = new FileProcessMonitor(empty.toString());
		log = capture(() -> {
			first.onEvent(SystemEventType.SYSTEM_EVENT_TIMER, null);
			Files.writeString(empty.resolve("c.txt"), "c");
			first.onEvent(SystemEventType.SYSTEM_EVENT_TIMER, null);
		});
		assertTrue(log.contains("FILE ADDED CHANGE[c.txt]"), log);
	}
}
