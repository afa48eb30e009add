/*
 * Implements the moniker and dispose contracts over a fixed temporary archive, and runs a database
 * round trip in its constructor. The constructor loads a JDBC driver by class name, connects to a
 * local database, inserts one row with an XML payload, then reads the first row's blob back and
 * prints it. getMonikerOutputStream creates the archive with one entry ready for writing, dispose
 * closes that entry and the archive, and getMonikerInputStream reopens the archive and returns
 * that entry's stream.
 */
package com.welvivio.util.system.io;

import com.welvivio.util.IDispose;
import com.welvivio.util.IMoniker;
import com.welvivio.util.JVMEnvironmentHelper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BLOBMonikerImpl implements IMoniker, IDispose{
	private  String m_strMoniker = null;
	private  String m_strFileName = null;
	private  String m_strEntryName = null;
	private JarEntry m_je = null;
	private JarOutputStream m_jo = null;
	private ZipEntry m_ze = null;
	private InputStream m_zi = null;
	
	public BLOBMonikerImpl(String strMoniker)
	{
		try
        {
			try
			{
				// A failed driver load is only printed; getConnection then fails if no loaded
				// driver accepts the URL, which lands in the outer catch.
				Class.forName("com.ibm.db2.jdbc.app.DB2Driver");
			}
			catch(Exception ex)
			{
				System.out.println("Exception:"+ex.toString());
			}
            Connection db2Connection = DriverManager.getConnection("jdbc:db2:*local");
            Statement stTest = db2Connection.createStatement();
            PreparedStatement pps = db2Connection.prepareStatement("INSERT INTO MTBLIB.BLOBTEST (ID,DESC,OBJXML) VALUES(?,?,?)");
            byte[] bt2 = new String("<root><level /><level /><level /><level /><level /></root>").getBytes();
            pps.setString(1,"TEST2");
            pps.setString(2,"This is blob test#2");
            pps.setBytes(3,bt2);
            pps.executeUpdate();
            
            ResultSet rsTest = stTest.executeQuery("SELECT OBJXML FROM MTBLIB.BLOBTEST");
            // Only the first row returned is read, and the query has no filter or ordering.
            rsTest.next();
            Blob blT = rsTest.getBlob(1);
            // JDBC blob positions start at 1, so this reads the whole blob; the int cast limits it
            // to blobs under 2 GiB.
            System.out.println("BLOB:"+new String(blT.getBytes(1,(int)blT.length())).trim());
            
            	db2Connection.close();
		}
		catch(Exception ex)
		{
			 System.out.println("Exception:"+ex.toString());
		}           		
	}	
	
	/**
	 * Returns the trimmed text before the first ://, so ' zip ://a/b' gives 'zip'; null when the
	 * moniker is null or has no ://.
	 */
	private String __getMonikerProtocol(String strMoniker)
	{
		String strRet = null;
		
		try
        {
			String strProtocol = "://";
			
			if(strMoniker!=null)
			{
				int iIndx = strMoniker.indexOf(strProtocol);
				if(iIndx!=-1)
				{
					strRet = strMoniker.substring(0,iIndx);
					if(strRet!=null)
					{
						strRet = strRet.trim();
					}
					if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
						JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol strRet: "+strRet);					
				}
				
			}
		}
		catch(Exception ex)
		{
			strRet = null;
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol Exception:"+ex.toString());
		}
		
		return strRet;
	}
	
	private String __getMonikerItem(String strMoniker)
	{
		String strRet = null;
		
		try
		{
			String strProtocol = "://";
			if(strMoniker!=null)
			{
				int iIndx = strMoniker.indexOf(strProtocol);
				if(iIndx!=-1)
				{
					strRet = strMoniker.substring(iIndx+strProtocol.length());
					if(strRet!=null)
					{
						strRet = strRet.trim();
					}	
					if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
						JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol strRet: "+strRet);						
				}
				
			}			
		}
		catch(Exception ex)
		{
			strRet = null;
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol Exception:"+ex.toString());		
		}
		
		return strRet;		
	}
	
	/**
	 * Creates or truncates the archive at strPath and opens one entry, so bytes written to the
	 * returned stream go into TempArchiveEntry until dispose closes it. The stream is kept in m_jo
	 * for dispose.
	 */
	private JarOutputStream __getOutputStream(String strPath)
	{
		try
		{
			m_jo = new JarOutputStream(new FileOutputStream(strPath));
			if(m_jo!=null)
			{
				System.out.println("Create JarOutputStream created...");
					
				m_je = new JarEntry("TempArchiveEntry");
				m_je.setComment("TempArchiveEntry for "+new Date().toLocaleString());
				m_jo.putNextEntry(m_je);
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return m_jo;
	}
	
	/**
	 * Reads back the entry written through __getOutputStream; the archive's central directory is
	 * only written when dispose closes the stream, so ZipFile cannot open it before then.
	 */
	private InputStream __getInputStream(String strPath)
	{
		try
		{
			ZipFile zf = new ZipFile(strPath);
			if(zf!=null)
			{
				m_ze = zf.getEntry("TempArchiveEntry"); 
				m_zi = zf.getInputStream(m_ze);
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return m_zi;
	}	
	
	@Override
	public String getMoniker() {
		return m_strMoniker;
	}

	@Override
	public void setMoniker(String strMoniker)
	{
		m_strMoniker = strMoniker;
	}
	
	@Override
	public InputStream getMonikerInputStream() {
		System.out.println("ZipMonikerImpl::getMonikerInputStream...");
		return __getInputStream("/ila/aedibtesting/archivetest.zip");		
	}

	@Override
	public OutputStream getMonikerOutputStream() {
		System.out.println("ZipMonikerImpl::getMonikerOutputStream...");
		return __getOutputStream("/ila/aedibtesting/archivetest.zip");
	}
	
	@Override
	public void dispose()
	{
		try
		{
			// Finishes the entry and writes the archive directory; a second call throws inside the
			// try and is ignored.
			if(m_jo!=null)
			{
				m_jo.closeEntry();
				m_jo.close();
			}
		}
		catch(Exception ex)
		{
			
		}
	}	

}
