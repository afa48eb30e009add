/*
 * Downloads a platform-specific archive, unpacks it under a root folder, then launches the program
 * it describes and watches it. main builds the URL from the base (or the CONST_UPDATE_URL system
 * property) plus getPlatformId and saves the download under the CONST_SYSTEM_ROOT folder. It then
 * calls extractPatch twice: first in listing mode, to load the archive's loader.info entry into a
 * Properties object and find the first directory entry, then in extract mode, to write the entries
 * to disk. prepSystem turns system.binaries and system.libraries from those properties into a
 * startup class and class path for StartupChild, and main polls the started process every five
 * seconds until it exits.
 */
package com.welvivio.util.file;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.welvivio.util.process.StartupChild;

public class BootLoader
{
	/*
	 * Log Location: Cannot Log Boot
	 */
	protected static final String		CONST_LOG_LOCATION				= "";
	
	/*
	 * Update URL: Can be overridden by setting property CONST_UPDATE_URL
	 */
	protected static final String		CONST_UPDATE_URL				= "http://updates.example:10080/SentinelCentral/sentinel/firmware/";
	
	/*
	 * Boot Loader Information
	 */
	protected static final String		BOOTLOADER_SEP					= "********************************************************";
	/**
	 * Banner lines that main prints between two separator lines, each with three leading spaces.
	 */
	protected static final String		BOOTLOADER_NAME					= "   System Bootloader";
	protected static final String		BOOTLOADER_COPYRIGHT			= "   (c) Copyright Acme 2018";
	protected static final String		BOOTLOADER_VERSION				= "   Version 0.1.000";
	
	
	/**
	 * Suffix matched against archive entry names to find the properties entry that supplies
	 * system.binaries and system.libraries.
	 */
	protected static final String		BOOTLOADER_PATCH_INFO			= "loader.info";
	
	public static void main(String[] args)
	{
		try
		{
			System.out.println(BOOTLOADER_SEP);
			System.out.println(BOOTLOADER_NAME);
			System.out.println(BOOTLOADER_COPYRIGHT);
			System.out.println(BOOTLOADER_VERSION);
			System.out.println(BOOTLOADER_SEP);
			
			System.out.println("\r\n");
			// Every space becomes a dot, so os.name "Linux" with os.arch "amd64" gives
			// "Linux.amd64", which forms one folder segment of the download URL.
			String patchPlatform = getPlatformId().replace(' ','.');
			System.out.println("Detected Platform: "+patchPlatform);
			
			String patchUrl = CONST_UPDATE_URL+patchPlatform+"/system.bios";
			// The override replaces only the base, with the platform and "/system.bios" still
			// appended directly, so the property value must end with a slash.
			if (System.getProperty("CONST_UPDATE_URL") != null)
			{
				patchUrl = System.getProperty("CONST_UPDATE_URL")+patchPlatform+"/system.bios";
			}
			
			System.out.println("SYSTEM.BIOS URL: "+patchUrl);
			// The millisecond timestamp gives each run its own download name,
			// "system.<millis>.bios", under the root folder.
			long timeStamp = (new Date()).getTime();
			
			String	patchRoot = System.getProperty("CONST_SYSTEM_ROOT");
					
			if (patchRoot != null)
			{
				patchRoot = patchRoot.trim();
				// A trailing separator is forced because the root is later joined by plain
				// concatenation to file names and archive entry paths.
				if (!patchRoot.endsWith(File.separator))
					patchRoot = patchRoot+File.separator;
			}
			else System.exit(-127);
			String patchFile 	= patchRoot + "system."+timeStamp+".bios";
			/*
			 * Download Patch File
			 */
			if (downloadPatchFile(patchUrl, patchFile))
			{
				/*
				 * Setup And Read Patch Info
				 */
				Properties	patchConfig = new Properties();
				
				/*
				 * Extract Patch
				 */
				String patchPath = extractPatch(patchFile,patchRoot,patchConfig,false);
				/*
				 * Process Patch
				 */
				if (patchPath != null)
				{
					// patchPath is the absolute path of the first directory entry in the archive;
					// when the archive has no directory entry it is null and nothing is extracted
					// or started.
					System.out.println("Patch Root Path: "+patchPath);
					// The second pass writes the entries to disk; passing null for the config
					// means loader.info is only printed here, not loaded again.
					extractPatch(patchFile,patchRoot,null,true);
					
					// This depends on patchConfig having been filled by the first extractPatch
					// pass; when loader.info was missing, both resolved values come back empty.
					Process startupProcess = prepSystem(patchConfig,patchPath);
					
					if (startupProcess != null)
					{
						//Monitor Process
						boolean isRun=true;
						while(isRun)
						{
							// Status is checked only every five seconds, so an exit is reported up
							// to five seconds late.
							Thread.sleep(5000l);
							System.out.println("Monitoring Status...");
							try
							{
								// exitValue throws IllegalThreadStateException while the child is
								// still running; the catch below treats any exception as "still
								// running" and keeps looping.
								int systemExit = startupProcess.exitValue();
								System.out.println("Monitoring System Exit:"+systemExit);
								isRun=false;
							}
							catch(Exception exx)
							{
								System.out.println("Monitoring System Status: RUNNING");
							}
						}
					}
				}
			}
			
		}
		catch (Exception ex)
		{
			// Any failure in the download, extraction or launch sequence is printed here, and main
			// then returns without retrying.
			ex.printStackTrace();
		}
	}	
	
