/*
 * Drives the app's local SMTP and POP services with a JavaMail client on the loopback address.
 * Robolectric records service starts rather than running them, so setUp builds each service from
 * the intent the application recorded and calls create. tearDown destroys both services so the
 * next test can bind the same fixed ports. Tests put mail on the POP side by writing straight into
 * the maildrop repository. They read what SMTP accepted from the queue folders in Config.
 */
package com.welnetra.axcesspoint.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welnetra.axcesspoint.TestSupport;
import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.pop.service.POPService;
import com.welnetra.axcesspoint.smtp.service.SMTPService;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The local SMTP and POP services, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class MailServicesTest {
	private ServiceController<SMTPService> smtp;
	private ServiceController<POPService> pop;

	@Before
	public void setUp() {
		TestSupport.useAccount("alice", "secret", 3333);
		XGateApplication app = (XGateApplication) RuntimeEnvironment.getApplication();
		// The first recorded start is the SMTP service, started when the application starts.
		Intent smtpIntent = shadowOf(app).getNextStartedService();
		smtp = Robolectric.buildService(SMTPService.class, smtpIntent).create();
		// This runs after useAccount, so restarting makes the application start POP with the
		// stored account, and the intent it records is the next one.
		app.restartPopService();
		pop = Robolectric.buildService(POPService.class, shadowOf(app).getNextStartedService()).create();
	}

	@After
	public void tearDown() {
		smtp.destroy();
		pop.destroy();
	}

	private static Session session() {
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(Config.SMTP_PORT));
		props.put("mail.pop3.host", "127.0.0.1");
		props.put("mail.pop3.port", String.valueOf(Config.POP_PORT));
		return Session.getInstance(props);
	}

	private static void send(String subject, int bodySize) throws Exception {
		MimeMessage message = new MimeMessage(session());
		message.setFrom(new InternetAddress("alice@satmail.example"));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress("bob@example.com"));
		message.setSubject(subject);
		StringBuilder body = new StringBuilder();
		// Each appended line is 64 characters including its newline. So 1000 grows to 1024
		// characters, and 101 * 1024 is exactly 1616 lines.
		while (body.length() < bodySize)
			body.append("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcde\n");
		message.setText(body.toString());
		Transport.send(message);
	}

	@Test
	public void smtpQueuesMailAndPutsBigMailAside() throws Exception {
		send("small", 1000);
		send("large", 101 * 1024);
		File[] queued = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
		File[] big = new File(Config.BIGMAIL_OUT_DIR).listFiles();
		// The 1 KB message goes to the outgoing queue and the 101 KB one to the big-mail folder,
		// one file each.
		assertEquals(1, queued.length);
		assertEquals(1, big.length);
		assertTrue(queued[0].getName().endsWith(".eml"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(queued[0].toPath())).contains("Subject: small"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(big[0].toPath())).contains("Subject: large"));
	}

	@Test
	public void smtpKeepsEnvelopeRecipientsTheHeadersDoNotName() throws Exception {
		MimeMessage message = new MimeMessage(session());
		message.setFrom(new InternetAddress("alice@satmail.example"));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress("bob@example.com"));
		message.addRecipient(Message.RecipientType.CC, new InternetAddress("Carol <carol@satmail.example>"));
		message.setText("hi");
		// The envelope names three recipients. The first two match the To and Cc headers, the
		// second only when case is ignored, and the third appears in no header.
		Transport.send(message, InternetAddress.parse("bob@example.com, CAROL@satmail.example, dave@satmail.example"));
		File[] queued = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
		String eml = new String(java.nio.file.Files.readAllBytes(queued[0].toPath()));
		// The test expects exactly one Bcc line, for the recipient no header names, as the first
		// header of the queued file.
		assertTrue(eml, eml.startsWith("Bcc: dave@satmail.example\r\n") && eml.indexOf("Bcc:", 1) < 0);
	}

	private static void append(String subject, boolean commit) throws Exception {
		MaildropRepository repository = new MaildropRepository();
		repository.setDir(new File(Config.POP_MAIL_DIR));
		// The maildrop must be handed back with releaseMaildrop once the append is committed or
		// rolled back.
		Maildrop maildrop = repository.borrowMaildrop("alice");
		MaildropAppender appender = maildrop.allocateAppender();
		OutputStream out = appender.getOutputStream();
		// The body line that starts with a dot checks that POP dot-stuffing is undone on
		// retrieval.
		out.write(("From: bob@example.com\r\nSubject: " + subject + "\r\n\r\n.leading dot\r\nbody\r\n").getBytes());
		if (commit)
			appender.commit();
		else
			appender.rollback();
		repository.releaseMaildrop(maildrop);
	}

	@Test
	public void popServesTheOwnersMaildrop() throws Exception {
		append("kept", true);
		// A rolled-back append must not show up, so the inbox below holds only the committed
		// message.
		append("rolled back", false);
		Store store = session().getStore("pop3");
		store.connect("alice", "secret");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		Message[] messages = inbox.getMessages();
		assertEquals(1, messages.length);
		assertEquals("kept", messages[0].getSubject());
		assertEquals(".leading dot\r\nbody\r\n", messages[0].getContent());
		messages[0].setFlag(javax.mail.Flags.Flag.DELETED, true);
		// Closing with expunge set to true removes the deleted message, which the test checks by
		// finding an empty maildrop folder.
		inbox.close(true);
		store.close();
		assertEquals(0, new File(Config.POP_MAIL_DIR + "alice").listFiles().length);
	}

	@Test
	public void popRefusesAWrongPassword() throws Exception {
		try {
			session().getStore("pop3").connect("alice", "wrong");
			fail("logged in with a wrong password");
		} catch (AuthenticationFailedException e) {
			// Only the exception type and the word invalid in the server's reply are checked.
			assertTrue(e.getMessage(), e.getMessage().contains("invalid"));
		}
	}
}
