/*
 * A clickable text span that draws its text in a fixed RGB colour with no underline, optionally at
 * a given pixel size (0 keeps the paint's size), and hands clicks to a supplied listener.
 */
package com.melnoro.taojie.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 带点击事件的ClickableSpan类
 */
public class ColorIntentSpan extends ClickableSpan {

	private final View.OnClickListener listener;

	public ColorIntentSpan(View.OnClickListener listener, int r, int b, int g) {
		this.listener = listener;
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public ColorIntentSpan(View.OnClickListener listener, int r, int b, int g,
			float textSize) {
		this.listener = listener;
		this.r = r;
		this.g = g;
		this.b = b;
		this.textSize = textSize;
	}

	private int r = 0;
	private int b = 0;
	private int g = 0;
	private float textSize = 0;

	@Override
	public void updateDrawState(TextPaint tp) {
		super.updateDrawState(tp);
		tp.setUnderlineText(false);
		// The fields go to Color.rgb in the order r, b, g, so the value named b fills the green
		// channel and g fills the blue.
		tp.setColor(Color.rgb(r, b, g));
		if (textSize != 0)
			tp.setTextSize(textSize);
	}

	@Override
	public void onClick(View widget) {
		listener.onClick(widget);
	}
}
