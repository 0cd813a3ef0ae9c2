// Plain stand-in for the Baidu map SDK's address search result (com.baidu.mapapi.MKAddrInfo).
package com.baidu.mapapi;

public class MKAddrInfo {
}
