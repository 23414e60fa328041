package com.ixdetia.africanmusic.shared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/* Round pictures for the image views */
public class RoundedImageView {

	/**
	 * Returns a radius x radius picture: the centre square of bmp, scaled to that size and cut
	 * to the circle that fills it. The corners are transparent.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
		int side = Math.min(bmp.getWidth(), bmp.getHeight());
		int left = (bmp.getWidth() - side) / 2;
		int top = (bmp.getHeight() - side) / 2;
		Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawCircle(radius / 2f, radius / 2f, radius / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, new Rect(left, top, left + side, top + side), new Rect(0, 0, radius, radius), paint);
		return output;
	}
}
