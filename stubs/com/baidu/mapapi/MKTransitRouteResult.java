// Plain stand-in for the Baidu map SDK's transit route result (com.baidu.mapapi.MKTransitRouteResult).
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
