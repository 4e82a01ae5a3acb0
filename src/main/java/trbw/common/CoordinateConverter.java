/*
 * Carries a grid point into a neighbouring zone by way of geographic coordinates. compute()
 * validates the zones and passes the point through when no change is needed. Otherwise it inverts
 * the point with KrdCalculator and projects it again in the target zone with
 * GaussKrugerPoint.project. isFound(), status and getErrorMessage() describe the last compute()
 * only.
 */
package trbw.common;

import tools.GaussKrugerPoint;
import tools.KrdCalculator;

/**
 * A Gauss–Krüger point (X, zone, six-digit Y) re-expressed in the neighbouring zone, on the
 * Krasovsky ellipsoid, or on WGS-84 when wgs is set (SysKrd 0). The results are coordinate (X),
 * side (Y) and zone. The same zone, or a zone of 0 (none given) on either side, leaves the point
 * as it is. status is 1-based into FaultCod: 2 when the zones are not neighbours, 3 when a zone
 * is outside 0..60.
 */
public class CoordinateConverter {

	public int coordinate;
	public int side;
	public int zone;
	public int status;
	public boolean wgs;

	private final int x;
	private final int fromZone;
	private final int y;
	private final int toZone;
	private boolean found;
	private String errorMessage = "";

	public CoordinateConverter(int x, int fromZone, int y, int toZone) {
		this.x = x;
		this.fromZone = fromZone;
		this.y = y;
		this.toZone = toZone;
	}

	public void compute() {
		// found, status and the message are cleared first, so a rejected call does not report an
		// earlier success.
		found = false;
		status = 0;
		errorMessage = "";
		if (fromZone < 0 || fromZone > 60 || toZone < 0 || toZone > 60) {
			status = 3;
			errorMessage = "Неверный номер зоны";
			return;
		}
		// zone is set before the pass-through, so a same-zone or zone-0 call still reports toZone.
		zone = toZone;
		if (fromZone == toZone || fromZone == 0 || toZone == 0) {
			coordinate = x;
			side = y;
			found = true;
			return;
		}
		// Zones 60 and 1 meet at 180°.
		int step = Math.abs(fromZone - toZone);
		// Zones 60 and 1 give a step of 59 and are joined, while zones 5 and 7 are rejected.
		if (step != 1 && step != 59) {
			status = 2;
			errorMessage = "Точки в разных зонах";
			return;
		}
		// sk42 is !wgs, so the inverse runs on the same ellipsoid as the projection below. The
		// offsets are 0 because the grid values are taken as given.
		KrdCalculator geo = new KrdCalculator(x, fromZone, y, !wgs, 0, 0);
		geo.calculate();
		double[] grid = GaussKrugerPoint.project(geo.lat, geo.lng, toZone, wgs);
		// The projected values are rounded to the nearest whole metre.
		coordinate = (int) Math.round(grid[0]);
		side = (int) Math.round(grid[1]);
		found = true;
	}

	public boolean isFound() {
		return found;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
