package com.welvivio.util.system.io;

import com.welvivio.util.IDispose;
import com.welvivio.util.IILACallback;
import com.welvivio.util.IMoniker;
import com.welvivio.util.JVMEnvironmentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This is the implementation for the virtual zip moniker.
 * 
 */
public class ZipMonikerImpl implements IMoniker, IDispose 
{
   /**
    * The moniker represented by this object.
    */
   protected String m_strMoniker = null;

   /**
    * The zip file name.
    */
   protected String m_strFileName = null;

   /**
    * The zip entry name.
    */
   protected String m_strEntryName = null;
   
   /**
    * The jar file entry contents.
    */
   protected JarEntry m_je = null;

   /**
    * The jar file contents.
    */
   protected JarOutputStream m_jo = null;

   /**
    * The zip file entry contents.
    */
   protected ZipEntry m_ze = null;
   
   /**
    * The zip file contents.
    */
   protected InputStream m_zi = null;
   
   /**
    * Constructs the implementation object for the moniker.
    * 
    * @param strMoniker The moniker represented by this object.
    */
   public ZipMonikerImpl(String strMoniker)
   {
      try
      {
         StringBuffer sb = new StringBuffer();

         m_strMoniker = strMoniker;

         m_strFileName = __getMonikerItem(strMoniker, sb);
         m_strEntryName = __getMonikerItem(sb.toString(), sb);
      }
      catch(Exception ex)
      {
        if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
            com.welvivio.util.JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::Exception: "+ex.toString());
      }
   }
   
   /**
    * Retrieves the next token of characters delimited by '!'.
    * 
    * @param strMoniker A string representing the moniker.
    * @param sb         May be null. On output, contains the remaining string.
    * 
    * @return The token delimited by the '!'.
    */
   protected String __getMonikerItem(String strMoniker, StringBuffer sb)
   {
     String strItem = null;

     try
     {
       if(strMoniker != null)
       {
         if(sb != null)
         {
           sb.setLength(0);
         }
     
         int nIdx = strMoniker.indexOf('!');
     
         if(nIdx > -1)
         {
           strItem = strMoniker.substring(0, nIdx);
           if(strItem != null)
           {
             strItem = strItem.trim();
           }
     
           if(sb != null)
           {
             sb.append(strMoniker.substring(nIdx + 1));
           }
         }
         else
         {
           strItem = strMoniker;
         }
       }
     }
     catch(Exception ex)
     {
       strItem = null;
       if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
           com.welvivio.util.JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerItem Exception:"+ex.toString());
     }

     return strItem;
   }

   /**
    * This method returns the implementation's output stream corresponding to the passed name.
    * 
    * @param strFileName  The name of the file containing the desired entry.
    * @param strEntryName The name of the entry within the file.
    * 
    * @return The implementation's output stream corresponding to strEntryName.
    */
   protected JarOutputStream __getOutputStream(String strFileName, String strEntryName)
   {
     JarOutputStream jo = null;
     try
     {
       String strTempFile;
       File fin = null;
       File ft = null;

       JarEntry jeTemp;
       fin = new File(strFileName);

       if(fin.exists())
       {
         strTempFile = strFileName + ".temp";
         ft = new File(strTempFile);
         if(ft.exists())
         {
           ft.delete();
         }

         if(FileUtil.copyFile(strTempFile, strFileName))
         {
           jo = new JarOutputStream(new FileOutputStream(strFileName));

           if(jo != null)
           {
             FileInputStream fi = new FileInputStream(strTempFile);
             if(fi != null)
             {
               int i = 0;
               byte[] buffer = new byte[2048];

               String strExistingEntryName = null;
               jeTemp = null;

               ZipEntry ze = null;
               ZipInputStream zi = new ZipInputStream(fi);

               // Copy every existing entry except the one being replaced
               do
               {
                 ze = zi.getNextEntry();
                 if(ze != null)
                 {
                   try
                   {
                     strExistingEntryName = ze.getName();
                     if(strEntryName.compareTo(strExistingEntryName) == 0)
                     {
                       continue;
                     }

                     jeTemp = null;
                     jeTemp = new JarEntry(strExistingEntryName);

                     if(jeTemp != null)
                     {
                       jeTemp.setComment(ze.getComment());
                       jeTemp.setMethod(java.util.zip.ZipEntry.DEFLATED);
                       jo.putNextEntry(jeTemp);

                       while((i = zi.read(buffer, 0, 2048)) != -1)
                       {
                         jo.write(buffer, 0, i);
                       }

                       jo.closeEntry();
                     }
                   }
                   finally
                   {
                     zi.closeEntry();
                   }
                 }
               }
               while(ze != null);
             }

             if(jo != null)
             {
               m_je = new JarEntry(strEntryName);
               m_je.setMethod(java.util.zip.ZipEntry.DEFLATED);
               m_je.setComment(strEntryName + " for " + new Date().toLocaleString());
               jo.putNextEntry(m_je);
             }
           }
         }
       }
       else
       {
         jo = new JarOutputStream(new FileOutputStream(strFileName));

         if(jo != null)
         {
           m_je = new JarEntry(strEntryName);
           m_je.setMethod(java.util.zip.ZipEntry.DEFLATED);
           m_je.setComment(strEntryName + " for " + new Date().toLocaleString());
           jo.putNextEntry(m_je);
         }
       }
     }
     catch(Exception ex)
     {
       if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
           com.welvivio.util.JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getOutputStream Exception:"+ex.toString());
     }
     m_jo = jo;
     return jo;
   }

