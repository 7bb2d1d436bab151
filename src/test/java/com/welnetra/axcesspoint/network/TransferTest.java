/*
 * Runs mail, weather and web transfers from the connection screen against a GatewayServer that
 * keeps its user mailboxes, kept files and session log under a temporary folder. setUp registers
 * two accounts, starts the gateway on a free port, writes one phone-network router both to the
 * gateway folder's net.ini and to the app's ini, and logs the app on as the first account. Each
 * test presses send/receive (web mode starts by itself) and waits for the screen's task, then
 * checks files on both sides: users/ and kept/ under the gateway folder, and the Config
 * directories in the app. Two tests hold the transfer at a set point with latches to force one
 * order of events.
 */
package com.welnetra.axcesspoint.network;

import static com.welnetra.axcesspoint.TestSupport.awaitTask;
import static com.welnetra.axcesspoint.TestSupport.connectionScreen;
import static com.welnetra.axcesspoint.TestSupport.text;
import static com.welnetra.axcesspoint.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.TestSupport;
import com.welnetra.axcesspoint.ui.common.ConnectionActivity;
import com.welnetra.axcesspoint.ui.mail.BigMailOutgoing;
import com.welnetra.axcesspoint.util.Config;
import com.welnetra.axcesspoint.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Mail, weather and web transfers from the connection screen against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * One router that uses the phone's own network, with the hosts entry pointing local at
	 * loopback.
	 */
	private static final String INI = "[hosts]\nlocal=127.0.0.1\n[Phone network]\nipproto=network\nipconto=5\nipxferto=5\n";

	/**
	 * A fresh gateway root per test, deleted by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GatewayServer gateway;

	@Before
	public void setUp() throws Exception {
		gateway = new GatewayServer(folder.getRoot(), TestSupport.freePort());
		// Accounts are added before start so they exist when the first client logs on.
		gateway.addUser("alice", "secret");
		gateway.addUser("bob", "bobpw");
		gateway.start();
		// The gateway serves this net.ini to the app; mailGoesOutAndComesIn rewrites it to see the
		// app's ini replaced.
		Files.write(new File(folder.getRoot(), "net.ini").toPath(), INI.getBytes(StandardCharsets.ISO_8859_1));
		TestSupport.useIni(INI);
		TestSupport.useAccount("alice", "secret", gateway.getPort());
	}

	@After
	public void tearDown() throws Exception {
		gateway.stop();
	}

	/**
	 * Builds a CRLF message; extraHeader must end in its own CRLF, since the blank line before the
	 * body follows it, as in "X-BigMail: bigfile1;2048000\r\n".
	 */
	private static String mail(String to, String subject, String extraHeader) {
		return "From: bob@satmail.example\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n" + extraHeader
				+ "\r\nhello there\r\n";
	}

	/**
	 * listFiles gives null for a missing directory, so callers need the directory to exist.
	 */
	private static File[] files(String dir) {
		return new File(dir).listFiles();
	}

	/**
	 * Waits for the screen's task, so the transfer has ended before the caller checks files.
	 */
	private static ConnectionActivity sendReceive(int mode) throws Exception {
		ConnectionActivity screen = connectionScreen(mode);
		screen.findViewById(R.id.send_receive_button).performClick();
		awaitTask(screen);
		return screen;
	}

	@Test
	public void mailGoesOutAndComesIn() throws Exception {
		// Puts a message for the second account into the outgoing queue.
		Util.sendControlMessage("hello bob", "from alice", "bob@satmail.example");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("remoteFetchEnabled", true)
				.putString("remoteServers", "{\"remoteServers\":[{\"host\":\"pop.example.com\",\"port\":995,\"ssl\":true,"
						+ "\"username\":\"al\",\"password\":\"pw\",\"enabled\":true}]}").commit();
		// Reloads Config from the preferences just written, so this run's transfer carries the POP
		// server.
		Config.loadRemoteServers();
		gateway.queueMail("alice", mail("alice@satmail.example", "welcome", "").getBytes(StandardCharsets.ISO_8859_1));
		// The X-BigMail value is a name and a size separated by ";"; the app is expected to store
		// it as bigfile1.eml starting with that value.
		gateway.queueMail("alice", mail("alice@satmail.example", "big one", "X-BigMail: bigfile1;2048000\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		// Changed after setUp, so the only way the app's ini can match it afterwards is through
		// this transfer.
		String newIni = INI + "[Second network]\nipproto=network\n";
		Files.write(new File(folder.getRoot(), "net.ini").toPath(), newIni.getBytes(StandardCharsets.ISO_8859_1));

		ConnectionActivity screen = sendReceive(ConnectionActivity.MAIL_MODE);

		String log = text(screen, R.id.log_text);
		assertTrue(log, log.contains("connection closed"));
		File[] bobs = new File(folder.getRoot(), "users/bob").listFiles();
		assertEquals(1, bobs.length);
		// Parsed as MIME so the subject can be compared directly.
		assertEquals("hello bob", new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(bobs[0])).getSubject());
		String fetch = new String(Files.readAllBytes(new File(folder.getRoot(), "kept/fetch.txt").toPath()));
		// The gateway keeps a poll line built from the remote server fields, including ssl because
		// the JSON set it true.
		assertTrue(fetch, fetch.contains("alice@satmail.example")
				&& fetch.contains("poll pop.example.com protocol POP3 port 995 username \"al\" password \"pw\" to alice@satmail.example ssl"));
		File[] popped = new File(Config.POP_MAIL_DIR + "alice").listFiles();
		assertEquals(1, popped.length);
		assertTrue(new String(Files.readAllBytes(popped[0].toPath())).contains("Subject: welcome"));
		assertTrue(new String(Files.readAllBytes(new File(Config.BIGMAIL_IN_DIR + "bigfile1.eml").toPath())).startsWith("bigfile1;2048000"));
		assertEquals(newIni, new String(Files.readAllBytes(new File(Config.getIniFilePath()).toPath())));
		// The copied ini is loaded as well: the router list now holds both network sections.
		assertEquals(2, Config.ROUTERS.size());
		// A successful run empties the outgoing queue on the app side and the account's mailbox on
		// the gateway.
		assertEquals(0, files(Config.OUTGOING_MAIL_QUEUE_DIR).length);
		assertEquals(0, new File(folder.getRoot(), "users/alice").listFiles().length);
	}

	@Test
	public void eightBitMailReachesCcAndBccUsersUnchanged() throws Exception {
		// Decoding the UTF-8 bytes as ISO-8859-1 maps each byte to one char and back, so the raw
		// 8-bit bytes land in the file unchanged.
		byte[] body = "Grüße aus Tromsø, æøå\r\n".getBytes(StandardCharsets.UTF_8);
		byte[] eml = ("Bcc: alice@satmail.example\r\nFrom: alice@satmail.example\r\nTo: someone@example.com\r\n"
				+ "Cc: bob@satmail.example\r\nSubject: 8bit\r\nContent-Type: text/plain; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: 8bit\r\n\r\n" + new String(body, StandardCharsets.ISO_8859_1))
				.getBytes(StandardCharsets.ISO_8859_1);
		Files.write(new File(Config.OUTGOING_MAIL_QUEUE_DIR + "m.eml").toPath(), eml);

		sendReceive(ConnectionActivity.MAIL_MODE);

		// The Cc account gets one copy and kept/outbound gets one file, for the outside To
		// address.
		assertEquals(1, new File(folder.getRoot(), "users/bob").listFiles().length);
		assertEquals(1, new File(folder.getRoot(), "kept/outbound").listFiles().length);
		File[] popped = new File(Config.POP_MAIL_DIR + "alice").listFiles();
		assertEquals(1, popped.length);
		byte[] read = Files.readAllBytes(popped[0].toPath());
		// The copy that comes back through Bcc must end with exactly the original body bytes,
		// compared byte for byte through ISO-8859-1.
		assertTrue(new String(read, StandardCharsets.ISO_8859_1).endsWith(new String(body, StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void mailQueuedWhileTheBundleIsOnItsWayWaitsForTheNextRun() throws Exception {
		// a relay between the app and the gateway holds the gateway's first ACK until released
		CountDownLatch ackHeld = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 picks any free port; the app is pointed at it below.
		ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread relaying = new Thread(() -> {
			// One app connection, paired with one fresh gateway connection; both close when the
			// loop ends.
			try (Socket app = relay.accept(); Socket server = new Socket("127.0.0.1", gateway.getPort())) {
				// App-to-gateway bytes flow on their own thread so that only the gateway-to-app
				// direction is ever held.
				Thread upstream = new Thread(() -> {
					try {
						app.getInputStream().transferTo(server.getOutputStream());
					} catch (IOException e) {
						// either side closed
					}
				});
				upstream.setDaemon(true);
				upstream.start();
				byte[] buffer = new byte[8192];
				// Reads gateway bytes and forwards each chunk after the loop body, so a chunk held
				// in the body is not yet delivered; a read of -1 at end of stream ends the loop.
				for (int n; (n = server.getInputStream().read(buffer)) > 0; app.getOutputStream().write(buffer, 0, n)) {
					// Only the first chunk containing "ACK" is held, because the count is zero
					// afterwards; ISO-8859-1 keeps one char per byte for the search.
					if (ackHeld.getCount() > 0 && new String(buffer, 0, n, StandardCharsets.ISO_8859_1).contains("ACK")) {
						ackHeld.countDown();
						release.await();
					}
				}
			} catch (Exception e) {
				// either side closed
			}
		});
		relaying.setDaemon(true);
		relaying.start();
		// All traffic of the first run goes through the relay.
		TestSupport.useAccount("alice", "secret", relay.getLocalPort());
		Util.sendControlMessage("first", "in the bundle", "bob@satmail.example");

		ConnectionActivity screen = connectionScreen(ConnectionActivity.MAIL_MODE);
		screen.findViewById(R.id.send_receive_button).performClick();
		// Returns once the gateway's ACK for the first bundle has arrived and is held.
		waitFor(() -> ackHeld.getCount() == 0);
		// Queued after the bundle was built but before the run finishes, so it must survive the
		// run in the queue.
		Util.sendControlMessage("second", "handed over meanwhile", "bob@satmail.example");
		release.countDown();
		awaitTask(screen);
		relay.close();
		File[] queued = files(Config.OUTGOING_MAIL_QUEUE_DIR);
		// Only the second message is left queued, and the recipient has only the first.
		assertEquals(1, queued.length);
		assertTrue(new String(Files.readAllBytes(queued[0].toPath())).contains("Subject: second"));
		assertEquals(1, new File(folder.getRoot(), "users/bob").listFiles().length);

		TestSupport.useAccount("alice", "secret", gateway.getPort());
		// A second run straight to the gateway sends the remaining message.
		sendReceive(ConnectionActivity.MAIL_MODE);
		assertEquals(0, files(Config.OUTGOING_MAIL_QUEUE_DIR).length);
		assertEquals(2, new File(folder.getRoot(), "users/bob").listFiles().length);
	}

	@Test
	public void nothingToSendAndNothingWaiting() throws Exception {
		String log = text(sendReceive(ConnectionActivity.MAIL_MODE), R.id.log_text);
		assertTrue(log, log.contains("No outbound mail") && log.contains("No inbound mail") && log.contains("connection closed"));
		// With nothing to send, the "sending -->xini" log line must not appear.
		assertTrue(log, !log.contains("sending -->xini"));
	}

	@Test
	public void wrongPasswordEndsWithTheRefusal() throws Exception {
		TestSupport.useAccount("alice", "wrong", gateway.getPort());
		Util.sendControlMessage("kept", "body", "bob@satmail.example");
		String log = text(sendReceive(ConnectionActivity.MAIL_MODE), R.id.log_text);
		assertTrue(log, log.contains("Failed to log on to the server: ERR invalid user or password"));
		// A refused logon leaves the queued message in place.
		assertEquals(1, files(Config.OUTGOING_MAIL_QUEUE_DIR).length);
	}

	@Test
	public void bigMailIsOfferedFirstAndItsResultDecides() throws Exception {
		Files.write(new File(Config.BIGMAIL_OUT_DIR + "a.eml").toPath(), mail("bob@satmail.example", "large", "").getBytes());
		// Two messages in the BigMail outbox make send/receive open the BigMail chooser for a
		// result instead of transferring.
		Files.write(new File(Config.BIGMAIL_OUT_DIR + "b.eml").toPath(), mail("bob@satmail.example", "skipped", "").getBytes());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class).putExtra("MODE", ConnectionActivity.MAIL_MODE);
		ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		ConnectionActivity screen = controller.get();
		screen.findViewById(R.id.send_receive_button).performClick();
		Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(BigMailOutgoing.class.getName(), prompt.getComponent().getClassName());

		// Back: nothing moves and the screen reports the cancel
		ActivityController<BigMailOutgoing> back = Robolectric.buildActivity(BigMailOutgoing.class, prompt).setup();
		back.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());
		// The cancel result is delivered to the screen, which toasts and leaves both files where
		// they were.
		shadowOf(screen).receiveResult(prompt, Activity.RESULT_CANCELED, null);
		assertEquals("Send/Receive Canceled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(2, files(Config.BIGMAIL_OUT_DIR).length);

		// Continue with the second marked skip: the first is queued and sent
		BigMailOutgoing chooser = Robolectric.buildActivity(BigMailOutgoing.class, prompt).setup().get();
		android.widget.ListView list = chooser.findViewById(R.id.bigmail_out_list);
		// Lays out the list rows so getChildAt can reach the second one.
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.bmo_skip).performClick();
		chooser.findViewById(R.id.bigmail_out_continue).performClick();
		// Continue finishes the chooser with result code 1.
		assertEquals(1, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());
		// Only the skipped file is left; the other one has moved on for sending.
		assertEquals("b.eml", files(Config.BIGMAIL_OUT_DIR)[0].getName());
		// the screen resumes right after its result starts the transfer: here while the worker is
		// held at its first log line
		CountDownLatch working = new CountDownLatch(1);
		CountDownLatch resumed = new CountDownLatch(1);
		// Every Robolectric log line passes through here; the first one containing "MODE=" blocks
		// the worker until the latch below is released, and all output is discarded.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("MODE=") && working.getCount() > 0) {
					working.countDown();
					try {
						resumed.await();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
			}
		};
		// Paused, the screen gets the result, which starts the transfer, then resumes only once
		// the worker is held, so resuming falls inside the transfer.
		controller.pause();
		shadowOf(screen).receiveResult(prompt, 1, null);
		working.await();
		controller.resume();
		resumed.countDown();
		awaitTask(screen);
		// Restores the default log output for later tests.
		ShadowLog.stream = null;
		File[] bobs = new File(folder.getRoot(), "users/bob").listFiles();
		assertEquals(1, bobs.length);
		// The recipient gets only the message that was not skipped.
		assertTrue(new String(Files.readAllBytes(bobs[0].toPath())).contains("Subject: large"));
	}

	@Test
	public void offlineSendReceiveFailsOnceWithEitherKindOfRouter() throws Exception {
		// Adds a second router that dials with the at protocol.
		TestSupport.useIni(INI + "[Modem]\nipproto=at\nipdialno=127.0.0.1\n");
		// No active network, so both routers fail to connect.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int router = 0; router < 2; router++) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("routerIndex", router).commit();
			String log = text(sendReceive(ConnectionActivity.MAIL_MODE), R.id.log_text);
			// Split with limit -1 keeps trailing empty parts, so parts minus one counts the
			// phrase: "x could not connect to network" gives 2 parts, one occurrence.
			assertEquals(log, 1, log.split("could not connect to network", -1).length - 1);
		}
	}

	@Test
	public void weatherRequestComesBackAsOutput() throws Exception {
		Files.write(new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON").toPath(),
				"{\"locations\":[{\"name\":\"Oslo\",\"latitude\":60.0,\"longitude\":10.75}]}".getBytes());
		ConnectionActivity screen = sendReceive(ConnectionActivity.WEATHER_MODE);
		String output = new String(Files.readAllBytes(new File(Config.WEATHER_INBOUND_DIR + "output.JSON").toPath()));
		assertTrue(output, output.contains("\"name\":\"Oslo\"") && output.contains("\"value\":273.2"));
		// The weather run stores an update time in the preferences.
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("last_update_time_utc", null));
		assertTrue(text(screen, R.id.log_text).contains("Please hit the Back button"));
		// The request file is consumed by the transfer.
		assertEquals(0, files(Config.WEATHER_OUTBOUND_DIR).length);
	}

	@Test
	public void webSessionLogsOnBeatsAndSaysBye() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class).putExtra("MODE", ConnectionActivity.WEB_MODE);
		ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		ConnectionActivity screen = controller.get();
		// Web mode starts its task on creation, without a click.
		awaitTask(screen);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.mozilla.gecko.ExternalStartActivity", browser.getComponent().getClassName());
		File sessions = new File(folder.getRoot(), "sessions.log");
		// The gateway writes sessions.log in its root; waiting for a heartbeat line also ensures
		// the logon was logged.
		waitFor(() -> read(sessions).contains("hrtb alice"));
		assertTrue(read(sessions).contains("login alice type 99"));

		// A pause and resume end the session: the gateway logs BYE, and the status button then
		// reads the UP text.
		controller.pause().resume();
		awaitTask(screen);
		waitFor(() -> read(sessions).contains("BYE alice"));
		assertEquals("Connection is UP. Tap to disconnect.", text(screen, R.id.status_button));
	}

	/**
	 * Returns an empty string while the file does not exist yet, so waitFor can poll from the
	 * start; IOException becomes AssertionError because the lambda cannot throw checked
	 * exceptions.
	 */
	private static String read(File file) {
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
