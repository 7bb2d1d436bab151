package com.welnetra.axcesspoint.network;

import com.welnetra.axcesspoint.data.XGateRouter;

import java.io.IOException;

/**
 * A WXA device: logs in with the device password on every connection, status from "status".
 */
public class IpDialWxa extends IpDialBase {
	public IpDialWxa(NetworkManager manager, XGateRouter router) {
		super(manager, router);
	}

	@Override
	protected void afterOpen() throws IOException {
		String reply = command("login " + router.getDevicePassword());
		if (!reply.startsWith("OK"))
			throw new IOException("the device refused the login: " + reply);
	}

	@Override
	protected String statusCommand() {
		return "status";
	}

	@Override
	protected boolean parseStatus(String reply) throws IOException {
		return parseStatusReply(reply);
	}

	/** "status 2" is up, "status 0" down. */
	static boolean parseStatusReply(String reply) throws IOException {
		// The reply needs exactly two fields. "status 2" is up and "status 1" is down, while
		// "status" alone or "ok 2" throws.
		String[] parts = reply.split("\\s+");
		if (parts.length != 2 || !parts[0].equals("status"))
			throw new IOException("unexpected reply from the device: " + reply);
		return parts[1].equals("2");
	}
}
