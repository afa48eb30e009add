/*
 * Holds one index record: an entry name plus a source location, a conversion class name and a
 * redirection, either read from an entry element's attributes or passed in directly.
 */
package com.welvivio.util.system.io;

import org.w3c.dom.Element;

public class ArchiveIndexEntry {

	protected static final String CONST_INDEX_ENTRY_ATTR_NAME = "name";
	protected static final String CONST_INDEX_ENTRY_ATTR_SRC = "src";
	protected static final String CONST_INDEX_ENTRY_ATTR_CONVOBJ = "convobj";
	protected static final String CONST_INDEX_ENTRY_ATTR_REDIR = "redirect";	
	
	protected String m_strEntry = null;
	protected String m_strRedirect = null; 
	protected String m_strConvt = null;
	protected String m_strSrc = null;
	
	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so the fields read here
	 * are never null and serialize writes every one of them; a null element leaves all four null.
	 */
	public ArchiveIndexEntry(Element elEntry)
	{
		if(elEntry!=null)
		{
			m_strEntry = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_NAME);
			m_strRedirect = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_REDIR);
			m_strConvt = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_CONVOBJ);
			m_strSrc = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_SRC);
		}
	}
	
	/**
	 * Leaves the redirection null, so serialize omits that attribute; the arguments come in the
	 * order entry, source, then conversion class.
	 */
	public ArchiveIndexEntry(String strEntry, String strSrc, String strConvt)
	{
		m_strEntry = strEntry; 
		m_strConvt = strConvt;
		m_strSrc = strSrc;		
	}
	
	public ArchiveIndexEntry(String strEntry, String strSrc, String strConvt,String strRedir)
	{
		m_strEntry = strEntry; 
		m_strRedirect = strRedir;
		m_strConvt = strConvt;
		m_strSrc = strSrc;		
	}	
	
	public String getSourceLocation()
	{
		return m_strSrc;
	}
	
	public String getRedirection()
	{
		return m_strRedirect;
	}
	
	public String getConversionClassName()
	{
		return m_strConvt;
	}
	
	public String getEntry()
	{
		return m_strEntry;
	}
	
	public void setSourceLocation(String strSrc)
	{
		m_strSrc = strSrc;
	}
	
	public void setRedirection(String strRedir)
	{
		m_strRedirect = strRedir;
	}
	
	public void setConversionClassName(String strConv)
	{
		m_strConvt = strConv;
	}
	
	public void setEntry(String strEntry)
	{
		m_strEntry = strEntry;
	}	
}