	/*
	 * Start System
	 */
	private static Process prepSystem(Properties patchConfig, String patchRoot)
	{
		// Resolves the class path and the startup class from the patch properties relative to the
		// extracted root, then hands both to StartupChild together with System.out; returns the
		// started process, or null if none was created.
		Process 		runProcess = null;
		
		String 	classPath 	= resolveClassPath(patchConfig, patchRoot);
		String	startUpClass= resolveStartupClass(patchConfig, patchRoot);
		
		if (startUpClass+classPath != null)
		{
			// StartupChild receives the startup class first and the class path second, matching
			// the system.binaries and system.libraries keys read below.
			runProcess = StartupChild.startChild(startUpClass, classPath, System.out);
		}
		
		return runProcess;
	}
	
	private static String resolveStartupClass(Properties patchConfig, String patchRoot)
	{
		// Reads the "system.binaries" property, with the auto: expansion that resolveAutoPath
		// applies.
		return resolveAutoPath("system.binaries",patchConfig, patchRoot);
	}
	
	private static String resolveClassPath(Properties patchConfig, String patchRoot)
	{
		// Reads the "system.libraries" property, so an "auto:" value can list every file of a
		// library folder as the class path.
		return resolveAutoPath("system.libraries",patchConfig, patchRoot);
	}
	
