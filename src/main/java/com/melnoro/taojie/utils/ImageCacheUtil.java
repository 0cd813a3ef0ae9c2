/*
 * Static helpers for the app's picture files. The folders under the external storage root are
 * created when the class loads, and again whenever a getter or saveFile asks for them. Decoding
 * goes through AQuery's BitmapAjaxCallback.getResizedImage, with content URIs read into bytes
 * first. autoFixOrientation then applies the EXIF rotation, cornerBitmap rounds the corners, and
 * saveFile writes a JPEG. Failures are printed and returned as null.
 */
package com.melnoro.taojie.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.melnoro.taojie.framework.TApplication;

/**
 * Image folders on the external storage, and bitmap decoding, rotating, rounding and saving.
 */
public class ImageCacheUtil {

	/**
	 * The root is read once, when the class loads, so every folder below it is fixed for the life
	 * of the process.
	 */
	private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/taojie/";
	public static final String AUTH_DIR = makeDir(ROOT_DIR + "auth/");
	public static final String PUBLISH_DIR = makeDir(ROOT_DIR + "publish/");
	public static final String FAVOR_PHOTO_DIR = makeDir(ROOT_DIR + "favor/");
	private static final String CACHE_DIR = makeDir(ROOT_DIR + "cache/");

	private static String makeDir(String path) {
		// The result of mkdirs is ignored; the path is returned even when the folder cannot be
		// made.
		new File(path).mkdirs();
		return path;
	}

	public static File getCacheFile() {
		// Calls makeDir again so a folder deleted after class load is created anew.
		return new File(makeDir(CACHE_DIR));
	}

	public static File getPublishFile() {
		return new File(makeDir(PUBLISH_DIR));
	}

	/**
	 * Decodes from uri when it is non-null, else from path, down-sampled like AQuery's
	 * getResizedImage.
	 */
	public static Bitmap getResizedImage(String path, byte[] data, Uri uri, int targetWidth, boolean width, int round) {
		if (uri != null) {
			try {
				// Reads the whole stream into memory. path is cleared so getResizedImage decodes
				// these bytes instead.
				data = AQUtility.toBytes(TApplication.getContext().getContentResolver().openInputStream(uri));
				path = null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// Without a uri, the given path or data is decoded as it is; targetWidth, width and round
		// pass straight to AQuery.
		return BitmapAjaxCallback.getResizedImage(path, data, targetWidth, width, round);
	}

	public static Bitmap compressBitmapByOptions(Context context, Uri uri) {
		try {
			byte[] data = AQUtility.toBytes(context.getContentResolver().openInputStream(uri));
			// Uses a fixed target of 600 and no corner rounding; any failure to open or decode the
			// URI gives null.
			return BitmapAjaxCallback.getResizedImage(null, data, 600, false, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rotates bitmap by the EXIF orientation of path (or of uri when path is null) and puts the
	 * result into imageView when that is non-null.
	 */
	public static Bitmap autoFixOrientation(Bitmap bitmap, ImageView imageView, Uri uri, String path) {
		if (bitmap == null)
			return null;
		// Stays 0 when no EXIF data can be read, so the bitmap comes back unrotated.
		int degree = 0;
		InputStream in = null;
		try {
			ExifInterface exif;
			// path wins when both path and uri are given.
			if (path != null) {
				exif = new ExifInterface(path);
			} else if (uri != null) {
				in = TApplication.getContext().getContentResolver().openInputStream(uri);
				exif = new ExifInterface(in);
			} else {
				exif = null;
			}
			if (exif != null) {
				// Flipped and transposed orientations match no case and leave degree at 0.
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream opened for a uri, even when reading the tags failed.
			AQUtility.close(in);
		}
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			// Builds a new bitmap, so a 400x300 image rotated by 90 comes out 300x400. The source
			// bitmap is left as it was.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		if (imageView != null)
			imageView.setImageBitmap(bitmap);
		return bitmap;
	}

	public static Bitmap cornerBitmap(Bitmap bitmap, int px) {
		if (bitmap == null)
			return null;
		// ARGB_8888 lets the area outside the rounded rectangle stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Paints a filled rounded rectangle with corner radius px as the mask.
		canvas.drawRoundRect(new RectF(rect), px, px, paint);
		// SRC_IN keeps the bitmap's pixels only where the mask was painted, which cuts off the
		// corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static String getPathByUri(Context context, Uri uri) {
		// A file URI already holds the path. Other schemes are looked up in MediaStore's DATA
		// column, which gives null when there is no cursor or no row.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}

	/**
	 * Saves bitmap as JPEG to dir + name (full quality on Wi-Fi) and returns the file path, or
	 * null when it cannot be written.
	 */
	public static String saveFile(Bitmap bitmap, String dir, String name, boolean isWifi) {
		// The folder is made first so the output stream can be opened in it.
		File file = new File(makeDir(dir), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, isWifi ? 100 : 75, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return file.getPath();
	}
}
