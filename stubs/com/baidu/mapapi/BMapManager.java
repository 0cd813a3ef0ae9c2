// Plain stand-in for the Baidu map SDK's manager (com.baidu.mapapi.BMapManager); the map renderer is not rebuilt.
package com.baidu.mapapi;

public class BMapManager {
}
