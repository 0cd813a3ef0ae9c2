/*
 * Colours the whole text of a SpannableString. Parameters arrive as r, b, g but Color.rgb receives
 * r, g, b, so each value reaches its named channel.
 */
package com.melnoro.taojie.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SpannableUtils {
	/**
	 * 根据指定的内容，RGB值 生成带颜色的SpannableString
	 */
	public static SpannableString createColorString(String txt, int r, int b,
			int g) {
		SpannableString spanStr = new SpannableString(txt);
		spanStr.setSpan(new ForegroundColorSpan(Color.rgb(r, g, b)), 0,
				txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;

	}
}
