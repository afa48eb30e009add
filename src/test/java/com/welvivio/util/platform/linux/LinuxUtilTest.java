/*
 * Starts a sleep process with an unusual duration so its command line is unique, then checks that
 * LinuxUtil.getOSProcesses and main find it by PID.
 */
package com.welvivio.util.platform.linux;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LinuxUtilTest {

	@Test
	@Timeout(30)
	void findsProcessStartedHere() throws Exception {
		Process p = new ProcessBuilder("sleep", "61.5").start();
		try {
			int pid = (int) p.pid();
			// The upper-case search text still matches, so matching is case-insensitive, while the
			// returned command keeps its real case.
			assertEquals(Map.of(pid, "sleep 61.5"), LinuxUtil.getOSProcesses("SLEEP 61.5", true));
			Map<Integer, String> all = LinuxUtil.getOSProcesses("", false);
			assertTrue(all.containsKey(pid));
			// An empty filter lists the sleep process but must leave out the current JVM.
			assertFalse(all.containsKey((int) ProcessHandle.current().pid()));
			// main prints each match as "pid:command".
			assertEquals(pid + ":sleep 61.5", capture(() -> LinuxUtil.main(new String[] { "Sleep 61.5" })).trim());
		} finally {
			p.destroyForcibly();
		}
	}
}
