package com.welvivio.util.system.io;

/***************************************************************************
 * FileMonikerImpl
 * com.welvivio.util.system.io.FileMonikerImpl
 * 
 * Moniker implementation. Implements a local file moniker (i.e. file: | zip:)
****************************************************************************/
public class FileMonikerImpl implements com.welvivio.util.IMoniker, com.welvivio.util.IDispose
  {

  /**
   * The actual string name of the moniker file
   */
  private String m_strMoniker     = null;
  /**
   * Text before the first '!' of the moniker, trimmed, or the whole moniker when it has no '!'. It
   * is null when the moniker is null or parsing fails.
   */
  private String m_strFileName    = null;
  private String m_strEntryName   = null;
  private java.io.OutputStream m_out = null;
  private java.io.InputStream m_in = null;

  /**
   * constructor for FileMonikerImpl. Initializes the moniker instance
   * @param strMoniker String that identifies the file moniker
   */
  public FileMonikerImpl(String strMoniker)
    {
    try {
      StringBuffer sb = new StringBuffer();
      this.m_strMoniker = strMoniker;
      this.m_strFileName = __getMonikerItem( this.m_strMoniker, sb );
      // The text after the first '!', if any, names an entry of the zip file.
      this.m_strEntryName = sb.toString();
      } catch(Exception e) {
      // Exceptions are reported only when RUNTIME_OPTIMIZATION_LEVEL is above 5; otherwise they
      // are swallowed.
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "FileMonikerImpl::Exception: " + e.toString() ); //$NON-NLS-1$
        } // endif
      }
    }

  /**
   * private method __getMonikerItem returns the current moniker item
   * @param strMoniker String moniker to use
   * @param sbRemainder StringBuffer reference for the monikers remainder
   * @return the string moniker item parsed from the moniker
   */
  private String __getMonikerItem( String strMoniker,
                                   StringBuffer sbRemainder )
    {
    // Example: "data.zip!x.txt" returns "data.zip", and the remainder gets "x.txt". With no '!'
    // the moniker is returned untrimmed. A null moniker returns null.
    String strRet = null;
    try {

      if( strMoniker != null )
        {
        if( sbRemainder != null )
          {
          // Cleared first so a moniker without '!' leaves an empty remainder, not stale text.
          sbRemainder.setLength( 0 );
          } // endif

        // Only the first '!' splits; later ones stay in the remainder.
        int idx = strMoniker.indexOf( "!" ); //$NON-NLS-1$
        if( idx > -1 )
          {
          strRet = strMoniker.substring( 0, idx );
          if( strRet != null )
            {
            strRet = strRet.trim();
            } // endif
          
          if( sbRemainder != null )
            {
            sbRemainder.append( strMoniker.substring( idx + 1 ) );
            } // endif

          } // endif
        else
          {
          strRet = strMoniker;
          } // end else

        } // endif
      } catch(Exception e) {
      strRet = null;
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "FileMonikerImpl::__getMonikerItem Exception:" + e.toString() ); //$NON-NLS-1$
        } // endif
      }
    return strRet;
    } // end __getMonikerItem()

  /**Primary business facet: Returns an OutputStream to the resource
   * represented by the moniker content
   * @param strFileName name of the moniker
   * @param strEntryName name of the entry in the class
   * @return java.io.OutputStream reference
   */
  private java.io.OutputStream __getOutputStream( String strFileName,
                                                  String strEntryName )
    {
    try {
      // With an entry name this writes that entry of the zip file; otherwise it creates or
      // truncates the file. On failure null is returned.
      if( (strEntryName != null) && (strEntryName.length() > 0) )
        this.m_out = new ZipMonikerImpl( strFileName + "!" + strEntryName ).getMonikerOutputStream(); //$NON-NLS-1$
      else
        this.m_out = new java.io.FileOutputStream( strFileName );
      } catch(Exception e) {
      this.m_out = null;
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "FileMonikerImpl::__getOutputStream Exception:" + e.toString() ); //$NON-NLS-1$
        } // endif
      } // end try - catch(Exception e)
    return( this.m_out );
    } // end __getOutputStream()

  /**Primary business method: Returns an InputStream to the resource represented
   * by the moniker content.
   * @param strFileName name of the moniker
   * @param strEntryName name of the entry in the class
   * @return java.io.InputStream reference
   */
  private java.io.InputStream __getInputStream( String strFileName,
                                                String strEntryName )
    {
    try {
      // With an entry name this reads that entry of the zip file. On failure null is returned.
      if( (strEntryName != null) && (strEntryName.length() > 0) )
        this.m_in = new ZipMonikerImpl( strFileName + "!" + strEntryName ).getMonikerInputStream(); //$NON-NLS-1$
      else
        this.m_in = new java.io.FileInputStream( strFileName );
      } catch(Exception e) {
      this.m_in = null;
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "FileMonikerImpl::__getInputStream Exception:" + e.toString() ); //$NON-NLS-1$
        } // endif
      } // end try - catch(Exception e)
    return( this.m_in );
    }

  /**
   * Primary business facet: Returns the string moniker that represents this
   * moniker's content
   * @return String moniker
   */
  @Override
  public String getMoniker()
    {
    return this.m_strMoniker;
    } // end getMoniker()

  /**
   * Primary business facet: sets the string moniker to represent this 
   * moniker's content
   * @param strMoniker String moniker to use
   */
  @Override
  public void setMoniker( String strMoniker )
    {
    StringBuffer sb = new StringBuffer();
    this.m_strMoniker = strMoniker;
    // Parsed again, so the stream methods open the file and entry the new moniker names.
    this.m_strFileName = __getMonikerItem( this.m_strMoniker, sb );
    this.m_strEntryName = sb.toString();
    } // end setMoniker()

  /** Primary business facet: Returns an InputStream to the resource
   * represented by the moniker content
   * @return java.io.InputStream reference
   */
  @Override
  public java.io.InputStream getMonikerInputStream()
    {
    return( __getInputStream( this.m_strFileName, this.m_strEntryName ) );
    } // end getMonikerInputStream()

  /** Primary business facet: Returns an OutputStream to the resource
   * represented by the moniker content
   * @return java.io.OutputStream reference
   */
  @Override
  public java.io.OutputStream getMonikerOutputStream()
    {
    return( __getOutputStream( this.m_strFileName, this.m_strEntryName ) );
    } // end getMonikerOutputStream()

  /**
   * Releases resources; nothing is held open by this implementation.
   */
  @Override
    public void dispose()
      {
    } // end dispose() 
  } // end FileMonikerImpl
