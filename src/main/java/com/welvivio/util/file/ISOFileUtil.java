/*
 * Builds an ISO 9660 image with Joliet extensions from a list of source files, each added at the
 * image root, without Rock Ridge or El Torito data. After generating it, the image is reopened
 * with ISO9660FileSystem, its entries are walked and it is closed again; any failure is printed,
 * not thrown.
 */
package com.welvivio.util.file;

import de.tu_darmstadt.informatik.rbg.hatlak.eltorito.impl.ElToritoConfig;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.ISO9660File;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.ISO9660RootDirectory;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.CreateISO;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.ISO9660Config;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.ISOImageFileHandler;
import de.tu_darmstadt.informatik.rbg.hatlak.joliet.impl.JolietConfig;
import de.tu_darmstadt.informatik.rbg.hatlak.rockridge.impl.RockRidgeConfig;

import java.io.File;
import java.util.Enumeration;

import net.didion.loopy.iso9660.ISO9660FileEntry;
import net.didion.loopy.iso9660.ISO9660FileSystem;

public class ISOFileUtil
{
	
	public static void createIso(String isoFileName, String volumeId, String[] isoSourceFiles)
	{
		try
		{
			File outputISO = new File(isoFileName);
			
			// This is a static field, so setting it affects every ISO9660RootDirectory in the
			// process and must happen before the root is created.
			ISO9660RootDirectory.MOVED_DIRECTORIES_STORE_NAME= "rr_moved";
			ISO9660RootDirectory isoRoot = new ISO9660RootDirectory();
			
			
			if (isoSourceFiles != null && isoSourceFiles.length > 0 )
			{
				for (String thisSourceFile : isoSourceFiles)
				{
					// Null or empty names are skipped, and an empty or null list produces an image
					// with an empty root.
					if (thisSourceFile != null && thisSourceFile.length() > 0)
					{
						isoRoot.addFile(new ISO9660File(thisSourceFile));
					}
				}
			}
			
			//Set General ISO configuration
			ISO9660Config generalConfig = new ISO9660Config();
			generalConfig.allowASCII(false);
			// Interchange level 1 of ISO 9660 limits names to 8.3 form, and the Joliet settings
			// below supply the longer names.
			generalConfig.setInterchangeLevel(1);
			generalConfig.restrictDirDepthTo8(true);
			generalConfig.setPublisher("Acme");
			generalConfig.setVolumeID(volumeId);
			generalConfig.setDataPreparer("ESXL");
			generalConfig.forceDotDelimiter(true);
 
			//No RockRidge extensions
			RockRidgeConfig rockRidgeConfig = null;
 
			//No El-Torito bootable CD extensions 
			ElToritoConfig eltoritoConfig = null;
			eltoritoConfig = null;
 
			//Enable Joliet extensions	
			JolietConfig jolietConfig = new JolietConfig();
			jolietConfig.setPublisher("Acme");
			jolietConfig.setVolumeID(volumeId);
			jolietConfig.setDataPreparer("ESXL");
			jolietConfig.forceDotDelimiter(true);
 
			ISOImageFileHandler imgFileHandler=new ISOImageFileHandler(outputISO);
			if (imgFileHandler != null)
			{
				CreateISO generator = new CreateISO(imgFileHandler, isoRoot);
				if (generator != null)
				{
					// The null Rock Ridge and El Torito configs leave those extensions out of the
					// written image.
					generator.process(generalConfig, rockRidgeConfig, jolietConfig, eltoritoConfig);
					// The finished image is reopened and walked, and the finally block closes it
					// even if reading an entry fails.
					ISO9660FileSystem newISO = new ISO9660FileSystem(new File(isoFileName),true);
					if (newISO != null)
					{
						try
						{
							Enumeration<ISO9660FileEntry> foundFiles = newISO.getEntries();
							while (foundFiles.hasMoreElements())
							{
								ISO9660FileEntry foundFile = foundFiles.nextElement();
							}
						}
						finally
						{
							newISO.close();
						}
						newISO = null;
					}
					generator = null;
				}
				imgFileHandler = null;
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
