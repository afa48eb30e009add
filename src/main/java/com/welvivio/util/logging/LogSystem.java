/*
 * Writes timestamped log lines to one file per run in a configured directory. The constructor
 * reads the path and size from "service.config" and creates the directory. It then calls
 * cleanDirectory to prune old files and createCurrentFile to make the new one, which must come
 * after loggingDir is set. Last, it starts a daemon thread. logMessage only queues lines; that
 * thread takes them in order and writeRecord appends each to currentFile.
 */
package com.welvivio.util.logging;

import com.welvivio.util.configuration.ConfiguredObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

public class LogSystem 
	extends ConfiguredObject
{
	private static final String LOGGING_DATETIME = "%DATETIME%";
	private static final String LOGGING_DATE = "%DATE%";

	private static final String LOG_DIR = "log";
	private static final String LOG_NAME_FORMAT = "matis." + LOGGING_DATETIME + ".out";
	
	private static final String LOGGING_PATH = "logging.path";
	private static final String LOGGING_SIZE = "logging.size";
	private static final String LOGGING_FORMAT = "logging.format";
	
	/**
	 * Unbounded, so offer in logMessage never blocks, while take in the writer thread waits until
	 * a line arrives.
	 */
	private LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	File loggingDir = null;
	int loggingSize = -1;
	private File currentFile;
	
	public LogSystem(String defaultPath)
	{
		String loggingPath = convertToPath(defaultPath, 
					getConfigProperty("service.config", LOGGING_PATH, LOG_DIR));
		if (loggingPath != null)
		{
			String loggingSizeVal = getConfigProperty("service.config", LOGGING_SIZE, "5");
			if (loggingSizeVal != null)
			{
				// A non-numeric logging.size throws NumberFormatException out of the constructor.
				loggingSize = Integer.parseInt(loggingSizeVal);
				
				System.out.println("LogSystem::loggingSize:" + loggingSize);
			}
			
			System.out.println("LogSystem::logDirName:" + loggingPath);
			
			loggingDir = new File(loggingPath);
			
			if (loggingDir != null)
			{
				if (loggingDir.exists() == false)
					loggingDir.mkdirs();
				
				System.out.println("LogSystem::loggingDir:" + loggingDir.getAbsolutePath());
				
				// Clean directory
				cleanDirectory(loggingDir);
				
				// Create new file.
				currentFile = createCurrentFile(loggingDir);
			}
		}
		
		// Background writer: drains the queue into the current log file
		Thread t = new Thread()
		{
			public void run()
			{
				try {
						while(true)
						{
							String message = messages.take();
							
							if (message != null)	
								writeRecord(message);
						}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		
		// As a daemon the writer does not keep the JVM alive, so lines still queued at exit are
		// not written.
		t.setDaemon(true);
		t.start();
	}

	protected void writeRecord(String s)
	{		
		if (currentFile != null)
		{
			try
			{
				// Opened in append mode and closed after each record, so every line reaches the
				// file before the next is taken.
				BufferedWriter writer = new BufferedWriter(new FileWriter(currentFile, true));
				
				if (writer != null)
				{
					try
					{
						writer.write(s);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						try {
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void logMessage(String s)
	{
		Calendar cal = Calendar.getInstance();
		
		// Builds MM.dd.yyyy_HH:mm:ss with each field zero-padded by format.
		String timestamp = format(cal.get(Calendar.MONTH) + 1) + "." + format(cal.get(Calendar.DAY_OF_MONTH)) + 
				"." + format(cal.get(Calendar.YEAR)) + "_" + format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + 
				format(cal.get(Calendar.MINUTE)) + ":" + format(cal.get(Calendar.SECOND));
		
		messages.offer("[" + timestamp + "]: " + s + "\r\n");
	}

	private String format(int i)
	{
		String val = Integer.toString(i);

		// Only one-digit values are padded: 7 becomes "07", while 12 and a four-digit year are
		// unchanged.
		if (val.length() == 1)
			val = "0" + val;
		
		return val;
	}

	private File createCurrentFile(File dir)
	{
		File result = null;
		
		String formatString = getConfigProperty("service.config", LOGGING_FORMAT, LOG_NAME_FORMAT);
		
		if (formatString != null)
		{
			Calendar cal = Calendar.getInstance();
			
			String dateString = format(cal.get(Calendar.MONTH) + 1) + "." + 
					 	format(cal.get(Calendar.DAY_OF_MONTH)) + "." + 
					 	format(cal.get(Calendar.YEAR));
			
			// Time parts are joined with dots rather than the colons used in logMessage, so the
			// file name holds no colons.
			String datetimeString = dateString + "_" + 
					format(cal.get(Calendar.HOUR_OF_DAY)) + "." + 
					format(cal.get(Calendar.MINUTE)) + "." + 
					format(cal.get(Calendar.SECOND));
	
			System.out.println("LogSystem::dateTime:" + datetimeString);
			
			System.out.println("LogSystem::dateTime:" + dateString);
			
			String fileName = formatString.replace(LOGGING_DATE, dateString);
			fileName = fileName.replace(LOGGING_DATETIME, datetimeString);
		
			System.out.println("LogSystem::fileName:" + fileName);
			
			// Builds the path from the loggingDir field; the dir parameter is not read.
			result = new File(convertToPath(loggingDir.getAbsolutePath(), fileName));
			
			System.out.println("LogSystem::logFile:" + result.getAbsolutePath());
		
			try {
					result.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	// Keeps the newest files (by modification time) and deletes the rest
	protected void cleanDirectory(File dir)
	{
		if (dir != null)
		{
			// Keyed by modification time, so two files with the same time share one entry and only
			// the later-listed one is ranked.
			TreeMap<Long, File> saved = new TreeMap<Long, File>();
			
			for (File f : dir.listFiles())
			{
				System.out.println("LogSystem::f:" + f.getAbsolutePath());
				saved.put(f.lastModified(), f);
			}
			
			int counter = loggingSize;
			
			for (Long lastModified : saved.descendingKeySet())
			{
				File f = saved.get(lastModified);
				
				System.out.println("LogSystem::sf[" + counter + "]:" + f.getAbsolutePath());
				
				counter = counter - 1;
				// Walks from newest to oldest. With loggingSize 5, counter falls 4, 3, 2, 1 for
				// the four newest files, which are kept. It reaches 0 at the fifth, so that file
				// and all older ones are deleted. This leaves room for the file createCurrentFile
				// adds next.
				if (counter < 1)
				{
					System.out.println("LogSystem::sf:REMOVE:" + f.getAbsolutePath());
					f.delete();
				}				
			}
		}
	}
}
