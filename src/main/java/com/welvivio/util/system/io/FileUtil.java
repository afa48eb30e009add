/*
 * Static helpers that copy bytes between files and streams, read whole streams into strings or
 * byte arrays, open streams through Moniker.parseMoniker, and write and read a length-prefixed
 * UTF-8 string. Every method catches its own failures and reports them through a false or null
 * result instead of throwing. The read loops stop once read returns zero or less. Streams passed
 * in by the caller are never closed here. Two methods, getFileInputStream and getFileOutputStream,
 * are instance methods, so they need a FileUtil object.
 */
package com.welvivio.util.system.io;

/**
 ****************************************************************************
 * This helper class is a utility class for common java file IO operations.
 * The goal of this class is to provide static methods of common file use that
 * will simplify the interface to these operations and simplify coding
 * requirements.
 ****************************************************************************
 */
public class FileUtil
  {
        /******************************************************************
         * * FUNCTIONS *
         ******************************************************************/

  public static boolean copyFile( String strDestination,
                                  String strSource )
    {
    // The destination comes first in the argument list. The result is true only when the copy ran
    // to the end and both files then report the same length.
    boolean fOK = false;

    byte[] bytes = new byte[2048];

    try
      {
      java.io.File fSource = new java.io.File( strSource );

      java.io.File fTo     = new java.io.File( strDestination );

      // createNewFile returns false when the destination already exists, so an existing file is
      // never overwritten and the method returns false.
      if( (fSource != null) && (fTo != null) &&
          fTo.createNewFile() )
        {
        int iRead = 0;
        java.io.FileOutputStream fos = new java.io.FileOutputStream( fTo );

        if( fos != null )
          {

          java.io.FileInputStream fis =  new java.io.FileInputStream( fSource );

          if( fis != null )
            {

            // Each pass writes only the bytes just read; read returns -1 at end of file, which
            // ends the loop without a write.
            do
              {
              if( (iRead = fis.read( bytes )) > 0 )
                {
                fos.write( bytes, 0, iRead );
                } // endif
              } while( iRead > 0 );

            // Checks the copy by length. For example, a 5000-byte source is read in passes of
            // 2048, 2048 and 904 bytes, and the destination must then report 5000.
            // FileOutputStream has no buffer of its own, so the length is already current before
            // fos is closed.
            if( fSource.length() == fTo.length() )
              fOK = true;
            else
              fOK = false;

            fis.close();
            }

          fos.close();
          }
        }
      }
    catch( Exception e )
      {
      // Any failure, such as a missing source after the destination was created, ends in false.
      fOK = false;
      }

    return fOK;
    }

  /**
   * Copies a named file onto the caller's stream; out is written but neither flushed nor closed. A
   * null out returns false without opening the source.
   */
  public static boolean copyFileToStream( java.io.OutputStream out,
                                          String              strSource )
    {
    boolean fOK = false;

    byte[] bytes = new byte[2048];

    try
      {
      java.io.File fSource = new java.io.File( strSource );

      if( fSource != null )
        {
        int iRead = 0;

        if( out != null )
          {
          java.io.FileInputStream fis =
                       new java.io.FileInputStream( fSource );

          if( fis != null )
            {
            do
              {
              if( (iRead = fis.read( bytes )) > 0 )
                {
                out.write( bytes, 0, iRead );
                } // endif
              } while( iRead > 0 );

            // True means the whole file was read and written; unlike copyFile there is no length
            // check.
            fOK = true;

            fis.close();
            }
          }
        }
      }
    catch( Exception e )
      {
      fOK = false;
      }

    return fOK;
    }

  /**
   * Both streams belong to the caller and stay open. This overload uses a 4096-byte buffer, and a
   * null stream on either side gives false.
   */
  public static boolean copyFileToStream( java.io.OutputStream out,
                                          java.io.InputStream in )
    {
    boolean fOK = false;

    byte[] bytes = new byte[4096];

    try
      {
      int iRead = 0;

      if( (out != null) &&
          (in  != null) )
        {
        do
          {
          if( (iRead = in.read( bytes )) > 0 )
            {
            out.write( bytes, 0, iRead );
            } // endif
          } while( iRead > 0 );

        fOK = true;
        }


      }
    catch( Exception e )
      {
      fOK = false;
      }

    return fOK;
    }

    /**Primary business method: Returns an InputStream to the resource represented
     * by the moniker content.
     * @param strMoniker name of the moniker
     * @return java.io.InputStream reference
     */
  public java.io.InputStream getFileInputStream( String strMoniker )
    {
    // Moniker.parseMoniker picks the handler for the string, and whatever that handler's input
    // method returns, null included, is passed back. A null moniker or any thrown Error or
    // Exception gives null. The handler is not disposed here.
    java.io.InputStream inputStream = null;
    try
      {
      if( strMoniker != null )
        {
        inputStream =
            com.welvivio.util.moniker.Moniker.parseMoniker( strMoniker ).
                                                    getMonikerInputStream();
        } // endif
      } // end try - catch(Exception e)
    catch( Error|Exception e )
      {
      inputStream = null;
      } // end try - catch(Exception e)
      
    return inputStream;
    }

    /**Primary business method: Returns an OutputStream to the resource represented
     * by the moniker content.
     * @param strMoniker name of the moniker
     * @return java.io.OutputStream reference
    */
  public java.io.OutputStream getFileOutputStream( String strMoniker )
    {
    // Same path as getFileInputStream but for writing. Some handlers give no output stream:
    // HTTPMonikerImpl, for one, returns null.
    java.io.OutputStream outputStream = null;
    try
      {
      if( strMoniker != null )
        {
        outputStream =
            com.welvivio.util.moniker.Moniker.parseMoniker( strMoniker ).
                                                getMonikerOutputStream();
        } // endif
      } // end try - catch(Exception e)
    catch( Error | Exception e )
      {
      outputStream = null;
      } // end try - catch(Exception e)
    return outputStream;
    }

  public static String initStringFromInputStream( java.io.InputStream in )
    {
    // Reads in up to end of stream and decodes the bytes with the platform default charset; in
    // stays open. A null stream or a failure gives null, while an empty stream gives an empty
    // string.
    String strOut   = null;
    byte[] bytes    = new byte[2048];

    try
      {
      if( in != null )
        {
        java.io.ByteArrayOutputStream baos =
                         new java.io.ByteArrayOutputStream();

        if( baos != null )
          {
          int iRead;
      
          // The first read happens before the loop, so an empty stream skips the write. Inside the
          // loop, any read result of zero or less is forced to 0 to end it.
          if( (iRead = in.read( bytes )) > 0 )
            {
            do
              {
              baos.write( bytes, 0, iRead );
              if( (iRead = in.read( bytes )) <= 0 )
                iRead = 0;

              } while( iRead > 0 );
            } // endif
            
          strOut = new String( baos.toByteArray() );
          }
        }
      }
    catch( Error | Exception e )
      {
      strOut = null;
      }

    return strOut;
    }

  public static byte[] initBytesFromInputStream( java.io.InputStream in )
    {
    // Same read loop as initStringFromInputStream but returns the raw bytes: null for a null
    // stream or a failure, and a zero-length array for an empty stream.
    byte[] bytesOut = null;
    byte[] bytes    = new byte[2048];

    try
      {
      if( in != null )
        {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        int iRead;

        if( baos != null )
          {

          if( (iRead = in.read( bytes )) > 0 )
            {
            do
              {
              baos.write( bytes, 0, iRead );
              if( (iRead = in.read( bytes )) <= 0 )
                iRead = 0;
              } while( iRead > 0 );
            }

          bytesOut = baos.toByteArray();
          }

        }
      }
    catch( Error | Exception e )
      {
      bytesOut = null;

      }

    return bytesOut;
    }

  /**
   * Load a string from a given moniker.
   */
  public static String initStringFromMoniker( String strMoniker )
    {
    // Opens the moniker's input stream, reads it whole and decodes it with the default charset. A
    // null moniker, a handler that gives no stream, or any failure gives null.
    String strReturn = null;
    java.io.ByteArrayOutputStream    baos = null;
    java.io.InputStream              is    = null;

    byte[]  bytes = new byte[2048];

    try
      {
       if( strMoniker != null )
        {
        is = com.welvivio.util.moniker.Moniker.parseMoniker( strMoniker ).getMonikerInputStream();
        if( is != null )
          {

          // The finally block closes the moniker stream even when reading throws. The outer catch
          // then turns the failure into null, so a close that throws also makes the result null.
          try
            {
            baos = new java.io.ByteArrayOutputStream();

            if( baos != null )
              {
            
              int iRead;
      
              if( (iRead = is.read( bytes )) > 0 )
                {
                do
                  {
                 baos.write( bytes, 0, iRead );
                  if( (iRead = is.read( bytes )) <= 0 )
                    iRead = 0;

                  } while( iRead > 0 );
                } // endif
            
              strReturn = new String( baos.toByteArray() );
              }
            }
          finally
            {
            is.close();
            is = null;
            }
          }
        }
      }
    catch( Error | Exception e )
      {
      strReturn = null;
      }

    return strReturn;
    }

  public static String readLongUTFString( java.io.DataInputStream din )
    {
    int iRead = 0;
    byte[] bytes = new byte[4096];
    String strRet = null;

    try
      {
      // Skips the two-byte prefix that writeLongUTFString writes. The prefix value is not used,
      // and everything after it up to end of stream is decoded, so the string must be the last
      // data in the stream. A null din, or a stream shorter than two bytes, gives null.
      din.readUnsignedShort();

      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
      if( baos != null )
        {

        do
          {
          if( (iRead = din.read( bytes )) > 0 )
            {
            baos.write( bytes, 0, iRead );
            } // endif
          } while( iRead > 0 );

        baos.flush();
        // Decoded as UTF-8 to match writeLongUTFString; din is left open.
        strRet = new String ( baos.toByteArray(), "UTF-8" );  //$NON-NLS-1$

        baos.close();
        }
      }
    catch( Exception e )
      {
      strRet = null;
      }

    return strRet;
    }

  public static void writeLongUTFString( java.io.DataOutputStream out,
                                         String                   str )
    {
    try
      {
      if( out != null )
        {
        // The prefix is the char count capped at 0xFFFF. The bytes that follow are all of str in
        // UTF-8, as readLongUTFString decodes them, with no cap. A null str throws, is swallowed,
        // and nothing is written.
        int iLen = str.length();
        if( iLen > 0xFFFF )
        iLen = 0xFFFF;

        // Example: "héllo" writes the short 5 and then 6 bytes, since é takes two bytes in UTF-8.
        // A 70000-char string writes 0xFFFF as its prefix but still writes all of its bytes.
        out.writeShort( iLen );
        out.write( str.getBytes( "UTF-8" ) );  //$NON-NLS-1$
        } // endif
      }
    catch( Exception e )
      {
      }
    }
  }
