package com.welvivio.util.system.io;

import com.welvivio.util.IDispose;
import com.welvivio.util.IMoniker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the implementation for the virtual file moniker.
 * 
 */
public class VirtualFileMonikerImpl implements IMoniker, IDispose 
{
   /**
    * The moniker represented by this object.
    */
   private String m_strMoniker = null;

   /**
    * The file name.
    */
   private String m_strFileName = null;

   /**
    * The entry name.
    */
   private String m_strEntryName = null;
   
   /**
    * The output stream to write to the file.
    */
   private OutputStream m_out = null;
      
   /**
    * The input stream to read from the file.
    */
   private InputStream m_in = null;

   /**
    * The base directory the moniker's file name is resolved against.
    */
   protected String m_strBaseDir = null;
   
   /**
    * Constructs the implementation object for the moniker.
    * 
    * @param strMoniker The moniker represented by this object.
    */
   public VirtualFileMonikerImpl(String strMoniker)
   {
     try
     {
               try
               {
                 m_strBaseDir = com.welvivio.util.JVMEnvironmentHelper.getEnvInstanceProperty("ila.virtual.directory.root");
               }
               catch(Exception ex0)
               { 
               }
               if(m_strBaseDir == null)
               {
                 m_strBaseDir = "/home";
               }
               StringBuffer sb = new StringBuffer();
              if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
              {
		         com.welvivio.util.JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::ctor:"+strMoniker);
              }
               m_strMoniker = strMoniker;
               m_strFileName = __resolveInBaseDir(m_strBaseDir, __getMonikerItem(m_strMoniker, sb));

     }
     catch(Exception ex)
     {
   	if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
           com.welvivio.util.JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::Exception: "+ex.toString());
     }
   }
   
   /**
    * Resolves the moniker item against the base directory.
    * 
    * @param strBaseDir The base directory.
    * @param strItem    The moniker item appended to the base directory.
    * 
    * @return The resolved file name, or null if it lies outside the base directory.
    */
   private static String __resolveInBaseDir(String strBaseDir, String strItem) throws java.io.IOException
   {
     String strBase = new File(strBaseDir).getCanonicalPath();
     String strTarget = new File(strBaseDir + strItem).getCanonicalPath();
     String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
     if(strTarget.equals(strBase) || strTarget.startsWith(strPrefix))
     {
       return strTarget;
     }
     return null;
   }

   /**
    * Retrieves the next token of characters delimited by '!'.
    * 
    * @param strMoniker A string representing the moniker.
    * @param sb         May be null. On output, contains the remaining string.
    * 
    * @return The token delimited by the '!'.
    */
private String __getMonikerItem(String strMoniker, StringBuffer sb)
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
	           com.welvivio.util.JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::__getMonikerItem Exception:"+ex.toString());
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
   private OutputStream __getOutputStream(String strFileName, String strEntryName)
   {
	   try
	   {
		 
        m_out = new FileOutputStream(strFileName);
	   }
	   catch(Exception ex)
	   {
           m_out = null;
           if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
                   com.welvivio.util.JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::__getOutputStream Exception:"+ex.toString());
	   }
	   return m_out;
   }
   /**
    * This method returns the implementation's input stream corresponding to the passed name.
    * 
    * @param strFileName  The name of the file containing the desired entry.
    * @param strEntryName The name of the entry within the file.
    * 
    * @return The implementation's input stream corresponding to strEntryName.
    */
   private InputStream __getInputStream(String strFileName, String strEntryName)
   {
	   try
	   {
		 
	        m_in = new FileInputStream(strFileName);
	   }
	   catch(Exception ex)
	   {
	        m_in = null;
	           if (com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
	                   com.welvivio.util.JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::__getInputStream Exception:"+ex.toString());
	   }
	   return m_in;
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
      m_strMoniker = strMoniker;
      try
      {
         m_strFileName = __resolveInBaseDir(m_strBaseDir, __getMonikerItem(m_strMoniker, null));
      }
      catch(Exception ex)
      {
         m_strFileName = null;
      }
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
    * Does nothing.
    */
   public void dispose()
   {
   }


}
