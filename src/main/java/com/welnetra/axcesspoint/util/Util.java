/*
 * Small helpers used across the app: a time-stamped log line, stripping control characters, a
 * network check and bitmap scaling. It also builds control mail, which is written as an .eml file
 * into the outgoing queue folder set up by Config rather than sent directly.
 */
package com.welnetra.axcesspoint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.data.UserAccount;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Util {

	/** A time-stamped log line ending in a newline, ready to append to the screen's log. */
	public static String log(String text) {
		// Uses the device's default time zone and the 24-hour clock.
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + text + "\n";
	}

	/** Drops control characters such as the CR LF that ends a server reply. */
	public static String removeFormattingCharacters(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Keeps every character from space upward except DEL. So "+OK\r\n" becomes "+OK", tabs
			// are removed too, and non-ASCII letters stay.
			if (c >= ' ' && c != 127)
				builder.append(c);
		}
		return builder.toString();
	}

	/** True when the phone has a connected active network. */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, hence the null check.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void sendControlMessage(String subject, String body) {
		sendControlMessage(subject, body, "control@" + XGateApplication.APP_DOMAIN);
	}

	/** Queues a plain-text mail from the account's own address for the next send. */
	public static void sendControlMessage(String subject, String body, String to) {
		// Failures are only logged, so callers are not told whether the message was queued.
		try {
			writeControlMessage(subject, body, to);
		} catch (Exception e) {
			Log.e("@@@", "could not queue the control message", e);
		}
	}

	private static void writeControlMessage(String subject, String body, String to) throws IOException, MessagingException {
		UserAccount userAccount = new UserAccount();
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(userAccount.getUsername() + "@" + userAccount.getDomain()));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		message.setSubject(subject);
		message.setText(body);
		// A random UUID name keeps queued files from colliding. Config.loadRouters must have run
		// first, or the folder is still null.
		OutputStream out = new FileOutputStream(Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml");
		try {
			message.writeTo(out);
		} finally {
			out.close();
		}
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
		Matrix matrix = new Matrix();
		// Height comes before width in the parameters. Each axis scales separately, so a 200x100
		// bitmap with newHeight 50 and newWidth 50 scales by 0.25 and 0.5 and loses its aspect
		// ratio.
		matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}
}
