package com.welnetra.axcesspoint.network;

import com.welnetra.axcesspoint.data.XGateRouter;

import java.io.IOException;

/**
 * A CCP device, one instance for the whole app, handed the latest manager and router; status from
 * "status".
 */
public class IpDialCCP extends IpDialBase {
	private static IpDialCCP singleton = null;

	private IpDialCCP(NetworkManager manager, XGateRouter router) {
		super(manager, router);
	}

	/**
	 * This always returns the same instance, rebound to the latest manager and router. An open
	 * socket carries over between callers.
	 */
	public static synchronized IpDialCCP getIpDialCCPSingleton(NetworkManager manager, XGateRouter router) {
		if (singleton == null)
			singleton = new IpDialCCP(manager, router);
		singleton.manager = manager;
		singleton.router = router;
		return singleton;
	}

	/** Closes the socket only; the link stays as it is. */
	public void disconnect() {
		close();
	}

	@Override
	protected String statusCommand() {
		return "status";
	}

	@Override
	protected boolean parseStatus(String reply) throws IOException {
		// The reply format is the same as WXA's, but no login is sent first.
		return IpDialWxa.parseStatusReply(reply);
	}
}
