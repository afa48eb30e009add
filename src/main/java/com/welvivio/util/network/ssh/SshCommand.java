/*
 * Runs shell commands and scp file transfers over one JSch SSH session, which the constructor
 * opens with key-file authentication and an optional password. The executeCommand overloads open
 * an exec channel for each command and poll its stdout into a String. Depending on the finalize
 * flag, they then disconnect the shared session; the String[] form keeps it open between items and
 * closes it once at the end. The copy methods speak the scp source (-f) and sink (-t) protocols by
 * hand, reading each reply byte through checkAck. On success each copy method disconnects the
 * session, so the object cannot do further work after a transfer.
 */
package com.welvivio.util.network.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SshCommand
{
	/**
	 * The single connection every method uses; it is created in the constructor and ended by
	 * closeSession, by the finalize paths and by each copy method on success.
	 */
	private Session session;
	private String hostName;
	
	/**
	 * The username comes from the osgauto.user system property, which is null if that property is
	 * unset, and the chained constructor defaults the timeout to 30000 ms.
	 */
	public SshCommand(String hostname)
	{
		this(hostname, System.getProperty("osgauto.user"));		
	}

	public SshCommand(String hostname, String username )
	{
		this(hostname, username, 30000);
	}

	public SshCommand(String hostname, int timeout)
	{
		this(hostname, System.getProperty("osgauto.user"), timeout);
	}

	public SshCommand(String hostname, String username, int timeout)
	{
		this(hostname, username, null, timeout);		
	}

	/**
	 * Connects on port 22 using a known-hosts file and a private key at fixed paths; with a null
	 * password only public-key authentication is offered.
	 */
	public SshCommand(String hostname, String username, String password, int timeout)
	{
		session = null;
		hostName = "";
		
		try{
			hostName = hostname;

			// Position 1 gives BouncyCastle the highest JCA priority, so its algorithms are chosen
			// before the defaults; when the provider is already installed the call leaves the list
			// unchanged.
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
			JSch jsch = new JSch();		

			String knownHostPath = "/dst/home/svcacct/.ssh/known_hosts";
			String rsaPath = "/dst/home/svcacct/.ssh/id_rsa";
			
			jsch.setKnownHosts(knownHostPath);
			jsch.addIdentity(rsaPath);

			session = jsch.getSession(username, hostname, 22);
			
			if(password != null){
				session.setPassword(password);
			}
			else{
				session.setConfig("PreferredAuthentications","publickey");
			}
			
			SshUser userInfo = new SshUser();
			session.setUserInfo(userInfo);
			// The read timeout is twice the connect timeout: with the default of 30000, the
			// connect may take 30 s and later socket reads may block for up to 60 s.
			session.setTimeout(timeout*2);
			session.connect(timeout);
		}
		catch (JSchException e) {
			// A failure is only printed and the object is still built; if it happens before
			// getSession, session stays null for every later call.
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no session was ever created.
	 */
	public void closeSession(){
		if( session != null) session.disconnect();
	}

	/**
	 * Routes stderr to System.err and, through the three-argument form's finalize default of true,
	 * ends the session after this one command.
	 */
	public String executeCommand(String command){
		return executeCommand(command, false);
	}

	public String executeCommand(String[] command){
		return executeCommand(command, true);
	}
	
	/**
	 * Each item runs with extendedReturn true and finalize false so the session survives between
	 * commands, and each output is followed by a newline. A failing item is printed and skipped;
	 * the finally closes the session even if the loop throws, when finalize is set.
	 */
	public String executeCommand(String[] command, boolean finalize)
	{
		String ret = "";
		try{
			for( String item : command) {
				try {
					ret = ret + executeCommand(item, true, false) +"\n";
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		finally{
			if( finalize) closeSession();
		}
			
		return ret;		
	}

	/**
	 * finalize defaults to true, so this call ends the session.
	 */
	public String executeCommand(String command, boolean extendedReturn)
	{
		return executeCommand(command, extendedReturn, true);
	}
	
	/**
	 * Collects stdout until the channel closes, or until it sits idle at EOF, and returns it; any
	 * exception is printed and whatever was read so far is returned.
	 */
	public String executeCommand(String command, boolean extendedReturn, boolean finalize)
	{
		String ret = "";
		try
        {
            Channel channel = session.openChannel("exec");
            ((ChannelExec)channel).setCommand(command);
            // No local stream is fed to the remote command's stdin.
            channel.setInputStream(null);
            
           	// With extendedReturn false the remote stderr is copied to System.err, and the true
           	// flag leaves System.err open afterwards; otherwise no stderr stream is set.
           	if( !extendedReturn )
            	((ChannelExec)channel).setErrStream(System.err, true);
            else
            	((ChannelExec)channel).setErrStream(null);            	
            
            
            // The stream is taken before connect so it is in place when the first output arrives.
            InputStream in = channel.getInputStream();
            channel.connect();

            byte[] buffer = new byte[1024];
            int wait_count = 3;
            while (true) {
            	// Drains only what is already buffered, so it never blocks. Each chunk is decoded
            	// with the platform default charset, and any data resets the idle countdown.
            	while(in.available() > 0) {
            		int count = in.read(buffer, 0, 1024);
            		if (count < 0) break;
            		ret += new String(buffer, 0, count);
            		wait_count = 3; 
            	}
            	
            	if(channel.isClosed() ) {
            		// After close, leftover buffered output is drained first by going back to the
            		// read loop.
            		if ((in.available() > 0)) continue; 
            		if(!extendedReturn && (channel.getExitStatus() != 0))
            			System.err.println("exit-status: "+channel.getExitStatus());
            		break;
            	}
            	
            	try { Thread.sleep(500); } 
            	catch (Exception ee) {
            	}
            	
                // Idle rounds take wait_count from 3 to 2, 1, 0 and -1 over four sleeps. From the
                // fifth idle sleep on, the loop ends once EOF is seen with nothing buffered, about
                // 2.5 s after the last data.
                if(wait_count >= 0 ) wait_count--;
                else if(channel.isEOF() && in.available() == 0) break;
            }
            
            if(in != null)
                in.close();

            channel.disconnect();

            // The channel is always disconnected on this path, but the shared session ends only
            // when finalize is set.
            if( finalize) closeSession();
			
        }
        catch(Exception e)
        {
			// On an exception neither the channel nor the session is disconnected here.
			e.printStackTrace();
        }

		return ret;
	}

		
	/**
	 * Reads one remote file into memory through the stream form of copyRemoteToLocal and prints it
	 * as UTF-8.
	 */
	public static void main(String[] args)
	{
		System.out.println("SshCommand enter...");
		SshCommand sshCommand = new SshCommand("build-host.example", "svcacct");
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			if( output != null) {
				sshCommand.copyRemoteToLocal("/dst/home/svcacct/dstautomation/src/", output, "ifsfindssh.esxl" );
				
				if(output.size() > 0) {
					String text = new String(output.toByteArray(), "utf-8");				
					System.out.println(text );					
				}
			}
		} catch (JSchException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("SshCommand exit...");
	}

	/**
	 * Runs the scp source side and writes every received file into outputStream, which is closed
	 * after each file.
	 */
	public void copyRemoteToLocal(String remotePath, OutputStream outputStream, String fileName ) throws JSchException, IOException{
		// File.separator is the local separator, yet it is used here to build the remote path.
		String file = remotePath + File.separator + fileName;

		String consoleStr = "scp" + " -f " + file;
		
    	Channel channel = session.openChannel("exec");
        ((ChannelExec)channel).setCommand(consoleStr);

        OutputStream remoteOut = channel.getOutputStream();
        InputStream remoteIn = channel.getInputStream();
        channel.connect();

        byte[] buf=new byte[1024];

        // A single zero byte tells the remote scp to start sending.
        buf[0]=0; remoteOut.write(buf, 0, 1); remoteOut.flush();

        // checkAck returns the first byte of each record, and 'C' starts a file header "C<mode>
        // <size> <name>\n". Any other value ends the loop: 0, -1 at end of stream, or 1 or 2 after
        // a printed message.
        while( checkAck(remoteIn) == 'C')
        {
	          //read '0644 '
	          int result=remoteIn.read(buf, 0, 5);
	          int len;

	          // The five bytes just read are the four mode digits and a space. The size follows as
	          // decimal digits up to the next space; for example "1234 " gives
	          // ((1*10+2)*10+3)*10+4 = 1234.
	          long filesize=0L;
	          while(true)
	          {
	            len = remoteIn.read(buf, 0, 1);
	            if(len<0) break;

	            if(buf[0]==' ')break;
	            filesize=filesize*10L+(buf[0]-'0');
	          }

	          // The name runs to the newline and is read one byte at a time into buf; this variant
	          // does not use it.
	          String remoteFileName=null;
	          for(int i=0;;i++)
	          {
	            remoteIn.read(buf, i, 1);
	            if(buf[i]==0x0a)
	            {
	              remoteFileName=new String(buf, 0, i);
	              break;
	            }
	          }

	          // send '\0'
	          buf[0]=0; remoteOut.write(buf, 0, 1); remoteOut.flush();

	          // read a content of lfile
	          while(true)
	          {
	            // Each read asks for at most 1024 bytes and never more than remain, so the status
	            // byte that follows is not taken as data. A 2500-byte file is read as 1024, 1024
	            // and 452 if each read fills its request.
	            if(buf.length < filesize) len=buf.length;
	            else len=(int)filesize;
	            
	            result = remoteIn.read(buf, 0, len);
	            
	            if(result < 0) break;
	            
	            outputStream.write(buf,0,result);
	            
	            filesize=filesize-result;
	            if(filesize == 0L) 
	            	break;
	          }

    	      // After the data the sender sends a status byte that must be 0; the zero written
    	      // next acknowledges the file and asks for the next header.
    	      if(checkAck(remoteIn)!=0) throw new IOException("scp: transfer not acknowledged");

	          buf[0]=0; remoteOut.write(buf, 0, 1); remoteOut.flush();

	          // Close failures are printed and ignored.
	          try { if(outputStream != null) outputStream.close(); } catch (Exception e) {  System.out.println(e); }
	    }

	    // The session ends here, so any further work needs a new SshCommand.
	    channel.disconnect();
    	session.disconnect();
	}

	/**
	 * Follows the same protocol as the stream form but writes each file to disk.
	 */
	public void copyRemoteToLocal(String remotePath, String localPath, String fileName) throws JSchException, IOException
	{
		FileOutputStream fos=null;

		String localDir = null;
		// If localPath is a directory, each file keeps its remote base name inside it; otherwise
		// localPath itself is the target file.
		if( new File(localPath).isDirectory())
			localDir = localPath + File.separator;

		String file = remotePath + File.separator + fileName;

		String consoleStr = "scp" + " -f " + file;

    	Channel channel = session.openChannel("exec");
        ((ChannelExec)channel).setCommand(consoleStr);

        OutputStream remoteOut = channel.getOutputStream();
        InputStream remoteIn = channel.getInputStream();
        channel.connect();

        byte[] buf=new byte[1024];

        buf[0]=0; remoteOut.write(buf, 0, 1); remoteOut.flush();

        while( checkAck(remoteIn) == 'C')
        {
	          //read '0644 '
	          int result=remoteIn.read(buf, 0, 5);
	          int len;

	          long filesize=0L;
	          while(true)
	          {
	            len = remoteIn.read(buf, 0, 1);
	            if(len<0) break;

	            if(buf[0]==' ')break;
	            filesize=filesize*10L+(buf[0]-'0');
	          }

	          // When localPath is a directory, getName strips any path part from this name before
	          // it names the local file.
	          String remoteFileName=null;
	          for(int i=0;;i++)
	          {
	            remoteIn.read(buf, i, 1);
	            if(buf[i]==0x0a)
	            {
	              remoteFileName=new String(buf, 0, i);
	              break;
	            }
	          }

	          // send '\0'
	          buf[0]=0; remoteOut.write(buf, 0, 1); remoteOut.flush();

	          // read a content of lfile
	          fos=new FileOutputStream(localDir == null ? localPath : localDir+new File(remoteFileName).getName());
		      
	          while(true)
	          {
	            if(buf.length < filesize) len=buf.length;
	            else len=(int)filesize;
	            
	            result = remoteIn.read(buf, 0, len);
	            
	            if(result < 0) break;
	            
	            fos.write(buf,0,result);
	            filesize=filesize-result;
	            if(filesize == 0L) break;
	          }

    	      if(checkAck(remoteIn)!=0) throw new IOException("scp: transfer not acknowledged");

	          buf[0]=0; remoteOut.write(buf, 0, 1); remoteOut.flush();

	          try { if(fos!=null) fos.close(); } catch (Exception e) {  System.out.println(e); }
	          fos=null;
	    }

	    channel.disconnect();
    	session.disconnect();
	}


	/**
	 * Runs the scp sink side: it sends a T time record, a C header, the content and a zero byte,
	 * and any step not acknowledged with 0 throws IOException.
	 */
	public void copyLocalToRemote(String localPath, String remotePath, String fileName) throws JSchException, IOException
	{
		FileInputStream fis = null;
		// ptimestamp is fixed to true, so -p is always passed and the T record is always sent.
		boolean ptimestamp = true;
		String file = localPath + File.separator + fileName;

		// exec 'scp -t rfile' remotely
		String timestampOption = ptimestamp ? "-p" : "";
		String consoleStr = "scp " + timestampOption + " -t " + "" + remotePath;

    	Channel channel=session.openChannel("exec");
        ((ChannelExec)channel).setCommand(consoleStr);

        // get I/O streams for remote scp
        OutputStream remoteOut = channel.getOutputStream();
        InputStream remoteIn = channel.getInputStream();
        channel.connect();

        // The remote sink sends a zero byte once it is ready.
        if( checkAck(remoteIn) != 0 ) throw new IOException("scp: transfer not acknowledged");

        File localFile = new File( file );

	    // lastModified is in milliseconds and is divided by 1000 for the seconds scp expects; 5000
	    // ms yields "T5 0 5 0\n".
	    long filesize = localFile.length();

	    if(ptimestamp)
	    {
            // The modification time is sent for both the access and the modification time
            String command = "T" + (localFile.lastModified() / 1000) + " 0";
            command+=(" "+(localFile.lastModified()/1000) + " 0\n");            	
            remoteOut.write(command.getBytes()); 
            remoteOut.flush();

        	if(checkAck(remoteIn)!=0) throw new IOException("scp: transfer not acknowledged");
	    }

	    // send "C0644 filesize filename", where filename should not include '/'
	    String command = "C0644 " + filesize + " ";

	    // Only the part after the last separator is sent, so for "out/a.txt" the header is "C0644
	    // <size> a.txt\n".
	    if(file.lastIndexOf(File.separator) > 0)
	    	command += file.substring(file.lastIndexOf(File.separator)+1);
	    else
	    	command += file;

	    command += "\n";

	    remoteOut.write(command.getBytes()); remoteOut.flush();
	    if(checkAck(remoteIn) != 0) throw new IOException("scp: transfer not acknowledged");

	    // send a content of lfile
	    fis = new FileInputStream(file);
	    byte[] buf = new byte[1024];
	    // The file is streamed in 1024-byte reads with no acknowledgment per chunk; the remote
	    // side counts the bytes against the size in the header.
	    while(true)
	    {
	      int len = fis.read(buf, 0, buf.length);
	      if(len <= 0) break;
	      remoteOut.write(buf, 0, len);
	    }

	    // send '\0'
	    buf[0] = 0; remoteOut.write(buf, 0, 1); remoteOut.flush();
	    // The zero byte ends the data, and the final 0 confirms that the remote side received the
	    // file.
	    if( checkAck(remoteIn) != 0 ) throw new IOException("scp: transfer not acknowledged");

	    remoteOut.close();
	    try{ if(fis!=null) fis.close(); }catch(Exception ex) { System.out.println(ex); }

        channel.disconnect();
	    session.disconnect();
    }

	/**
	 * Uploads from memory without -p or a T record, and sends fileName in the C header unchanged.
	 */
	public void copyLocalToRemote( byte[] content, String remotePath, String fileName) throws JSchException, IOException
	{
		ByteArrayInputStream bfis = null;
		boolean ptimestamp = false;

		// exec 'scp -t rfile' remotely
		String timestampOption = ptimestamp ? "-p" : "";
		String consoleStr = "scp " + timestampOption + " -t " + "" + remotePath;

    	Channel channel=session.openChannel("exec");
        ((ChannelExec)channel).setCommand(consoleStr);

        // get I/O streams for remote scp
        OutputStream remoteOut = channel.getOutputStream();
        InputStream remoteIn = channel.getInputStream();
        channel.connect();

        if( checkAck(remoteIn) != 0 ) throw new IOException("scp: transfer not acknowledged");

	    // The header size is the array length, so the remote side reads exactly content.length
	    // bytes before the closing zero.
	    long filesize = content.length;

	    // send "C0644 filesize filename"
	    String command = "C0644 " + filesize + " ";

	    command += fileName;

	    command += "\n";

	    remoteOut.write(command.getBytes()); 
	    remoteOut.flush();
	    if(checkAck(remoteIn) != 0) throw new IOException("scp: transfer not acknowledged");

	    // send a content of lfile
	    bfis = new ByteArrayInputStream( content);
	    byte[] buf = new byte[1024];
	    while(true)
	    {
	      int len = bfis.read(buf, 0, buf.length);
	      if(len <= 0) break;
	      remoteOut.write(buf, 0, len);
	    }

	    // send '\0'
	    buf[0] = 0; remoteOut.write(buf, 0, 1); remoteOut.flush();
	    if( checkAck(remoteIn) != 0 ) throw new IOException("scp: transfer not acknowledged");

	    remoteOut.close();
	    try{ if(bfis != null) bfis.close(); }catch(Exception ex) { System.out.println(ex); }

        channel.disconnect();
	    session.disconnect();
    }

	/**
	 * Returns 0 (success) and -1 (end of stream) at once. After 1 or 2 it reads a message up to a
	 * newline, prints it to stdout and returns the code. Any other byte, such as 'C' from a file
	 * header, is returned alone so the caller parses the rest.
	 */
	protected int checkAck(InputStream in) throws IOException
	{
	    int b = in.read();
	    
	    if((b == 0)) return b;
	    else if (b == -1) return b;

	    if((b == 1) || (b==2))
	    {
	    	StringBuffer sb = new StringBuffer();
	      int c;
	      do
	      {
	    	c = in.read();
	        sb.append((char)c);
	      }
	      while(c != '\n');
	      
	      if(b == 1) 
	      {
	    	  System.out.print(sb.toString() );
	      }
	      if(b == 2)
	      {
	    	  System.out.print(sb.toString());
	      }
	    }
	    return b;
    }
}
