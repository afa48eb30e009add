package com.welvivio.util.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RuntimeCertStore {
	static private String STORENAME="runtimeTruststore";

	public RuntimeCertStore(){
		File ts = null;
		try
		{
			// The copy lives in a temp file because a store packed inside a jar cannot be given as
			// a file path.
			ts = File.createTempFile(STORENAME, ".jks" );
			ts.deleteOnExit();

			// copy the resource from jar to the temp file location
			byte[] buf = new byte[4096];
			ClassLoader classLoader = RuntimeCertStore.class.getClassLoader();
			if(classLoader != null){
				// read truststore from jar file
				InputStream is = classLoader.getResourceAsStream(STORENAME+".jks");
	
				if(is!=null)
				{
					// write temp trust file
					FileOutputStream out = new FileOutputStream(ts);
					if(out!=null){		
						int count = 0;
						while ((count = is.read(buf)) != -1){
								out.write(buf,0,count);					 
						}
						out.close();
					}
	
					is.close();

					// override the ssl system parameter to point to this local trust file
					System.setProperty("javax.net.ssl.trustStore",ts.getAbsolutePath());
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
