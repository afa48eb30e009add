/*
 * Lists operating-system processes by running ps and splitting each output line at its first space
 * into a PID and command text. getOSProcesses keeps commands that contain a filter, optionally
 * ignoring case, and skips this JVM's own PID, which it gets from the C library through JNA. main
 * prints those matches for a given argument, or every ps line when no argument is given. An
 * IOException is printed, and the map gathered so far is returned.
 */
package com.welvivio.util.platform.linux;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class LinuxUtil {

	/**
	 * Lists every process as its PID, then its full command line, with the highest CPU use first.
	 * The "PID COMMAND" header line comes first.
	 */
	private static final String PID_COMMAND = "ps -e --sort=-pcpu -o pid,command";

	/**
	 * The filter must not be null. With ignoreCase both the filter and the command are lowercased,
	 * so the stored command text is lowercased too.
	 */
	public static Map<Integer, String> getOSProcesses(String filter, boolean ignoreCase) {
		Map<Integer, String> pidMap = new HashMap<Integer, String>();
		try {
			String mypid = "";
			try {
				// If getpid throws, mypid stays empty and no line is skipped as this JVM's own
				// process.
				mypid += CLibrary.INSTANCE.getpid();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Process p = Runtime.getRuntime().exec(PID_COMMAND);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = in.readLine(); // the "PID COMMAND" header is no process
			if (ignoreCase) {
				filter = filter.toLowerCase();
			}
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// After trimming, "1234 /usr/bin/java -jar x" gives pid "1234" and cmd
				// "/usr/bin/java -jar x".
				String pid = line.substring(0, line.indexOf(" ")).trim();
				String cmd = line.substring(line.indexOf(" ")).trim();
				// Skip this JVM's own process
				if (pid.equalsIgnoreCase("" + mypid)) {
					continue;
				}
				if (ignoreCase) {
					cmd = cmd.toLowerCase();
				}
				if (cmd.contains(filter)) {
					// A HashMap keeps no order, so the CPU sort from ps is lost.
					pidMap.put(Integer.valueOf(pid), cmd);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pidMap;
	}

	public static void main(String[] args) throws Exception {
		if (args != null && args.length > 0) {
			printProcessesMatching(args[0]);
		} else {
			printVerboseProcessReport();
		}
	}

	private static void printProcessesMatching(String filter) throws Exception {
		Map<Integer, String> pidMap = getOSProcesses(filter, true);
		if (pidMap != null) {
			for (Integer pid : pidMap.keySet()) {
				System.out.println(pid + ":" + pidMap.get(pid));
			}
		}
	}

	private static void printVerboseProcessReport() throws Exception {
		String line = null;
		Process p = Runtime.getRuntime().exec(PID_COMMAND);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// The header line is not skipped here, so it prints as pid "PID".
			String pid = line.substring(0, line.indexOf(" ")).trim();
			String cmd = line.substring(line.indexOf(" ")).trim();
			System.out.println("pid:" + pid + ":[" + cmd + "]");
		}
	}

	private static void printProcessReport() throws Exception {
		String line = null;
		// Sorts by ascending PID and prints each raw line, then its space-separated tokens; runs
		// of spaces yield empty tokens.
		Process p = Runtime.getRuntime().exec("ps -e --sort=+pid -o pid,command");
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		while ((line = in.readLine()) != null) {
			String[] parts = line.split(" ");
			System.out.println(line);
			for (String part : parts) {
				System.out.println("\t" + part);
			}
		}
	}

	private interface CLibrary extends Library {
		/**
		 * JNA loads the C library when the interface is first used.
		 */
		CLibrary INSTANCE = Native.loadLibrary("c", CLibrary.class);

		int getpid();
	}
}
