// Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption).
package com.baidu.location;

public class LocationClientOption {
	private int mScanSpan;

	/** The stand-in reads the host's enabled providers as they are: GPS, coordinate type and POI options change nothing. */
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setPoiNumber(int poiNumber) {
	}

	public void setPoiDistance(float poiDistance) {
	}

	/** Above 1000 ms the started client locates again every scanSpan ms; otherwise once per requestLocation(). */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	int getScanSpan() {
		return mScanSpan;
	}
}
