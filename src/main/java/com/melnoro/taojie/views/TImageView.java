/*
 * Keeps its own display matrix and pushes it to the view after every change, so getScale always
 * reads the scale last applied. Zoom calls post-multiply a relative factor onto that matrix, and
 * center maps the image's stored size through it to pull the image back into view. setImageSize
 * must be given the real image size first, because center uses those numbers and not the
 * drawable's.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that is zoomed and moved through its image matrix. Scale 1 shows the image at its
 * own pixel size.
 */
public class TImageView extends ImageView {
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch buffer reused by getScale so that reading the scale allocates nothing.
	 */
	private final float[] mMatrixValues = new float[9];
	private int mImageWidth, mImageHeight;

	public TImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public TImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Parameters run height first, then width.
	 */
	public void setImageSize(int height, int width) {
		mImageHeight = height;
		mImageWidth = width;
	}

	public float getScale() {
		mDisplayMatrix.getValues(mMatrixValues);
		// Reads only the X scale; every zoom here scales both axes by the same factor, so Y
		// matches.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/** Scales to scale about (centerX, centerY); with recenter the image is then centred again. */
	public void zoomTo(float scale, float centerX, float centerY, boolean recenter) {
		// Ratio of target to current scale: at scale 2, a target of 3 posts a factor of 1.5.
		float deltaScale = scale / getScale();
		// Scaling about (centerX, centerY) keeps that point fixed on screen.
		mDisplayMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(mDisplayMatrix);
		if (recenter)
			center(true, true);
	}

	/** Multiplies the current scale by rate, about the view's centre. */
	public void zoomIn(float rate) {
		zoomTo(getScale() * rate, getWidth() / 2f, getHeight() / 2f, false);
	}

	/** Resets to scale 1 with the bitmap centred in a width x height container. */
	public void centerInContainer(int width, int height, Bitmap bitmap) {
		mDisplayMatrix.reset();
		// At scale 1, a 600 px wide bitmap in a 400 px container shifts by -100, so it overhangs
		// evenly on both sides.
		mDisplayMatrix.postTranslate((width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f);
		setImageMatrix(mDisplayMatrix);
	}

	/**
	 * On each axis asked for, an image smaller than the view is centred and a larger one is moved
	 * so no empty border shows.
	 */
	public void center(boolean horizontal, boolean vertical) {
		// Uses the stored image size, not the bitmap's, mapped to its current place on screen.
		RectF rect = new RectF(0, 0, mImageWidth, mImageHeight);
		mDisplayMatrix.mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (vertical)
			deltaY = centerDelta(rect.top, rect.bottom, getHeight());
		if (horizontal)
			deltaX = centerDelta(rect.left, rect.right, getWidth());
		mDisplayMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(mDisplayMatrix);
	}

	private float centerDelta(float start, float end, int viewSize) {
		// Smaller than the view: the gap is shared, e.g. a 200 px image starting at 10 in a 400 px
		// view moves by (400 - 200) / 2 - 10 = 90.
		if (end - start < viewSize)
			return (viewSize - (end - start)) / 2 - start;
		// Larger than the view: a gap before the start is closed by moving the start back to 0,
		// and a gap after the end by moving the end to the view's edge.
		if (start > 0)
			return -start;
		if (end < viewSize)
			return viewSize - end;
		return 0;
	}
}
