// Plain stand-in for Baidu mobile statistics (com.baidu.mobstat.StatService): records nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void setAppKey(String appKey) {
	}

	public static void setAppChannel(String channel) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
	}
}
