/*
 * Sets up the app's storage folders under the files directory and parses net.ini into routers and
 * gateway hosts, copying the packaged asset into place the first time. loadRouters must run before
 * the folder fields or the lists are used; until then the folders stay null and the lists empty.
 * Each load replaces the lists with new objects, so later lookups by index, such as
 * getCurrentRouter and getServerIp, read the latest file. Remote servers come separately, from a
 * JSON preference, through loadRemoteServers.
 */
package com.welnetra.axcesspoint.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.data.RemoteServer;
import com.welnetra.axcesspoint.data.RemoteServerWrapper;
import com.welnetra.axcesspoint.data.ServerHost;
import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.data.XGateRouter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Folders, ports, routers, gateway hosts and remote servers shared by the whole app. The folders
 * and lists are set by loadRouters, which the application runs at start.
 */
public class Config {
	public static final int SMTP_PORT = 2525;
	public static final int POP_PORT = 1110;

	/** Message size limits in kilobytes, indexed by the account's limitOutbound and limitInbound. */
	public static final String[] SIZE_LIMITS = { "10", "25", "50", "100", "250", "500", "1000", "5000" };

	/**
	 * Each holds an absolute path ending in a slash, so callers append a file name directly, as
	 * Util does for queued mail. Each is null until loadRouters runs.
	 */
	public static String MAIL_OUTBOUND_BZ2_DIR = null;
	public static String MAIL_INBOUND_BZ2_DIR = null;
	public static String OUTGOING_MAIL_QUEUE_DIR = null;
	public static String POP_MAIL_DIR = null;
	public static String BIGMAIL_IN_DIR = null;
	public static String BIGMAIL_OUT_DIR = null;
	public static String TMP_STORAGE_DIR = null;
	public static String WEATHER_OUTBOUND_DIR = null;
	public static String WEATHER_OUTBOUND_BZ2_DIR = null;
	public static String WEATHER_INBOUND_DIR = null;
	public static String WEATHER_INBOUND_BZ2_DIR = null;

	public static ArrayList<XGateRouter> ROUTERS = new ArrayList<XGateRouter>();
	public static ArrayList<ServerHost> CONFIG_HOSTS = new ArrayList<ServerHost>();
	public static ArrayList<RemoteServer> REMOTE_SERVERS = new ArrayList<RemoteServer>();

	private static String baseDir() {
		return XGateApplication.CONTEXT.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * mkdirs also creates missing parents such as mail. Its result is ignored, so an existing
	 * folder is simply reused.
	 */
	private static String makeDir(String name) {
		File dir = new File(baseDir() + name);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	private static void makeDirs() {
		MAIL_OUTBOUND_BZ2_DIR = makeDir("mail/outbound_bz2");
		MAIL_INBOUND_BZ2_DIR = makeDir("mail/inbound_bz2");
		OUTGOING_MAIL_QUEUE_DIR = makeDir("mail/outgoing");
		POP_MAIL_DIR = makeDir("mail/pop");
		BIGMAIL_IN_DIR = makeDir("mail/bigmail_in");
		BIGMAIL_OUT_DIR = makeDir("mail/bigmail_out");
		TMP_STORAGE_DIR = makeDir("tmp");
		WEATHER_OUTBOUND_DIR = makeDir("weather/outbound");
		WEATHER_OUTBOUND_BZ2_DIR = makeDir("weather/outbound_bz2");
		WEATHER_INBOUND_DIR = makeDir("weather/inbound");
		WEATHER_INBOUND_BZ2_DIR = makeDir("weather/inbound_bz2");
	}

	public static String getIniFilePath() {
		return baseDir() + "net.ini";
	}

	public static String getIniCompressedFilePath() {
		return baseDir() + "net.ini.bz2";
	}

	/**
	 * Creates the folders, copies the shipped net.ini into place when there is none, and reads its
	 * hosts and routers.
	 */
	public static void loadRouters() {
		makeDirs();
		File ini = new File(getIniFilePath());
		ArrayList<XGateRouter> routers = new ArrayList<XGateRouter>();
		ArrayList<ServerHost> hosts = new ArrayList<ServerHost>();
		try {
			// Happens only on first run. Later runs read the existing copy, so a net.ini written
			// by TestSupport.useIni is the one that gets parsed.
			if (!ini.exists()) {
				InputStream in = XGateApplication.CONTEXT.getAssets().open("net.ini");
				OutputStream out = new FileOutputStream(ini);
				byte[] buf = new byte[4096];
				int n;
				// read returns -1 at end of stream, which ends the copy.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
				in.close();
			}
			BufferedReader reader = new BufferedReader(new FileReader(ini));
			String line;
			String section = null;
			XGateRouter router = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
					continue;
				// A bracketed line starts a section. [hosts], in any case, collects host entries.
				// Any other name becomes a new router whose index is its position: [A], [hosts],
				// [B] gives router A at 0 and router B at 1.
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
					router = null;
					if (!section.equalsIgnoreCase("hosts")) {
						router = new XGateRouter();
						router.setName(section);
						router.setIndex(routers.size());
						routers.add(router);
					}
					continue;
				}
				int eq = line.indexOf('=');
				// Lines without = are dropped, and so are key lines that come before the first
				// section header.
				if (eq < 0 || section == null)
					continue;
				// Keys are lowercased so that setRouterValue can match exact names. Both sides are
				// trimmed, so "DialNo = 555 " sets dialno to 555.
				String key = line.substring(0, eq).trim().toLowerCase();
				String value = line.substring(eq + 1).trim();
				// Past the check above, section is non-null, so router is null only inside a hosts
				// section.
				if (router == null)
					hosts.add(new ServerHost(key, value));
				else
					setRouterValue(router, key, value);
			}
			reader.close();
		} catch (IOException e) {
			Log.e("@@@", "could not load " + ini, e);
		}
		// These run after the catch too, so an unreadable file leaves only the entries read before
		// the error.
		ROUTERS = routers;
		CONFIG_HOSTS = hosts;
	}

