/*
 * Serializable description of one remote mail server: account type, identifier, credentials, host,
 * port, SSL flag and an enabled switch. Identity rests on server_id alone, which both equals and
 * hashCode use.
 */
package com.welnetra.axcesspoint.data;

import java.io.Serializable;
import java.util.UUID;

public class RemoteServer implements Serializable {

	public RemoteServer() {

	}

	/**
	 * The flag's value is ignored; any call creates a new random UUID identifier, while the
	 * no-argument constructor leaves server_id null.
	 */
	public RemoteServer(boolean isnew) {
		server_id = UUID.randomUUID().toString();
	}
	


	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		RemoteServer that = (RemoteServer) o;

		// Two servers whose server_id is null count as equal, so objects from the no-argument
		// constructor collide in sets and maps until an id is set.
		if (server_id != null ? !server_id.equals(that.server_id) : that.server_id != null)
			return false;

		return true;
	}

	/**
	 * Agrees with equals: a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return server_id != null ? server_id.hashCode() : 0;
	}

	private int account_type = 0;

	public int getAccount_type() {
		return account_type;
	}

	public void setAccount_type(int account_type) {
		this.account_type = account_type;
	}

	private String server_id = null;

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private String username = null;

	private String password = null;

	private String host = null;
	/**
	 * Defaults to 110 with ssl off; callers set other ports explicitly.
	 */
	private int port = 110;
	private boolean ssl = false;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		return "RemoteServer{" + "account_type=" + account_type + ", server_id='" + server_id + '\'' + ", username='" + username + '\'' + ", password='" + password + '\''
				+ ", host='" + host + '\'' + ", port=" + port + ", ssl=" + ssl + ", enabled=" + enabled + '}';
	}
	

}
