/*
 * Wraps FileEncryption and the Base64 codec in static helpers that report failure by returning
 * false or null instead of throwing. createKey makes a key and writes it to two files. encryptFile
 * and decryptFile load a key from files and then transform a source file into a destination. The
 * remaining methods read a key file into bytes and convert between bytes and Base64 text.
 */
package com.welvivio.util.crypto;

import com.welvivio.util.file.DRFileUtil;
import com.welvivio.util.serialization.BASE64Decoder;
import com.welvivio.util.serialization.BASE64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class EncryptionHelper {

	public EncryptionHelper() {
	}

	public static boolean createKey(File keyFile, File publicKeyFile){
		boolean success = false;
		try{
			FileEncryption fe = new FileEncryption();
			if(fe != null){
				fe.makeKey();
				// makeKey is called first so that saveKey has a key to write; an exception from
				// either leaves success false.
				fe.saveKey(keyFile, publicKeyFile);
				success = true;
			}
		}catch(Exception e){
			success = false;
		}
		return success;
	}

	public static boolean encryptFile(File keyFile, File privateKeyFile,File fileSource, File fileDestination){
		boolean success = false;
		try{
			FileEncryption fe = new FileEncryption();
			if(fe != null){
				// Each call builds a fresh instance, so the key must be loaded before encrypt
				// runs; nothing carries over between calls.
				fe.loadKey(keyFile, privateKeyFile);
				fe.encrypt(fileSource, fileDestination);
				success=true;
			}
		}catch(Exception e){
			success = false;
		}
		return success;
	}

	public static boolean decryptFile(File keyFile, File privateKeyFile,File fileSource, File fileDestination){
		boolean success = false;
		try{
			FileEncryption fe = new FileEncryption();
			if(fe != null){
				fe.loadKey(keyFile, privateKeyFile);
				fe.decrypt(fileSource, fileDestination);
				success=true;
			}
		}catch(Exception e){
			success = false;
		}

		return success;
	}

	public static byte[] getKeyBytes(File keyFile){
		byte[] rv = null;

		try{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			long bytesCopied = DRFileUtil.copyFileToStream(keyFile, bo);
			// An empty key file copies zero bytes and so returns null, the same result as a read
			// failure.
			if(bytesCopied > 0){
				rv = bo.toByteArray();
			}
		}catch(Exception e){
			rv = null;
		}
		return rv;
	}


	public static String getKeyBase64(File keyFile){
		String rv = null;
		// Null from getKeyBytes, for an unreadable or empty file, is passed through as null.
		byte[] keyBytes = getKeyBytes(keyFile);
		if(keyBytes != null){
			rv = new BASE64Encoder().encode(keyBytes);
		}
		return rv;
	}

	public static String getKeyBase64(byte[] keyBytes){
		String rv = null;
		if(keyBytes != null){
			rv = new BASE64Encoder().encode(keyBytes);
		}
		return rv;
	}

	public static byte[] getKeyBytesFromBase64(String keyBase64){
		byte[] rv = null;
		if(keyBase64 != null){
			// Null input returns null without decoding.
			rv = new BASE64Decoder().decodeBuffer(keyBase64);
		}
		return rv;
	}
}
