/*
 * Checks the coordinate converters against fixed reference values. GaussKrugerPoint goes from
 * latitude and longitude to a zoned grid, and KrdCalculator goes back from the grid. GeoConverter
 * shifts the latitude and longitude KrdCalculator returns, and UtmConverter works both ways in
 * either hemisphere. Each object is built with its inputs, then calculate, convert, compute or
 * toGeo fills its public result fields. The round-trip test chains the three Gauss–Krüger classes
 * and expects the starting point back.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ndk_gate.NDK_Gate;

/** Reference values computed with PROJ 9.5 (pyproj): EPSG 28407, EPSG 5044, tmerc and utm. */
public class GeoConvertersTest {

	/**
	 * 1e-7 of a degree is about a centimetre on the ground.
	 */
	private static final double DEG = 1e-7;

	@Test
	public void gaussKrugerFromWgsOnBothEllipsoids() {
		// Moscow, WGS-84 55.7558 N 37.6173 E: shifted to SK-42, Krasovsky zone 7.
		GaussKrugerPoint sk = new GaussKrugerPoint(55.7558, 37.6173, false, 0, 0);
		// The grid Y carries the zone in front: 7413306 is 7 × 1000000 plus easting 413306.
		sk.calculate();
		assertEquals(6182341, sk.x);
		assertEquals(7, sk.zone);
		assertEquals(7413306, sk.y);
		// lat and lng are filled too. They hold the point after the datum shift, which differs
		// from the input.
		assertEquals(55.75575730610065, sk.lat, DEG);
		assertEquals(37.61917448427386, sk.lng, DEG);

		// The last two arguments are added to the grid: 6182341 + 10 and 7413306 − 20.
		GaussKrugerPoint shifted = new GaussKrugerPoint(55.7558, 37.6173, false, 10, -20);
		shifted.calculate();
		assertEquals(6182351, shifted.x);
		assertEquals(7413286, shifted.y);

		// With true there is no shift, and the grid comes out 101 m lower in X and 117 m lower in
		// Y.
		GaussKrugerPoint wgs = new GaussKrugerPoint(55.7558, 37.6173, true, 0, 0);
		wgs.calculate();
		assertEquals(6182240, wgs.x);
		assertEquals(7413189, wgs.y);

		// West of Greenwich the callers pass 358.5 for -1.5: zone 60, central meridian 357.
		GaussKrugerPoint west = new GaussKrugerPoint(51.5, 358.5, true, 0, 0);
		// Zone 60 is prefixed the same way, giving 60604158, and lng is returned as −1.5 rather
		// than 358.5.
		west.calculate();
		assertEquals(60, west.zone);
		assertEquals(5708779, west.x);
		assertEquals(60604158, west.y);
		assertEquals(-1.5, west.lng, DEG);
	}

	@Test
	public void gridToGeographicThenDatumShift() {
		// KrdCalculator takes the easting without the zone prefix and the zone as its own
		// argument. With true, its result is what GeoConverter then shifts.
		KrdCalculator krd = new KrdCalculator(6181000, 7, 413000, true, 0, 0);
		krd.calculate();
		assertEquals(55.7436611838932, krd.lat, DEG);
		assertEquals(37.61473612799057, krd.lng, DEG);

		GeoConverter geo = new GeoConverter(krd.lat, krd.lng);
		geo.convert();
		assertEquals(55.74370360717052, geo.lat, DEG);
		assertEquals(37.61286223053252, geo.lng, DEG);

		// The offsets come off the grid, the reverse of GaussKrugerPoint adding them.
		KrdCalculator offset = new KrdCalculator(6181010, 7, 412980, true, 10, -20);
		// 6181010 − 10 and 412980 + 20 give krd's grid again, so lat and lng match to 1e-12.
		offset.calculate();
		assertEquals(krd.lat, offset.lat, 1e-12);
		assertEquals(krd.lng, offset.lng, 1e-12);

		// With false, the grid that GaussKrugerPoint built with true reads back to the original
		// point within 1e-5°, about a metre.
		KrdCalculator onWgs = new KrdCalculator(6182240, 7, 413189, false, 0, 0);
		onWgs.calculate();
		assertEquals(55.7558, onWgs.lat, 1e-5);
		assertEquals(37.6173, onWgs.lng, 1e-5);
	}

	@Test
	public void mapTapRoundTripThroughSk42() {
		GaussKrugerPoint grid = new GaussKrugerPoint(48.3, 135.07, false, 0, 0);
		grid.calculate();
		// y % 1000000 strips the zone prefix GaussKrugerPoint puts on Y, since KrdCalculator takes
		// the zone separately.
		KrdCalculator back = new KrdCalculator(grid.x, grid.zone, grid.y % 1000000, true, 0, 0);
		back.calculate();
		GeoConverter wgs = new GeoConverter(back.lat, back.lng);
		wgs.convert();
		// Within the one-metre rounding of the grid.
		assertEquals(48.3, wgs.lat, 1e-5);
		assertEquals(135.07, wgs.lng, 1e-5);
	}

	@Test
	public void utmBothWaysInBothHemispheres() {
		UtmConverter north = new UtmConverter(55.7558, 37.6173);
		// compute returns true on success. It fills the northing, easting, zone, latitude band
		// letter and hemisphere, with 0 for north and 1 for south.
		assertTrue(north.compute());
		assertEquals(6179766.953877, north.northing, 1e-3);
		assertEquals(413224.137659, north.easting, 1e-3);
		assertEquals(37, north.zone);
		assertEquals("U", north.band);
		assertEquals(0, north.hemisphere);

		UtmConverter south = new UtmConverter(-33.8688, 151.2093);
		assertTrue(south.compute());
		// Southern northings are counted down from the standard 10000000 m false northing, so
		// 33.87° S comes out near 6.25 million.
		assertEquals(6250948.345385, south.northing, 1e-3);
		assertEquals(334368.633648, south.easting, 1e-3);
		assertEquals(56, south.zone);
		assertEquals("H", south.band);
		assertEquals(1, south.hemisphere);

		// The inverse constructor takes northing, easting, zone and hemisphere, and toGeo fills
		// lat and lng.
		UtmConverter inverseNorth = new UtmConverter(6181000, 413000, 37, 0);
		assertTrue(inverseNorth.toGeo());
		assertEquals(55.76683581317512, inverseNorth.lat, DEG);
		assertEquals(37.613336678783384, inverseNorth.lng, DEG);

		UtmConverter inverseSouth = new UtmConverter(6250000, 334000, 56, 1);
		assertTrue(inverseSouth.toGeo());
		assertEquals(-33.877291055144205, inverseSouth.lat, DEG);
		assertEquals(151.20513728430285, inverseSouth.lng, DEG);

		assertArrayEquals(new float[]{(float) inverseSouth.lat, (float) inverseSouth.lng},
				NDK_Gate.c(6250000, 334000, 56, 1), 0f);
	}

	@Test
	public void utmRefusesWhatItCannotConvert() {
		// 84.5° N lies beyond the 84° N limit of UTM, and zone 0 is outside 1–60, so both calls
		// return false.
		assertFalse(new UtmConverter(84.5, 10).compute());
		assertFalse(new UtmConverter(6181000, 413000, 0, 0).toGeo());
		assertArrayEquals(new float[]{0, 0}, NDK_Gate.c(6181000, 413000, 61, 0), 0f);
	}
}
