/*
 * Checks how Config reads net.ini into hosts and routers, and how it picks the current router and
 * server from preferences. It also covers the remote-server list, roundUp, control-mail queueing
 * through Util and the UserAccount settings. TestSupport writes the ini file or account before the
 * calls that read them. A UserAccount is saved and then read back through a second instance.
 */
package com.welnetra.axcesspoint.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnetra.axcesspoint.TestSupport;
import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.data.XGateRouter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** net.ini, the current router, remote servers, roundUp, control messages and account settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void netIniGivesHostsAndRoutersInFileOrder() throws Exception {
		// A comment line, two hosts and two router sections. Each section other than hosts becomes
		// a router named after it, indexed in file order, with its keys mapped to the router's
		// getters.
		TestSupport.useIni("; comment\n[hosts]\nfirst=127.0.0.1\nsecond=127.0.0.2\n"
				+ "[Modem]\nipproto=at\nipdialchat=AT OK ATD%s CONNECT\nipdialport=2100\nipconto=7\ndevicepassword=pw\n"
				+ "firewallsetting=1\nroutertype=3\n[Phone]\nipproto=network\n");
		assertEquals(2, Config.CONFIG_HOSTS.size());
		assertEquals("127.0.0.2", Config.CONFIG_HOSTS.get(1).getServer_ip());
		assertEquals(2, Config.ROUTERS.size());
		XGateRouter modem = Config.ROUTERS.get(0);
		assertEquals("Modem", modem.getName());
		assertEquals(0, modem.getIndex());
		assertEquals("AT OK ATD%s CONNECT", modem.getIpdialchat());
		assertEquals(2100, modem.getIpdialport());
		assertEquals(7, modem.getIpconto());
		assertEquals("pw", modem.getDevicePassword());
		assertEquals(1, modem.getFirewallSetting());
		assertEquals(3, modem.getRouterType());
		assertEquals(1, Config.ROUTERS.get(1).getIndex());

		// With no routerIndex stored, the first router is current. routerIndex and serverIndex
		// pick by position, so 1 gives Phone and the second host.
		assertEquals("Modem", Config.getCurrentRouter().getName());
		preferences.edit().putInt("routerIndex", 1).putInt("serverIndex", 1).commit();
		assertEquals("Phone", Config.getCurrentRouter().getName());
		assertEquals("127.0.0.2", Config.getServerIp());
	}

	@Test
	public void onlyEnabledRemoteServersAreLoaded() {
		// With no remoteServers preference the list is empty. Of the two JSON entries, only the
		// enabled one is kept.
		Config.loadRemoteServers();
		assertTrue(Config.REMOTE_SERVERS.isEmpty());
		preferences.edit().putString("remoteServers", "{\"remoteServers\":[{\"host\":\"a\",\"enabled\":true},"
				+ "{\"host\":\"b\",\"enabled\":false}]}").commit();
		Config.loadRemoteServers();
		assertEquals(1, Config.REMOTE_SERVERS.size());
		assertEquals("a", Config.REMOTE_SERVERS.get(0).getHost());
	}

	@Test
	public void roundUpDividesUpward() {
		// 1000 / 500 is exactly 2, while 1001 / 500 is 2.002 and rounds up to 3.
		assertEquals(2, Config.roundUp(1000, 500));
		assertEquals(3, Config.roundUp(1001, 500));
	}

	@Test
	public void controlMessageIsQueuedAsMime() throws Exception {
		// The queued file is parsed back as MIME. The sender must be the user at the account
		// domain, the recipient the control address, and the subject and body as given.
		TestSupport.useAccount("alice", "secret", 3333);
		Util.sendControlMessage("Twitter", "token: t\n");
		File[] queued = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
		assertEquals(1, queued.length);
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(queued[0]));
		assertEquals("alice@satmail.example", message.getFrom()[0].toString());
		assertEquals("control@satmail.example", message.getAllRecipients()[0].toString());
		assertEquals("Twitter", message.getSubject());
		assertEquals("token: t\n", message.getContent());
	}

	@Test
	public void serverRepliesLoseTheirControlCharacters() {
		// The trailing CR and LF are stripped, and the spaces inside the reply stay.
		assertEquals("chk 0 0 2 0 51234", Util.removeFormattingCharacters("chk 0 0 2 0 51234\r\n"));
	}

	@Test
	public void accountSavesAndReloads() {
		// A new account starts with port 3333 and the domain satmail.example. It is not configured
		// until values are saved, and a second instance then reads them back.
		UserAccount account = new UserAccount();
		assertEquals(3333, account.getPort());
		assertEquals("satmail.example", account.getDomain());
		assertTrue(!account.isConfigured());
		account.setName("Alice");
		account.setUsername("alice");
		account.setPassword("secret");
		account.setLimitOutbound(5);
		account.save();
		UserAccount reloaded = new UserAccount();
		assertTrue(reloaded.isConfigured());
		assertEquals("alice", reloaded.getUsername());
		assertEquals(5, reloaded.getLimitOutbound());
	}
}
