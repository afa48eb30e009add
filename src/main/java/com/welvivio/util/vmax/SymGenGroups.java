/*
 * Lists storage groups on a Symmetrix array by running the symsg command, capturing its standard
 * output and reporting every group name ending in "_sg" that has a matching "_lnk" group. A
 * ChildStdOutMonitor thread copies the child's output into a byte buffer, and the process is
 * awaited before that thread is joined and the buffer is read. The text is then parsed in one of
 * two ways. The verbose parser returns a comma-separated string of "Name:" lines. The table parser
 * prints "sid,group" rows for the table between the header, dashed underline and legend.
 */
package com.welvivio.util.vmax;

import com.welvivio.util.process.ChildStdOutMonitor;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SymGenGroups {
	/**
	 * Template whose %ID% placeholder is replaced by the array id; main splits it on single
	 * spaces, while retrieveVMaxInformation hands it to bash as one string.
	 */
	private static final String SYM_SG_QUERY_CMD = "/usr/symcli/bin/symsg -sid %ID% list -v";
	
	/**
	 * Command-line entry: "-sid:<id>" overrides the default id "397" and "-v" selects the verbose
	 * parser and appends another "-v" to the command.
	 */
	public static void main(final String[] args) {
		String sid = "397";
		boolean verbose = false;
		if (args != null && args.length > 0) {
			for (final String arg : args) {
				if (arg.startsWith("-sid:")) {
					// Skips the five characters of "-sid:", so "-sid:123" gives "123".
					sid = arg.substring(5);
				}
				if (arg.equals("-v")) {
					verbose = true;
				}
			}
		}
		String cmdString = SYM_SG_QUERY_CMD.replace("%ID%", sid);
		if (cmdString != null) {
			if (verbose) {
				cmdString += " -v";
			}			
			System.out.println("# Using: "+cmdString);
			// Each space-separated word becomes its own argument and no shell is involved.
			final ProcessBuilder cmdBuilder = new ProcessBuilder(cmdString.split(" "));
			if (cmdBuilder != null) {
				try {
					final Process process = cmdBuilder.start();
					final ByteArrayOutputStream capturedStdOut = new ByteArrayOutputStream();
					try {
						final Thread monitorThread = new ChildStdOutMonitor(
								process, capturedStdOut);
						monitorThread.start();
						// The monitor must finish copying before the buffer is read, so the
						// process is awaited first and the thread joined after it.
						process.waitFor();
						monitorThread.join();
						if (verbose) {
							System.out.println(generateStorageGroupsVerbose(sid,capturedStdOut.toString("utf-8")));
						} else {
							generateStorageGroups(capturedStdOut.toString("utf-8"));
						}
						
					} finally {
						capturedStdOut.close();
					}						
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns null if starting or awaiting the command throws, and an empty string if the output
	 * holds no matching pair.
	 */
	public String retrieveVMaxInformation(final String sid) {
			String vMaxInfo = null;
			// The id is single-quoted so the shell treats it as one literal argument
			String cmdString = SYM_SG_QUERY_CMD.replace("%ID%",
					"'" + sid.replace("'", "'\\''") + "'");
			if (cmdString != null) {
				// The quoted command runs under sudo through bash -c, so bash parses the whole
				// string.
				final ProcessBuilder cmdBuilder = new ProcessBuilder("sudo",
						"bash", "-c", cmdString);

				if (cmdBuilder != null) {
					try {
						final Process process = cmdBuilder.start();
						final ByteArrayOutputStream capturedStdOut = new ByteArrayOutputStream();
						try {
							final Thread monitorThread = new ChildStdOutMonitor(
									process, capturedStdOut);
							monitorThread.start();
							process.waitFor();
							monitorThread.join();

							vMaxInfo = generateStorageGroupsVerbose(
									sid,
									capturedStdOut.toString("utf-8"));

						} finally {
							capturedStdOut.close();
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		return vMaxInfo;
	}
	
	/**
	 * Collects "Name:" lines into two maps keyed by the bare group name and returns the "_sg"
	 * names that have a "_lnk" partner, joined by commas.
	 */
	public static String generateStorageGroupsVerbose(String sid, final String stdOut) {
		String vMaxInfo = "";
		if (stdOut != null) {
			// Normalises Windows line endings so splitting on "\n" leaves no trailing "\r".
			final String lines[] = stdOut.replace("\r\n", "\n").split("\n");
			if (lines != null) {
				if (lines.length > 0) {
					boolean foundKnownHeaderInfo = false;
					boolean foundKnownFooterInfo = false;
					boolean foundKnownUnderInfo = false;
					Map<String, String> applications = new TreeMap<String, String>();
					Map<String, String> links = new TreeMap<String, String>();
					for (final String line : lines) {					
						if (line != null) {
							String trimmedLine = line.trim();
							if (trimmedLine != null && trimmedLine.length() > 0) {

								// A line counts only if, ignoring case, it starts with "name:" and
								// ends with "_sg" or "_lnk".
								final boolean isSymApplication = trimmedLine
										.toLowerCase().startsWith("name:");
								final boolean isSgApplication = trimmedLine
										.toLowerCase().endsWith("_sg");
								final boolean isLinkApplication = trimmedLine
										.toLowerCase().endsWith("_lnk");
								if (isSymApplication
										&& (isSgApplication || isLinkApplication)) {
									final String[] splitLine = trimmedLine
											.split(":");
									if (splitLine != null
											&& splitLine.length > 0) {
										if (splitLine[0] != null) {
											// Takes the text between the first and second colon,
											// so "Name: web_SG" gives "web_SG".
											String applicationName = splitLine[1]
													.trim();
											boolean isApp = false;
											boolean isLnk = false;
											if (applicationName.toLowerCase()
													.endsWith("_sg")) {
												isApp = true;
											}
											if (applicationName.toLowerCase()
													.endsWith("_lnk")) {
												isLnk = true;
											}
											// Builds the pairing key by lower-casing and dropping
											// the suffixes, so "Web_SG" and "web_lnk" both map to
											// "web".
											applicationName = applicationName
													.toLowerCase()
													.replace("_sg", "")
													.replace("_lnk", "");
											if (isApp) {
												// A later line with the same key overwrites the
												// earlier entry.
												applications.put(
														applicationName,
														splitLine[1].trim());
											}
											if (isLnk) {
												links.put(applicationName,
														splitLine[1].trim());
											}
										}
									}
								}
							}
						}
					}
					if (applications.size() > 0 && links.size() > 0) {
						// TreeMap keys iterate in sorted order, so the output list is alphabetical
						// by key.
						for (final String key : applications.keySet()) {
							if (links.containsKey(key)) {
								// Found a pair
								if (vMaxInfo.length() > 0) {
									vMaxInfo += ",";
								}
								// This replace is case-sensitive, so "web_sg" yields "web" but
								// "WEB_SG" stays unchanged.
								vMaxInfo += applications.get(key).replace("_sg",
										"");
							}
						}
					}
				}
			}
		}
		return vMaxInfo;
	}
	/**
	 * Scans the non-verbose table output and prints a commented preamble followed by one
	 * "sid,group" line for each "_sg" group that has a matching "_lnk" group.
	 */
	public static void generateStorageGroups(final String stdOut) {
		if (stdOut != null) {
			final String lines[] = stdOut.replace("\r\n", "\n").split("\n");
			if (lines != null) {
				if (lines.length > 0) {
					boolean foundKnownHeaderInfo = false;
					boolean foundKnownFooterInfo = false;
					boolean foundKnownUnderInfo = false;
					String sid = null;
					Map<String, String> applications = new TreeMap<String, String>();
					Map<String, String> links = new TreeMap<String, String>();
					for (final String line : lines) {
						if (line != null) {
							String trimmedLine = line.trim();
							if (!foundKnownHeaderInfo) {
								if (trimmedLine.contains("S T O R A G E  G R O U P S")) {
									foundKnownHeaderInfo = true;
								}
							}
							if (!foundKnownUnderInfo) {
								if (trimmedLine
										.contains("-------------------------------------------------")) {
									// Blanking the underline keeps it from being read as the first
									// table row.
									foundKnownUnderInfo = true;
									trimmedLine = "";
								}
							}
							if (!foundKnownFooterInfo) {
								if (trimmedLine.contains("Legend:")) {
									// The legend flag is set before the row check below, so the
									// legend line itself is never parsed as a row.
									foundKnownFooterInfo = true;
								}
							}
							if (trimmedLine.toLowerCase().startsWith("symmetrix id:")) {
								final String[] splitLine = trimmedLine.split(":");
								if (splitLine != null && splitLine.length > 0) {
									if (splitLine[0] != null) {
										sid = splitLine[1].trim();
										// Keeps the last three characters, so "Symmetrix ID:
										// 000195700397" gives "397".
										if (sid != null && sid.length() > 3) {
											sid = sid.substring(sid.length() - 3,
													sid.length());
										}
									}
								}
							}
							// Table rows lie between the underline and the legend
							if (foundKnownUnderInfo && foundKnownHeaderInfo
									&& !foundKnownFooterInfo) {
								if (trimmedLine != null && trimmedLine.length() > 0) {
									// The group name is the first space-separated token of the
									// row.
									final String[] splitLine = trimmedLine.split(" ");
									if (splitLine != null && splitLine.length > 0) {
										if (splitLine[0] != null) {
											String applicationName = splitLine[0]
													.trim();
											boolean isApp = false;
											boolean isLnk = false;
											if (applicationName.toLowerCase()
													.endsWith("_sg")) {
												isApp = true;
											}
											if (applicationName.toLowerCase()
													.endsWith("_lnk")) {
												isLnk = true;
											}
											
											applicationName = applicationName
													.toLowerCase().replace("_sg", "")
													.replace("_lnk", "");
											if (isApp) {
												applications.put(applicationName,
														splitLine[0].trim());
											}
											if (isLnk) {
												links.put(applicationName,
														splitLine[0].trim());
											}

										}
									}
								}

							}
						}
					}
					// Prints nothing unless at least one "_sg" and one "_lnk" group were found.
					if (applications.size() > 0 && links.size() > 0) {
						System.out.println("# DYNAMICALLY GENERATED");
						System.out.println("# DO NOT MODIFY");
						System.out.println("# " + (new Date()).toLocaleString());
						System.out.println("# VALID VMAX STORAGE DISCOVERED ");
						for (final String key : applications.keySet()) {
							if (links.containsKey(key)) {
								// Found a pair
								System.out.println(sid
										+ ","
										+ applications.get(key).replace("_sg",
												""));
							}
						}

					}
				}
			}		
		}
	}
}
