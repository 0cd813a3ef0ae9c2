/*
 * Holds compile-time app constants: a debug switch that is off, the distribution channel name and
 * two service app-key strings.
 */
package com.melnoro.taojie.utils;

public class Config {

	/**
	 * 是否打开debug模式： true代表打开 false代表关闭。
	 */
	public static final boolean isDebug = false;

	public static final String BAIDU_LOC_APPKEY = "YOUR_BAIDU_LOC_APPKEY";
	public static final String appChannel = "tencent";
	public static final String BAIDU_STA_APPKEY = "YOUR_BAIDU_STA_APPKEY";
}
