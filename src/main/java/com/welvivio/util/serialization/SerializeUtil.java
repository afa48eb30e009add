/*
 * Turns maps and other serializable objects into Base64 text through Java object serialization and
 * back, and saves or loads a map as a serialized file. The encode methods serialize first and then
 * Base64-encode; the decode methods reverse that order. Failures are printed and turned into null
 * results rather than thrown.
 */
package com.welvivio.util.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SerializeUtil {
	//serialize
	public static String getEncodedMap (Map input) {
		byte[] bytes = hashMapSerialization (input);
		return new BASE64Encoder().encode(bytes);
	}
	
	public static String getEncodedObject (Serializable input) {
		byte[] bytes = hashSerialization (input);
		return new BASE64Encoder().encode(bytes);
	}
	
	/**
	 * Returns null for null input; otherwise returns the Base64 of the string's UTF-8 bytes.
	 */
	public static String getEncodedString (String input) {
		String resultValue = null;
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			if (input != null) {
				resultValue = encoder.encode(input.getBytes("UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return resultValue;
	}
	
	/**
	 * Returns null when writing fails; the object stream is closed before the buffer is read so
	 * that all written bytes are in it.
	 */
	protected static byte[] hashMapSerialization (Map input) {
		byte[] resultValue = null;		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();;
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(input);
			oos.close();
			resultValue = bos.toByteArray();			
		} catch (IOException e) {
			e.printStackTrace();			
		}
		return resultValue;		
	}
	
	protected static byte[] hashSerialization (Object input) {
		byte[] resultValue = null;		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(input);
			oos.close();
			resultValue = bos.toByteArray();			
		} catch (IOException e) {
			e.printStackTrace();			
		}
		return resultValue;		
	}
	
	//deserialize
	public static Map<String, ?> getDecodedMap (String encodedString) {
		Map<String, ?> resultValue = null;
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] decodedBytes = null;
		try {
			if (encodedString.contains("!")) {				
				String[] splits = null;
				splits = encodedString.split("!");
				if (splits.length > 1) {
					encodedString = splits[0];
				}	
			}
			
			decodedBytes = decoder.decodeBuffer(encodedString);
			if (decodedBytes != null) {
				resultValue = hashMapDeserialization (decodedBytes);							
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return resultValue;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getDecodedObject (String encodedString) {
		Object resultValue = null;
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] decodedBytes = null;
		try {
			decodedBytes = decoder.decodeBuffer(encodedString);
			if (decodedBytes != null) {
				resultValue = hashDeserialization (decodedBytes);							
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return (T)resultValue;
	}	
	
	/**
	 * Reads the segment between the first and second exclamation marks, drops its first four
	 * characters and decodes the rest as UTF-8 text; for "x!abcdSGk=" it decodes "SGk=". Without
	 * an exclamation mark, or when any step fails, the result is null.
	 */
	public static String getDecodedPhrase (String encodedString) {
		String decodedPhrase = null;

		BASE64Decoder decoder = new BASE64Decoder();
		
		try {
			if (encodedString.contains("!")) {				
				try {
					String[] splits = encodedString.split("!");
					if (splits.length > 1) {
						decodedPhrase = new String(decoder.decodeBuffer(splits[1].substring(4)), "UTF-8");													
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return decodedPhrase;
	}
	
	protected static Map hashMapDeserialization (byte[] input) {
		Map resultValue = null;		
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(input);
			ObjectInputStream ois = new ObjectInputStream(bis);
			// Any other Map type fails this cast, and the method returns null.
			resultValue = (HashMap)ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultValue;		
	}

	protected static Object hashDeserialization (byte[] input) {
		Object resultValue = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(input);
			ObjectInputStream ois = new ObjectInputStream(bis);
			resultValue = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();			
		}	
		return resultValue;		
	}	
	
	/**
	 * The file stream is closed in the finally block even if writing fails; the object stream is
	 * flushed first so its buffered bytes reach the file.
	 */
	public static void saveMapToFile (File targetFile, Map map) {
		try {
			FileOutputStream fos = new FileOutputStream (targetFile);
			if (fos != null) {
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fos);	
					oos.writeObject(map);
					oos.flush();
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static Map loadMapFromFile (File sourceFile) {
		Map loadedMap = null;
		try {
			// A missing or zero-length file returns null without being opened; otherwise the first
			// serialized object is read, and it must be a Map.
			if (sourceFile.exists() && sourceFile.length() > 0) {
				FileInputStream fis = new FileInputStream (sourceFile);
				if (fis != null) {
					try {
						ObjectInputStream ois = new ObjectInputStream(fis);
						loadedMap = (Map)ois.readObject();
					} finally {
						fis.close();
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return loadedMap;
	}	
}
