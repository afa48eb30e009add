/*
 * Builds zip archives from files on disk and reads a serialized object back out of one archive
 * entry. compress stores each given file under its path string exactly as passed. zipFiles stores
 * a single file under its bare name, or walks a directory breadth-first and stores files and
 * subdirectories under paths relative to that directory. decompress copies one named entry into
 * memory through DRFileUtil, decodes it as UTF-8 text and passes it to
 * SerializeUtil.getDecodedObject. zipFiles and decompress print exceptions instead of throwing
 * them, and decompress returns null when the entry is absent or any step fails.
 */
package com.welvivio.util.file;

import com.welvivio.util.serialization.SerializeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipCreate {
   public void compress(String outputFile, String[] inputFiles) throws IOException {
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));
      if(out != null) {
    	  byte[] buffer = new byte[1024];
         // Entry names are the input paths as given, so directory parts of the path are kept in
         // the archive; two equal paths make putNextEntry throw a ZipException for the duplicate
         // entry.
         for(String fileName:inputFiles) {
            FileInputStream in = new FileInputStream(fileName);
            if(in != null) {
               // Add ZIP entry to output stream.
               out.putNextEntry(new ZipEntry(fileName));
               // Transfer bytes from the file to the ZIP file
               int len;
               // The loop ends on the first read that returns zero or -1.
               while ((len = in.read(buffer)) > 0) {
                  out.write(buffer, 0, len);
               }
               // Each entry is closed before the next is opened, so every file's data stays inside
               // its own entry.
               out.closeEntry();
               in.close();
            }
         }
         // Complete the ZIP file
         out.flush();
         out.close();
      }
   }     
   
   /**
    * Paths are built by plain string concatenation, so inputFileDir must end with a separator. For
    * example, "/in/" with subdirectory "a" holding "x.txt" reads "/in/a/x.txt" and stores it as
    * "a/x.txt".
    */
   public static void zipFiles(String inputFileDir, String outputFilePath) {
      // Set once any entry is written; the archive is finished only in that case.
      boolean entryWritten = false;
      // Queue of directory paths relative to inputFileDir, each ending in "/"; the head is the
      // directory listed in the current pass.
      List<String> filesListInDir = new ArrayList<String>();
      final int BUFFER = 2048;
      File file = new File(inputFileDir);
      if(file.exists()) {
         try {
            FileOutputStream dest = new FileOutputStream(outputFilePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[BUFFER];
            if(file.isDirectory()) {
               // breadth-first walk: the first queued relative directory is processed each pass
               do {
                  String sDirRelativePath = "";
                  String[] dirlist;
                  if(filesListInDir.size() > 0) {
                     sDirRelativePath = filesListInDir.get(0);
                     System.out.println("Directory Name At 0 :" + sDirRelativePath);
                  }   
                  String sDirFullPath = inputFileDir + sDirRelativePath;
                  File currentDir = null;
                  // On the first pass the queue is empty, so the root directory itself is listed
                  // under the relative path "".
                  if(filesListInDir.size() == 0) {
                     currentDir = file;
                  } else {
                     currentDir = new File(sDirFullPath);
                  }   
                  dirlist = currentDir.list();
                  for(String filename:dirlist) {
                     // This reassigns the method's file variable, so after the walk it no longer
                     // refers to the input directory.
                     file = new File(sDirFullPath + filename);
                     if(file.isDirectory()) {
                        System.out.println("New Directory Entry :" + sDirRelativePath + filename + "/");
                        ZipEntry ze = new ZipEntry(sDirRelativePath + filename + "/");
                        out.putNextEntry(ze);
                        entryWritten = true;
                        // Queuing the subdirectory makes a later pass list it, which gives the
                        // breadth-first order.
                        filesListInDir.add(sDirRelativePath + filename + "/");
                     } else {
                        System.out.println("New File Entry :" + sDirRelativePath + filename);
                        ZipEntry ze = new ZipEntry(sDirRelativePath + filename);
                        out.putNextEntry(ze);
                        entryWritten = true;
                        FileInputStream fi = new FileInputStream(file);
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                        int count = -1;
                        while((count = origin.read(data, 0, BUFFER)) != -1) {
                           out.write(data, 0, count);
                        }
                        origin.close();
                     }
                  }   
                  // The root pass uses "" and must not dequeue anything. For example, a root with
                  // subdirectory "a" queues "a/" and removes nothing; the next pass lists "a/" and
                  // then removes it, and the loop ends once the queue is empty.
                  if(filesListInDir.size() > 0 && sDirRelativePath.trim().length() > 0) {
                     System.out.println("Directory removed :" + sDirRelativePath);
                     filesListInDir.remove(0);
                  }
               } while(filesListInDir.size() > 0);
            } else {
               System.out.println("Zip this file :" + file.getPath());
               FileInputStream fi = new FileInputStream(file);
               BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
               ZipEntry ze = new ZipEntry(file.getName());
               out.putNextEntry(ze);
               entryWritten = true;
               int count = -1;
               while((count = origin.read(data, 0, BUFFER)) != -1) {
                  out.write(data, 0, count);
               }
               origin.close();
            }   
            // With no entries, for example an empty directory, only the file is closed, so the
            // output file stays at zero length.
            if(entryWritten == true) {
               out.close();
            } else {
               dest.close();
               file = null;
               System.out.println("No Entry Found in Zip");
            }   
         } catch(Exception e) {
            e.printStackTrace();
         }   
      } else {
         System.out.println("File or Directory not found");
      }
   } 

   public Object decompress(String compressedFilePath, String entryName) {
	   Object decodedObject = null;
	   ByteArrayOutputStream entryFileByteStream = new ByteArrayOutputStream();
	   if(entryFileByteStream != null) {
		   try {
			   ZipFile zipFile = new ZipFile(compressedFilePath); 
			   if(zipFile != null) {
				   try {
					   ZipEntry entryFile = zipFile.getEntry(entryName); 
					   if(entryFile != null) {
						   // The whole entry is copied into memory before decoding, so the decoder
						   // gets the full text in one string.
						   DRFileUtil.copyStreamToStream(zipFile.getInputStream(entryFile), entryFileByteStream);
						   decodedObject = SerializeUtil.getDecodedObject(entryFileByteStream.toString("UTF-8"));
					   }
				   } catch(Exception e) {
					   e.printStackTrace();
				   } finally {
					   // The archive is closed here whether or not the lookup or decoding threw.
					   zipFile.close();
				   }
			   }
			   
		   } catch(IOException e1) {
			   e1.printStackTrace();
		   }
	   }
	   return decodedObject;
   } 

}
