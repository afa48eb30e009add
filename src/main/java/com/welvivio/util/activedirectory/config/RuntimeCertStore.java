/*
 * Copies the classpath resource runtimeTruststore.jks into a temporary file and points the
 * javax.net.ssl.trustStore system property at that file. Only SSL contexts initialised after the
 * property is set can pick up this store.
 */
package com.welvivio.util.activedirectory.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RuntimeCertStore {
	
	private static String STORENAME = "runtimeTruststore";
	
	public RuntimeCertStore() {
		FileOutputStream os = null;
		try {
			// The copy is removed when the JVM exits normally.
			File certs = File.createTempFile(STORENAME, ".jks");
			certs.deleteOnExit();
			byte[] buffer = new byte[4096];

			ClassLoader cl = RuntimeCertStore.class.getClassLoader();
			 
			if (cl != null) {
				//read the file
				InputStream is = cl.getResourceAsStream(STORENAME + ".jks");
				// When the resource is missing, the trust store property is left unchanged.
				if (is != null) {
					//write the file
					os = new FileOutputStream(certs);
					if (os != null) {
						int bytesRead;
						while ((bytesRead = is.read(buffer)) != -1) {
							os.write(buffer, 0, bytesRead);
						}
						//close writer
						os.close();
					}
					//close reader
					is.close();
					//actually set up the jre
					System.setProperty("javax.net.ssl.trustStore", certs.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			// Failures are only printed, so the property may stay unset.
			e.printStackTrace();
		}
	}

}
