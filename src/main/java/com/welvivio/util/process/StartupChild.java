/*
 * Starts a Java main class in a child JVM, and also serves as a sample child program. startChild
 * runs this runtime's java binary with a classpath and main class, merges stderr into stdout and
 * hands that stream to a ChildStdOutMonitor on its own thread. main prints a counter every three
 * seconds on a daemon thread while echoing stdin lines. A line containing "!EXIT!" ends main, and
 * the daemon counter does not keep the JVM alive.
 */
package com.welvivio.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StartupChild {

	
	public static void main(String[] args) {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		if(br != null){
			System.out.println("StartupChild loaded...");
			Thread t = new Thread() {

				@Override
				public void run() {
					int counter = 0;
					// An interrupt is printed and the outer loop restarts counting, so this thread
					// stops only when the JVM does.
					while (true) {
						try {
							while (true) {
								System.out.println("StartupChild::PROCESSING:" + counter++);
								Thread.sleep(3000);
							}
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
			String in = null;
			boolean shutdown = false;
			while(!shutdown){
				try {
					// An "!EXIT!" line ends the reading loop; end of input without it keeps the
					// outer loop going, reading again after a pause.
					while((in = br.readLine())!= null){
						System.out.println("StartupChild READ:" + in);
						if(in.contains("!EXIT!")){
							shutdown = true;
							break;
						}
					}
					in = null;
					if (!shutdown) {
						Thread.sleep(1000);
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public static Process startChild(String classMainName, OutputStream out) {
		// Reuses this JVM's own classpath.
		return startChild(classMainName, System.getProperty("java.class.path"), out);
	}
	
	public static Process startChild(String classMainName, String classPath, OutputStream out) {
		Process p = null;
		String javaBinary = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(javaBinary, "-classpath", classPath, classMainName);
		if (pb != null) {
			// One merged stream lets a single monitor thread drain both outputs.
			pb.redirectErrorStream(true);
			try {
				p = pb.start();
				ChildStdOutMonitor csoCollector = new ChildStdOutMonitor(p, out);
				csoCollector.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null when the process could not be started.
		return p;
	}
}
