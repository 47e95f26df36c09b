/*
 * Static helpers for bitmaps. Loading from a content uri yields null on any failure, and the byte
 * helpers pass that null through. Scaling keeps the aspect ratio and never goes below 1 pixel.
 * Cropping and circle masking both work on the middle square of the bitmap.
 */
package com.dalviza.avalable.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

public class ImageUtils {

	private static final String TAG = "ImageUtils";

	/**
	 * Decodes the picture at the uri. Null when it can't be read or decoded.
	 */
	public static Bitmap getBitmap(Context context, Uri uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				// decodeStream returns null for data it cannot decode, and that null is returned
				// as is.
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closed in finally, so the stream is released even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			// Any exception, including one from opening the uri, is logged and turned into null.
			Log.e(TAG, e);
			return null;
		}
	}

	/**
	 * Same as getBitmap: null when the file can't be read or decoded.
	 */
	public static Bitmap fileToBitmap(Context context, Uri uri) {
		return getBitmap(context, uri);
	}

	/**
	 * Compressed bytes of the bitmap, null for a null bitmap.
	 */
	public static byte[] getByte(Bitmap bitmap, Bitmap.CompressFormat format) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 applies to lossy formats; PNG ignores the quality value.
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	public static byte[] getByte(Context context, Uri uri, Bitmap.CompressFormat format) {
		return getByte(getBitmap(context, uri), format);
	}

	/**
	 * Scaled to the given width, the height in proportion.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, float width) {
		// Example: a 400x300 bitmap at width 200 gives round(300*200/400) = 150. The max(1, …)
		// keeps a very wide image from reaching height 0.
		int height = Math.max(1, Math.round(bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width)), height, true);
	}

	public static Bitmap scaleWidthImage(Bitmap bitmap, int width) {
		return scaleImage(bitmap, width);
	}

	/**
	 * Scaled to the given height, the width in proportion.
	 */
	public static Bitmap scaleHeightImage(Bitmap bitmap, int height) {
		// Example: a 400x300 bitmap at height 150 gives round(400*150/300) = 200.
		int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The middle square of the bitmap.
	 */
	public static Bitmap centerCrop(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Example: 400x300 gives size 300 at offset (50, 0).
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
	}

	/**
	 * The middle square of the bitmap cut to a circle, transparent outside it.
	 */
	public static Bitmap toCircle(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque circle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels only
		// where the circle is.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The longer side gets a negative offset so the bitmap is centred. For example, 400x300
		// gives size 300 and x = -50.
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return out;
	}
}
