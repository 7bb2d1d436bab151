package com.welnetra.axcesspoint.network;

import com.welnetra.axcesspoint.data.XGateRouter;

/**
 * A Hayes (AT command) modem: status from AT+CPAS, where 4 means a call is up.
 */
public class IpDialHayes extends IpDialBase {
	public IpDialHayes(NetworkManager manager, XGateRouter router) {
		super(manager, router);
	}

	@Override
	protected String statusCommand() {
		return "AT+CPAS";
	}

	@Override
	protected boolean parseStatus(String reply) {
		// Spaces are removed, so "+CPAS: 4" and "+CPAS:4" both match. Any other reply reads as
		// down.
		return reply.replace(" ", "").equals("+CPAS:4");
	}
}
