// Plain stand-in for the Baidu map SDK's bus line result (com.baidu.mapapi.MKBusLineResult).
package com.baidu.mapapi;

public class MKBusLineResult {
}
