/*
 * Round-trips strings and bytes through SecurityDigest and checks how decrypt treats text lacking
 * the marker or carrying undecodable data after it.
 */
package com.welvivio.util.activedirectory.transform;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SecurityDigestTest {
	@Test
	void encryptThenDecrypt() throws Exception {
		String enc = SecurityDigest.encrypt("s3cret");
		assertTrue(SecurityDigest.isEncrypted(enc));
		assertNotEquals("s3cret", enc);
		assertEquals("s3cret", SecurityDigest.decrypt(enc));
		// Non-ASCII text must survive when encrypt and decrypt get the same charset.
		assertEquals("gr\u00fc\u00df", SecurityDigest.decrypt(SecurityDigest.encrypt("gr\u00fc\u00df", "UTF-16"), "UTF-16"));
		assertEquals("ab", SecurityDigest.decrypt(SecurityDigest.encrypt("ab".getBytes())));
	}

	@Test
	void decryptWithoutMarkerOrData() {
		assertFalse(SecurityDigest.isEncrypted("plain"));
		assertEquals("plain", SecurityDigest.decrypt("plain"));
		assertEquals("plain", SecurityDigest.decrypt("plain", "UTF-8"));
		assertEquals(SecurityDigest.MARKER, SecurityDigest.decrypt(SecurityDigest.MARKER));
		// Undecodable text after the marker gives null; the bare marker comes back as given.
		assertNull(SecurityDigest.decrypt(SecurityDigest.MARKER + "!!"));
	}
}