   /**
    * This method returns the implementation's input stream corresponding to the passed name.
    * 
    * @param strFileName  The name of the file containing the desired entry.
    * @param strEntryName The name of the entry within the file.
    * 
    * @return The implementation's input stream corresponding to strEntryName.
    */
   protected InputStream __getInputStream(String strFileName, String strEntryName)
   {
     try
     {
       m_ze = null;
       m_zi = null;

       ZipFile zf = new ZipFile(strFileName);

       if((zf != null) && (strEntryName != null))
       {
         m_ze = zf.getEntry(strEntryName);
         m_zi = zf.getInputStream(m_ze);
       }
     }
     catch( Exception ex)
     {
       if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
           com.welvivio.util.JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getInputStream Exception:"+ex.toString());
     }
     return m_zi;
   }

   /**
    * Exposes moniker field to caller.
    * 
    * @return A string representing this object's moniker.
    */
   public String getMoniker()
   {
      return m_strMoniker;
   }

   /**
    * Sets the internal moniker field.
    * 
    * @param strMoniker A string representing the moniker as written by the caller.
    */
   public void setMoniker(String strMoniker)
   {
      StringBuffer sb = new StringBuffer();

      m_strMoniker = strMoniker;

      // Parsed again, so the stream methods open the archive and entry the new moniker names.
      m_strFileName = __getMonikerItem(strMoniker, sb);
      m_strEntryName = __getMonikerItem(sb.toString(), sb);
   }

   public InputStream getMonikerInputStream()
   {
      return __getInputStream(m_strFileName, m_strEntryName);
   }
   
   public OutputStream getMonikerOutputStream()
   {
      return __getOutputStream(m_strFileName, m_strEntryName);
   }
   
   /**
    * Closes the current entry and the jar output stream, if open.
    */
   public void dispose()
   {
     try
     {
       if(m_jo != null)
       {
         m_jo.closeEntry();
         m_jo.close();
       }
     }
     catch(Exception ex)
     { 
       //Swallow.
     }
   }

   /**
    * Utility method to write contents of zip stream for entry.
    *
    * @param strEntryName The name of the entry.
    * @param zi           The entry's contents.
    * @param jo           The entry's output stream.
    * @param bVerbose     Show progress?
    *
    * @return @b true if successful.
    */
   public static boolean writeZipEntryToStream(String strEntryName, InputStream zi, JarOutputStream jo, boolean bVerbose)
   {
     boolean bSuccess = false;
     try
     {
       int i = 0;
       byte[] buffer = new byte[2048];

       JarEntry je = null;

       je = new JarEntry(strEntryName);
       if(je != null)
       {
         je.setMethod(java.util.zip.ZipEntry.DEFLATED);
         jo.putNextEntry(je);

         while((i = zi.read(buffer, 0, 2048)) != -1)
         {
           if(bVerbose)
           { 
             System.out.print(".");
           }
           jo.write(buffer, 0, i);
         }

         if(bVerbose)
         { 
           System.out.println(".");
         }

         jo.closeEntry();
         bSuccess = true;
       }
     } //Swallow.
     catch(Exception e){}
     return bSuccess;
   }

