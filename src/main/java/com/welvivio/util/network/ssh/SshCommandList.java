/*
 * Command-line tool that reads a comma-separated host list and runs one shell command on selected
 * hosts over SSH, printing each host name and the command output. Given four or more arguments
 * (user, list file, address, command), it targets the second-column host on each line whose first
 * column equals the address, ignoring case. Given exactly three (user, list file, command), it
 * targets every non-empty first column. Each host gets its own SshCommand connection.
 */
package com.welvivio.util.network.ssh;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class SshCommandList 
{
	
	public static void main( String args[])
	{
		System.out.println("SshCommand enter...");
		
		try{
			// Arguments after the fourth are ignored; with fewer than three arguments only the
			// banner is printed.
			if(args.length > 3 ){
				String username = args[0];
				String filename = args[1];
				String system = args[2];
				String command = args[3];
					
				System.out.println("# COMMAND:[" + command + "]");
				
				FileInputStream fis = new FileInputStream(filename);

				if( fis != null){
					try{
						BufferedReader br= new BufferedReader(new InputStreamReader(fis));
						if( br != null){
							String line = null;
							while((line = br.readLine()) != null ){
								// Lines with fewer than two fields are skipped.
								String parts[] = line.split(",");
								if((parts.length) > 1){
									String ip = parts[0].trim();
									String hostname = parts[1].trim();
									if( ip.equalsIgnoreCase(system)){
										System.out.println(hostname);
										
										SshCommand sshCommand = new SshCommand( hostname, username);
										if( sshCommand != null){
										    // All double quotes are stripped and a newline is
										    // appended; on a normal run executeCommand(String) has
										    // already ended the session before closeSession is
										    // called.
										    String ret = sshCommand.executeCommand( command.replace("\"", "") + "\n");
                                            System.out.println(ret);
                                            sshCommand.closeSession(); 
										}
									}
								}
							}
						}
					}
					catch(Exception ex){
						// An exception anywhere in the loop stops the remaining lines, and the
						// finally still closes the file.
						ex.printStackTrace();
					}
					finally{
						fis.close();
					}
				}				
			}
			else if( args.length == 3 ){
				String username = args[0];
				String filename = args[1];
				
				// %currenttime% becomes the epoch milliseconds at startup, so "log-%currenttime%"
				// turns into "log-" followed by that count.
				String command = args[2].replace("%currenttime%", "" + new Date().getTime());
				// A leading quote causes both the first and the last character to be dropped.
				if(command.startsWith("\""))
					command = command.substring(1, command.length()-1);
				
				System.out.println("# COMMAND:[" + command + "]");
				
				FileInputStream fis = new FileInputStream(filename);

				if( fis != null){
					try{
						BufferedReader br= new BufferedReader(new InputStreamReader(fis));
						if( br != null){
							String line = null;
							while((line = br.readLine()) != null ){
								String parts[] = line.split(",");
								// split always returns at least one element, so every line passes
								// this check and the empty-name test below skips blank lines.
								if((parts.length) > 0){
									String hostname = parts[0].trim();
									if( hostname.length() > 0 ){
										System.out.println(hostname);
										
										SshCommand sshCommand = new SshCommand( hostname, username);
										if( sshCommand != null){
										    String ret = sshCommand.executeCommand( command.replace("\"", "") + "\n");
                                            System.out.println(ret);
                                            sshCommand.closeSession(); 
										}
									}
								}								
							}
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
					finally{
						fis.close();
					}
				}				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
