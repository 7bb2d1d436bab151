package com.welnetra.axcesspoint.network;

import android.util.Log;

import com.welnetra.axcesspoint.data.XGateRouter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A device reached over Wi-Fi at the router's ipdialno:ipdialport, one line a command and one line
 * a reply. Subclasses say how to ask the device for its status; dialing and hanging up run the
 * router's chat scripts. Every failure is reported through NetworkManager.errorConnect.
 */
public abstract class IpDialBase {
	protected NetworkManager manager;
	protected XGateRouter router;
	public SocketChannel socketChannel = null;
	private BufferedReader reader = null;
	private OutputStream writer = null;

	public IpDialBase(NetworkManager manager, XGateRouter router) {
		this.manager = manager;
		this.router = router;
	}

	/** Whether the status reply means the link is up. */
	protected abstract boolean parseStatus(String reply) throws IOException;

	protected abstract String statusCommand();

	/** Runs before the chat scripts and the status request, on a fresh connection. */
	protected void afterOpen() throws IOException {
	}

	/**
	 * The dial chat runs on a fresh connection that stays open for a later doDisconnect. On
	 * failure, errorConnect is called instead of didConnect.
	 */
	public void logon() throws IOException, SAXException, ParserConfigurationException {
		try {
			open();
			chat(router.getIpdialchat());
		} catch (IOException e) {
			fail(e);
			return;
		}
		manager.didConnect();
	}

	public void getStatus() {
		boolean up;
		try {
			open();
			up = parseStatus(command(statusCommand()));
			// The socket is closed before the status is reported, so a status poll never leaves a
			// socket open.
			close();
		} catch (IOException e) {
			fail(e);
			return;
		}
		manager.setStatus(up ? 2 : 0, up ? 2 : 0);
	}

	public void doDisconnect() {
		try {
			// This reuses the socket that logon left open. A new one is opened only when there is
			// none, as after a status poll or cancel.
			if (socketChannel == null)
				open();
			chat(router.getIpdischat());
			close();
		} catch (IOException e) {
			fail(e);
			return;
		}
		manager.notificationOfHangUp();
	}

	public void cancel() {
		close();
	}

	protected void open() throws IOException {
		// Any earlier socket is dropped first, so at most one is held at a time.
		close();
		socketChannel = SocketChannel.open();
		// Both timeouts are set in seconds. An ipconto of 30 gives a 30000 ms connect limit, and
		// ipxferto bounds each read the same way.
		socketChannel.socket().connect(new InetSocketAddress(router.getIpdialno(), router.getIpdialport()),
				router.getIpconto() * 1000);
		socketChannel.socket().setSoTimeout(router.getIpxferto() * 1000);
		// ISO-8859-1 maps each byte to one char, so no reply byte is rejected or changed.
		reader = new BufferedReader(new InputStreamReader(socketChannel.socket().getInputStream(), StandardCharsets.ISO_8859_1));
		writer = socketChannel.socket().getOutputStream();
		afterOpen();
	}

	protected void close() {
		try {
			if (socketChannel != null)
				socketChannel.close();
		} catch (IOException e) {
			Log.d("@@@", "DIALER CLOSE -->" + e);
		}
		// The socket is cleared even when close fails, so the next doDisconnect opens a new one.
		socketChannel = null;
	}

	/** Sends one line, the device password hidden in the log, and returns the device's next non-empty line. */
	protected String command(String line) throws IOException {
		String password = router.getDevicePassword();
		// The password is masked only in the log. The device receives it unchanged.
		manager.appendLog("device <-- " + (password == null || password.isEmpty() ? line : line.replace(password, "****")));
		writer.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		writer.flush();
		String reply;
		// Blank and whitespace-only lines are skipped. End of stream is an error rather than a
		// null reply.
		do {
			reply = reader.readLine();
			if (reply == null)
				throw new IOException("the device closed the connection");
			reply = reply.trim();
		} while (reply.length() == 0);
		manager.appendLog("device --> " + reply);
		return reply;
	}

	/** Sends each send of the whitespace-separated send/expect pairs and checks its reply. */
	protected void chat(String script) throws IOException {
		if (script == null)
			return;
		// Tokens pair as send then expect, and a trailing send with no expect is ignored. "ATD%s
		// OK" sends ATD followed by the dial number and needs OK in the reply.
		String[] tokens = script.trim().split("\\s+");
		for (int i = 0; i + 1 < tokens.length; i += 2) {
			String reply = command(tokens[i].replace("%s", String.valueOf(router.getDialno())));
			// This is a substring match, so the expect only has to appear somewhere in the reply.
			if (!reply.contains(tokens[i + 1]))
				throw new IOException("unexpected reply from the device: " + reply);
		}
	}

	private void fail(IOException e) {
		Log.d("@@@", "DIALER FAILED -->" + e);
		// Some IOExceptions carry no message; the exception's own text is logged then.
		manager.appendLog(e.getMessage() == null ? e.toString() : e.getMessage());
		// The socket is closed before the manager is told of the failure.
		close();
		manager.errorConnect();
	}
}
