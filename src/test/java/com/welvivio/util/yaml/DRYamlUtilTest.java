/*
 * Checks DRYamlUtil against files in a temporary folder: readYaml returns a top-level mapping as a
 * Map, and what writeYaml produces is loaded by readYamlObject and printed with its Contact class.
 */
package com.welvivio.util.yaml;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DRYamlUtilTest {
	@TempDir
	Path dir;

	@Test
	void readYaml() throws Exception {
		Path p = Files.writeString(dir.resolve("a.yml"), "name: Bo\nitems:\n  - x\n  - y\n");
		assertEquals(Map.of("name", "Bo", "items", List.of("x", "y")), DRYamlUtil.readYaml(p.toString()));
		Files.writeString(p, "- just\n- a list\n");
		// A top-level list and a missing file both give null rather than an exception.
		assertNull(DRYamlUtil.readYaml(p.toString()));
		assertNull(DRYamlUtil.readYaml(dir.resolve("none").toString()));
	}

	@Test
	void writeYamlThenReadYamlObject() throws Exception {
		String p = dir.resolve("c.yml").toString();
		DRYamlUtil.writeYaml(p);
		String text = Files.readString(Path.of(p));
		assertTrue(text.contains("name: Alex Sample") && text.contains("age: 28"), text);
		String out = capture(() -> DRYamlUtil.readYamlObject(p));
		// readYamlObject prints the loaded object's class in brackets followed by ->.
		assertTrue(out.startsWith("[class " + DRYamlUtil.Contact.class.getName() + "]->"), out);
	}
}
