/*
 * Mutable holder for a coordinate pair and its address text. The coordinates default to 0 and the
 * address to null until set.
 */
package com.melnoro.taojie.struts;

/**
 * A location fix with its address.
 */
public class TLocationInfo {

	private double latitude;
	private double longitude;
	private String addr;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
}
