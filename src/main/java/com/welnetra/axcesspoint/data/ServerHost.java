package com.welnetra.axcesspoint.data;

/**
 * One gateway host from the [hosts] section of net.ini.
 */
public class ServerHost {
	private String server_name = null;
	private String server_ip = null;

	/**
	 * Neither value is checked here, so either may be null.
	 */
	public ServerHost(String server_name, String server_ip) {
		this.server_name = server_name;
		this.server_ip = server_ip;
	}

	public String getServer_ip() {
		return server_ip;
	}
}
