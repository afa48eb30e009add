/*
 * Fills an SMB share with files and checks that constructing FileProcessSystem copies them into
 * Batch-<number> folders. Each folder gathers the files that share the number before the dash;
 * a.txt and 1-2-3.txt are expected in none. Settings are written into service.config through a
 * ConfiguredObject subclass. Three constructions in a row check the extension filter, an explicit
 * batch path, and a failed login.
 */
package com.welvivio.util.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.welvivio.util.configuration.ConfiguredObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// needs the smbd of .ci/setup-samba.sh: share "batch" at /srv/ci-samba/share on 127.0.0.1:4450
@Timeout(120)
class FileProcessSystemTest {
	/**
	 * Local directory behind the share, written directly so the test does not need SMB to set up
	 * files.
	 */
	static final Path SHARE = Path.of("/srv/ci-samba/share");

	static class Config extends ConfiguredObject {
		/**
		 * Takes key/value pairs, so an odd number of arguments throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static void set(String... kv) {
			for (int i = 0; i < kv.length; i += 2)
				getConfig("service.config").setProperty(kv[i], kv[i + 1]);
		}
	}

	static Set<String> names(Path dir) {
		String[] names = dir.toFile().list();
		// list() gives null for a missing folder, which maps to an empty set, so a never-created
		// output folder compares as empty.
		return names == null ? Set.of() : new TreeSet<>(Set.of(names));
	}

	@Test
	void mirrorsBatchesFromShare(@TempDir Path tmp) throws Exception {
		// The share is emptied first so files from earlier runs do not change the batch counts.
		for (File f : SHARE.toFile().listFiles())
			f.delete();
		for (String name : new String[] { "42-a.txt", "42-b.txt", "7-c.txt", "a.txt", "1-2-3.txt", "9-d.log" })
			Files.writeString(SHARE.resolve(name), name);
		Config.set("matis.host", "127.0.0.1:4450", "matis.share", "batch", "matis.user", "batchuser", "matis.auth", "batchpw",
				"matis.ext", ".txt");
		// Without matis.batch.path the batches are expected under "<argument>/batch".
		new FileProcessSystem(tmp.resolve("a").toString());
		Path batch = tmp.resolve("a/batch");
		assertEquals(Set.of("Batch-42", "Batch-7"), names(batch));
		assertEquals(Set.of("42-a.txt", "42-b.txt"), names(batch.resolve("Batch-42")));
		assertEquals("7-c.txt", Files.readString(batch.resolve("Batch-7/7-c.txt")));

		// An empty extension drops the filter, so 9-d.log adds Batch-9. With a batch path set, the
		// constructor argument is not used.
		Config.set("matis.ext", "", "matis.batch.path", tmp.resolve("b").toString());
		new FileProcessSystem("unused");
		assertEquals(Set.of("Batch-42", "Batch-7", "Batch-9"), names(tmp.resolve("b")));

		// With a wrong password nothing is copied, and the target folder stays absent or empty.
		Config.set("matis.auth", "wrong", "matis.batch.path", tmp.resolve("c").toString());
		new FileProcessSystem("unused");
		assertEquals(Set.of(), names(tmp.resolve("c")));
	}
}
