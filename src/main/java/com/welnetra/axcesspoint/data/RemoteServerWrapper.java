/*
 * Holds a list of RemoteServer objects as one object; the list starts empty, and the getter
 * returns the stored list itself, not a copy.
 */
package com.welnetra.axcesspoint.data;

import java.util.ArrayList;

public class RemoteServerWrapper {
	private ArrayList<RemoteServer> remoteServers;

	public RemoteServerWrapper() {
		remoteServers = new ArrayList<RemoteServer>();
	}

	public ArrayList<RemoteServer> getRemoteServers() {
		return remoteServers;
	}

	public void setRemoteServers(ArrayList<RemoteServer> remoteServers) {
		this.remoteServers = remoteServers;
	}
}
