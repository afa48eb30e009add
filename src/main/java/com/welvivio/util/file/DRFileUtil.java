/*
 * Static file helpers that catch and print their own exceptions and return a neutral value (0, an
 * empty array or map, or null) instead of throwing; only delete throws. The copy methods are
 * layered: copyFileToFile opens the output and calls copyFileToStream, which opens the input and
 * calls copyStreamToStream, and each layer closes only the stream it opened. The remaining helpers
 * read and write text lines, unpack a zip to disk or into memory, build a zip from a folder tree,
 * read a file into a String and delete folders recursively.
 */
package com.welvivio.util.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DRFileUtil
{


	/*
	 * Copy Stream to Stream
	 */
	public static int copyStreamToStream(InputStream inputStream, OutputStream outputStream)
	{
		// Returns the number of bytes copied; a failure part-way returns the count reached so far,
		// and a null stream returns 0 without reading anything.
		int fileSize = 0;
		try
		{
			if (inputStream != null && outputStream != null)
			{
				BufferedInputStream fileIn = new BufferedInputStream(inputStream);
				if (fileIn != null)
				{
					int   bufSize = 8092;
					byte[] fileBuffer = new byte[bufSize];
					int  fileCount = 0;
					
					// The loop ends only when read returns -1 at end of stream.
					while((fileCount = fileIn.read(fileBuffer)) > -1)
					{
						outputStream.write(fileBuffer, 0, fileCount);
						fileSize=fileSize+fileCount;
					}
					// Only the output is flushed; neither stream is closed, so both stay owned by
					// the caller.
					outputStream.flush();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return fileSize;
	}
	
	/*
	 * Copy File to Stream
	 */
	public static int copyFileToStream(File inFile, OutputStream outputStream)
	{
		// A null or missing file returns 0; the input stream this method opens is closed in
		// finally, while the caller's output stays open.
		int fileSize = 0;
		try
		{
			if (inFile != null && inFile.exists())
			{
				FileInputStream fileIn = null;
				try
				{
					fileIn = new FileInputStream(inFile);
					if (fileIn != null)
					{
						fileSize = copyStreamToStream(fileIn,outputStream);
					}
				}
				finally
				{
					if (fileIn != null)
					{
						fileIn.close();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return fileSize;
	}
	
	/*
	 * Copy File to File
	 */
	public static int copyFileToFile(File inFile, File outFile)
	{
		// The output file is created or truncated before copying and is closed here; a missing
		// input leaves outFile untouched and returns 0.
		int fileSize = 0;
		try
		{
			if (inFile != null && inFile.exists())
			{
				FileOutputStream fileOut = null;
				try
				{
					fileOut = new FileOutputStream(outFile);
					if (fileOut != null)
					{
						fileSize = copyFileToStream(inFile,fileOut);
					}
				}
				finally
				{
					if (fileOut != null)
					{
						fileOut.close();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return fileSize;
	}
	
	/*
	 * Read File Lines
	 */
	public static String[] readFileLines(File inFile)
	{
		// Returns the lines without their terminators, using the platform default charset of
		// FileReader; a null or missing file or a read error gives an empty array or the lines
		// read so far.
		List<String> fileLines = new ArrayList<String>();
		try
		{
			if (inFile != null && inFile.exists())
			{
				try
				{
					FileReader fileIn = new FileReader(inFile);
					if (fileIn != null)
					{
						BufferedReader bufferIn = new BufferedReader(fileIn);
						if (bufferIn != null)
						{
							String thisLine = null;
							while((thisLine = bufferIn.readLine()) != null)
							{
								fileLines.add(thisLine);
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return fileLines.toArray(new String[fileLines.size()]);
	}
	
	/*
	 * Write File Lines
	 */
	public static int writeFileLines(File thisFile, String[] fileLines)
	{
		// Each line is followed by CRLF whatever the platform. Closing bufferOut also closes
		// fileOut, which the lines were written to directly. A null array throws inside the try,
		// and the line count reached is returned.
		int	lineCount = 0;
		
		try
		{
			if (thisFile != null)
			{
				try
				{
					FileWriter fileOut = new FileWriter(thisFile);
					if (fileOut != null)
					{
						BufferedWriter bufferOut = new BufferedWriter(fileOut);
						if (bufferOut != null)
						{
							try
							{
								for (String thisLine : fileLines)
								{
									fileOut.write(thisLine);
									fileOut.write("\r\n");
									lineCount++;
								}
							}
							finally
							{
								bufferOut.close();
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return lineCount;
	}
	
	/*
	 * Unzip File
	 */
	public static void unzip(String fileZip, String destDirectory)
	{
	     byte[] thisBuffer = new byte[8096];
	     try
	     {
	    	 File runFolder = new File("");
		     if (!runFolder.exists())
		     {
		    	 runFolder.mkdir();
		     }
		     // Extracts every entry under destDirectory, creating folders as needed and
		     // overwriting existing files.
		     ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip));
		     ZipEntry thisZipEntry = zis.getNextEntry();
		     while(thisZipEntry != null)
		     {
		    	 String fileName = thisZipEntry.getName();
		    	 File newFile = new File(destDirectory + File.separator + fileName);
		    	 // Any entry whose canonical path falls outside destDirectory aborts the whole
		    	 // extraction with an IOException, which is caught below, so entries already
		    	 // written remain on disk.
		    	 if (!isWithinFolder(new File(destDirectory + File.separator), newFile))
		    	 {
		    		 throw new IOException("Entry is outside of the target directory: " + fileName);
		    	 }
		    	 System.out.println("file unzip : "+ newFile.getAbsoluteFile());
		    	 
		    	 // Parent folders are created for every entry, so files still extract when the
		    	 // archive has no explicit directory entries.
		    	 new File(newFile.getParent()).mkdirs();
		    	 if (thisZipEntry.isDirectory())
		    	 {
		    		 newFile.mkdirs();
		    		 thisZipEntry = zis.getNextEntry();
		    		 continue;
		    	 }
		      	 
		    	 FileOutputStream fos = new FileOutputStream(newFile);             
		    	 int len;
		    	 // ZipInputStream.read returns -1 at the end of the current entry, which ends this
		    	 // copy.
		    	 while ((len = zis.read(thisBuffer)) > 0)
		    	 {
		    		fos.write(thisBuffer, 0, len);
		    	 }
		    	 fos.close();
		    	 thisZipEntry = zis.getNextEntry();
		     }
		     
		     zis.closeEntry();
		     zis.close();
		 	 System.out.println("Done");
		    
	     }
	     catch(IOException ex)
	     {
	    	 ex.printStackTrace(); 
	     }
	     
	}
	
	private static boolean isWithinFolder(File baseFolder, File target) throws IOException
	{
		String basePath = baseFolder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
	}
	
	/*
	 * Unzip to DataMap
	 */
	public static Map<String, byte[]> unzip(String fileZip)
	{
		// Reads every entry into a map from entry name to its bytes. Directory entries map to
		// empty arrays, a repeated name keeps the last entry's bytes, and an I/O error returns the
		// entries read before it.
		Map<String, byte[]> unpackedFile = new HashMap<String,byte[]>();
	     byte[] thisBuffer = new byte[8096];
	     try
	     {
		     ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip));
		     ZipEntry thisZipEntry = zis.getNextEntry();
		     while(thisZipEntry != null)
		     {
		    	 String fileName = thisZipEntry.getName();
		    	 
		    	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    	 try
		    	 {
		    		 int len;
		    		 while ((len = zis.read(thisBuffer)) > -1)
		    		 {
		    			 baos.write(thisBuffer, 0, len);
		    		 }
		    	 }
		    	 finally
		    	 {
		    		 baos.close();
		    	 }
		    	 
		    	 unpackedFile.put(fileName, baos.toByteArray());
		    	 
		    	 thisZipEntry = zis.getNextEntry();
		     }
		     
		     zis.closeEntry();
		     zis.close();
		    
	     }
	     catch(IOException ex)
	     {
	    	 ex.printStackTrace(); 
	     }
		return unpackedFile;
	}
	
	/*
	 * Create ZIP File
	 */
	public static void createZip(String direcName, String destZipFile)
	{
		// Zips a folder tree breadth first: directoryList acts as a queue of relative folder names
		// ending in "/". The first pass lists the root, and each later pass lists the folder at
		// the head of the queue and then removes it. For a root holding folder "a" and file
		// "f.txt", the entries "a/" and "f.txt" are written and "a/" is queued; the next pass
		// writes "a/g.txt" and empties the queue.
		int i = 0;
		List<String> directoryList = new ArrayList<String>();
		if (!direcName.endsWith("/") || !direcName.endsWith("\\"))
		{
			direcName = direcName + File.separator; 
		}
		File fDirectory = new File(direcName);
		if (fDirectory.exists()) 
		{
			boolean entryWritten = false;
			try 
			{
				FileOutputStream fos = new FileOutputStream(destZipFile);
				ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
				byte[] buffer = new byte[2048];
				if (fDirectory.isDirectory())
				{
					
					String directoryName = "";
					do
					{
						directoryName = "";
						if (directoryList.size() > 0) 
						{
							directoryName = directoryList.get(0);
							System.out.println("Directory Name At " + i + " :"	+ directoryName);
						}
						
						String folderName = direcName+directoryName;
						
						File currentDir = null;
						if (directoryList.size() == 0)
						{
							currentDir = fDirectory;
						}
						else 
						{
							currentDir = new File(folderName);
						}
						
						// Subfolders get their own entry and are queued, while files are copied in
						// 2 KiB chunks under their relative path.
						for (String fileName : currentDir.list()) 
						{
							File fAddFile = new File(folderName + fileName);
							if (fAddFile.isDirectory()) 
							{
								System.out.println("New Directory Entry :"	+ directoryName + fileName + "/");
								ZipEntry zipEntry = new ZipEntry(directoryName + fileName + "/");
								zos.putNextEntry(zipEntry);
								entryWritten = true;
								directoryList.add(directoryName + fileName + "/");
							}
							else 
							{
								System.out.println("New File Entry :"	+ directoryName + fileName);
								ZipEntry fileEntry = new ZipEntry(directoryName	+ fileName);
								zos.putNextEntry(fileEntry);
								entryWritten = true;
								FileInputStream fis = new FileInputStream(fAddFile);
								BufferedInputStream entryStream = new BufferedInputStream(fis,	2048);
								int iCount = -1;
								while ((iCount = entryStream.read(buffer, 0, buffer.length)) != -1) 
								{
									zos.write(buffer, 0, iCount);
								}
								entryStream.close();
							}
						}
						
						// The root pass has an empty directoryName and was never queued, so it
						// must not remove the head entry, which is the first subfolder still
						// waiting.
						if (directoryList.size() > 0	&& directoryName.trim().length() > 0)
						{
							System.out.println("Directory removed :"	+ directoryName);
							directoryList.remove(0);
						}
					}
					while (directoryList.size() > 0);
				}
				else 
				{
					// When the path names a plain file, that single file is stored under its own
					// name.
					System.out.println("Zip this file :" + fDirectory.getPath());
					FileInputStream fis = new FileInputStream(fDirectory);
					BufferedInputStream entryStream = new BufferedInputStream(fis,2048);
					ZipEntry fileEntry = new ZipEntry(fDirectory.getName());
					zos.putNextEntry(fileEntry);
					entryWritten = true;
					int iCount = -1;
					while ((iCount = entryStream.read(buffer, 0, buffer.length)) != -1) 
					{
						zos.write(buffer, 0, iCount);
					}
				}
				// With no entries written, only the file stream is closed, leaving the zip file
				// that FileOutputStream created.
				if (entryWritten) 
				{
					zos.close();
				}
				else 
				{
					fos.close();
					zos = null;
					System.out.println("No Entry Found in Zip");
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		else
		{
			System.out.println("File or Directory not found");
		}
	}
	
	/*
	 * Copy File to String Buffer
	 */
	public static String copyFileToString(File thisFile)
	{
		// Uses UTF-8 as the default encoding.
		return copyFileToString(thisFile,"utf-8");
		
	}
	
	/*
	 * Copy File to String Buffer
	 */
	public static String copyFileToString(File thisFile, String encoding)
	{
		// Returns null for a null or missing file, a read error or an unsupported encoding name,
		// since toString then throws and the catch swallows it.
		String bufferString = null;
		try
		{
			if (thisFile != null && thisFile.exists())
			{
				FileInputStream thisStream = null;
				ByteArrayOutputStream thisBuffer = new ByteArrayOutputStream();
				
				try
				{
					thisStream = new FileInputStream(thisFile);
					if (thisStream != null)
					{
						copyStreamToStream(thisStream,thisBuffer);
					}
				}
				finally
				{
					if (thisStream != null)
					{
						thisStream.close();
					}
				}
				
				bufferString = thisBuffer.toString(encoding);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bufferString;
	}
	
	/*
	 * Delete File, recursing into directory contents first
	 */
	public static void delete(File file)
		    throws IOException{

		    	// Contents are deleted depth first because File.delete fails on a non-empty
		    	// directory; the first failed delete throws FileNotFoundException and stops the
		    	// rest.
		    	if(file.isDirectory()){

		    		File[] files = file.listFiles();

		    		for (File childFile : files) {
		    			//recursive delete
		    			delete(childFile);
		    		}
		    	}

		    	if (!file.delete()) 
		    		throw new FileNotFoundException("Failed to delete file: " + file);
		    }

}