	private static String resolveAutoPath(String property,Properties patchConfig, String patchRoot)
	{
		// A value of "auto:<folder>" expands to the canonical paths of every file in patchRoot
		// plus that folder, each followed by the path separator. For example, "auto:lib" under
		// "/opt/app/" gives "/opt/app/lib/a.jar:/opt/app/lib/b.jar:" on Unix, in the order
		// listFiles returns them. Any other value is returned trimmed.
		String newPath = "";
		try
		{
			// A missing property makes thisPath null, so startsWith throws, the catch prints it,
			// and the method returns "".
			String thisPath = patchConfig.getProperty(property);
			if (thisPath.startsWith("auto:"))
			{
				// Only the text between the first and second colon is kept, so "auto:lib:x"
				// resolves the folder "lib".
				thisPath=thisPath.split(":")[1];
				if (thisPath != null)
				{
					File thisFile = new File(patchRoot+thisPath);
					if (thisFile != null)
					{
						// listFiles returns null when the path is not a readable directory; the
						// loop then throws, and whatever was built so far (here "") is returned.
						File[] children = thisFile.listFiles();
						
						for (File childFile : children)
						{
							newPath=newPath+childFile.getCanonicalFile();
							newPath=newPath+File.pathSeparator;
						}
					}
				}
			}
			else
			{
				newPath=thisPath.trim();
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return newPath;
	}
	
	/*
	 * Extract Patch
	 */
	private static String extractPatch(String cachePath, String extractPath, Properties patchConfig, boolean isExtract)
	{
		// Scans every entry of the downloaded archive in one of two modes: listing (isExtract
		// false) prints each entry, while extract mode writes entries under extractPath. In both
		// modes it records the first directory entry as the returned root and, when patchConfig is
		// given, loads the last entry ending in loader.info into it. Errors are printed, and the
		// root found before the failure is still returned.
		String	patchRoot = null;
		try
		{
			System.out.println();
			System.out.println("Extracting Patch Information:");
			ZipFile thisZip = new ZipFile(cachePath);
			if (thisZip != null)
			{
				System.out.println("Scanning Entries...");
				Enumeration<? extends ZipEntry> zipEntries = thisZip.entries();
				if (zipEntries != null)
				{
					
					ZipEntry		patchInfoEntry = null;
					
					while(zipEntries.hasMoreElements())
					{
						ZipEntry thisEntry = zipEntries.nextElement();
						// Backslashes are normalised to forward slashes so that archives built on
						// either platform give the same entry paths.
						String thisEntryName = thisEntry.getName().replace('\\','/');
						String thisEntryPath = thisEntry.getName().replace('\\','/');
						// The target path is extractPath plus the entry name with slashes turned
						// into the platform separator, e.g. "/opt/sys/" + "app/lib/x.jar" gives
						// "/opt/sys/app/lib/x.jar" on Unix.
						String absoluteEntryPath = (extractPath+thisEntryPath).replace('/',File.separatorChar);
						String entryType = "DIR";
						String nameLabel = null;

						// Directory entries are recognised only by a trailing slash or backslash
						// in their name.
						if (thisEntry.getName().endsWith("/") || thisEntry.getName().endsWith("\\"))
						{
							// For a directory the label drops the trailing slash, so "app/lib/"
							// becomes "app/lib".
							nameLabel = thisEntryName.substring(0,thisEntryName.lastIndexOf('/'));	
							// Only the first directory entry in archive order is kept, so the
							// archive's top folder must be listed before any other folder for it
							// to become the root.
							if (patchRoot == null)
							{
								patchRoot = absoluteEntryPath;
							}
						}
						else 
						{
							entryType = "FILE";
							// For a file the label is the name after the last slash, so
							// "app/lib/x.jar" becomes "x.jar".
							nameLabel = thisEntryName.substring(thisEntryName.lastIndexOf('/')+1);
						}
						
						// Matching uses endsWith, so any entry whose name ends with loader.info
						// qualifies, and a later match replaces an earlier one.
						if (thisEntry.getName().endsWith(BOOTLOADER_PATCH_INFO))
						{
							patchInfoEntry = thisEntry;
						}
						
						if (isExtract)
						{
							
							// Both paths are compared in canonical form, so an entry such as
							// "../x" that resolves outside extractPath is reported and not
							// written.
							if (!isWithinFolder(new File(extractPath), new File(absoluteEntryPath)))
							{
								System.out.println("Skipping Entry Outside Root:"+thisEntry.getName());
							}
							else if (entryType.equals("DIR"))
							{
								System.out.println("Creating Directory:"+absoluteEntryPath);
								File newDir = new File(absoluteEntryPath);
								// mkdirs also creates any missing parent folders of the directory
								// entry.
								newDir.mkdirs();
							}
							else
							{
								System.out.println("Creating File:"+absoluteEntryPath);
								// The file is written to its computed path; its parent folder has
								// to exist already, from an earlier directory entry, because no
								// parent folders are created for it here.
								extractEntryToStorage(thisZip,thisEntry,absoluteEntryPath);
							}
						}
						else
						{
							System.out.print("["+entryType+":"+nameLabel+"] "+thisEntry.getName());
							if (thisEntry.getComment() != null)
							{
								System.out.print("["+thisEntry.getComment()+"]");
							}
							// The size is the compressed size in whole KiB by integer division, so
							// a 1500-byte entry shows as 1K.
							System.out.println(" ( "+(thisEntry.getCompressedSize()/1024)+"K )\n\t-->"+absoluteEntryPath);
							Thread.sleep(10);
						}
						
					}
					
					/*
					 * Process Patch Properties
					 */
					if (patchInfoEntry != null)
					{
						System.out.println("\n\nExamining Patch Information...");
						InputStream thisInput = thisZip.getInputStream(patchInfoEntry);
						if (thisInput != null)
						{
							// The whole info entry is read into memory in 8 KiB chunks before it
							// is decoded, so it can be printed and parsed from the same text.
							byte[] thisBuffer = new byte[8192];
							int thisSize = 0;
							
							ByteArrayOutputStream thisTemp = new ByteArrayOutputStream();
							if (thisTemp != null)
							{
								while((thisSize = thisInput.read(thisBuffer)) != -1)
								{
									thisTemp.write(thisBuffer, 0, thisSize);
								}
								
								// An empty info entry is neither printed nor loaded, leaving
								// patchConfig unchanged.
								if (thisTemp.size() > 0)
								{
									String patchInfo = thisTemp.toString("utf-8");
									System.out.println("Found Patch Information");
									System.out.println(BOOTLOADER_SEP+"\n");
									System.out.println(patchInfo);
									
									// The first pass passes a Properties object and the second
									// passes null, so the file is parsed only once.
									if (patchConfig != null)
									{
										ByteArrayInputStream thisInfoStream = new ByteArrayInputStream(patchInfo.getBytes("utf-8"));
										patchConfig.load(thisInfoStream);
									}
								}
							}
						}
						
					}
				}
				
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// The result is null when the archive has no directory entry or could not be opened.
		return patchRoot;
	}
	
	private static boolean isWithinFolder(File baseFolder, File target) throws IOException
	{
		// Canonical paths resolve "..", "." and symbolic links before the comparison.
		String basePath = baseFolder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Adding the separator stops a sibling such as "/opt/sys2" from matching the base
		// "/opt/sys"; a target equal to the base itself counts as inside.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
	}
	
	/*
	 * Extract Patch Entry to Storage
	 */
	private static File extractEntryToStorage(ZipFile thisZip, ZipEntry thisEntry, String absoluteEntryPath)
	{
		// Copies one archive entry to the given path in 8 KiB chunks, creating or overwriting the
		// file; failures such as a missing parent folder are printed and not passed to the caller.
		File	returnFile = null;
		try
		{
			InputStream thisStream = thisZip.getInputStream(thisEntry);
			if (thisStream != null)
			{
				byte[] thisBuffer = new byte[8192];
				int thisSize = 0;
				
				FileOutputStream thisOut = new FileOutputStream(absoluteEntryPath);
				if (thisOut != null)
				{
					while ((thisSize = thisStream.read(thisBuffer)) != -1)
					{
						thisOut.write(thisBuffer, 0, thisSize);
					}
					thisOut.flush();
					thisOut.close();
				}
				
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return returnFile;
	}
	
	/*
	 * Download Patch File
	 */
	private static boolean downloadPatchFile(String patchUrl, String patchPath) throws MalformedURLException, IOException, FileNotFoundException, InterruptedException
	{
		// Unlike the other helpers, this method lets URL, connection and file errors reach main,
		// which prints them and stops. It returns true only after the response has been read to
		// its end and written out.
		boolean isComplete = false;
		URL downloadUrl = new URL(patchUrl);
		if (downloadUrl != null)
		{
			HttpURLConnection downloadConn = (HttpURLConnection)downloadUrl.openConnection();
			if (downloadConn != null)
			{
				downloadConn.setDoInput(true);
				System.out.println("Attempting connection....");
				downloadConn.connect();
				System.out.println("Connected....");
				// getInputStream throws an IOException for an HTTP error status, so an error page
				// is never saved as the archive.
				BufferedInputStream downloadStream = new BufferedInputStream(downloadConn.getInputStream());
				if (downloadStream != null)
				{
					byte[] 					downloadBuffer = new byte[8192];
					int 					readSize = 0;
					
					System.out.println("BLOCK SIZE:"+downloadBuffer.length+"K");
	                
					
					FileOutputStream 		downloadOutput = new FileOutputStream(patchPath);
					if (downloadOutput != null)
					{
						long		totalSize 	= 0;
						// A dot is printed for each read, and a running total in KiB is printed
						// before a read once the count exceeds 64, giving 65 dots per line. Reads
						// can return fewer than 8192 bytes, so a dot does not stand for a fixed
						// amount of data.
						int	 	blocksPerLine 	= 64;
						int		blockCount 	= 0;
						
						System.out.println("Patch File: "+patchPath);
						System.out.println("Downloading:");
						while((readSize = downloadStream.read(downloadBuffer))!=-1)
						{
							downloadOutput.write(downloadBuffer, 0, readSize);
							totalSize=totalSize+readSize;
							
							if (blockCount > blocksPerLine)
							{
								System.out.println(" SIZE:"+(totalSize/1024)+"K");
								blockCount=0;
							}
							
							System.out.print(".");
							blockCount++;
							// The 5 ms pause runs after every read, so the download takes at least
							// 5 ms per chunk.
							Thread.sleep(5);
						}
						System.out.println();
						System.out.println("Download Complete:"+(totalSize/1024)+"K");
						
						isComplete = true;
						
						downloadOutput.flush();
						downloadOutput.close();
					}
				}
			}
		}
		return isComplete;
	}
	
	
	/*
	 * Get System Identification
	 */
	public static String getPlatformId()
	{
		// Joins os.name and os.arch with a space, e.g. "Windows 10" and "amd64" give "Windows 10
		// amd64"; main turns every space into a dot.
		return System.getProperty("os.name")+" "+System.getProperty("os.arch");
	}
	
}
