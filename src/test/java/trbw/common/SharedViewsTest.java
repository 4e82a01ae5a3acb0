/*
 * Draws DrawPlacePoints onto a canvas that records where each label and the blue direction line
 * land, then checks north-up, east-right placement, that every label stays inside the view, and
 * the direction line. It also fills in and confirms SightPanel's dialog, then checks the distance
 * written back into an EditText. Robolectric supplies the activity, the resources and the dialog
 * lookup.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import tools.SightPanel;
import trbw.note_2b14.R;

@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest {

	/** Remembers where each text is drawn and the blue (direction) line. */
	static class RecordingCanvas extends Canvas {
		/**
		 * Keyed by label text, so a second label with the same text would overwrite the first
		 * position.
		 */
		final Map<String, float[]> texts = new HashMap<>();
		float[] direction;

		RecordingCanvas() {
			super(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.put(text, new float[]{x, y});
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			// Only a paint of exactly alpha 220 pure blue counts as the direction line; other
			// lines are ignored, and a later matching line replaces an earlier one.
			if (paint.getColor() == Color.argb(220, 0, 0, 255))
				direction = new float[]{startX, startY, stopX, stopY};
		}
	}

	@Test
	public void schemeIsNorthUpEastRightInsideTheViewWithTheFpDirection() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String fp = activity.getString(R.string.FP_1);
		// The view is never attached to a window, so it is laid out by hand to the same 400 x 600
		// as the recording bitmap.
		DrawPlacePoints view = new DrawPlacePoints(activity, null);
		view.layout(0, 0, 400, 600);
		view.activity = activity;
		view.divisions = 64;
		view.fpDirection = 16;                 // a quarter circle: east
		view.maxRange = 3922;
		view.minRange = 3107;
		view.declination = 4;
		// Target 12 lies 2 km north and 1 km east of the FP; 13 has no X and is not drawn.
		view.pointXs = new ArrayList<>(Arrays.asList("5002000", ""));
		view.pointYs = new ArrayList<>(Arrays.asList("301000", "301500"));
		view.pointCodes = new ArrayList<>(Arrays.asList("12", "13"));
		// The KNP lies 500 m north and 1 km west of the FP.
		view.refXs = new ArrayList<>(Arrays.asList("5000000", "5000500"));
		view.refYs = new ArrayList<>(Arrays.asList("300000", "299000"));
		// The FP is named by its resource label, so the first reference coordinates are the FP's
		// own position.
		view.refNames = new ArrayList<>(Arrays.asList(fp, "KNP1"));

		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);

		float[] fpAt = canvas.texts.get(fp), target = canvas.texts.get("12"), knp = canvas.texts.get("KNP1");
		// A point with an empty X is skipped, so its code never reaches drawText.
		assertFalse(canvas.texts.containsKey("13"));
		// North up means screen y falls as X grows, and east right means screen x grows with Y;
		// the target, north-east of the FP, must sit to its right and higher.
		assertTrue(target[0] > fpAt[0] && target[1] < fpAt[1]);
		assertTrue(knp[0] < fpAt[0] && knp[1] < fpAt[1]);
		for (float[] p : canvas.texts.values())
			assertTrue(p[0] >= 0 && p[0] <= 400 && p[1] >= 0 && p[1] <= 600);
		// The direction line leaves the FP eastwards, level.
		assertTrue(canvas.direction[2] - canvas.direction[0] > 100);
		// 16 of 64 divisions is exactly east, so the line's start and end y must agree within half
		// a pixel.
		assertEquals(canvas.direction[1], canvas.direction[3], 0.5);
	}

	@Test
	public void sightWritesTheDistanceFromSizeAndAngle() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText distance = new EditText(activity);
		// 2 m seen under 0-02 of a 6000 circle: 2 / (2 * 2pi / 6000) = 954.9 m.
		assertEquals("955", sight(activity, distance, "2", "2"));
		// A zero angle gives no distance: the field keeps its value.
		assertEquals("955", sight(activity, distance, "2", "0"));
	}

	private static String sight(Activity activity, EditText distance, String size, String angle) {
		new SightPanel(activity, 720, 1280, distance, 60).show();
		// getLatestAlertDialog returns the dialog that show() has just opened, so it must be read
		// after show().
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Rows are found by position: the second child of each row is its EditText, with size in
		// the first row and angle in the second.
		LinearLayout rows = (LinearLayout) shadowOf(dialog).getView();
		((EditText) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).setText(size);
		((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText(angle);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the click posted before the field is read.
		ShadowLooper.idleMainLooper();
		return distance.getText().toString();
	}
}
