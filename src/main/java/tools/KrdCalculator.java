/*
 * Turns a Gauss–Krüger grid reference back into latitude and longitude. calculate() derives the
 * zone's central meridian and an easting free of the offsets and the false easting, hands them to
 * inverse(), and stores the result in lat and lng. inverse() is shared with UtmConverter.toGeo(),
 * which passes the UTM scale 0.9996 instead of 1.0.
 */
package tools;

/**
 * Gauss–Krüger grid (X, 6° zone, Y) to geographic lat/lng in degrees, lng in -180..180. Y is the
 * six-digit value without the zone prefix (500000 on the central meridian). sk42 true projects on
 * the Krasovsky ellipsoid and gives SK-42 lat/lng (GeoConverter then moves them to WGS-84); false
 * uses the WGS-84 ellipsoid. The offsets are taken off the grid first: X - offX, Y - offY, the
 * reverse of GaussKrugerPoint.
 */
public class KrdCalculator {

	public double lat;
	public double lng;

	private final int x;
	private final int zone;
	private final int y;
	private final boolean sk42;
	private final int offX;
	private final int offY;

	public KrdCalculator(int x, int zone, int y, boolean sk42, int offX, int offY) {
		this.x = x;
		this.zone = zone;
		this.y = y;
		this.sk42 = sk42;
		this.offX = offX;
		this.offY = offY;
	}

	public void calculate() {
		// The central meridian is zone*6-3, so zone 7 gives 39°. A Y of 412345 with offY 0 then
		// gives an easting of -87655 m, west of that meridian.
		double[] p = inverse(sk42 ? GeoConverter.KRASOVSKY_A : GeoConverter.WGS84_A,
				sk42 ? GeoConverter.KRASOVSKY_F : GeoConverter.WGS84_F, 1.0, zone * 6 - 3,
				x - offX, y - offY - 500000);
		lat = p[0];
		lng = p[1];
	}

	/**
	 * Transverse Mercator inverse: {lat, lng} in degrees from the northing and the easting from
	 * the central meridian lon0 (Krüger's series, sixth order; Newton's method for the latitude).
	 */
	static double[] inverse(double a, double f, double k0, double lon0, double north, double east) {
		// n is the third flattening, in which the Krüger coefficients are written. e is the
		// eccentricity used by the conformal-latitude step.
		double n = f / (2 - f), e2 = f * (2 - f), e = Math.sqrt(e2);
		double n2 = n * n, n3 = n2 * n, n4 = n3 * n, n5 = n4 * n, n6 = n5 * n;
		double[] beta = {
				n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360 - 81 * n5 / 512 + 96199 * n6 / 604800,
				n2 / 48 + n3 / 15 - 437 * n4 / 1440 + 46 * n5 / 105 - 1118711 * n6 / 3870720,
				17 * n3 / 480 - 37 * n4 / 840 - 209 * n5 / 4480 + 5569 * n6 / 90720,
				4397 * n4 / 161280 - 11 * n5 / 504 - 830251 * n6 / 7257600,
				4583 * n5 / 161280 - 108847 * n6 / 3991680,
				20648693 * n6 / 638668800};
		// rectA is the rectifying radius. Multiplied by k0, it turns the northing and easting into
		// the dimensionless xi and eta.
		double rectA = a / (1 + n) * (1 + n2 / 4 + n4 / 64 + n6 / 256);
		double xi = north / (k0 * rectA), eta = east / (k0 * rectA);
		double xi1 = xi, eta1 = eta;
		// Subtracting the six harmonic terms removes the ellipsoidal part, leaving xi1 and eta1 of
		// the spherical transverse Mercator.
		for (int j = 1; j <= 6; j++) {
			xi1 -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			eta1 -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		// taup is the tangent of the conformal latitude and lam the longitude from the central
		// meridian, both read on the sphere.
		double taup = Math.sin(xi1) / Math.hypot(Math.sinh(eta1), Math.cos(xi1));
		double lam = Math.atan2(Math.sinh(eta1), Math.cos(xi1));
		double e2m = 1 - e2;
		// Newton's method for tau = tan(lat). Starting from taup/(1-e2), each round compares
		// GaussKrugerPoint.conformal(tau, e) with taup and corrects tau by the difference over the
		// slope. The five rounds are a fixed count, not a convergence test.
		double tau = taup / e2m;
		for (int i = 0; i < 5; i++) {
			double taupa = GaussKrugerPoint.conformal(tau, e);
			tau += (taup - taupa) * (1 + e2m * tau * tau)
					/ (e2m * Math.sqrt(1 + tau * tau) * Math.sqrt(1 + taupa * taupa));
		}
		// Values above 180 wrap by 360. For example, zone 60 (central meridian 357) with lam of 4°
		// gives 361, returned as 1.
		double lng = lon0 + Math.toDegrees(lam);
		return new double[]{Math.toDegrees(Math.atan(tau)), lng > 180 ? lng - 360 : lng};
	}
}
