/*
 * Adds copy-on-write to a zip moniker: the first request for an output stream copies the named
 * entry out of the archive to the source path its index record gives, and from then on both writes
 * and reads use that plain file. getMonikerOutputStream looks the entry up through getIndex and
 * __getOriginalFileInfo, copies it, sets m_bCopied, points m_strFileName at the copy, and then
 * passes the path to the record's conversion class through ICOWResolve. __getInputStream checks
 * m_bCopied to choose between the copy and the archive, and setMoniker clears that flag.
 */
package com.welvivio.util.system.io;

import com.welvivio.util.JVMEnvironmentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class COWZipMonikerImpl extends ZipMonikerImpl {

	protected static final String CONST_INDEX_NAME = "index.xml";
	protected static final String CONST_INDEX_ELEMENT = "index";	
	protected static final String CONST_INDEX_ENTRY_ELEMENT = "entry";
	protected static final String CONST_INDEX_ENTRY_ATTR_NAME = "name";
	protected static final String CONST_INDEX_ENTRY_ATTR_SRC = "src";
	protected static final String CONST_INDEX_ENTRY_ATTR_CONVOBJ = "convobj";
	
	/**
	 * True once the entry has been copied out; while it is set, m_strFileName names the copy
	 * rather than the archive.
	 */
	protected boolean m_bCopied = false;
	protected boolean m_strOriginalMoniker = false;
	
	public COWZipMonikerImpl(String strMoniker) {
		super(strMoniker);
		
		if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
			JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::COWZipMonikerImpl");
	}
	
	@Override
	protected InputStream __getInputStream(String strArchive, String strObject)
	{
		InputStream isRet = null;
		
		try
		{
			// After a copy, strObject is ignored and the whole file at m_strFileName is read.
			if(m_bCopied)
			{
				if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
					JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getInputStream::FileInputStream Based");				
				isRet = new FileInputStream(m_strFileName);
			}
			else
			{
				if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
					JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getInputStream::ZipInputStream Based");				
				isRet = super.__getInputStream(strArchive,strObject);
			}
		}
		catch(Exception ex)
		{
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getInputStream Exception:"+ex.toString());
		}
		
		return isRet;
	}
	
	@Override
	public void setMoniker(String strMoniker)
	{
		super.setMoniker(strMoniker);
		// The entry the new moniker names has not been copied out.
		m_bCopied = false;
	}
	
	/**
	 * Reads the index from m_strFileName, so it has to run before that field is pointed at the
	 * copy. Returns null when the name is not indexed or the lookup fails.
	 */
	protected ArchiveIndexEntry __getOriginalFileInfo(String strEntry)
	{
		ArchiveIndexEntry aie = null;
		ArchiveIndex ai = null;
		try
		{
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getOriginalFileInfo::Name:"+strEntry);
			
			ai = getIndex(m_strFileName);
			if(ai!=null)
			{
				aie = (ArchiveIndexEntry)ai.getEntries().get(strEntry);
			}
		}
		catch(Exception ex)
		{
			aie = null;
		}
		
		return aie;
	}	
	
	@Override
	public OutputStream getMonikerOutputStream() 
	{
		FileOutputStream fosRet = null;
		OutputStream os = null;
		
		if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
			JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream...");
		
		try
		{
			// A name missing from the index makes aie null; the call on it below throws, and the
			// method returns null from the catch.
			ArchiveIndexEntry aie = __getOriginalFileInfo(m_strEntryName);
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl:elFileInfo:name:"+aie.getEntry());
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl:elFileInfo:src:"+aie.getSourceLocation());	
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl:elFileInfo:convobj:"+aie.getConversionClassName());			

			String strSourcePath = aie.getSourceLocation();
			File fTmp = new File(strSourcePath);
			// A source path with no parent makes getParent return null and the File constructor
			// throw, so the method returns null. mkdirs returns false when the folders already
			// exist, and that is not treated as an error.
			File fTmpD = new File(fTmp.getParent());
			
			if(fTmpD.mkdirs())
			{
				if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
					JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::bDirs");				
			}
			
			InputStream isTmp = __getInputStream(m_strFileName, m_strEntryName);
			if(isTmp!=null)
			{
				
				if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
					JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:in...");
				
				FileOutputStream fosTmp = new FileOutputStream(strSourcePath);
				if(fosTmp!=null)
				{
					if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
						JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:out:"+strSourcePath);					
					
					// Copies in 32768-byte chunks until read reports the end of the stream; a
					// 70,000-byte entry is written as 32768, 32768 and 4464 bytes.
					byte biffReadWrite[] = new byte[32768]; 
					if(biffReadWrite!=null)
					{			
						int iLen = 0;
						int iTotalWrite = 0;
						do
						{
							iLen = isTmp.read(biffReadWrite);
							if(iLen > 0)
							{
								if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
									JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:write("+iLen+"):"+strSourcePath);	
								
								fosTmp.write(biffReadWrite, 0, iLen); 
								iTotalWrite += iLen;
							}
							
						}while(iLen > 0);
					}
					fosTmp.flush();
					fosTmp.close();
					
					m_bCopied =true;
					
					//Overwrite the filename to the new file on disk
					m_strFileName = strSourcePath;
					if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
						JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:outNew...");
					
					// Opened without append, so this stream starts the file empty and the caller's
					// bytes become its whole content.
					os = fosRet = new FileOutputStream(strSourcePath);
					if(os!=null)
					{
						// The conversion class needs a public no-argument constructor and must
						// implement ICOWResolve. Otherwise the catch closes the stream and returns
						// null, while the copy on disk and m_bCopied stay as already set.
						Class claT = Class.forName(aie.getConversionClassName());
						if(claT!=null)
						{
							ICOWResolve iResolver = (ICOWResolve) claT.newInstance();
							if(iResolver!=null)
							{
								// Passes the moniker under the cowarchive scheme, together with
								// the file path that now backs it.
								iResolver.resolveSimpleNaming("cowarchive://"+m_strMoniker, aie.getSourceLocation());
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// No stream is handed out when the copy or the resolver fails.
			try
			{
				if(fosRet!=null)
					fosRet.close();
			}
			catch(Exception exClose)
			{
			}
			fosRet = null;
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream Exception:"+ex.toString());
		}
		
		return fosRet;
	}	
	
	/**Load the index of the given archive file
	 * 
	 * @param strArchiveLocation	The path of the archive that contains the index.
	 */
	public static ArchiveIndex getIndex(String strArchiveLocation)
	{
		// Never null: an archive that can't be read or has no index.xml gives an ArchiveIndex with
		// an empty map.
		return new ArchiveIndex(new File(strArchiveLocation));
	}	
	
	/**
	 * With exactly one argument, loads that archive's index, adds a sample record, and writes the
	 * serialized XML to a fixed output file in 2048-byte reads. Any other argument count does
	 * nothing, and errors are swallowed.
	 */
	public static void main(String[] args)
	{
		try
		{
			if(args.length==1)
			{
				String strTest = null;
				System.out.println("Archive File:"+args[0]);
				ArchiveIndex aitest = getIndex(args[0]);
				if(aitest!=null)
				{
					aitest.add(new ArchiveIndexEntry("DBC9D315-704F-4104-A2BB-9B923D3B9817.trn","/home/user1/file1.trn","com.ila.support.fakeObject"));
					
					InputStream inT = aitest.serialize();
					FileOutputStream fosT = new FileOutputStream("/home/user2/archive.index.xml");
					if(fosT!=null)
					{
						byte biff[] = new byte[2048];
						if(biff!=null)
						{
							int iRead = 0;
							while((iRead = inT.read(biff)) >0)
							{
								fosT.write(biff,0,iRead);
							}
						}
						fosT.close();
					}
				}
			}
			else
			{
				
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