   /**
    * Used to zip up the contents of the argumented directory.
    *
    * @param args (as follows...):
    *
    *  java com.welvivio.util.system.io.ZipMonikerImpl path_to_dir
    *  java com.welvivio.util.system.io.ZipMonikerImpl path_to_dir <-d>
    */
   public static void main(String[] args)
   {
     if(args.length == 1)
     {
       ZipDirectory(args[0]);
     }
     else if(args.length == 2)
     {
       if(args[1].compareTo("-d") == 0)
       {
         ZipDirectory(args[0], true);
       }
     }
     else
     { 
       System.out.println();
     }
   }

   /**
    * Utility method to zip the contents of a directory but not delete the original files.
    *
    * @param strDirName the name of the directory to be zipped.
    *
    * @return 0 for successful operation.
    */
   public static int ZipDirectory(String strDirName) 
   {
     return ZipDirectory(strDirName, "archive.zip", false, null);
   }

   /**
    * Utility method to zip the contents of a directory.
    *
    * @param strDirName the name of the directory to be zipped.
    * @param bDeleteOriginal If true, delete original file(s).
    *
    * @return 0 for successful operation.
    */
   public static int ZipDirectory(String strDirName, boolean bDeleteOriginal) 
   {
     return ZipDirectory(strDirName, "archive.zip", bDeleteOriginal, null);
   }

   /**
    * Utility method to zip the contents of a directory.
    *
    * @param strDirName     The name of the directory to be zipped.
    * @param strArchiveName The default archive name.
    * @param bDeleteOriginal If true, delete original file(s).
    * @param cb If not null, a callback to report progress.
    *
    * @return 0 for successful operation, -1 when zipping failed.
    */
   public static int ZipDirectory(String strDirName, String strArchiveName, boolean bDeleteOriginal, IILACallback cb) 
   {
     boolean bIsVerbose = true ;
     String strFullName;
     File fl = null;
     File ft = null;
     File fd = null;
     String[] astrFiles = null;
     boolean[] abZipped = null;
     JarOutputStream jo = null;
     FileInputStream fi = null;
     int nSuccess = 0;
     
     try
     {
       if(strDirName != null)
       {
         strFullName = strDirName + File.separator + strArchiveName;
     
         fd = new File(strDirName);
     
         if(fd != null)
         {
           if(fd.isDirectory())
           {
             if(cb != null)
             { 
               bIsVerbose = false;
             }
             ft = new File(strFullName);
             if(ft != null)
             {
               astrFiles = fd.list();
               if(astrFiles != null)
               {
                 abZipped = new boolean[astrFiles.length];
                 jo = new JarOutputStream(new FileOutputStream(ft));
                 if(jo != null)
                 {
                   String strZipName = null;
                   JarEntry je = null;
     
                   int nCount = astrFiles.length;
                   for(int i = 0; i < nCount; i++)
                   {
                     // Subdirectories are not zipped.
                     if(astrFiles[i].compareTo(strArchiveName) != 0 && !new File(strDirName, astrFiles[i]).isDirectory())
                     {
                       if(cb == null)
                       {
                         System.out.println("Zipping file " + astrFiles[i] + " in " + strDirName);
                       }
                       strFullName = strDirName + File.separator + astrFiles[i];
                       fi = new FileInputStream(strFullName);
                       if(fi != null)
                       {
                            abZipped[i] = writeZipEntryToStream(astrFiles[i], fi, jo, bIsVerbose);
                            if(cb != null)
                            { 
                              cb.processCallbackRequest(astrFiles[i]);
                            }
                           
                           // close the source file
                           fi.close();
                       }
                     }
                   }

                   jo.flush();
                   jo.close();
                 }
     
                if(bDeleteOriginal)
                {
                  for (int i=0; i < astrFiles.length; i++)
                  {
                    if(astrFiles[i].compareTo(strArchiveName) != 0 && abZipped[i])
                    {
                      try
                      { 
                        fl = new File(strDirName + File.separator + astrFiles[i]);
                        // Only originals that were zipped are deleted, and only when the delete setting is enabled.
                         if(fl != null && JVMEnvironmentHelper.getDefaultAEDIBSettingLong("com.ila.compressor.delete.original",0)!=0)
                         {
                           fl.delete();
                          }
                       }
                       catch(Exception ignore){}
                    }
                  }
                }
               }
             }
           }
         }
       }
       else
       { 
         nSuccess = 0;
       }
     }

     catch (Exception e)
     {    
       nSuccess = -1;
       if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
            com.welvivio.util.JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getOutputStream Exception:"+e.toString());
     }
     finally
     {
       try
       {
         if(fi != null)
           fi.close();
         if(jo != null)
           jo.close();
       }
       catch(Exception ignore){}
     }
     return nSuccess;
   }

}
