/*
 * Checks that LogSystem reads service.config from the working directory for the log folder, the
 * number of files to keep and the file name pattern. It also checks that LogSystem creates the log
 * under the given base, prunes older files down to that count, and writes the message with a
 * timestamp. The config file is deleted in finally so it cannot affect later tests.
 */
package com.welvivio.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogSystemTest
{
	@Test
	void writesLogFileNamedByServiceConfigAndPrunesOldFiles(@TempDir Path base) throws Exception
	{
		Path config = Path.of("service.config");
		Files.writeString(config, "logging.path=logs\nlogging.size=3\nlogging.format=run.%DATE%.log\n");
		try
		{
			File dir = base.resolve("logs").toFile();
			dir.mkdirs();
			for (int i = 0; i < 4; i++)
			{
				File old = new File(dir, "old" + i + ".log");
				old.createNewFile();
				// Rising modification times make old0 the oldest file and old3 the newest.
				old.setLastModified(1000000000000L + i * 1000L);
			}

			LogSystem log = new LogSystem(base.toString());
			log.logMessage("hello log");

			File[] files = dir.listFiles();
			// Four old files plus the new log, with logging.size=3, must shrink to three: the new
			// log and old3 survive and old1 is removed.
			assertEquals(3, files.length);
			assertFalse(new File(dir, "old1.log").exists());
			assertTrue(new File(dir, "old3.log").exists());
			File current = dir.listFiles((d, name) -> name.startsWith("run."))[0];
			assertTrue(current.getName().matches("run\\.\\d\\d\\.\\d\\d\\.\\d{4}\\.log"));
			// The message may be written on another thread, so the file is polled for up to 5
			// seconds.
			long deadline = System.currentTimeMillis() + 5000;
			while (!Files.readString(current.toPath()).contains("hello log") && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			// The expected line is a bracketed timestamp of two-digit groups, a four-digit year
			// and the time, then ": ", the message and CRLF.
			assertTrue(Files.readString(current.toPath()).matches("\\[\\d\\d\\.\\d\\d\\.\\d{4}_\\d\\d:\\d\\d:\\d\\d\\]: hello log\r\n"));
		}
		finally
		{
			Files.delete(config);
		}
	}
}
