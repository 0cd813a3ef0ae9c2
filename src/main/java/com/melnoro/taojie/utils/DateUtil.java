/*
 * Turns API timestamps in seconds into display texts: relative ages for the last day, calendar
 * dates after that.
 */
package com.melnoro.taojie.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Display texts for the int epoch-second timestamps of the API.
 */
public class DateUtil {

	public static String getDisplayTime(int secs) {
		// Whole minutes since secs. For example, 7,500 seconds ago gives 125, and integer division
		// then shows "2小时前". A future time gives a negative diff and shows "刚刚".
		long diff = (System.currentTimeMillis() / 1000 - secs) / 60;
		if (diff < 1)
			return "刚刚";
		if (diff < 60)
			return diff + "分钟前";
		if (diff < 24 * 60)
			return diff / 60 + "小时前";
		// secs is widened to long before multiplying so the milliseconds do not overflow int.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(secs * 1000L));
	}

	/**
	 * The month of a timestamp in seconds, e.g. "2013年5月".
	 */
	public static String getMonthByMillis(int secs) {
		return new SimpleDateFormat("yyyy年M月").format(new Date(secs * 1000L));
	}
}
