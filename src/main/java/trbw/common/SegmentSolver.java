/*
 * compute converts the second point into the first point's zone through CoordinateConverter, then
 * takes the plane distance and direction between the two points. The result fields and status hold
 * meaningful values only when isFound is true after compute.
 */
package trbw.common;

/**
 * Inverse problem between two grid points: the distance (m) and the direction from the first
 * point to the second, in hundredths of a big division (full circle divisions * 100; divisions is
 * 60, anything else counts as 64). A second point in the neighbouring zone is first re-expressed
 * in the first point's zone. The heights (9999999 = none) do not enter the plane solution. status
 * is 1-based into FaultCod: 2 or 3 from the zone conversion, 5 when the points coincide.
 */
public class SegmentSolver {

	public int divisions;
	public int distance;
	public int angle;
	public int angleUnits;
	public int angleHundredths;
	public int status;

	private final int x1;
	private final int z1;
	private final int y1;
	private final int x2;
	private final int z2;
	private final int y2;
	private boolean found;
	private String errorMessage = "";

	public SegmentSolver(int x1, int z1, int y1, int h1, int x2, int z2, int y2, int h2) {
		this.x1 = x1;
		this.z1 = z1;
		this.y1 = y1;
		this.x2 = x2;
		this.z2 = z2;
		this.y2 = y2;
	}

	public void compute() {
		found = false;
		status = 0;
		errorMessage = "";
		// Any failure in the zone conversion is passed on with the converter's status and message.
		CoordinateConverter second = new CoordinateConverter(x2, z2, y2, z1);
		second.compute();
		if (!second.isFound()) {
			status = second.status;
			errorMessage = second.getErrorMessage();
			return;
		}
		double dx = second.coordinate - x1;
		double dy = second.side - y1;
		if (dx == 0 && dy == 0) {
			status = 5;
			errorMessage = "Координаты точек совпадают";
			return;
		}
		// The full circle is 6400 or 6000 hundredths. For example, dx 0 and dy 1000 give atan2 =
		// pi/2, a quarter of 6400, so angle is 1600, units 16 and hundredths 00.
		int circle = (divisions == 60 ? 60 : 64) * 100;
		distance = (int) Math.round(Math.hypot(dx, dy));
		// X points north and Y east, so the direction is measured from X towards Y.
		angle = (int) Math.round(Math.atan2(dy, dx) * circle / (2 * Math.PI));
		// atan2 returns values from -pi to pi, so negative angles are moved into the range 0 to
		// circle-1.
		if (angle < 0) angle += circle;
		if (angle >= circle) angle -= circle;
		angleUnits = angle / 100;
		angleHundredths = angle % 100;
		found = true;
	}

	public boolean isFound() {
		return found;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
