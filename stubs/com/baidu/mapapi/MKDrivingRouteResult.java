// Plain stand-in for the Baidu map SDK's driving route result (com.baidu.mapapi.MKDrivingRouteResult).
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}
