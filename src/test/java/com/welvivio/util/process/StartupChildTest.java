/*
 * Launches StartupChild as a child process whose output is copied into a byte buffer, then feeds
 * lines to its stdin and polls the buffer for markers. One test checks that the child echoes input
 * and exits on the !EXIT! line. The other checks that after stdin is closed the child stays alive
 * without burning CPU. Each test ends by destroying the process, and @Timeout bounds the polling
 * loops.
 */
package com.welvivio.util.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class StartupChildTest {

	@Test
	@Timeout(30)
	void childEchoesAndTicksIntoStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Process p = StartupChild.startChild(StartupChild.class.getName(), out);
		try {
			OutputStream in = p.getOutputStream();
			in.write("hello\n".getBytes());
			in.flush();
			// Polls every 100 ms with no bound of its own. The 30-second test timeout ends it if
			// the marker never appears.
			while (!out.toString().contains("PROCESSING:1")) {
				Thread.sleep(100);
			}
			// Sent only after the first processing tick, so the exit is handled by the running
			// loop.
			in.write("!EXIT!\n".getBytes());
			in.flush();
			while (!out.toString().contains("READ:!EXIT!")) {
				Thread.sleep(100);
			}
			// the child returns after !EXIT! while its input is still open
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			String s = out.toString();
			assertTrue(s.startsWith("StartupChild loaded...") && s.contains("READ:hello"), s);
			in.close();
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	@Timeout(30)
	void idlesAfterEndOfInput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Process p = StartupChild.startChild(StartupChild.class.getName(), out);
		try {
			// Closing stdin at once gives the child end of input before any line.
			p.getOutputStream().close();
			while (!out.toString().contains("PROCESSING:1")) {
				Thread.sleep(100);
			}
			// CPU time is sampled after the first tick. Over the next 3000 ms it may grow by less
			// than 500 ms.
			Duration cpu = p.info().totalCpuDuration().get();
			Thread.sleep(3000);
			// still running, without spinning on the ended input
			assertTrue(p.isAlive() && p.info().totalCpuDuration().get().minus(cpu).toMillis() < 500, out.toString());
		} finally {
			p.destroyForcibly();
		}
	}
}
