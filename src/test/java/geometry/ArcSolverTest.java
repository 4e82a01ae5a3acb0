/*
 * Tests ArcSolver, which places a target from a grid start point by direction and range. Each test
 * fills the solver's public input fields, calls compute() and reads the result fields or status.
 * The helper solve always sets angle, distance, divisions and mode before compute. A solver can be
 * recomputed after one field changes, as the height and fault tests do. The cases cover the four
 * quadrants, target height, targets that cross a zone edge or the equator, and the inputs that set
 * a fault status.
 */
package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Zone crossings checked against PROJ 9.5 tmerc and utm. */
public class ArcSolverTest {

	/**
	 * The constructor takes the start as X, zone, Y and height. A full turn is divisions × 100
	 * angle units, so 1500 of 60 and 1600 of 64 are both a quarter turn.
	 */
	private static ArcSolver solve(int x, int zone, int y, int height, int angle, int distance, int divisions, int mode) {
		ArcSolver s = new ArcSolver(x, zone, y, height);
		s.angle = angle;
		s.distance = distance;
		s.divisions = divisions;
		s.mode = mode;
		s.compute();
		return s;
	}

	@Test
	public void polarToGridInEachQuadrant() {
		// Angle 0 adds the range to X and a quarter turn adds it to Y. The rows are therefore the
		// 1000 m targets in the X+, Y+, X− and Y− directions from (10000, 20000).
		int[][] expected = {{11000, 20000}, {10000, 21000}, {9000, 20000}, {10000, 19000}};
		for (int q = 0; q < 4; q++) {
			ArcSolver s60 = solve(10000, 0, 20000, 100, q * 1500, 1000, 60, 1);
			ArcSolver s64 = solve(10000, 0, 20000, 100, q * 1600, 1000, 64, 1);
			assertTrue(s60.isFound());
			assertEquals(expected[q][0], s60.resultX);
			assertEquals(expected[q][1], s60.resultY);
			assertEquals(expected[q][0], s64.resultX);
			assertEquals(expected[q][1], s64.resultY);
			assertEquals(0, s64.resultZone);
		}
	}

	@Test
	public void targetHeightFromTheVerticalAngle() {
		ArcSolver s = new ArcSolver(10000, 0, 20000, 100);
		s.divisions = 60;
		s.distance = 1000;
		s.hint = 50;
		s.compute();
		// From height 100 at 1000 m, hint 50 gives 152 and hint -50 gives 48. That is the same 52
		// m above or below the start, so the sign of hint sets the direction.
		assertEquals(152, s.score);
		s.hint = -50;
		s.compute();
		assertEquals(48, s.score);
		// A hint of 2000 (a third of the 6000-unit turn) and a start height of 9999999 both give a
		// score of at least 9999. The test takes that bound as meaning no usable height.
		s.hint = 2000;
		s.compute();
		assertTrue(s.score >= 9999);
		ArcSolver unknown = solve(10000, 0, 20000, 9999999, 0, 1000, 60, 0);
		assertTrue(unknown.score >= 9999);
	}

	@Test
	public void targetPastTheZoneEdgeMovesToItsZone() {
		// From zone 6 at 35.99° E, 3 km east: the target lies in zone 7.
		ArcSolver sk42 = solve(5545230, 6, 714000, 0, 1500, 3000, 60, 1);
		// 3000 m east of the zone-6 start, Y drops from 714000 to 286844 and the zone becomes 7.
		// The target is given in its own zone's grid, not as 717000 in zone 6.
		assertTrue(sk42.isFound());
		assertEquals(7, sk42.resultZone);
		assertEquals(5545076, sk42.resultX);
		assertEquals(286844, sk42.resultY);
		// From the same start, mode 0 lands 1 m lower in X and 15 m higher in Y than mode 1.
		ArcSolver wgs = solve(5545230, 6, 714000, 0, 1500, 3000, 60, 0);
		assertEquals(5545075, wgs.resultX);
		assertEquals(286859, wgs.resultY);
		// Westwards it stays in zone 6.
		ArcSolver back = solve(5545230, 6, 714000, 0, 4500, 3000, 60, 1);
		// Angle 4500 of 60 divisions is three quarters of a turn. Y falls by the full 3000 m to
		// 711000 and the zone stays 6.
		assertEquals(6, back.resultZone);
		assertEquals(711000, back.resultY);

		// With mode 2 and 64 divisions, 5000 m at a quarter turn from easting 830000 in zone 37
		// lands in zone 38, with X 7338 m below the start.
		ArcSolver utm = solve(5000000, 37, 830000, 0, 1600, 5000, 64, 2);
		assertEquals(38, utm.resultZone);
		assertEquals(4992662, utm.resultX);
		assertEquals(362719, utm.resultY);
	}

	@Test
	public void utmTargetAcrossTheEquator() {
		// Half a turn (3200 of 64) would take X from 1000 to −2000. It comes back as 9998000, that
		// is 10000000 − 2000, with resultKind 1.
		ArcSolver south = solve(1000, 37, 500000, 0, 3200, 3000, 64, 2);
		assertEquals(9998000, south.resultX);
		assertEquals(1, south.resultKind);
		// Starting at X 9999000 with code 1, 2000 m at the default angle 0 passes 10000000. It
		// comes back as X 1000 with resultKind 0, the reverse of the case above.
		ArcSolver north = new ArcSolver(9999000, 37, 500000, 0);
		north.code = 1;
		north.mode = 2;
		north.distance = 2000;
		north.compute();
		assertEquals(1000, north.resultX);
		assertEquals(0, north.resultKind);
	}

	@Test
	public void faults() {
		// Zone 61, a negative X in mode 2, angle 6401 (one past the 6400-unit turn of 64
		// divisions) and a zero range give statuses 3, 6, 7 and 8.
		assertEquals(3, solve(10000, 61, 20000, 0, 0, 1000, 60, 1).status);
		assertEquals(6, solve(-1, 37, 20000, 0, 0, 1000, 64, 2).status);
		assertEquals(7, solve(10000, 0, 20000, 0, 6401, 1000, 64, 1).status);
		assertEquals(8, solve(10000, 0, 20000, 0, 0, 0, 64, 1).status);
		// minRange and maxRange bound the range. On the same reused solver, 1000 (above 900) and
		// 400 (below 500) both fail with status 8 and a non-empty message, while 700 passes.
		ArcSolver limited = new ArcSolver(10000, 0, 20000, 0);
		limited.minRange = 500;
		limited.maxRange = 900;
		limited.distance = 1000;
		limited.compute();
		assertFalse(limited.isFound());
		assertEquals(8, limited.status);
		assertFalse(limited.getErrorMessage().isEmpty());
		limited.distance = 400;
		limited.compute();
		assertEquals(8, limited.status);
		limited.distance = 700;
		limited.compute();
		assertTrue(limited.isFound());
	}
}
