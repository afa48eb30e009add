/*
 * Reads the index.xml entry of a zip archive into a map from entry name to ArchiveIndexEntry, lets
 * callers edit that map, and writes it back out as XML. The File constructor runs __getIndex to
 * find and parse the index entry, and __getIndexContents then turns its entry elements into map
 * values. The Document constructor skips the archive step. m_hmCurrentEntries is the shared state:
 * getEntries hands out the live map, add and setEntires change it, and serialize renders it.
 * Errors are logged and swallowed, so an unreadable archive or index yields an empty map rather
 * than an exception.
 */
package com.welvivio.util.system.io;

import com.welvivio.util.JVMEnvironmentHelper;
import com.welvivio.util.xml.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ArchiveIndex {

	
	/**
	 * Compared exactly and case-sensitively with each zip entry name, so an index stored under a
	 * folder, such as dir/index.xml, is not found.
	 */
	protected static final String CONST_INDEX_NAME = "index.xml";
	protected static final String CONST_INDEX_ELEMENT = "index";	
	protected static final String CONST_INDEX_ENTRY_ELEMENT = "entry";
	protected static final String CONST_INDEX_ENTRY_ATTR_NAME = "name";
	protected static final String CONST_INDEX_ENTRY_ATTR_SRC = "src";
	protected static final String CONST_INDEX_ENTRY_ATTR_CONVOBJ = "convobj";
	protected static final String CONST_INDEX_ENTRY_ATTR_REDIR = "redirect";	
	
	/**
	 * Keyed by each entry's name attribute, with ArchiveIndexEntry values; the map is raw, so
	 * reads need casts.
	 */
	protected HashMap m_hmCurrentEntries =null;
	
	public ArchiveIndex(File f)
	{
		m_hmCurrentEntries = __getIndexContents(__getIndex(f));
	}
	
	public ArchiveIndex(Document d)
	{
		m_hmCurrentEntries = __getIndexContents(d);
	}	
	
	/**
	 * Builds the map from the first index element in document order and from every entry element
	 * beneath it at any depth. A null document, or one with no index element, gives an empty map.
	 * Entries sharing a name keep only the last one read, since put replaces. An exception stops
	 * the scan but still returns the entries added so far.
	 */
	protected HashMap __getIndexContents(Document docIndex)
	{
		System.out.println("ArchiveIndex::__getIndexedDocuments...");
		
		try
		{
			// The field is replaced before it is filled, so the field and the return value are the
			// same map.
			m_hmCurrentEntries = new HashMap();
			
			System.out.println("ArchiveIndex::__getIndexedDocuments::docIndex:"+docIndex);
			if(docIndex!=null)
			{
				System.out.println("ArchiveIndex::__getIndexedDocuments::Document...");
				Element elIndex = (Element) docIndex.getElementsByTagName(CONST_INDEX_ELEMENT).item(0);
				if(elIndex!=null)
				{
					if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
						JVMEnvironmentHelper.DbgOut("ArchiveIndex::__getIndexedDocuments::index...");
					
					NodeList elIndexEntries = elIndex.getElementsByTagName(CONST_INDEX_ENTRY_ELEMENT);
					if(elIndexEntries!=null && elIndexEntries.getLength()>0)
					{
						int length = elIndexEntries.getLength();
						for(int i=0;i < length;i++)
						{
							Element elIndexEntry = (Element) elIndexEntries.item(i);
							if(elIndexEntry!=null)
							{
								System.out.println("ArchiveIndex::__getIndexedDocuments::src:"+elIndexEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_SRC));
								System.out.println("ArchiveIndex::__getIndexedDocuments::convobj:"+elIndexEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_CONVOBJ));
								System.out.println("ArchiveIndex::__getIndexedDocuments::redirect:"+elIndexEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_REDIR));
								m_hmCurrentEntries.put(elIndexEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_NAME), new ArchiveIndexEntry(elIndexEntry));
							}
						}
					}
				}		
			}			
		}
		catch(Exception e)
		{
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL>5)
				JVMEnvironmentHelper.DbgOut("ArchiveIndex::__getIndexDocument:Exception:"+e.toString());
		}
		
		return m_hmCurrentEntries;
	}	
	
	/**Load the Document with the contents of the index.xml file
	 * 
	 * @param f	The File of the archive that contains the index.
	 */
	protected Document __getIndex(File f)
	{
		Document d = null;
		ZipInputStream zis = null;
		try
		{
			FileInputStream fis = new FileInputStream(f);
			if(fis !=null)
			{
				int iCount = 0;
				zis = new ZipInputStream(fis);
				if(zis!=null)
				{
					ZipEntry ze = null;
					try
					{
						// Reads entries in archive order until the index is parsed or getNextEntry
						// returns null at the end, so only the first index.xml is loaded;
						// XMLHelper.load reads from zis, which yields only the current entry's
						// bytes.
						do
						{
							ze = zis.getNextEntry();
							if((ze!=null) &&(ze.getName().compareTo(CONST_INDEX_NAME)==0))
							{
								System.out.println("ArchiveIndex::ArchiveIndex::Found Index...");
								d = XMLHelper.load(zis);
								System.out.println("ArchiveIndex::ArchiveIndex::Loaded Index...");
							}
							// closeEntry skips any unread bytes so that the next getNextEntry
							// starts at the following entry.
							zis.closeEntry();
						}while((d==null) && (ze!=null));
					}
					catch(Exception ex)
					{
						// An error mid-scan still falls through to closing the file, and d keeps
						// whatever was loaded or stays null.
						System.out.println("ArchiveIndex::ArchiveIndex(itr) Exception:"+ex.toString());
					}
				}
				fis.close();
			}
		}
		catch(Exception e)
		{
			System.out.println("ArchiveIndex::__getIndex Exception:"+e.toString());
		}
		
		// Null when the file can't be opened or holds no index.xml; __getIndexContents then yields
		// an empty map.
		return d;
	}
	
	/**
	 * Returns the live map, not a copy, so a caller's changes show up in later serialize calls.
	 */
	public HashMap getEntries()
	{
		return m_hmCurrentEntries;
	}
	
	/**
	 * Swaps in a shallow copy of hmTmp; the ArchiveIndexEntry values stay shared with the caller.
	 */
	public void setEntires(HashMap hmTmp)
	{
		// Cloned before the clear, as hmTmp may be the map getEntries returned.
		HashMap hmNew = (HashMap)hmTmp.clone();
		m_hmCurrentEntries.clear();
		m_hmCurrentEntries = hmNew;
	}
	
	/**
	 * Keyed by the entry's own name, so an entry with the same name replaces the old one; a null
	 * name goes under a null key, which serialize skips.
	 */
	public void add(ArchiveIndexEntry aie)
	{
		m_hmCurrentEntries.put(aie.getEntry(), aie);
	}
	
	
	public InputStream serialize()
	{
		return serialize(m_hmCurrentEntries);
	}
	
	/** Escapes text for use inside a single-quoted XML attribute. */
	private static String __escapeAttr(String str)
	{
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped twice: a&b<'c' becomes a&amp;b&lt;&apos;c&apos;.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	/**Serialize the HashMap to an InputStream object
	 */
	public static InputStream serialize(HashMap hmTmp)
	{
		// Writes an index root with one self-closing entry element per non-null key, in HashMap
		// iteration order, which is not fixed. Each non-null field becomes a single-quoted,
		// escaped attribute, and a null value gives a bare entry element. For name a&b and src /x
		// the output is <index><entry name = 'a&amp;b' src = '/x'  /></index>. A null or empty map
		// gives only the root pair.
		InputStream isRet = null;
		StringBuffer sbTemp = new StringBuffer();
		try
		{
			sbTemp.append("<"+ArchiveIndex.CONST_INDEX_ELEMENT+">");
			
			try
			{
				HashMap hmCurrentEntries = hmTmp;
				if((hmCurrentEntries!=null) && (hmCurrentEntries.size() >0))
				{
					Iterator itr  = hmCurrentEntries.keySet().iterator();
					while(itr.hasNext())
					{
						String strKey = (String) itr.next();
						if(strKey!=null)
						{
							sbTemp.append("<");
							sbTemp.append(ArchiveIndex.CONST_INDEX_ENTRY_ELEMENT);
							ArchiveIndexEntry araie = (ArchiveIndexEntry) hmCurrentEntries.get(strKey);
							if(araie!=null)
							{
								if(araie.getEntry()!=null)
								{
									sbTemp.append(" ");
									sbTemp.append(ArchiveIndex.CONST_INDEX_ENTRY_ATTR_NAME);
									sbTemp.append(" = '");
									sbTemp.append(__escapeAttr(araie.getEntry()));
									sbTemp.append("'");
								}
								if(araie.getSourceLocation()!=null)
								{
									sbTemp.append(" ");
									sbTemp.append(ArchiveIndex.CONST_INDEX_ENTRY_ATTR_SRC);
									sbTemp.append(" = '");
									sbTemp.append(__escapeAttr(araie.getSourceLocation()));
									sbTemp.append("'");
								}
								if(araie.getConversionClassName()!=null)
								{
									sbTemp.append(" ");
									sbTemp.append(ArchiveIndex.CONST_INDEX_ENTRY_ATTR_CONVOBJ);
									sbTemp.append(" = '");
									sbTemp.append(__escapeAttr(araie.getConversionClassName()));
									sbTemp.append("'");
								}
								if(araie.getRedirection()!=null)
								{
									sbTemp.append(" ");
									sbTemp.append(ArchiveIndex.CONST_INDEX_ENTRY_ATTR_REDIR);
									sbTemp.append(" = '");
									sbTemp.append(__escapeAttr(araie.getRedirection()));
									sbTemp.append("'");
								}
							}
							sbTemp.append("  />");
						}
					}
				}
			}
			catch(Exception xe)
			{
				
			}
			
			// Still reached after the inner catch: a non-String key or a value that is not an
			// ArchiveIndexEntry stops the listing, but the closing root tag is appended.
			sbTemp.append("</"+ArchiveIndex.CONST_INDEX_ELEMENT+">");
			// Encoded as UTF-8 with no XML declaration, which matches the default encoding XML
			// parsers assume.
			isRet = new ByteArrayInputStream(sbTemp.toString().getBytes("UTF-8"));
		}
		catch(Exception e)
		{
			
		}
		return isRet;
	}
	
	public static void main(String[] args)
	{
	}
}