	/**
	 * Unknown keys are ignored, and a repeated key keeps its last value. Numeric keys go through
	 * Integer.parseInt. Boolean keys go through Boolean.parseBoolean, which yields false for
	 * anything but true in any case.
	 */
	private static void setRouterValue(XGateRouter router, String key, String value) {
		if (key.equals("ipproto")) router.setIpproto(value);
		else if (key.equals("dialno")) router.setDialno(value);
		else if (key.equals("ipdialchat")) router.setIpdialchat(value);
		else if (key.equals("ipdischat")) router.setIpdischat(value);
		else if (key.equals("ipdialno")) router.setIpdialno(value);
		else if (key.equals("ipdialport")) router.setIpdialport(Integer.parseInt(value));
		else if (key.equals("ipconto")) router.setIpconto(Integer.parseInt(value));
		else if (key.equals("ipxferto")) router.setIpxferto(Integer.parseInt(value));
		else if (key.equals("ipbufsz")) router.setIpbufsz(Integer.parseInt(value));
		else if (key.equals("username")) router.setUsername(value);
		else if (key.equals("password")) router.setPassword(value);
		else if (key.equals("devicepassword")) router.setDevicePassword(value);
		else if (key.equals("firewallsetting")) router.setFirewallSetting(Integer.parseInt(value));
		else if (key.equals("routertype")) router.setRouterType(Integer.parseInt(value));
		else if (key.equals("override")) router.setOverride(Boolean.parseBoolean(value));
		else if (key.equals("network")) router.setNetwork(Boolean.parseBoolean(value));
		else if (key.equals("editable")) router.setEditable(Boolean.parseBoolean(value));
		else if (key.equals("dialnumberoverride")) router.setDialNumberOverride(Boolean.parseBoolean(value));
	}

	/** The router chosen by preference routerIndex, the first one by default. */
	public static XGateRouter getCurrentRouter() {
		int index = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).getInt("routerIndex", 0);
		// An index past the end of ROUTERS throws IndexOutOfBoundsException.
		return ROUTERS.get(index);
	}

	/** The address of the gateway host the account has chosen. */
	public static String getServerIp() {
		// The account's server index counts the entries of the [hosts] section in file order.
		return CONFIG_HOSTS.get(new UserAccount().getServerIndex()).getServer_ip();
	}

	/** Keeps the enabled servers of the list stored as JSON under preference remoteServers. */
	public static void loadRemoteServers() {
		Context context = XGateApplication.CONTEXT;
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString("remoteServers", null);
		ArrayList<RemoteServer> servers = new ArrayList<RemoteServer>();
		// With no stored JSON the list becomes empty.
		if (json != null) {
			RemoteServerWrapper wrapper = new Gson().fromJson(json, RemoteServerWrapper.class);
			for (RemoteServer server : wrapper.getRemoteServers()) {
				if (server.isEnabled())
					servers.add(server);
			}
		}
		REMOTE_SERVERS = servers;
	}

	/** Division rounded up, e.g. roundUp(1001, 500) is 3. */
	public static long roundUp(long num, long divisor) {
		// Adding divisor - 1 lifts any remainder to the next whole quotient, while exact multiples
		// such as roundUp(1000, 500) stay at 2. A zero divisor throws ArithmeticException.
		return (num + divisor - 1) / divisor;
	}
}
