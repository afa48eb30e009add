/*
 * Watches one file and tells its Observable observers when the file changes. Construction starts a
 * Timer that runs a FileMonitorTask half a second after start and then every second. When the task
 * sees a new modification time, it calls back listenedEvent, which marks this object changed and
 * notifies observers with no argument. Observers added with addObserver after construction still
 * hear of later changes.
 */
package com.welvivio.util.system.io;

import com.welvivio.util.IListener;
import com.welvivio.util.JVMEnvironmentHelper;

import java.io.File;
import java.util.Observable;
import java.util.Timer;

public class FileMonitor extends Observable implements IListener
  {
  private static final int CONST_DELAY_INVOCATION          =  (1 * 500);
  private static final int CONST_SIGNAL_INTERVAL           =  (1 * 1000);

  private File m_fileMonitored = null;
  private Timer m_timerMain    = null;

  
  public FileMonitor( File fileMonitored )
    {
    __Init( fileMonitored );
    }

  public FileMonitor( String strFilePath )
    {
    this.__Init( new File( strFilePath ) );
    }

  public void __Init( File fileMonitored )
    {
    try
      {
      if( JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5 )
        JVMEnvironmentHelper.DbgOut( "FileMonitor Monitoring:<A href='./file.out?path=" + fileMonitored.getPath()
                                             + "'>" + fileMonitored.getPath() + "</A>");

      m_fileMonitored = fileMonitored;

      // The true argument makes the timer thread a daemon, so it does not keep the JVM running.
      m_timerMain = new Timer( true );

      FileMonitorTask fsTask = new FileMonitorTask( this,
                                                    m_fileMonitored );

      m_timerMain.scheduleAtFixedRate( fsTask, CONST_DELAY_INVOCATION, CONST_SIGNAL_INTERVAL );
      }
    catch( Exception e )
      {
      }
    }



  @Override
  public void listenedEvent( Object o )
    {
    try
      {
      setChanged();
      notifyObservers();
      }
    catch( Exception e )
      {
      }
    }

  }
