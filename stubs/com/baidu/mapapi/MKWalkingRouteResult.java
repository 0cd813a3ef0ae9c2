// Plain stand-in for the Baidu map SDK's walking route result (com.baidu.mapapi.MKWalkingRouteResult).
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
