/*
 * Sends mail through SMTPMailer and HTMLSMTPMailer to an in-process GreenMail server on free local
 * ports for SMTP and SMTPS, and checks what arrives. The server starts once for the class. Before
 * each test the mailboxes are emptied and every system property starting with "mail." is dropped,
 * with only mail.smtp.port set back, so one test's settings cannot carry into the next. The SMTPS
 * path trusts GreenMail's bundled certificate through the JVM-wide trust store properties. One
 * test swaps the default SSLContext to see a refused handshake.
 */
package com.welvivio.util.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

@Timeout(60)
class MailerServerTest {
	static GreenMail mail;
	static int smtp, smtps;
	@TempDir
	static Path dir;

	/**
	 * Binding port 0 asks the OS for a free port, which is released on close so the server can
	 * bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		smtp = freePort();
		smtps = freePort();
		ServerSetup[] setups = { new ServerSetup(smtp, "127.0.0.1", "smtp"), new ServerSetup(smtps, "127.0.0.1", "smtps") };
		// Each server gets up to 30 seconds to start.
		for (ServerSetup s : setups)
			s.setServerStartupTimeout(30000);
		// the client trusts GreenMail's certificate through a trust store
		Path trust = dir.resolve("trust.p12");
		// GreenMail carries its certificate store as greenmail.p12 on its class path; naming a
		// copy as the trust store lets the client accept the SMTPS server.
		Files.copy(GreenMail.class.getResourceAsStream("/greenmail.p12"), trust);
		System.setProperty("javax.net.ssl.trustStore", trust.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		mail = new GreenMail(setups);
		mail.start();
		mail.setUser("bob@x.org", "bob", "pw");
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	@BeforeEach
	void reset() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		System.getProperties().keySet().removeIf(k -> k.toString().startsWith("mail."));
		// The SMTPMailer call takes no port argument, so it relies on this property to reach the
		// test server.
		System.setProperty("mail.smtp.port", Integer.toString(smtp));
	}

	static MimeMessage[] received(int n) {
		// Waits up to 10 seconds until n messages in total have arrived.
		assertTrue(mail.waitForIncomingEmail(10000, n));
		return mail.getReceivedMessages();
	}

	@Test
	void smtpMailer() throws Exception {
		// an authenticated send first leaves no setting behind for the send without credentials
		HTMLSMTPMailer.sendEMail("127.0.0.1", smtp, "bob", "pw", "c@x.org", "me@x.org", "auth", "<b>hi</b>", null);
		Path f = Files.writeString(dir.resolve("note.txt"), "bytes");
		// The two recipients separated by ';' make two deliveries, which with the first send gives
		// the three awaited; m[1] is the first copy of "plain".
		SMTPMailer.sendEMail("127.0.0.1", "a@x.org;b@x.org", "me@x.org", "plain", "hello", new String[] { f.toString() });
		MimeMessage[] m = received(3);
		assertEquals("plain", m[1].getSubject());
		Multipart mp = (Multipart) m[1].getContent();
		assertEquals("hello", mp.getBodyPart(0).getContent());
		// Part 0 holds the text body and part 1 the attachment, named by the file's base name.
		assertEquals("note.txt", mp.getBodyPart(1).getFileName());
		assertEquals("bytes", new String(mp.getBodyPart(1).getInputStream().readAllBytes()));
	}

	@Test
	void htmlMailer() throws Exception {
		Path f = Files.writeString(dir.resolve("att.txt"), "data");
		HTMLSMTPMailer.sendEMail("127.0.0.1", smtp, "bob", "pw", "b@x.org", "me@x.org", "auth", "<b>hi</b>", null);
		// Null user and password send without authentication.
		HTMLSMTPMailer.sendEMail("127.0.0.1", smtp, null, null, "a@x.org", "me@x.org", "anon", "<b>hi</b>", new String[] { f.toString() });
		MimeMessage[] m = received(2);
		Multipart mp = (Multipart) m[1].getContent();
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		assertEquals("att.txt", mp.getBodyPart(1).getFileName());
		// m[0] is expected to be the first, authenticated send.
		assertEquals("auth", m[0].getSubject());
	}

	@Test
	void objectMail() throws Exception {
		HTMLSMTPMailer.sendObjectEmail("127.0.0.1", smtp, false, "bob", "pw", "a@x.org", "me@x.org", "obj", "x", null, "OBJ-1");
		// The object id travels in the X-CTL-WSS-OBJ header, and afterwards mail.smtp.auth must
		// not be left set as a system property.
		assertEquals("OBJ-1", received(1)[0].getHeader("X-CTL-WSS-OBJ")[0]);
		assertNull(System.getProperty("mail.smtp.auth"));
	}

	@Test
	void objectMailSsl() throws Exception {
		// a trust store without GreenMail's certificate refuses the server, and the refusal is printed
		KeyStore none = KeyStore.getInstance("PKCS12");
		// Loading with null gives an empty store, so the trust managers built from it accept no
		// certificate.
		none.load(null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(none);
		SSLContext old = SSLContext.getDefault(), refusing = SSLContext.getInstance("TLS");
		refusing.init(null, tmf.getTrustManagers(), null);
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// setDefault affects the whole JVM, so it is restored in finally even if the send throws.
		SSLContext.setDefault(refusing);
		System.setErr(new PrintStream(buf, true));
		try {
			HTMLSMTPMailer.sendObjectEmail("127.0.0.1", smtps, true, "bob", "pw", "a@x.org", "me@x.org", "refused", "x", null, "OBJ-3");
		} finally {
			SSLContext.setDefault(old);
			System.setErr(err);
		}
		// The refusal is printed to System.err rather than thrown, which is why err is captured.
		assertEquals(0, mail.getReceivedMessages().length);
		assertTrue(buf.toString().contains("Could not connect"), buf.toString());
		// With the default context back, the class trust store applies and delivery succeeds.
		HTMLSMTPMailer.sendObjectEmail("127.0.0.1", smtps, true, "bob", "pw", "a@x.org", "me@x.org", "ssl", "x", null, "OBJ-2");
		assertEquals("ssl", received(1)[0].getSubject());
	}
}
