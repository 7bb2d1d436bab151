/*
 * Holds one saved location's name, coordinates and three integer fields; WeatherDatabase builds
 * these from rows and writes them back, attaching the row key afterwards with setId.
 */
package com.welnetra.axcesspoint.ui.weather;

/**
 * One saved weather location, a row of the locations table.
 */
public class LocationsRec {
	/**
	 * Stays -1 until setId gives it the row key; editLocation matches rows on this value.
	 */
	private int id = -1;
	private String name;
	private double lat;
	private double lon;
	private int active;
	private int type;
	private int timestamp;

	public LocationsRec(String name, double lat, double lon, int active, int type, int timestamp) {
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.active = active;
		this.type = type;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public int getActive() {
		return active;
	}

	public int getType() {
		return type;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
