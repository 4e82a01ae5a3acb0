/*
 * Solves range, direction and site angle from an origin to a target given as field texts.
 * calculate() clears the previous results and parses the eight texts. It brings both points onto
 * one grid, by the UTM rules in fireMode 2 or by a CoordinateConverter zone change otherwise. It
 * then hands them to SegmentSolver for distance and angle, and derives the height results and the
 * texts. Every call starts from scratch, so after a failed call the results read 0 and empty.
 */
package trbw.common;

/**
 * Inverse problem with heights, from the origin (a fire position or a KNP) to a target or an
 * aiming point. Inputs are the texts of the fields: X, zone, Y and height of each point; an empty
 * zone is 0 (none), an empty height is unknown. fireMode is SysKrd: in UTM (2) both points must be
 * in the same zone and a southern point (hemisphere 1) drops its false northing. Angles are in
 * hundredths of a big division, circleDivs 60 or 64.
 * <p>
 * calculate() returns errorCode, 0 when the results are set, else 1-based into FaultCod: 1 an X or
 * Y is empty, 2 the zones cannot be joined, 3 a zone is outside 0..60, 5 the points coincide, 6 a
 * value is not a number or a UTM coordinate is negative.
 * <p>
 * Results: distance (m), azimuth, count2 = height difference (target - origin, m), phase = target
 * height (m; the origin's when unknown), humidity = site angle, and their texts.
 */
public class AimingCalculator {

	/**
	 * Stands for an empty height. The height results are computed only when neither height holds
	 * this value.
	 */
	private static final int NONE = 9999999;

	public int circleDivs;
	public String fpX;
	public String fpZone;
	public String fpY;
	public String fpHeight;
	public int fpHemi;
	public String targetX;
	public String targetZone;
	public String targetY;
	public String targetHeight;
	public int hemisphere;
	public int fireMode;

	public int errorCode;
	public int distance;
	public int azimuth;
	public int count2;
	public int phase;
	public int humidity;
	public String distanceText = "";
	public String directionText = "";
	public String siteAngleText = "";

	public int calculate() {
		errorCode = 0;
		distance = 0;
		azimuth = 0;
		count2 = 0;
		phase = 0;
		humidity = 0;
		distanceText = "";
		directionText = "";
		siteAngleText = "";
		// Only X and Y are required; zones and heights may be left empty.
		if (isEmpty(fpX) || isEmpty(fpY) || isEmpty(targetX) || isEmpty(targetY)) return errorCode = 1;
		int x1, z1, y1, h1, x2, z2, y2, h2;
		try {
			x1 = Integer.parseInt(fpX.trim());
			z1 = parse(fpZone, 0);
			y1 = Integer.parseInt(fpY.trim());
			h1 = parse(fpHeight, NONE);
			x2 = Integer.parseInt(targetX.trim());
			z2 = parse(targetZone, 0);
			y2 = Integer.parseInt(targetY.trim());
			h2 = parse(targetHeight, NONE);
		} catch (NumberFormatException e) {
			return errorCode = 6;
		}
		if (fireMode == 2) {
			// UTM coordinates must not be negative, and a point in one zone's grid cannot be
			// measured against a point in another zone.
			if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0) return errorCode = 6;
			if (z1 != z2) return errorCode = 2;
			// Removing the false northing makes northings continuous across the equator. A
			// southern 9990000 becomes -10000, which is 10 km south of a northern 0.
			if (fpHemi == 1) x1 -= 10000000;
			if (hemisphere == 1) x2 -= 10000000;
		} else {
			// A target in the neighbouring zone is moved into the origin's zone on its own ellipsoid.
			CoordinateConverter target = new CoordinateConverter(x2, z2, y2, z1);
			target.wgs = fireMode == 0;
			target.compute();
			// The converter's status uses the same FaultCod numbering as errorCode, so it is
			// returned unchanged, as is SegmentSolver's below.
			if (!target.isFound()) return errorCode = target.status;
			x2 = target.coordinate;
			z2 = target.zone;
			y2 = target.side;
		}
		SegmentSolver solver = new SegmentSolver(x1, z1, y1, h1, x2, z2, y2, h2);
		solver.divisions = circleDivs;
		solver.compute();
		if (!solver.isFound()) return errorCode = solver.status;
		distance = solver.distance;
		azimuth = solver.angle;
		// phase takes the target height if known, then the origin's, then 0.
		phase = h2 != NONE ? h2 : h1 != NONE ? h1 : 0;
		if (h1 != NONE && h2 != NONE) {
			// Any circleDivs other than 60 counts as 64, giving 6000 or 6400 units to the circle.
			int circle = (circleDivs == 60 ? 60 : 64) * 100;
			count2 = h2 - h1;
			// The site angle is the height difference over the range. For example, dh of 50 m at
			// 5000 m gives atan2 ≈ 0.0100 rad; times 6000/2π that is ≈ 9.55, rounded to 10 and
			// written +0-10.
			humidity = (int) Math.round(Math.atan2(count2, distance) * circle / (2 * Math.PI));
			// Written as +0-05 or -1-25.
			int site = Math.abs(humidity);
			siteAngleText = String.format("%s%d-%02d", humidity < 0 ? "-" : "+", site / 100, site % 100);
		}
		distanceText = String.format("%d", distance);
		// An azimuth of 1234 is written 12-34, and 5 is written 00-05.
		directionText = String.format("%02d-%02d", azimuth / 100, azimuth % 100);
		return errorCode;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static int parse(String s, int empty) {
		return isEmpty(s) ? empty : Integer.parseInt(s.trim());
	}
}
