/*
 * Builds every shape in grid metres first, fits their joint extent to the view, and only then
 * converts points to screen pixels while drawing. onDraw parses the host's text lists and finds
 * the FP among the reference points. It adds the FP's range arcs and direction tip to the extent,
 * then calls fit to set centerX, centerY and scale. Only after that do screenX, screenY, path and
 * drawRay run, and they all read those three fields. The front line is drawn under the arcs and
 * rays, and markers and labels go on top.
 */
package trbw.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import trbw.note_2b14.R;

/**
 * Scheme of the fire task in grid coordinates, north up and east right, scaled to fit the view:
 * the FP with its direction, sector edges and range arcs, the targets with their codes, the FP and
 * KNPs with their names, and the front line. The host sets the public fields, then calls
 * invalidate(). X and Y are grid metres held as text; entries that do not parse are skipped.
 * fpDirection is in big divisions (0..divisions-1, anything else means none). The sector is in
 * degrees either side of the direction, as on the maps. drawMode 0 takes the sector and ranges
 * from declination, maxRange and minRange; drawMode 1 from gridSize, angularUnit and gridY.
 */
public class DrawPlacePoints extends View {

	public Activity activity;
	public int colorScheme;
	public int fpDirection;
	public int divisions;
	public ArrayList<String> pointXs, pointYs, pointCodes;
	public ArrayList<String> refXs, refYs, refNames;
	public ArrayList<String> lineXs, lineYs;
	public int maxRange, minRange, declination;
	public int drawMode, angularUnit, gridY, gridSize;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set by fit on each draw; screenX and screenY give valid results only after fit has run.
	 */
	private double centerX, centerY, scale;

	public DrawPlacePoints(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (colorScheme == 0)
			canvas.drawColor(Color.argb(120, 180, 180, 120));
		int ink = colorScheme == 0 ? Color.BLUE : Color.BLACK;
		float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
		paint.setTextSize(textSize);

		// Each parsed point keeps its list index in slot 2, so labels still match their names when
		// some entries were skipped.
		ArrayList<double[]> points = gridPoints(pointXs, pointYs);
		ArrayList<double[]> refs = gridPoints(refXs, refYs);
		ArrayList<double[]> line = gridPoints(lineXs, lineYs);

		// The FP is the reference point named FP_1; the ranges and sector belong to it.
		double[] fp = null;
		// activity must be set whenever reference points exist, because it is read here to look up
		// the FP name.
		if (!refs.isEmpty()) {
			String fpName = activity.getResources().getString(R.string.FP_1);
			for (double[] p : refs)
				if (fpName.equals(label(refNames, p))) {
					fp = p;
					break;
				}
		}
		// In drawMode 1 the sector half-width, far radius and near radius come from gridSize,
		// angularUnit and gridY, in that order.
		int sector = drawMode == 1 ? gridSize : declination;
		int far = drawMode == 1 ? angularUnit : maxRange;
		int near = drawMode == 1 ? gridY : minRange;
		boolean directed = divisions > 0 && fpDirection >= 0 && fpDirection < divisions;
		// Converts big divisions to degrees: with 60 divisions, fpDirection 15 gives 360*15/60 =
		// 90, due east.
		double direction = directed ? 360.0 * fpDirection / divisions : 0;
		// With no valid direction, or with a half-width of zero or less or of 180 or more, the
		// arcs are drawn as full closed circles.
		boolean fullCircle = !directed || sector <= 0 || sector >= 180;

		ArrayList<double[]> farArc = new ArrayList<>(), nearArc = new ArrayList<>();
		ArrayList<double[]> all = new ArrayList<>(points);
		all.addAll(refs);
		all.addAll(line);
		if (fp != null) {
			if (far > 0)
				farArc = arc(fp, far, direction, fullCircle ? 180 : sector);
			if (near > 0)
				nearArc = arc(fp, near, direction, fullCircle ? 180 : sector);
			all.addAll(farArc);
			all.addAll(nearArc);
			if (directed)
				all.add(offset(fp, 1.4 * Math.max(far, near), direction));
		}
		// If nothing parsed and there is no FP, there is nothing to fit, so only the background is
		// drawn.
		if (all.isEmpty())
			return;
		// The margin of two text heights leaves room for labels beside the points at the edges.
		fit(all, getWidth(), getHeight(), 2 * textSize);

		paint.setStyle(Paint.Style.STROKE);
		if (line.size() > 1) {
			paint.setStrokeWidth(6);
			paint.setColor(Color.argb(100, 20, 20, 20));
			canvas.drawPath(path(line, false), paint);
		}
		paint.setStrokeWidth(3);
		if (fp != null) {
			paint.setColor(Color.argb(200, 255, 0, 0));
			canvas.drawPath(path(farArc, fullCircle), paint);
			paint.setColor(Color.argb(200, 255, 0, 255));
			canvas.drawPath(path(nearArc, fullCircle), paint);
			if (directed) {
				double length = Math.max(far, near);
				if (!fullCircle) {
					paint.setColor(Color.rgb(200, 160, 0));
					drawRay(canvas, fp, 1.1 * length, direction + sector);
					drawRay(canvas, fp, 1.1 * length, direction - sector);
				}
				paint.setColor(Color.argb(220, 0, 0, 255));
				drawRay(canvas, fp, 1.4 * length, direction);
			}
		}

		paint.setStyle(Paint.Style.FILL);
		for (double[] p : refs) {
			// The test is by identity, so only the entry chosen as FP is red, even if another
			// point has the same coordinates.
			paint.setColor(p == fp ? Color.RED : Color.rgb(0, 128, 0));
			float half = textSize / 3;
			canvas.drawRect(screenX(p) - half, screenY(p) - half, screenX(p) + half, screenY(p) + half, paint);
			paint.setColor(ink);
			canvas.drawText(label(refNames, p), screenX(p) + textSize / 2, screenY(p) + textSize, paint);
		}
		for (double[] p : points) {
			paint.setColor(Color.RED);
			canvas.drawCircle(screenX(p), screenY(p), textSize / 3, paint);
			paint.setColor(ink);
			canvas.drawText(label(pointCodes, p), screenX(p) + textSize / 2, screenY(p) - textSize / 3, paint);
		}
	}

