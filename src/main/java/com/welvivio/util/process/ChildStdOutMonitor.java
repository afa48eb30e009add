/*
 * Copies a child process's stdout to a given stream in 8 KB chunks until end of stream, then
 * flushes; an IOException on read or write is printed and ends the copy.
 */
package com.welvivio.util.process;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChildStdOutMonitor extends Thread {

	private Process p = null;
	private OutputStream out = null;
	
	public ChildStdOutMonitor(Process p, OutputStream out){
		this.p = p;
		this.out = out;
		// Daemon, so this thread never keeps the JVM alive.
		setDaemon(true);
	}
	
	@Override
	public void run() {
		InputStream bis = new BufferedInputStream(p.getInputStream());
		if(bis != null){
			byte[] buffer = new byte[8192];
			try {
				int bytesRead = 0;
				while((bytesRead = bis.read(buffer, 0, buffer.length)) > -1){
					out.write(buffer, 0, bytesRead);
				}
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
