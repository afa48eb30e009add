package com.welvivio.util.mail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Static helpers that send an HTML body with optional file attachments. Every failure is caught
 * inside and printed, so callers get neither a result nor an exception.
 */
public class HTMLSMTPMailer
{
	private static final int CONST_DEFAULT_PORT = 25;

	public static void sendEMail(String smtp_host, String recipients, 
			String fromEmail, String subject, 
			String text, String[] attachmentPaths)
	{
		// Uses port 25 with no credentials, so no SMTP authentication is requested.
		sendEMail(smtp_host, CONST_DEFAULT_PORT, null, null, recipients, fromEmail, subject, text, attachmentPaths);
	}
	
	public static void sendEMail(String smtp_host, int port, final String user, final String password, String recipients, String fromEmail, String subject, String text, String[] attachmentPaths)
	{
		try
		{
			Message message = null;
	
			// Get system properties
			Properties properties = (Properties) System.getProperties().clone();
			
			// Setup mail server
			properties.put("mail.smtp.host", smtp_host);
			properties.put("mail.smtp.port", port);

			Session session = null;
			
			if (user != null && password != null)
			{
				// Get the default Session object.
				properties.put("mail.smtp.auth", "true");
			
				session = Session.getInstance(properties, 
					new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(user, password);
						}
					}
				);
			}
			else
				session = Session.getInstance(properties, null);
		
			// Create a default MimeMessage object.
			message = new MimeMessage(session);
	
			// Set From: header field of the header.
			message.setFrom(new InternetAddress(fromEmail));
			
			// Recipients are separated by ';', and each entry becomes one To address. A null
			// string or one malformed entry aborts the whole send.
			String[] splitted = recipients.split(";");
			
			InternetAddress[] addrs = new InternetAddress[splitted.length];
			
			for (int i = 0; i < splitted.length; i++)
				addrs[i] = new InternetAddress(splitted[i]);
			
			// Set To: header field of the header.
			message.setRecipients(Message.RecipientType.TO, addrs);
	
			// Set Subject: header field
			message.setSubject(subject);
	
			// Create the message part 
			MimeBodyPart messageBodyPart = new MimeBodyPart();
	
			// Fill the message
			messageBodyPart.setContent(text, "text/html");
			
			// Create a multipart message
			Multipart multipart = new MimeMultipart();
			
			// Set text message part
			multipart.addBodyPart(messageBodyPart);

			if (attachmentPaths != null && attachmentPaths.length > 0)
			{
				for (String path : attachmentPaths)
				{
					// Create the attachment part 
					FileDataSource source = new FileDataSource(path);
					MimeBodyPart bodyPart = new MimeBodyPart();
					
					if (bodyPart != null)
					{
						bodyPart.setDataHandler(new DataHandler(source));
						// The attachment is named after the file's last path element, not the full
						// path.
						bodyPart.setFileName(source.getName());
						
						multipart.addBodyPart(bodyPart);
					}	
				}
			}
			
			// Send the complete message parts
			message.setContent(multipart);

			message.setSentDate(new Date());
			
			// Send mail
			try
			{
				Transport.send(message);
			}
			catch(SendFailedException e)
			{
				// The rejection is printed.
				e.printStackTrace();
				if (e.getInvalidAddresses() != null)
				{
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the single value as the X-CTL-WSS-OBJ header.
	 */
	public static void sendObjectEmail(String smtp_host, int port, boolean useSSL, final String user, final String password, String recipients, String fromEmail, String subject, String text, String[] attachmentPaths, String wssObject)
	{
		Map<String, String> customSet = new HashMap<String, String>();
		customSet.put("X-CTL-WSS-OBJ", wssObject);
		
		sendObjectEmail(smtp_host, port, useSSL, user, password, recipients, fromEmail, subject, text, attachmentPaths, customSet);
	}

	public static void sendObjectEmail(String smtp_host, int port, boolean useSSL, final String user, final String password, String recipients, String fromEmail, String subject, String text, String[] attachmentPaths, Map<String, String> customSet)
	{
		// Every failure in this method, including send errors, is printed and not thrown.
		try
		{
			Message message = null;
			Transport t = null;
	
			// Get system properties
			Properties properties = (Properties) System.getProperties().clone();
			
			// Setup mail server
			properties.put("mail.debug", "true");
			properties.put("mail.smtp.host", smtp_host);
			properties.put("mail.smtp.port", Integer.toString(port));

			Session session = null;
			
			if (user != null && password != null)
			{			
				// Get the default Session object.
				properties.put("mail.smtp.auth", "true");
				
				// SSL settings are added only when credentials are present, yet the send step
				// below still chooses the smtps transport whenever useSSL is set.
				if (useSSL)
				{
					properties.put("mail.smtp.ssl.enable","true");
					properties.put("mail.transport.protocol","smtps");
					properties.put("mail.smtp.socketFactory.port",Integer.toString(port));
					properties.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
				}
				
				session = Session.getInstance(properties, 
					new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(user, password);
						}
					}
				);
			}
			else
				session = Session.getInstance(properties, null);
		
			session.setDebug(true);
			
			// Create a default MimeMessage object.
			message = new MimeMessage(session);
			
			if (customSet != null && customSet.size() > 0)
			{
				// Custom headers are set first, so a From, To or Subject entry is overwritten by
				// the calls that follow.
				for(String k : customSet.keySet())
					message.setHeader(k, customSet.get(k));
			}
			// Set From: header field of the header.
			message.setFrom(new InternetAddress(fromEmail));
			
			String[] splitted = recipients.split(";");
			
			InternetAddress[] addrs = new InternetAddress[splitted.length];
			
			for (int i = 0; i < splitted.length; i++)
				addrs[i] = new InternetAddress(splitted[i]);
			
			// Set To: header field of the header.
			message.setRecipients(Message.RecipientType.TO, addrs);
	
			// Set Subject: header field
			message.setSubject(subject);
	
			// Create the message part 
			MimeBodyPart messageBodyPart = new MimeBodyPart();
	
			// Fill the message
			messageBodyPart.setContent(text, "text/html");
			
			// Create a multipart message
			Multipart multipart = new MimeMultipart();
			
			// Set text message part
			multipart.addBodyPart(messageBodyPart);

			if (attachmentPaths != null && attachmentPaths.length > 0)
			{
				for (String path : attachmentPaths)
				{
					// Create the attachment part 
					FileDataSource source = new FileDataSource(path);
					
					if (source != null)
					{
						MimeBodyPart bodyPart = new MimeBodyPart();
						
						if (bodyPart != null)
						{
							bodyPart.setDataHandler(new DataHandler(source));
							bodyPart.setFileName(source.getName());
							
							multipart.addBodyPart(bodyPart);
						}
					}	
				}
			}
			
			// Send the complete message parts
			message.setContent(multipart);

			message.setSentDate(new Date());
			
			// Send mail
			try
			{
				// The smtps path connects directly with the given user and password and sends only
				// to the To addresses; the server's certificate must chain to the JVM's trust store.
				// The plain path relies on the session's authenticator instead.
				if (useSSL)
				{
					t = session.getTransport("smtps");
					t.connect(smtp_host, port, user, password);
					t.sendMessage(message, addrs);
					t.close();
				}
				else
					Transport.send(message);
			}
			catch(SendFailedException e)
			{
				e.printStackTrace();
				if (e.getInvalidAddresses() != null)
				{
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
}
