// Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): coordinates, address and place name
// filled by the LocationClient stand-in from Android's LocationManager and Geocoder.
package com.baidu.location;

public class BDLocation {
	private double mLatitude;
	private double mLongitude;
	private String mAddrStr;
	private String mPoi;

	BDLocation(double latitude, double longitude, String addrStr, String poi) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAddrStr = addrStr;
		mPoi = poi;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** null when the geocoder found no address */
	public String getAddrStr() {
		return mAddrStr;
	}

	public boolean hasPoi() {
		return mPoi != null;
	}

	public String getPoi() {
		return mPoi;
	}
}
