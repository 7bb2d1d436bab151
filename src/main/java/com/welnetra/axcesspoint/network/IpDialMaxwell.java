/*
 * Drives a Maxwell router through a SOAP client instead of the base class's line socket. Each
 * public operation is overridden and calls the client with the router's user name and password.
 * Logon applies the firewall setting once per process, sets the dial number when it is overridden,
 * switches the Internet connection on, and polls until it is up before calling didConnect. Status,
 * hang-up and failures go to the same NetworkManager callbacks the socket devices use, and cancel
 * only sets a flag that the logon polling loop reads.
 */
package com.welnetra.axcesspoint.network;

import android.util.Log;

import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.data.XGateRouter;
import com.welnetra.axcesspoint.network.maxwell.sdk.Configuration;
import com.welnetra.axcesspoint.network.maxwell.sdk.MaxwellException;
import com.welnetra.axcesspoint.network.maxwell.sdk.MaxwellSoapClient;

/**
 * A Maxwell router, driven over SOAP at ipdialno:ipdialport. Its getStatus answers 1 while the
 * Internet connection is up; performTask answers response code 0 when it has done the task.
 */
public class IpDialMaxwell extends IpDialBase {
	private MaxwellSoapClient client;
	private volatile boolean cancelled = false;

	public IpDialMaxwell(NetworkManager manager, XGateRouter router) {
		super(manager, router);
		// The SOAP endpoint is stored in the static Configuration first, and the client is then
		// built from the URL read back from it.
		Configuration.setConfiguration("http://" + router.getIpdialno() + ":" + router.getIpdialport() + "/sdk");
		client = new MaxwellSoapClient(Configuration.getWsUrl());
	}

	@Override
	public void logon() {
		try {
			// The static application flag means the firewall is sent only on the first successful
			// pass in this process. A later logon skips it even for another router.
			if (!XGateApplication.firewallIsSet) {
				int setting = router.getFirewallSetting();
				// A setting of 2 makes both flags true, 1 makes only the second true, and 0 makes
				// both false.
				checkSettings(client.setFirewall(router.getUsername(), router.getPassword(), setting == 2, setting > 0, null));
				XGateApplication.firewallIsSet = true;
			}
			if (router.isDialNumberOverride())
				checkSettings(client.setPhone(router.getUsername(), router.getPassword(), router.getDialno()));
			if (client.toggleInternetConnection(router.getUsername(), router.getPassword(), true) != 0)
				throw new MaxwellException("the router refused to connect");
			// With ipconto 60, the loop below asks about once a second for up to about 60 seconds.
			long deadline = System.currentTimeMillis() + router.getIpconto() * 1000L;
			while (client.getStatus(router.getUsername(), router.getPassword()) != 1) {
				// The status is asked before cancel or the deadline are checked, so a link that is
				// already up succeeds even if cancel was called.
				if (cancelled || System.currentTimeMillis() > deadline)
					throw new MaxwellException("the connection did not come up");
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			fail(e);
			return;
		}
		manager.didConnect();
	}

	@Override
	public void getStatus() {
		boolean up;
		try {
			int status = client.getStatus(router.getUsername(), router.getPassword());
			if (status < 0)
				throw new MaxwellException("the router gave no status");
			// Any status other than 1, such as 0 or 2, is treated as down.
			up = status == 1;
		} catch (MaxwellException e) {
			fail(e);
			return;
		}
		manager.setStatus(up ? 2 : 0, up ? 2 : 0);
	}

	@Override
	public void doDisconnect() {
		try {
			if (client.toggleInternetConnection(router.getUsername(), router.getPassword(), false) != 0)
				throw new MaxwellException("the router refused to disconnect");
		} catch (MaxwellException e) {
			fail(e);
			return;
		}
		manager.notificationOfHangUp();
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Only positive entries count as refusals; zero and negative entries pass.
	 */
	private static void checkSettings(int[] errors) throws MaxwellException {
		for (int error : errors)
			if (error > 0)
				throw new MaxwellException("the router refused the setting: " + error);
	}

	/**
	 * Reports the failure the same way the socket devices do, with no socket to close.
	 */
	private void fail(Exception e) {
		Log.d("@@@", "MAXWELL FAILED -->" + e);
		manager.appendLog(e.getMessage() == null ? e.toString() : e.getMessage());
		manager.errorConnect();
	}

	@Override
	protected String statusCommand() {
		return null;
	}

	@Override
	protected boolean parseStatus(String reply) {
		return false;
	}
}
