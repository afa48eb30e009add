package com.welvivio.util.system.io;

import com.welvivio.util.IDispose;
import com.welvivio.util.IMoniker;
import com.welvivio.util.JVMEnvironmentHelper;
import com.welvivio.util.moniker.Moniker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/***************************************************************************
 * HTTPMonikerImpl
 * com.welvivio.util.system.io.HTTPMonikerImpl
 * 
 * <P>Moniker implementation. Implements a Internet moniker (i.e. http:)</P>
 ***************************************************************************/
public class HTTPMonikerImpl implements IMoniker, IDispose
  {
  private String        m_strMoniker = null;
  private String        m_strURLName = null;
  private String        m_strEntryName = null;
  protected URL         m_urlLocation = null;
  protected URLConnection  m_urlConnection = null;
  protected InputStream m_inURL = null;
  private final String  CONST_HTTP_PROTOCOL_MARKER = "http://";  //$NON-NLS-1$

  public HTTPMonikerImpl(String strMoniker)
    {
    try
      {
      StringBuffer sb = new StringBuffer();

      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::ctor:" + strMoniker ); //$NON-NLS-1$
      } // endif
        
      this.m_strMoniker = strMoniker; // assign to the class's global.
      
      this.m_strURLName = CONST_HTTP_PROTOCOL_MARKER + __getMonikerItem( this.m_strMoniker, sb );
      // sb.toString() copies the text before __getMonikerItem clears sb. The entry is the next
      // item, "entry" in the example, and sb then holds whatever follows a second '!'.
      this.m_strEntryName = __getMonikerItem( sb.toString(), sb );
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::m_strURLName:" + this.m_strURLName ); //$NON-NLS-1$
      } // endif
      }
      catch( Exception e )
      {
    } // end try - catch(Exception e)
   } // end HTTPMonikerImpl( String strMoniker )

     /**
      * <p>Private method __getMonikerItem returns the current moniker item</p>
      * <PRE><CODE>
      * private String __getMonikerItem( String strMoniker, StringBuffer sbRemainder ):
      * </CODE></PRE>
      * <P>Manipulation algorithm removes the leftmost item (delineated by 
      * the first '!'), and updates the passed
      * StringBuffer object reference with the remainder of the parsed string.
      * </P>
      * 
      * @param strMoniker
      *            String moniker to use
      * @param sbRemainder
      *            StringBuffer reference for the monikers remainder
      * @return the string moniker item parsed from the moniker
      */
    private String __getMonikerItem( String strMoniker,
                                   StringBuffer sbRemainder )
    {
    // A null moniker returns null and leaves the remainder unchanged. With no '!' the moniker is
    // returned untrimmed.
    String strRet = null;
    try
      {
      if( strMoniker != null )
        {
        if( sbRemainder != null )
          {
          sbRemainder.setLength( 0 );
          } // endif

        if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
          {
          com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getMonikerItem strMoniker:[" + strMoniker + "]" ); //$NON-NLS-1$ //$NON-NLS-2$
          } // endif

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

            if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
              {
              com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getMonikerItem sbRemainder:[" + sbRemainder.toString() + "]" ); //$NON-NLS-1$ //$NON-NLS-2$
              } // endif
            } // endif
          } // endif
        else
          {
          strRet = strMoniker;
          } // end else
        } // endif
      }
    catch(Exception e)
      {
      strRet = null;
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
        {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getMonikerItem Exception:" + e.toString() ); //$NON-NLS-1$
        } // endif
      } // end try - catch(Exception e)
    return strRet;
    } // end __getMonikerItem()

   /**
    *<P>private method __getInputStream gets an inputStream to a provide URL
    *string.</P><PRE><CODE>
    *private java.io.InputStream __getInputStream( String strFileName ):
    *</CODE></PRE>
     * @param strFileName URL string for the input stream
     * @return java.io.InputStream input stream
     */
  private java.io.InputStream __getInputStream( String strFileName  )
    {
    try
      {
      // Reset so that a failed open returns null, not a stream from an earlier call.
      this.m_inURL = null; 
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
        {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getInputStream::strFileName:" + strFileName ); //$NON-NLS-1$
        }

      // A malformed URL throws; the exception is caught and null is returned.
      this.m_urlLocation = new URL( strFileName );
      if( this.m_urlLocation != null )
        {
        if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
          com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getInputStream::m_urlLocation:check..." ); //$NON-NLS-1$

        this.m_urlConnection = this.m_urlLocation.openConnection();
        if( this.m_urlConnection != null )
          {
          if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
            com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getInputStream::m_urlLocation:m_urlConnection..." ); //$NON-NLS-1$

          // This must come before connect(). Once connected, URLConnection setters throw
          // IllegalStateException.
          this.m_urlConnection.setDoInput( true );
          this.m_urlConnection.connect();

          if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) 
            com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getInputStream::m_urlLocation:m_urlConnection:getContentType:" + this.m_urlConnection.getContentType() ); //$NON-NLS-1$
            
          if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
            com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getInputStream::m_urlLocation:m_urlConnection:getContentLength:" + this.m_urlConnection.getContentLength() ); //$NON-NLS-1$
          
          // Only the stream from the latest call is held.
          this.m_inURL = this.m_urlConnection.getInputStream();
          } // endif          
        } // endif
      } // end try - catch(Exception e)
    catch(Exception e)
      {
      if( com.welvivio.util.JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
        {
        com.welvivio.util.JVMEnvironmentHelper.DbgOut( "HTTPMonikerImpl::__getInputStream Exception:" + e.toString() ); //$NON-NLS-1$
        } // endif
      } // end try - catch(Exception e)
    return( this.m_inURL );
    } // end __getInputStream  

  /**
   * Primary business method: Returns the string moniker that represents this
   * moniker's content.
   * 
   * @return String moniker
   */
  @Override
  public String getMoniker()
    {
    return this.m_strMoniker;
    } // end getMoniker()

  /**
   * Primary business method: sets the string moniker to represent this
   * moniker's content
   * 
   * @param strMoniker String moniker to use
   */
  @Override
  public void setMoniker( String strMoniker )
    {
    // Only the stored string changes; m_strURLName still comes from the constructor.
    this.m_strMoniker = strMoniker;
    } // end setMoniker()

  /**
   * Primary business method: Returns an InputStream to the resource
   * represented by the moniker content
   * 
   * @return java.io.InputStream reference
   */
  @Override
  public java.io.InputStream getMonikerInputStream()
    {
    // Every call opens a new connection.
    return( __getInputStream( this.m_strURLName ) );
    } // end getMonikerInputStream()

  /**
   * Output is not supported for this moniker; always returns null.
   * @return java.io.OutputStream
   */
  @Override
  public java.io.OutputStream getMonikerOutputStream()
    {
    // Callers must handle null here.
    return( null );
    } // end getMonikerOutputStream()
    
    /**
     * Release resources
     */
  @Override
  	public void dispose()
    {
    // The stream handed out stays open: Moniker.helperGetMonikerStream disposes the handler
    // before its caller reads the stream, and the caller closes it.
    this.m_inURL = null;
    } // end dispose()

  /**
   * Short test of the class. It assumes that a moniker is the first argument if there are any args
   */
  public static void main( String[] args )
    {
    // Test driver. It prints the content of the moniker in args[0] to standard output, then
    // disposes the moniker.
    try
      {
      System.out.println("HTTPMonikerImpl::main::enter"); //$NON-NLS-1$

      //assure the debug writer
      JVMEnvironmentHelper.setBuildEnvironment(true);
      // Debug output goes to standard output.
      JVMEnvironmentHelper.setDbgOutWriter( new PrintWriter( System.out) );

      if( args.length > 0 )
        {
        System.out.println("HTTPMonikerImpl::main::parse: " + args[0]); //$NON-NLS-1$

        IMoniker pMoniker = Moniker.parseMoniker( args[0] );

        if( pMoniker != null )
          {

          // The reader uses the default charset. A null stream throws here, and the outer catch
          // ends the run silently.
          BufferedReader in = new BufferedReader( new InputStreamReader( pMoniker.getMonikerInputStream() ) );
          if( in != null )
            {
            char [] readBuffer = new char[4096];
            int nCurRead = 0;
            while( (nCurRead = in.read( readBuffer )) != -1)
              {
              System.out.print( new String( readBuffer, 0, nCurRead) );
              }
            in.close();
            }

          boolean fIsDisposable = false;
    
          if( pMoniker instanceof IDispose )
          {
          fIsDisposable = true;
          System.out.println("HTTPMonikerImpl::main::Moniker disposable..."); //$NON-NLS-1$
          } // endif

          if( fIsDisposable )
          {
          ((IDispose)pMoniker).dispose();
          } // endif            
          }
        } // endif 
      }
    catch( Exception e )
      {
      } // end try - catch
    } // end main()
  } // end HTTPMonikerImpl
