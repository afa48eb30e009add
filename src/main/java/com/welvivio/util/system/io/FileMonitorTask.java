/*
 * A timer task that compares a file's last-modified time with the value recorded at construction
 * or at the last change, and calls the listener's listenedEvent with null whenever the two differ.
 */
package com.welvivio.util.system.io;

import com.welvivio.util.IListener;

import java.io.File;
import java.util.TimerTask;

public class FileMonitorTask extends TimerTask
  {
  private File m_fileMonitor    = null;

  private long m_lastModified   = 0;

  private IListener m_pListener = null;

  public FileMonitorTask( Object  oListener,
                          File    fileMonitor  )
    {
    try
      {
      m_pListener   = (IListener)oListener;
      m_fileMonitor = fileMonitor;

      m_lastModified = m_fileMonitor.lastModified();
      }
    catch( Exception e )
      {
      }
    }


  @Override
  public void run ()
    {
    try
      {
      // Any difference counts, including a drop to 0 when the file is deleted.
      if( m_lastModified != m_fileMonitor.lastModified() )
        {
        m_lastModified = m_fileMonitor.lastModified();

        if( m_pListener != null )
          m_pListener.listenedEvent( null );
        }
      }
    catch( Exception e )
      {
      }
    }
  }
