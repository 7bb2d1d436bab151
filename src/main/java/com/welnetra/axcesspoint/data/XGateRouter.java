/*
 * Serializable record of one router's dial and connection settings, credentials, firewall setting
 * and type, with a getter and setter for each. A router can carry a second XGateRouter in
 * modifiedSettings, plus an editable flag. clone copies every other field into a new object, so
 * copies start uneditable with no modified settings. toString prints all fields, including the
 * nested settings.
 */
package com.welnetra.axcesspoint.data;

import java.io.Serializable;

public class XGateRouter implements Serializable {
	private String ipproto = null;
	private String dialno = null;
	private String ipdialchat = null;
	private String ipdischat = null;
	private String ipdialno = null;
	/**
	 * The int fields default to 0 and the String fields to null until set.
	 */
	private int ipdialport = 0;
	private int ipconto = 0;
	private int ipxferto = 0;
	private int ipbufsz = 0;
	private boolean override = false;
	private boolean network = false;
	private String username = null;
	private String password = null;
	private int index = 0;
	private String name = null;
	private String devicePassword = null;
	/**
	 * Defaults to 2 rather than 0; clone carries the value over.
	 */
	private int firewallSetting = 2;
	/**
	 * Another XGateRouter, serialized along with this one and printed in toString; clone does not
	 * copy it.
	 */
	private XGateRouter modifiedSettings = null;
	/**
	 * False on new objects and on every clone, because clone skips this field.
	 */
	private boolean editable = false;
	private boolean dialNumberOverride = false;
	
	private int routerType = 0;
	
	public int getRouterType() {
		return routerType;
	}

	public void setRouterType(int routerType) {
		this.routerType = routerType;
	}
	
	public boolean isDialNumberOverride() {
		return dialNumberOverride;
	}

	public void setDialNumberOverride(boolean dialNumberOverride) {
		this.dialNumberOverride = dialNumberOverride;
	}

	
	@Override
	public XGateRouter clone() {
		// The copy starts from the no-argument state, so any field not listed below keeps its
		// initializer value; this is how editable and modifiedSettings end up reset.
		XGateRouter copy = new XGateRouter();
		
		// Every copied field is a String, int or boolean, so sharing the immutable String
		// references gives an independent copy; a field added to the class must also be added
		// here.
		copy.dialno = dialno;
		copy.ipproto = ipproto;
		copy.ipdialchat = ipdialchat;
		copy.ipdischat = ipdischat;
		copy.ipdialno = ipdialno;
		copy.ipdialport = ipdialport;
		copy.ipconto = ipconto;
		copy.ipxferto = ipxferto;
		copy.ipbufsz = ipbufsz;
		copy.override = override;
		copy.network = network;
		copy.username = username;
		copy.password = password;
		copy.index = index;
		copy.name = name;
		copy.devicePassword = devicePassword;
		copy.firewallSetting = firewallSetting;
		copy.routerType = routerType;
		copy.dialNumberOverride = dialNumberOverride;
		
		return copy;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public XGateRouter getModifiedSettings() {
		return modifiedSettings;
	}

	/**
	 * No copy is made; the given object is stored as is, so later changes to it show through.
	 */
	public void setModifiedSettings(XGateRouter modifiedSettings) {
		this.modifiedSettings = modifiedSettings;
	}

	public int getFirewallSetting() {
		return firewallSetting;
	}

	/**
	 * Any int is accepted; nothing here checks the value.
	 */
	public void setFirewallSetting(int firewallSetting) {
		this.firewallSetting = firewallSetting;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getDialno() {
		return dialno;
	}

	public void setDialno(String dialno) {
		this.dialno = dialno;
	}

	public int getIpbufsz() {
		return ipbufsz;
	}

	public void setIpbufsz(int ipbufsz) {
		this.ipbufsz = ipbufsz;
	}

	public int getIpconto() {
		return ipconto;
	}

	public void setIpconto(int ipconto) {
		this.ipconto = ipconto;
	}

	public String getIpdialchat() {
		return ipdialchat;
	}

	public void setIpdialchat(String ipdialchat) {
		this.ipdialchat = ipdialchat;
	}

	public String getIpdialno() {
		return ipdialno;
	}

	public void setIpdialno(String ipdialno) {
		this.ipdialno = ipdialno;
	}

	public int getIpdialport() {
		return ipdialport;
	}

	public void setIpdialport(int ipdialport) {
		this.ipdialport = ipdialport;
	}

	public String getIpdischat() {
		return ipdischat;
	}

	public void setIpdischat(String ipdischat) {
		this.ipdischat = ipdischat;
	}

	public String getIpproto() {
		return ipproto;
	}

	public void setIpproto(String ipproto) {
		this.ipproto = ipproto;
	}

	public int getIpxferto() {
		return ipxferto;
	}

	public void setIpxferto(int ipxferto) {
		this.ipxferto = ipxferto;
	}

	public boolean isNetwork() {
		return network;
	}

	public void setNetwork(boolean network) {
		this.network = network;
	}

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		// modifiedSettings is appended through its own toString, so a nested router prints in full
		// inside this one.
		return "XGateRouter{" +
				"ipproto='" + ipproto + '\'' +
				", dialno='" + dialno + '\'' +
				", ipdialchat='" + ipdialchat + '\'' +
				", ipdischat='" + ipdischat + '\'' +
				", ipdialno='" + ipdialno + '\'' +
				", ipdialport=" + ipdialport +
				", ipconto=" + ipconto +
				", ipxferto=" + ipxferto +
				", ipbufsz=" + ipbufsz +
				", override=" + override +
				", network=" + network +
				", username='" + username + '\'' +
				", password='" + password + '\'' +
				", index=" + index +
				", name='" + name + '\'' +
				", devicePassword='" + devicePassword + '\'' +
				", firewallSetting=" + firewallSetting +
				", modifiedSettings=" + modifiedSettings +
				", editable=" + editable +
				", dialNumberOverride=" + dialNumberOverride +
				", routerType=" + routerType +
				'}';
	}


}
