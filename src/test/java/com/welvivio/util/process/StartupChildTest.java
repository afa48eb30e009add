package com.welvivio.util.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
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
			in.write("hello\n!EXIT!\n".getBytes());
			in.flush();
			while (!out.toString().contains("PROCESSING:1")) {
				Thread.sleep(100);
			}
			String s = out.toString();
			assertTrue(s.startsWith("StartupChild loaded...") && s.contains("READ:hello") && s.contains("PROCESSING:0"), s);
			in.close();
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
	}
}
