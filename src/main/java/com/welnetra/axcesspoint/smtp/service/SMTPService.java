/*
 * Runs an SMTP server on the loopback address at Config.SMTP_PORT and gives each message a new
 * QueueingHandler. The handler collects the envelope recipients. In data it writes the message to
 * a uniquely named .eml file in the temporary directory: a Bcc: line if needed, the parsed header
 * lines, a blank line, then the body copied byte for byte. Once that file is closed, it is renamed
 * into the big-mail or the outgoing queue directory, depending on its size against the account's
 * outbound limit.
 */
package com.welnetra.axcesspoint.smtp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Local SMTP service for the phone's mail apps. Each message received is queued for the next
 * send, or put aside as big mail when it is over the account's outbound limit. Envelope
 * recipients that its To and Cc headers don't name are kept in a Bcc: header at its top.
 */
public class SMTPService extends Service {
	private SMTPServer server = null;

	@Override
	public void onCreate() {
		super.onCreate();
		server = new SMTPServer(new MessageHandlerFactory() {
			@Override
			public MessageHandler create(MessageContext context) {
				// A fresh handler per message context, so recipient lists never mix between
				// messages.
				return new QueueingHandler();
			}
		});
		server.setBindAddress(InetAddress.getLoopbackAddress());
		server.setPort(Config.SMTP_PORT);
		server.start();
		Log.d("@@@", "SMTP SERVICE STARTED ON PORT " + Config.SMTP_PORT);
	}

	@Override
	public void onDestroy() {
		if (server != null)
			server.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static class QueueingHandler implements MessageHandler {
		/**
		 * Envelope addresses in RCPT order, duplicates included.
		 */
		private final List<String> recipients = new ArrayList<String>();

		@Override
		public void from(String from) {
		}

		@Override
		public void recipient(String recipient) {
			recipients.add(recipient);
		}

		/** A Bcc: line for the envelope recipients that the To and Cc headers don't name, or "". */
		private String bccLine(InternetHeaders headers) throws MessagingException {
			Set<String> named = new HashSet<String>();
			for (String name : new String[] { "To", "Cc" }) {
				// Several To or Cc header lines come back joined into one comma-separated list.
				String value = headers.getHeader(name, ",");
				if (value != null)
					for (InternetAddress address : InternetAddress.parseHeader(value, false))
						named.add(address.getAddress().toLowerCase(Locale.US));
			}
			StringBuilder bcc = new StringBuilder();
			for (String recipient : recipients)
				if (named.add(recipient.toLowerCase(Locale.US)))
					bcc.append(bcc.length() == 0 ? "Bcc: " : ", ").append(recipient);
			return bcc.length() == 0 ? "" : bcc + "\r\n";
		}

		@Override
		public void data(InputStream data) throws IOException {
			// The same random name is kept in the destination directory.
			String name = UUID.randomUUID().toString() + ".eml";
			File received = new File(Config.TMP_STORAGE_DIR + name);
			OutputStream out = new FileOutputStream(received);
			try {
				// Reading the headers consumes the stream up to the blank line, leaving data at
				// the start of the body.
				InternetHeaders headers = new InternetHeaders(data);
				StringBuilder head = new StringBuilder(bccLine(headers));
				for (Enumeration<?> lines = headers.getAllHeaderLines(); lines.hasMoreElements();)
					head.append(lines.nextElement()).append("\r\n");
				out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
				byte[] buf = new byte[8192];
				int n;
				// The copy stops at end of stream, where read returns -1.
				while ((n = data.read(buf)) > 0)
					out.write(buf, 0, n);
			} catch (MessagingException e) {
				throw new IOException(e);
			} finally {
				// The file is closed before its size is measured and it is renamed.
				out.close();
			}
			// The limit is in kilobytes. With a limit of "100", a file over 102400 bytes goes to
			// big mail.
			int userLimit = Integer.parseInt(Config.SIZE_LIMITS[new UserAccount().getLimitOutbound()]);
			String dir = received.length() > userLimit * 1024 ? Config.BIGMAIL_OUT_DIR : Config.OUTGOING_MAIL_QUEUE_DIR;
			// If the rename fails, the file stays in the temporary directory and the SMTP client
			// gets the IOException.
			if (!received.renameTo(new File(dir + name)))
				throw new IOException("could not queue " + name);
		}

		@Override
		public void done() {
		}
	}
}
