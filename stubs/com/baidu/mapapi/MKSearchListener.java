// Plain stand-in for the Baidu map SDK's search listener (com.baidu.mapapi.MKSearchListener).
package com.baidu.mapapi;

public interface MKSearchListener {
	public void onGetAddrResult(MKAddrInfo info, int error);

	public void onGetPoiResult(MKPoiResult result, int type, int error);

	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);

	public void onGetTransitRouteResult(MKTransitRouteResult result, int iError);

	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError);

	public void onGetBusDetailResult(MKBusLineResult result, int iError);
}
