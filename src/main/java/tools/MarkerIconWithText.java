/*
 * Draws a numbered pin bitmap for the map. createBitmap() measures the text, sizes a rounded box
 * around it with a triangular tip below, fills both as one path in the chosen palette colour, and
 * centres the text in the box. All sizes are dp scaled by the screen density.
 */
package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import trbw.common.MainTrg;

/**
 * Map marker showing a point's number: a pin in colour colorIndex with the text in white, its tip
 * at the bottom centre.
 */
public class MarkerIconWithText {

	/** The colours the Targets screen's image spinner offers, in the same order. */
	private static final int[] COLORS = MainTrg.sectorColors;

	private final Context context;
	private final String text;
	private final int colorIndex;

	public MarkerIconWithText(Context context, String text, int colorIndex) {
		this.context = context;
		this.text = text;
		this.colorIndex = colorIndex;
	}

	/** The marker bitmap, or null when colorIndex names no colour (callers then use a plain marker). */
	public Bitmap createBitmap() {
		if (colorIndex < 0 || colorIndex >= COLORS.length)
			return null;
		float density = context.getResources().getDisplayMetrics().density;
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(24 * density);
		textPaint.setFakeBoldText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		float pad = 8 * density;
		float tip = 12 * density;
		// The box is at least as wide as it is tall, so a single digit still gets a square box.
		// For example, at density 2 a text 20 px wide and 34 px high gives a pad of 16, a 66 × 66
		// box, and a 66 × 90 bitmap with the 24 px tip.
		float boxWidth = Math.max(bounds.width(), bounds.height()) + 2 * pad;
		float boxHeight = bounds.height() + 2 * pad;
		Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(boxWidth), (int) Math.ceil(boxHeight + tip), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(COLORS[colorIndex]);
		// One path, so the translucent colour is laid once where the box and the tip meet.
		Path pin = new Path();
		pin.addRoundRect(new RectF(0, 0, boxWidth, boxHeight), pad, pad, Path.Direction.CW);
		// The triangle starts one pixel inside the box's bottom edge, so the two shapes overlap
		// and leave no seam under anti-aliasing.
		pin.moveTo(boxWidth / 2 - tip / 2, boxHeight - 1);
		pin.lineTo(boxWidth / 2 + tip / 2, boxHeight - 1);
		pin.lineTo(boxWidth / 2, boxHeight + tip);
		pin.close();
		canvas.drawPath(pin, fill);
		// bounds.top is negative (above the baseline), so pad - bounds.top puts the top of the
		// glyphs exactly pad below the top of the box.
		canvas.drawText(text, boxWidth / 2, pad - bounds.top, textPaint);
		return bitmap;
	}
}
