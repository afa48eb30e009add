/*
 * Marks strings by putting MARKER before their Base64 form, and reverses this by removing the
 * marker and decoding the rest. encrypt builds marked values and isEncrypted tests for the marker.
 * decrypt returns unmarked input unchanged, so callers can pass stored values through it without
 * checking them first.
 */
package com.welvivio.util.activedirectory.transform;

import com.welvivio.util.serialization.BASE64Decoder;
import com.welvivio.util.serialization.BASE64Encoder;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Random;

// Values are only Base64 encoded, not actually encrypted.
public class SecurityDigest {

	/**
	 * Public and not final, so reassigning it changes what encrypt writes and what isEncrypted and
	 * decrypt recognise.
	 */
	public static String MARKER = "<encrypted>";
	
	private static Random random = new Random(new Date().getTime());

	public static boolean isEncrypted(String string) {
		// Throws NullPointerException on null input, as both decrypt overloads do.
		return string.startsWith(MARKER);
	}

	public static String decrypt(String string) {
		String prefix = MARKER;
		String rv = string;
		if (string.startsWith(prefix)) {
			String remainder = string.substring(prefix.length());
			// A value that is exactly MARKER has nothing to decode, so it is returned as given,
			// marker included, rather than as an empty string.
			if (remainder.length() > 0) {
				BASE64Decoder b64d = new BASE64Decoder();
				try {
					byte[] decodedBytes = b64d.decodeBuffer(remainder);
					// Uses the platform default charset; the charSet overload is needed when the
					// bytes were written in a specific one.
					rv = new String(decodedBytes);
				} catch (Exception e) {
					// Any decoding failure yields null, which callers can tell apart from the
					// unchanged result for unmarked input.
					rv = null;
				}
			}
		}
		return rv;
	}

	public static String decrypt(String string, String charSet) {
		String prefix = MARKER;
		String rv = string;
		if (string.startsWith(prefix)) {
			String remainder = string.substring(prefix.length());
			if (remainder.length() > 0) {
				BASE64Decoder b64d = new BASE64Decoder();
				try {
					byte[] decodedBytes = b64d.decodeBuffer(remainder);
					// An unknown charSet name also lands in the catch and returns null.
					rv = new String(decodedBytes, charSet);
				} catch (Exception e) {
					rv = null;
				}
			}
		}
		return rv;
	}



	public static String encrypt(byte[] bytes) {
		BASE64Encoder b64e = new BASE64Encoder();
		String encData = b64e.encode(bytes);
		return MARKER + encData;
	}

	public static String encrypt(String string) {
		BASE64Encoder b64e = new BASE64Encoder();
		byte[] random64 = new byte[8];
		random.nextBytes(random64);
		// getBytes here uses the platform default charset, matching the one-argument decrypt.
		return MARKER + b64e.encode(string.getBytes());
	}

	public static String encrypt(String string, String charSet) throws UnsupportedEncodingException {
		BASE64Encoder b64e = new BASE64Encoder();
		byte[] random64 = new byte[8];
		random.nextBytes(random64);
		return MARKER + b64e.encode(string.getBytes(charSet));
	}

}