	/** Pairs of parsed {X, Y, index} for the entries whose X and Y both parse. */
	private static ArrayList<double[]> gridPoints(ArrayList<String> xs, ArrayList<String> ys) {
		ArrayList<double[]> result = new ArrayList<>();
		if (xs == null || ys == null)
			return result;
		for (int i = 0; i < Math.min(xs.size(), ys.size()); i++) {
			String x = xs.get(i).trim(), y = ys.get(i).trim();
			// One to nine digits with an optional minus always fits in an int, so parseInt cannot
			// overflow; blanks and decimals are skipped.
			if (x.matches("-?\\d{1,9}") && y.matches("-?\\d{1,9}"))
				result.add(new double[]{Integer.parseInt(x), Integer.parseInt(y), i});
		}
		return result;
	}

	private static String label(ArrayList<String> names, double[] p) {
		int i = (int) p[2];
		// A missing or short name list gives an empty label.
		return names != null && i < names.size() ? names.get(i) : "";
	}

	/** The grid point at a distance (m) and bearing (degrees clockwise from north, the X axis). */
	private static double[] offset(double[] from, double distance, double bearing) {
		double a = Math.toRadians(bearing);
		// X is north and Y is east, so cos goes to X and sin goes to Y: bearing 90 changes only Y.
		// The index -1 marks a derived point that is never labelled.
		return new double[]{from[0] + distance * Math.cos(a), from[1] + distance * Math.sin(a), -1};
	}

	/** Points every degree along the arc of the given radius, halfWidth degrees either side. */
	private static ArrayList<double[]> arc(double[] center, double radius, double bearing, double halfWidth) {
		ArrayList<double[]> result = new ArrayList<>();
		// The end point is added after the loop, so the arc ends exactly on bearing+halfWidth.
		for (double b = bearing - halfWidth; b < bearing + halfWidth; b += 1)
			result.add(offset(center, radius, b));
		result.add(offset(center, radius, bearing + halfWidth));
		return result;
	}

	/** Centres the points' extent in the view and scales it to fit inside the margin. */
	private void fit(ArrayList<double[]> all, int width, int height, float margin) {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] p : all) {
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
			minY = Math.min(minY, p[1]);
			maxY = Math.max(maxY, p[1]);
		}
		centerX = (minX + maxX) / 2;
		centerY = (minY + maxY) / 2;
		// Screen width spans the Y (east) range and screen height spans the X (north) range. The
		// smaller ratio keeps both in view, and max(...,1) avoids dividing by zero when all points
		// coincide.
		scale = Math.min((width - 2 * margin) / Math.max(maxY - minY, 1), (height - 2 * margin) / Math.max(maxX - minX, 1));
	}

	private float screenX(double[] p) {
		return (float) (getWidth() / 2.0 + (p[1] - centerY) * scale);
	}

	private float screenY(double[] p) {
		// The minus sign is needed because screen y grows downward while X grows northward.
		return (float) (getHeight() / 2.0 - (p[0] - centerX) * scale);
	}

	private Path path(ArrayList<double[]> pts, boolean close) {
		Path path = new Path();
		for (int i = 0; i < pts.size(); i++) {
			if (i == 0)
				path.moveTo(screenX(pts.get(i)), screenY(pts.get(i)));
			else
				path.lineTo(screenX(pts.get(i)), screenY(pts.get(i)));
		}
		if (close)
			path.close();
		return path;
	}

	private void drawRay(Canvas canvas, double[] from, double length, double bearing) {
		double[] to = offset(from, length, bearing);
		canvas.drawLine(screenX(from), screenY(from), screenX(to), screenY(to), paint);
	}
}
