/*
 * Generates an RSA key pair in DER form, has EncryptionHelper create a wrapped key file with the
 * public key, and checks that the raw and Base64 forms of that key agree. A file is then encrypted
 * and decrypted with the key file plus the private key; passing the public key in the private
 * key's place must make decryptFile return false rather than throw.
 */
package com.welvivio.util.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionHelperTest
{
	@Test
	void encryptedFileDecryptsToTheOriginal(@TempDir Path dir) throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair pair = kpg.generateKeyPair();
		File publicKey = Files.write(dir.resolve("public.der"), pair.getPublic().getEncoded()).toFile();
		File privateKey = Files.write(dir.resolve("private.der"), pair.getPrivate().getEncoded()).toFile();
		byte[] original = "secret payload, longer than one block of sixteen bytes".getBytes();
		File plain = Files.write(dir.resolve("plain.txt"), original).toFile();
		File key = dir.resolve("aes.key").toFile();
		File encrypted = dir.resolve("plain.enc").toFile();
		File decrypted = dir.resolve("plain.out").toFile();

		assertTrue(EncryptionHelper.createKey(key, publicKey));
		byte[] keyBytes = EncryptionHelper.getKeyBytes(key);
		// getKeyBytes returns the key file content unchanged, which the Base64 helpers encode and
		// decode without loss.
		assertArrayEquals(Files.readAllBytes(key.toPath()), keyBytes);
		assertEquals(EncryptionHelper.getKeyBase64(keyBytes), EncryptionHelper.getKeyBase64(key));
		assertArrayEquals(keyBytes, EncryptionHelper.getKeyBytesFromBase64(EncryptionHelper.getKeyBase64(key)));
		assertTrue(EncryptionHelper.encryptFile(key, privateKey, plain, encrypted));
		// Only checks that the output differs from the input; its format is not tested.
		assertFalse(Arrays.equals(original, Files.readAllBytes(encrypted.toPath())));
		assertTrue(EncryptionHelper.decryptFile(key, privateKey, encrypted, decrypted));
		assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));

		assertFalse(EncryptionHelper.decryptFile(key, publicKey, encrypted, decrypted));
	}
}
