/*
 * Exercises the grid solvers. SegmentSolver gives the direction and distance between two points on
 * circles of 60 and 64. CoordinateConverter carries a point into a neighbouring zone, and
 * AimingCalculator derives direction, range and site angle from text fields. RouteCalculator
 * intersects the directions taken from two posts. Each is set up through public fields, run once,
 * then read back through its result fields and status codes.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Zone conversions checked against PROJ 9.5 tmerc on the Krasovsky ellipsoid. */
public class SolversTest {

	/**
	 * Fixes the first point at X 10000, Y 20000 in zone 0 and offsets the second by x2, y2;
	 * divisions is set before compute(), and the helper fails the test itself if no solution is
	 * found.
	 */
	private static SegmentSolver segment(int x2, int y2, int divisions) {
		SegmentSolver s = new SegmentSolver(10000, 0, 20000, 0, 10000 + x2, 0, 20000 + y2, 0);
		s.divisions = divisions;
		s.compute();
		assertTrue(s.isFound());
		return s;
	}

	@Test
	public void directionsOnBothCircles() {
		int[][] steps = {{1000, 0}, {0, 1000}, {-1000, 0}, {0, -1000}, {1000, 1000}};
		// Angles are in hundredths of a division, so a full turn is 6000 or 6400; north (X
		// growing) is 0, east a quarter turn and north-east an eighth.
		int[] on60 = {0, 1500, 3000, 4500, 750};
		int[] on64 = {0, 1600, 3200, 4800, 800};
		for (int i = 0; i < steps.length; i++) {
			assertEquals(on60[i], segment(steps[i][0], steps[i][1], 60).angle);
			assertEquals(on64[i], segment(steps[i][0], steps[i][1], 64).angle);
		}
		// Just short of a full turn, split into units and hundredths.
		SegmentSolver s = segment(1000, -1, 64);
		// 1 m west over 1000 m north is about -0.001 rad, 1.02 hundredths short of 6400; 6398.98
		// must round to 6399 and not wrap to 0.
		assertEquals(6399, s.angle);
		assertEquals(63, s.angleUnits);
		assertEquals(99, s.angleHundredths);
		assertEquals(5000, segment(3000, -4000, 60).distance);
	}

	@Test
	public void secondPointInTheNeighbouringZone() {
		CoordinateConverter edge = new CoordinateConverter(5545231, 6, 714357, 7);
		edge.compute();
		assertTrue(edge.isFound());
		assertEquals(5545289, edge.coordinate);
		assertEquals(284209, edge.side);
		assertEquals(7, edge.zone);

		// Zones 60 and 1 meet at the 180th meridian, so they count as neighbours.
		CoordinateConverter across180 = new CoordinateConverter(5708880, 60, 695840, 1);
		across180.compute();
		assertEquals(5709911, across180.coordinate);
		assertEquals(279012, across180.side);

		// Matches converting first: the zone 6 point becomes (5545289, 284209) in zone 7, 1 m
		// north and 209 m east of the first point; atan2(209, 1) is 4.87 hundredths short of a
		// quarter turn, so 1595.
		SegmentSolver s = new SegmentSolver(5545288, 7, 284000, 9999999, 5545231, 6, 714357, 9999999);
		s.divisions = 64;
		s.compute();
		assertTrue(s.isFound());
		assertEquals(209, s.distance);
		assertEquals(1595, s.angle);
	}

	@Test
	public void zoneAndPointFaults() {
		// Zones 5 and 7 are not neighbours, so the conversion is refused with status 2.
		CoordinateConverter far = new CoordinateConverter(5545231, 5, 714357, 7);
		far.compute();
		assertFalse(far.isFound());
		assertEquals(2, far.status);

		SegmentSolver badZone = new SegmentSolver(1, 61, 1, 0, 2, 61, 2, 0);
		badZone.compute();
		assertFalse(badZone.isFound());
		assertEquals(3, badZone.status);
		assertFalse(badZone.getErrorMessage().isEmpty());

		SegmentSolver same = new SegmentSolver(5, 7, 5, 0, 5, 7, 5, 0);
		same.compute();
		assertFalse(same.isFound());
		assertEquals(5, same.status);
	}

