/*
 * Turns a string into an in-memory zip archive and reads such an archive back into a string, and
 * checks whether a file begins with the zip local file header signature. compressString stores the
 * UTF-8 bytes of its input as one entry named "content". uncompress decodes the last entry it
 * reads as UTF-8, so output from compressString passed to uncompress gives back the original text.
 * Both methods print any exception's stack trace and return what they have built so far instead of
 * throwing.
 */
package com.welvivio.util.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Zip {
   
   /**
    * Chunk size for both copy loops; each read moves at most this many bytes.
    */
   static final int BUFFER = 2048;
     
   public static byte[] compressString(final String uncompressed) {
       ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);      
      try { 
         BufferedInputStream origin = null;
         ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(baos));
         byte data[] = new byte[BUFFER];
     
         // With null input no entry is added, and the stream is closed with no entries in it.
         if(uncompressed != null) {
            System.out.println("Adding: " + uncompressed);
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(uncompressed.getBytes("utf-8"));
            origin = new BufferedInputStream(byteInputStream, BUFFER);
            ZipEntry entry = new ZipEntry("content");
            out.putNextEntry(entry);
            int count;
            while((count = origin.read(data, 0, BUFFER)) != -1) {
               out.write(data, 0, count);
            }
            origin.close();
         }
         // Closing finishes the archive and flushes the BufferedOutputStream into baos; calling
         // toByteArray before this would return an incomplete archive.
         out.close();
      } catch(Exception e) {
         e.printStackTrace();
      } 
      // If an exception occurred, this returns whatever bytes reached baos before it, which may be
      // empty or a partial archive.
      return baos.toByteArray();
   }

   /**
    * Returns null when the bytes cannot be opened as an archive or the archive has no entries.
    */
   public static String uncompress(byte[] bytes) {
	   String ret = null;
      try {
          BufferedOutputStream dest = null; 
          BufferedInputStream is = null; 
          //Get a temp file
          File archiveFile = File.createTempFile("sst.", ".zip");
          // ZipFile only reads archives from disk, so the bytes are first written to a temporary
          // file.
          if(archiveFile != null) {
         	 //write byte array to temp file
     		FileOutputStream fo = new FileOutputStream(archiveFile);
     		if(fo != null) {
     			fo.write(bytes);
     			fo.flush();
     			fo.close();
     			ZipEntry entry; 
     			// The archive is opened only after fo is closed, so the whole byte array is
     			// already on disk.
     			ZipFile zipFile = new ZipFile(archiveFile);
     			Enumeration<?> zipFileEntries = zipFile.entries(); 
     			while(zipFileEntries.hasMoreElements()) {
     				entry = (ZipEntry) zipFileEntries.nextElement(); 
     				System.out.println("Extracting: " + entry); 
     				is = new BufferedInputStream(zipFile.getInputStream(entry)); 
     				int count; 
     				byte data[] = new byte[BUFFER];
     				ByteArrayOutputStream zipStream = new ByteArrayOutputStream(); 
     				dest = new BufferedOutputStream(zipStream, BUFFER);
     				while((count = is.read(data, 0, BUFFER)) != -1) { 
     					dest.write(data, 0, count);
     				}
     				dest.flush();
     				dest.close();
     				is.close();
     				// the content of the last entry is returned
     				ret = new String(zipStream.toByteArray(), "utf-8");
     			} 
     			zipFile.close();
     		}
             archiveFile.delete();
          }
      } catch(Exception e) {
      	e.printStackTrace();
      	
      } 
      return ret;
      
   }     

   public static boolean isZipFile(final String path) throws IOException {
      return isZipFile(new File(path));
   }

   /**
    * Directories and files shorter than four bytes give false, and unreadable files throw, because
    * readInt below needs four readable bytes.
    */
   public static boolean isZipFile(final File file) throws IOException {
      if(file.isDirectory()) {
         return false;
      }
      if(!file.canRead()) {
         throw new IOException("Cannot read file "+file.getAbsolutePath());
      }
      if(file.length() < 4) {
         return false;
      }
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      int signature;
      try {
         // readInt reads four bytes in big-endian order, so the constant below is compared in the
         // order the bytes appear in the file.
         signature = in.readInt();
      } finally {
         in.close();
      }
      // zip local file header signature "PK\003\004"
      return signature == 0x504b0304;
   }

}
