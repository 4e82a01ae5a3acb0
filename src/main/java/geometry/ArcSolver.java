/*
 * Solves the forward problem on a flat grid. compute() first checks the inputs, then adds the
 * distance times the cosine and sine of the direction to X and Y, and the distance times the
 * tangent of the vertical angle to the height. A target in a zone is then checked against the zone
 * it actually lies in: for UTM through latitude and longitude with UtmConverter, otherwise through
 * the Gauss–Krüger longitude and a move by CoordinateConverter. Set the public inputs before
 * calling compute(); the results, status and isFound() hold until the next call.
 */
package geometry;

import tools.KrdCalculator;
import tools.UtmConverter;
import trbw.common.CoordinateConverter;

/**
 * Direct problem: from a grid point (X, zone, Y, height; height 9999999 = unknown), a direction
 * (angle, hundredths of a big division, divisions 60 or else 64), a horizontal distance (m) and a
 * vertical angle (hint, same units; 2000 or more either way = none) it gives the target resultX,
 * resultY, resultZone, the target height score (9999999 when the height or hint is missing) and
 * the hemisphere resultKind (0 N, 1 S; code is the origin's).
 * <p>
 * Zone 0 is a plain local grid. In a zone, mode (SysKrd) 0 or 1 (Gauss–Krüger on WGS-84 or on
 * Krasovsky) re-expresses a target that lies past the zone's meridians in the zone it lies in;
 * mode 2 (UTM) moves a target across the equator to the other hemisphere's northing and one past
 * the zone edge to its own zone.
 * <p>
 * status is 1-based into FaultCod: 3 zone outside 0..60, 6 negative UTM coordinate, 7 angle
 * outside the circle, 8 distance not positive or outside minRange..maxRange (-1 = no limit); 2 or
 * 3 from the zone conversion.
 */
public class ArcSolver {

	/**
	 * Marks an unknown height on input and an unknown target height in score.
	 */
	private static final int NONE = 9999999;

	public int minRange = -1;
	public int maxRange = -1;
	public int distance;
	public int angle;
	public int hint;
	public int divisions;
	public int mode;
	public int code;

	public int resultX;
	public int resultY;
	public int resultZone;
	public int score;
	public int resultKind;
	public int status;

	private final int x;
	private final int zone;
	private final int y;
	private final int height;
	private boolean found;
	private String errorMessage = "";

	public ArcSolver(int x, int zone, int y, int height) {
		this.x = x;
		this.zone = zone;
		this.y = y;
		this.height = height;
	}

	public void compute() {
		// The outcome is reset here, but an early failed check leaves the previous run's results
		// in the result fields.
		found = false;
		status = 0;
		errorMessage = "";
		// A value of 60 gives 6000 hundredths to the circle; any other value gives 6400.
		int circle = (divisions == 60 ? 60 : 64) * 100;
		if (zone < 0 || zone > 60) {
			fail(3, "Неверный номер зоны");
			return;
		}
		if (mode == 2 && (x < 0 || y < 0)) {
			fail(6, "Неверное значение координат");
			return;
		}
		if (angle < 0 || angle > circle) {
			fail(7, "Неверное направление");
			return;
		}
		if (distance <= 0 || (minRange >= 0 && distance < minRange) || (maxRange >= 0 && distance > maxRange)) {
			fail(8, "Дальность вне допустимых пределов");
			return;
		}
		// Radians per hundredth. With 60 divisions an angle of 1500 is a quarter turn, so x
		// 5000000, y 300000 and distance 1000 give resultX 5000000 and resultY 301000.
		double step = 2 * Math.PI / circle;
		resultX = (int) Math.round(x + distance * Math.cos(angle * step));
		resultY = (int) Math.round(y + distance * Math.sin(angle * step));
		resultZone = zone;
		resultKind = code;
		boolean noHeight = height == NONE || hint >= 2000 || hint <= -2000;
		// Example with 60 divisions: height 200, hint 100 and distance 1000 give 200 + 1000 ×
		// tan(0.1047), rounded to 305.
		score = noHeight ? NONE : (int) Math.round(height + distance * Math.tan(hint * step));
		if (zone > 0 && mode == 2) {
			// Crossing the equator: a northern X below 0, such as -2000, becomes 9998000 in the
			// south; a southern X of 10000000 or more loses 10000000 and becomes northern.
			if (resultKind == 0 && resultX < 0) {
				resultX += 10000000;
				resultKind = 1;
			} else if (resultKind == 1 && resultX >= 10000000) {
				resultX -= 10000000;
				resultKind = 0;
			}
			UtmConverter geo = new UtmConverter(resultX, resultY, zone, resultKind);
			geo.toGeo();
			UtmConverter own = new UtmConverter(geo.lat, geo.lng);
			// The results are replaced only when the conversion succeeds and gives a zone other
			// than the input zone.
			if (own.compute() && own.zone != zone) {
				resultX = (int) Math.round(own.northing);
				resultY = (int) Math.round(own.easting);
				resultZone = own.zone;
				resultKind = own.hemisphere;
			}
		} else if (zone > 0) {
			KrdCalculator geo = new KrdCalculator(resultX, zone, resultY, mode != 0, 0, 0);
			geo.calculate();
			// The 6° zone counted from 0° east, with western longitudes first wrapped past 180°; a
			// longitude of 36.5° gives zone 7.
			int own = (int) ((geo.lng < 0 ? geo.lng + 360 : geo.lng) / 6) + 1;
			if (own != zone) {
				CoordinateConverter moved = new CoordinateConverter(resultX, zone, resultY, own);
				moved.wgs = mode == 0;
				moved.compute();
				if (!moved.isFound()) {
					// Passes on the converter's status and message, so the FaultCod index still
					// matches.
					fail(moved.status, moved.getErrorMessage());
					return;
				}
				resultX = moved.coordinate;
				resultY = moved.side;
				resultZone = moved.zone;
			}
		}
		found = true;
	}

	private void fail(int reason, String message) {
		status = reason;
		errorMessage = message;
	}

	public boolean isFound() {
		return found;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
