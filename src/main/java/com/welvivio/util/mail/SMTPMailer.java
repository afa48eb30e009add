package com.welvivio.util.mail;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a plain-text message, with each given file attached, through the given host on JavaMail's
 * default port. Errors are printed to standard output and never thrown.
 */
public class SMTPMailer
{
	public static void sendEMail(String smtp_host, String recipients, 
			String fromEmail, String subject, 
			String text, String[] attachmentPaths)
	{
		try
		{
			Message message = null;
	
			// Get system properties
			Properties properties = (Properties) System.getProperties().clone();
			
			// Setup mail server
			properties.put("mail.smtp.host", smtp_host);
			
			// Get a Session object of its own.
			Session session = Session.getInstance(properties, null);
			session.setDebug(true);
		
			// Create a default MimeMessage object.
			message = new MimeMessage(session);
	
			// Set From: header field of the header.
			message.setFrom(new InternetAddress(fromEmail));
			
			// Each ';'-separated entry becomes one To address. A single malformed entry aborts the
			// whole send.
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
			messageBodyPart.setText(text);
			
			// Create a multipart message
			Multipart multipart = new MimeMultipart();
			
			// Set text message part
			multipart.addBodyPart(messageBodyPart);
			
			if (attachmentPaths != null)
			{
				for (String path : attachmentPaths)
				{
					// Attach the file under its last path element
					FileDataSource source = new FileDataSource(path);
					messageBodyPart = new MimeBodyPart();
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(source.getName());
					multipart.addBodyPart(messageBodyPart);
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
				if (e.getInvalidAddresses() != null)
				{
				}
			}
			catch (Exception e)
			{
				System.out.println("SMTPMailer::sendEMail:Exception:" + e.toString());
			}
	
		} catch (Exception e) {
			System.out.println("SMTPMailer::sendEMail:Exception:" + e.toString());
		}
	}
}
