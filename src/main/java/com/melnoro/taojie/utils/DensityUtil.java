/*
 * Converts between dp and pixels and reports screen size in both units, all from the display
 * metrics of the application returned by TApplication.getInstance(). getX_Screen builds a
 * height-by-width screen string from these values.
 */
package com.melnoro.taojie.utils;

import android.util.Log;

import com.melnoro.taojie.framework.TApplication;

public class DensityUtil {
	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public static int dip2px(float dpValue) {
		final float scale = TApplication.getInstance().getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 11 dp at density 1.5 gives
		// 16.5 + 0.5 = 17 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(float pxValue) {
		final float scale = TApplication.getInstance().getResources()
				.getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int getScreenWidthDip() {
		int px = TApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
		return px2dip(px);
	}

	public static int getScreenWidth() {
		return TApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 高度
	 */
	public static int getScreenHeight() {
		return TApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenHeightDip() {
		int px = TApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
		return px2dip(px);
	}
	public static boolean isEnableXScreen = false;
	public static String X_Screen;

	public static String getX_Screen() {
		// Height goes from px to dp and back again, so rounding can move it a few pixels away from
		// heightPixels.
		int height = dip2px(getScreenHeightDip());
		int width = getScreenWidth();
		String h = String.valueOf(height);
		String w = String.valueOf(width);
		// When the flag is off the result is always "320x480"; otherwise height comes first, e.g.
		// "1920x1080". The static field is overwritten either way.
		if (isEnableXScreen)
			X_Screen = h+"x"+w;
		else
			X_Screen = "320x480";
		Log.d("X_Screen", X_Screen);
		return X_Screen;
	}
}
