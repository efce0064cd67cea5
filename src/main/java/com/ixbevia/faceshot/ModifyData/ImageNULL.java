/*
 * Lazily draws one 64 dp placeholder bitmap on the first request and returns that same instance
 * afterwards; synchronized so concurrent first calls draw it only once.
 */
package com.ixbevia.faceshot.ModifyData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The placeholder shown for a missing image file: a grey square with a cross. Shared, never recycled.
 */
public class ImageNULL {
	private static Bitmap imageNull;

	public static synchronized Bitmap getImageNull(Context context) {
		if (imageNull == null) {
			int size = Constants.GetPixelsDP(context, 64);
			imageNull = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(imageNull);
			canvas.drawColor(Color.LTGRAY);
			Paint paint = Constants.GetPaint();
			paint.setColor(Color.GRAY);
			// The stroke is a sixteenth of the side, at least 1 px, and the two lines join the
			// quarter points into a cross over the middle half.
			paint.setStrokeWidth(Math.max(1, size / 16f));
			canvas.drawLine(size / 4f, size / 4f, size * 3 / 4f, size * 3 / 4f, paint);
			canvas.drawLine(size * 3 / 4f, size / 4f, size / 4f, size * 3 / 4f, paint);
		}
		return imageNull;
	}
}
