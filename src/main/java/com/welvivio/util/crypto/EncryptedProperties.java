package com.welvivio.util.crypto;

/**
 * The constructors accept their arguments but do not use them.
 */
public class EncryptedProperties {


	public EncryptedProperties(String plain, String salt) {

	}

	public EncryptedProperties(byte[] aesKey, byte[] encrypted) {
	}

	public EncryptedProperties(byte[] aesKey, String aesSalt) {
	}
}
