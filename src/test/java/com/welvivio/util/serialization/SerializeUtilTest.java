/*
 * Checks SerializeUtil's encode/decode round trips for maps and objects, the phrase decoder,
 * saving and loading map files, and the BASE64Encoder/BASE64Decoder pair.
 */
package com.welvivio.util.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializeUtilTest {
	@TempDir
	Path dir;

	@Test
	void roundTrips() {
		Map<String, Object> map = new HashMap<>(Map.of("k", "v", "n", 3));
		assertEquals(map, SerializeUtil.getDecodedMap(SerializeUtil.getEncodedMap(map)));
		// Text after a '!' appended to the encoding must be ignored by getDecodedMap.
		assertEquals(map, SerializeUtil.getDecodedMap(SerializeUtil.getEncodedMap(map) + "!tail"));
		ArrayList<String> list = new ArrayList<>(List.of("a", "b"));
		assertEquals(list, SerializeUtil.getDecodedObject(SerializeUtil.getEncodedObject(list)));
		// A decoding failure is expected to give null rather than throw.
		assertNull(SerializeUtil.getDecodedObject("bm90IGphdmE="));
		assertNull(SerializeUtil.getEncodedString(null));
	}

	@Test
	void decodedPhrase() {
		// The phrase is a prefix holding '!' followed by the encoded text. A string without '!'
		// decodes to null.
		String phrase = "x!1234" + SerializeUtil.getEncodedString("p\u00e4ss");
		assertEquals("p\u00e4ss", SerializeUtil.getDecodedPhrase(phrase));
		assertNull(SerializeUtil.getDecodedPhrase("nomarker"));
	}

	@Test
	void saveAndLoadMapFile() {
		File f = dir.resolve("m.ser").toFile();
		Map<String, String> map = new HashMap<>(Map.of("a", "1"));
		SerializeUtil.saveMapToFile(f, map);
		assertEquals(map, SerializeUtil.loadMapFromFile(f));
		// Loading a file that does not exist gives null.
		assertNull(SerializeUtil.loadMapFromFile(dir.resolve("none").toFile()));
	}

	@Test
	void base64Coder() {
		byte[] bytes = {0, -1, 65, 127, -128};
		String enc = new BASE64Encoder().encode(bytes);
		// Five bytes make one full 3-byte group and one 2-byte group, so 4 + 4 = 8 characters with
		// one '=' pad.
		assertEquals("AP9Bf4A=", enc);
		assertArrayEquals(bytes, new BASE64Decoder().decodeBuffer(enc));
	}
}
