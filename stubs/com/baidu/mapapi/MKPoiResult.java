// Plain stand-in for the Baidu map SDK's POI search result (com.baidu.mapapi.MKPoiResult).
package com.baidu.mapapi;

public class MKPoiResult {
}
