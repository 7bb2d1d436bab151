/*
 * Drives the connection screen in control mode against a local DeviceServer that listens on four
 * ports, one per router protocol, and checks the status text, the status icon, the log and the
 * server's link state after each tap. Each test starts a fresh server, writes an ini through
 * useRouter, picks a router by index in the shared preferences, then taps the status button and
 * waits for the screen's background task after every tap. The tests treat router indexes 0 to 4 as
 * the Phone, Hayes, WXA, Maxwell and CCP sections, in the order the ini lists them.
 */
package com.welnetra.axcesspoint.network;

import static com.welnetra.axcesspoint.TestSupport.awaitTask;
import static com.welnetra.axcesspoint.TestSupport.connectionScreen;
import static com.welnetra.axcesspoint.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.TestSupport;
import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.ui.common.ConnectionActivity;
import com.welnetra.axcesspoint.util.Config;

import device.DeviceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The connection screen's control mode for each kind of router, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
	/**
	 * Status text after a query or a connect finds the link up.
	 */
	private static final String UP = "Connection is UP. Tap to disconnect.";
	private static final String DOWN = "Connection is DOWN. Tap to connect.";
	/**
	 * Started before and stopped after every test, so no link state carries over between tests.
	 */
	private DeviceServer device;
	private int atPort, wxaPort, ccpPort, maxwellPort;

	@Before
	public void setUp() throws Exception {
		// The app reaches the server only through these ports, written into the ini as each
		// section's ipdialport.
		atPort = TestSupport.freePort();
		wxaPort = TestSupport.freePort();
		ccpPort = TestSupport.freePort();
		maxwellPort = TestSupport.freePort();
		// The device's own password; passing another one to useRouter makes the WXA and Maxwell
		// logins fail.
		device = new DeviceServer("devpw");
		device.start(atPort, wxaPort, ccpPort, maxwellPort);
		// A static flag, reset here so the Maxwell test can see the first connect set the
		// firewall.
		XGateApplication.firewallIsSet = false;
		// The default ini has the matching password and a Hayes chat that the server answers as
		// expected.
		useRouter("devpw", "AT OK ATD%s CONNECT", "");
	}

	@After
	public void tearDown() throws Exception {
		device.stop();
	}

	/**
	 * The password goes to WXA's devicepassword and Maxwell's password, hayesChat replaces the
	 * Hayes dial chat, and extra is appended to the Maxwell section only, just before [CCP]. A
	 * chat alternates text to send and the reply to expect: "AT OK ATD%s CONNECT" sends AT, waits
	 * for OK, sends ATD with the number, waits for CONNECT.
	 */
	private void useRouter(String password, String hayesChat, String extra) throws Exception {
		String common = "ipdialno=127.0.0.1\nipconto=5\nipxferto=5\ndialno=0088160000500\n";
		TestSupport.useIni("[hosts]\nlocal=127.0.0.1\n[Phone]\nipproto=network\n"
				+ "[Hayes]\nipproto=at\nipdialchat=" + hayesChat + "\nipdischat=+++ OK ATH OK\nipdialport=" + atPort + "\n" + common
				+ "[WXA]\nipproto=wxa\nipdialchat=connect OK\nipdischat=disconnect OK\ndevicepassword=" + password
				+ "\nipdialport=" + wxaPort + "\n" + common
				+ "[Maxwell]\nipproto=maxwell\nusername=admin\npassword=" + password + "\nfirewallsetting=2\nipdialport="
				+ maxwellPort + "\n" + common + extra
				+ "[CCP]\nipproto=ccp\nipdialchat=connect OK\nipdischat=disconnect OK\nipdialport=" + ccpPort + "\n" + common);
	}

	/**
	 * commit rather than apply, so the index is stored before the next screen reads it.
	 */
	private static void select(int routerIndex) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("routerIndex", routerIndex).commit();
	}

	/**
	 * Returns the same screen so taps chain: tap(tap(screen)) is a status query followed by a
	 * connect.
	 */
	private static ConnectionActivity tap(ConnectionActivity screen) throws Exception {
		screen.findViewById(R.id.status_button).performClick();
		awaitTask(screen);
		return screen;
	}

	/**
	 * Robolectric records which resource a drawable was built from, so the icon can be compared
	 * with R.drawable ids.
	 */
	private static int icon(ConnectionActivity screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId();
	}

	/** Status, connect, status in a new screen, disconnect, as a user taps through them. */
	private ConnectionActivity controlCycle(int routerIndex) throws Exception {
		select(routerIndex);
		ConnectionActivity screen = connectionScreen(ConnectionActivity.CONTROL_MODE);
		assertEquals("Press here for connection state", text(screen, R.id.status_button));
		tap(screen);
		// The first tap only queries the status; the link is still down.
		assertEquals(DOWN, text(screen, R.id.status_button));
		assertEquals(R.drawable.reddot, icon(screen));
		tap(screen);
		assertEquals(UP, text(screen, R.id.status_button));
		assertEquals(R.drawable.greendot, icon(screen));
		assertTrue(device.isLinkUp());
		// A new screen's first tap is again a status query; reading UP there shows the link
		// outlived the screen that made it.
		ConnectionActivity again = tap(connectionScreen(ConnectionActivity.CONTROL_MODE));
		assertEquals(UP, text(again, R.id.status_button));
		tap(again);
		assertEquals(DOWN, text(again, R.id.status_button));
		assertFalse(device.isLinkUp());
		// Returned so callers can inspect the second screen's log.
		return again;
	}

	@Test
	public void hayesModem() throws Exception {
		controlCycle(1);
		// The server records the number that replaced %s in the ATD step.
		assertEquals("0088160000500", device.getPhoneNumber());
	}

	@Test
	public void chatSendsPercentAsWrittenAndTheDialNumberForPercentS() throws Exception {
		// "%C0" must be sent unchanged; only "%s" is replaced by the dial number.
		useRouter("devpw", "AT%C0 OK ATD%s CONNECT", "");
		select(1);
		ConnectionActivity screen = tap(tap(connectionScreen(ConnectionActivity.CONTROL_MODE)));
		assertEquals(UP, text(screen, R.id.status_button));
		assertTrue(text(screen, R.id.log_text).contains("device <-- AT%C0"));
		assertEquals("0088160000500", device.getPhoneNumber());
	}

	@Test
	public void wxaRouterKeepsItsPasswordOffTheScreen() throws Exception {
		String log = text(controlCycle(2), R.id.log_text);
		// Passing the log as the message shows it on failure; the password must appear only
		// masked.
		assertTrue(log, log.contains("device <-- login ****") && !log.contains("devpw"));
	}

	@Test
	public void maxwellRouterSetsItsFirewallOnce() throws Exception {
		controlCycle(3);
		// A further connect on a fresh screen after the cycle; the server still counts one
		// firewall setting because the flag stays set.
		tap(tap(connectionScreen(ConnectionActivity.CONTROL_MODE)));
		assertTrue(device.isLinkUp());
		assertEquals(1, device.getFirewallSettings());
		assertTrue(XGateApplication.firewallIsSet);
	}

	@Test
	public void maxwellSetsTheOverriddenDialNumber() throws Exception {
		// The override sits in the Maxwell section only, and the number still reaches the server.
		useRouter("devpw", "AT OK ATD%s CONNECT", "dialnumberoverride=true\n");
		select(3);
		tap(tap(connectionScreen(ConnectionActivity.CONTROL_MODE)));
		assertEquals("0088160000500", device.getPhoneNumber());
	}

	@Test
	public void ccpRouterIsOneSharedInstance() throws Exception {
		controlCycle(4);
		NetworkManager first = new NetworkManager();
		NetworkManager second = new NetworkManager();
		IpDialCCP dialer = IpDialCCP.getIpDialCCPSingleton(first, Config.ROUTERS.get(4));
		// Two managers get the same dialer, and the later call leaves the second manager bound to
		// it.
		assertSame(dialer, IpDialCCP.getIpDialCCPSingleton(second, Config.ROUTERS.get(4)));
		assertSame(second, dialer.manager);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void screenOpenedInLandscapeStaysLandscapeWhenTurned() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class).putExtra("MODE", ConnectionActivity.CONTROL_MODE);
		ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		// Turning to portrait must not change the orientation the screen requested when it opened
		// in landscape.
		controller.configurationChange(turned);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
	}

	@Test
	public void phoneNetworkIsUpWhileOnline() throws Exception {
		// The phone network router has no device behind it; its state follows the connectivity
		// Robolectric reports.
		select(0);
		ConnectionActivity screen = tap(connectionScreen(ConnectionActivity.CONTROL_MODE));
		assertEquals(UP, text(screen, R.id.status_button));
		tap(screen);
		assertEquals(DOWN, text(screen, R.id.status_button));
		assertTrue(text(screen, R.id.log_text).contains("disconnected"));
	}

	private void assertCouldNotConnect(int routerIndex) throws Exception {
		select(routerIndex);
		ConnectionActivity screen = connectionScreen(ConnectionActivity.CONTROL_MODE);
		tap(screen);
		// The first tap cannot reach or log on to the device, so the screen shows the no-control
		// icon instead of a dot.
		assertEquals(R.drawable.nocontrol, icon(screen));
		tap(screen);
		assertTrue(text(screen, R.id.log_text).contains("Sorry, could not connect to network"));
		assertEquals(R.drawable.nocontrol, icon(screen));
		assertFalse(device.isLinkUp());
	}

	@Test
	public void wrongDevicePasswordCannotConnect() throws Exception {
		// The wrong password applies to both WXA and Maxwell, which share the one server.
		useRouter("wrong", "AT OK ATD%s CONNECT", "");
		assertCouldNotConnect(2);
		assertCouldNotConnect(3);
	}

	@Test
	public void unexpectedChatReplyCannotConnect() throws Exception {
		// After AT the chat expects READY but the server answers OK, so it stops before ATD and
		// logs the reply it got.
		useRouter("devpw", "AT READY ATD%s CONNECT", "");
		select(1);
		ConnectionActivity screen = tap(tap(connectionScreen(ConnectionActivity.CONTROL_MODE)));
		assertTrue(text(screen, R.id.log_text).contains("unexpected reply from the device: OK"));
		assertEquals(R.drawable.nocontrol, icon(screen));
		assertFalse(device.isLinkUp());
	}

	@Test
	public void switchedOffDeviceCannotConnect() throws Exception {
		// With the server stopped no port answers; tearDown stops it a second time.
		device.stop();
		assertCouldNotConnect(4);
	}
}
