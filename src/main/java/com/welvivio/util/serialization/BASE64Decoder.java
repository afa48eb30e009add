/*
 * Decodes standard-alphabet Base64 text; malformed input throws IllegalArgumentException.
 */
package com.welvivio.util.serialization;

import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer (String encodedValue) {
		return Base64.getDecoder().decode(encodedValue);
	}
}