	private static AimingCalculator aiming(String tx, String tz, String ty, String th) {
		AimingCalculator a = new AimingCalculator();
		a.circleDivs = 64;
		a.fpX = "6000000";
		a.fpZone = "07";
		a.fpY = "400000";
		a.fpHeight = "150";
		a.targetX = tx;
		a.targetZone = tz;
		a.targetY = ty;
		a.targetHeight = th;
		a.fireMode = 1;
		return a;
	}

	@Test
	public void aimingWithHeights() {
		// 3000 north and 4000 east give 5000 m, and atan2(4000, 3000) = 0.9273 rad = 944.6, so 945
		// of 6400; the target stands 100 m above the FP, and 100 / 5000 = 0.02 rad = 20.4, so
		// +0-20.
		AimingCalculator a = aiming("6003000", "07", "404000", "250");
		assertEquals(0, a.calculate());
		assertEquals(5000, a.distance);
		assertEquals(945, a.azimuth);
		assertEquals("5000", a.distanceText);
		assertEquals("09-45", a.directionText);
		assertEquals(100, a.count2);
		assertEquals(250, a.phase);
		assertEquals(20, a.humidity);
		assertEquals("+0-20", a.siteAngleText);

		// Below the origin on the 60 circle; an unknown target height takes the origin's.
		a = aiming("6003000", "07", "404000", "0");
		// circleDivs set after the helper still applies at calculate(): 0.9273 rad is 885.6 of
		// 6000, and a drop of 150 m over 5000 is -0.03 rad = -28.6, so -0-29.
		a.circleDivs = 60;
		assertEquals(0, a.calculate());
		assertEquals(886, a.azimuth);
		assertEquals("-0-29", a.siteAngleText);
		a = aiming("6003000", "07", "404000", "");
		assertEquals(0, a.calculate());
		assertEquals(150, a.phase);
		assertEquals(0, a.count2);
		assertEquals("", a.siteAngleText);
	}

	@Test
	public void aimingAcrossTheEquatorInUtm() {
		// Read against the UTM southern false northing of 10 000 000 m, the target lies 2000 m
		// south of the equator and the FP 1000 m north of it, so 3000 m due south, half of 6400.
		AimingCalculator a = aiming("9998000", "37", "500000", "");
		a.fpX = "1000";
		a.fpZone = "37";
		a.fpY = "500000";
		a.hemisphere = 1;
		a.fireMode = 2;
		assertEquals(0, a.calculate());
		assertEquals(3000, a.distance);
		assertEquals(3200, a.azimuth);
	}

	@Test
	public void aimingFaults() {
		assertEquals(1, aiming("", "07", "404000", "").calculate());
		// The letter O in place of a zero makes X unreadable: code 6.
		assertEquals(6, aiming("60O3000", "07", "404000", "").calculate());
		assertEquals(2, aiming("6003000", "09", "404000", "").calculate());
		assertEquals(5, aiming("6000000", "07", "400000", "").calculate());
		AimingCalculator utm = aiming("6003000", "08", "404000", "");
		utm.fireMode = 2;
		assertEquals(2, utm.calculate());
		assertEquals(2, utm.errorCode);
	}

	private static RouteCalculator route(int ax, int ay, int left, int bx, int by, int right, int fromBase) {
		RouteCalculator r = new RouteCalculator(ax, 0, ay, 0, 0, left, fromBase, bx, 0, by, 0, 0, right, fromBase);
		r.divisions = 64;
		r.compute();
		return r;
	}

	@Test
	public void twoPostsIntersectTheirDirections() {
		// the second post due west of the first, the target north between them at (11000, 5500)
		RouteCalculator r = route(10000, 6000, 5928, 10000, 5000, 472, 0);
		assertTrue(r.isFound());
		assertEquals(11000, r.resultX, 2);
		assertEquals(5500, r.resultY, 2);
		// the same, both directions from the base line
		r = route(10000, 6000, 5272, 10000, 5000, 5272, 1);
		assertTrue(r.isFound());
		assertEquals(5500, r.resultY, 2);
		// from the base, turned back past zero: 63-00 from the second post
		r = route(10000, 5000, 50, 11000, 5000, -3300, 1);
		assertEquals(4902, r.resultY, 2);
		// the two results lie either side of X = 0 (-1 and 7)
		assertEquals(3, route(1000, 24000, 4714, -2000, 48000, 4857, 0).resultX);
	}
}
