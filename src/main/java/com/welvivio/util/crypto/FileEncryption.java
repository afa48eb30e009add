/*
 * Encrypts and decrypts files with AES-256 in CBC mode and keeps the AES key on disk wrapped with
 * RSA-OAEP. The key lives in the aesKey field, which makeKey or loadKey must fill before saveKey,
 * encrypt or decrypt is called. Each encrypted file carries its own random IV as a 16-byte prefix,
 * and decrypt reads it back from there.
 */
package com.welvivio.util.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts files with an AES key, which is itself kept encrypted with an RSA key pair: the public
 * key (X.509, DER) saves it, the private key (PKCS#8, DER) loads it back.
 */
public class FileEncryption
{
	private static final String AES_CIPHER = "AES/CBC/PKCS5Padding";
	/**
	 * OAEP with SHA-256 fits at most 190 bytes in one block with a 2048-bit key, so the 32-byte
	 * AES key is wrapped in a single call.
	 */
	private static final String RSA_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final int AES_KEY_SIZE = 256;
	/**
	 * Equals the AES block size, the IV length CBC requires.
	 */
	private static final int IV_SIZE = 16;

	private SecretKey aesKey;

	public void makeKey() throws GeneralSecurityException
	{
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(AES_KEY_SIZE);
		aesKey = kgen.generateKey();
	}

	public void saveKey(File out, File publicKeyFile) throws Exception
	{
		KeyFactory kf = KeyFactory.getInstance("RSA");
		Cipher pkCipher = Cipher.getInstance(RSA_CIPHER);
		pkCipher.init(Cipher.ENCRYPT_MODE, kf.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKeyFile.toPath()))));
		// Only the raw key bytes are stored, the layout loadKey expects.
		Files.write(out.toPath(), pkCipher.doFinal(aesKey.getEncoded()));
	}

	public void loadKey(File in, File privateKeyFile) throws Exception
	{
		KeyFactory kf = KeyFactory.getInstance("RSA");
		Cipher pkCipher = Cipher.getInstance(RSA_CIPHER);
		pkCipher.init(Cipher.DECRYPT_MODE, kf.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile.toPath()))));
		aesKey = new SecretKeySpec(pkCipher.doFinal(Files.readAllBytes(in.toPath())), "AES");
	}

	/**
	 * Writes a random IV, then the encrypted content of in.
	 */
	public void encrypt(File in, File out) throws Exception
	{
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		Cipher aesCipher = Cipher.getInstance(AES_CIPHER);
		aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
		try (InputStream is = new CipherInputStream(new FileInputStream(in), aesCipher);
				OutputStream os = new FileOutputStream(out))
		{
			os.write(iv);
			// PKCS5 padding is always added, so 50 input bytes give 16 bytes of IV plus 64 of
			// ciphertext.
			is.transferTo(os);
		}
	}

	public void decrypt(File in, File out) throws Exception
	{
		try (InputStream fis = new FileInputStream(in); OutputStream os = new FileOutputStream(out))
		{
			// A file shorter than 16 bytes yields a short IV, and init then throws.
			byte[] iv = fis.readNBytes(IV_SIZE);
			Cipher aesCipher = Cipher.getInstance(AES_CIPHER);
			aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
			try (InputStream is = new CipherInputStream(fis, aesCipher))
			{
				is.transferTo(os);
			}
		}
	}
}
