/*
 * Moves a geographic point between the SK-42 and WGS-84 datums. convert() passes the held lat and
 * lng to shift() with toWgs true and overwrites them with the result. shift() lifts the point to
 * earth-centred X, Y, Z on the source ellipsoid with toCartesian(), applies the rotation, scale
 * and translation there, and brings it down on the target ellipsoid with toGeographic().
 * KrdCalculator and UtmConverter read the package-visible ellipsoid constants as well.
 */
package tools;

/**
 * SK-42 to WGS-84 datum shift: a seven-parameter Helmert transformation through geocentric
 * coordinates, with the parameters of GOST R 51794-2008 (coordinate-frame rotation; EPSG 5044).
 * Heights are taken as 0. The results replace lat and lng.
 */
public class GeoConverter {

	static final double KRASOVSKY_A = 6378245.0;
	static final double KRASOVSKY_F = 1 / 298.3;
	static final double WGS84_A = 6378137.0;
	static final double WGS84_F = 1 / 298.257223563;

	// Shifts in metres, rotations in arc seconds, scale in parts per million.
	private static final double DX = 23.57, DY = -140.95, DZ = -79.8;
	private static final double RX = 0, RY = -0.35, RZ = -0.79;
	private static final double SCALE = -0.22;

	public double lat;
	public double lng;

	public GeoConverter(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Each call treats the current lat and lng as SK-42, so a second call on the same object
	 * shifts the point a second time.
	 */
	public void convert() {
		double[] p = shift(lat, lng, true);
		lat = p[0];
		lng = p[1];
	}

	/**
	 * Geographic {lat, lng} in degrees moved SK-42 to WGS-84 (toWgs) or back. The reverse uses the
	 * transposed rotation, which the small angles allow.
	 */
	static double[] shift(double lat, double lng, boolean toWgs) {
		// sec turns arc seconds into radians, so RY of -0.35 becomes about -1.7e-6 rad. m turns
		// the ppm scale into a factor, here 0.99999978.
		double sec = Math.PI / (180 * 3600);
		double rx = RX * sec, ry = RY * sec, rz = RZ * sec;
		double m = 1 + SCALE * 1e-6;
		double[] c = toCartesian(lat, lng, toWgs ? KRASOVSKY_A : WGS84_A, toWgs ? KRASOVSKY_F : WGS84_F);
		double x, y, z;
		if (toWgs) {
			// The rotation is linearised for small angles: the identity matrix plus the skew
			// terms. The rotated point is scaled by m and then translated.
			x = m * (c[0] + rz * c[1] - ry * c[2]) + DX;
			y = m * (-rz * c[0] + c[1] + rx * c[2]) + DY;
			z = m * (ry * c[0] - rx * c[1] + c[2]) + DZ;
		} else {
			// Undoes the forward steps in reverse order: the translation comes off first, then the
			// scale, then the rotation.
			double u = (c[0] - DX) / m, v = (c[1] - DY) / m, w = (c[2] - DZ) / m;
			x = u - rz * v + ry * w;
			y = rz * u + v - rx * w;
			z = -ry * u + rx * v + w;
		}
		return toGeographic(x, y, z, toWgs ? WGS84_A : KRASOVSKY_A, toWgs ? WGS84_F : KRASOVSKY_F);
	}

	private static double[] toCartesian(double lat, double lng, double a, double f) {
		// e2 is the first eccentricity squared and n is the prime-vertical radius at phi. With the
		// height at 0, the point lies on the ellipsoid surface.
		double e2 = f * (2 - f);
		double phi = Math.toRadians(lat), lam = Math.toRadians(lng);
		double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		return new double[]{n * Math.cos(phi) * Math.cos(lam), n * Math.cos(phi) * Math.sin(lam),
				n * (1 - e2) * Math.sin(phi)};
	}

	private static double[] toGeographic(double x, double y, double z, double a, double f) {
		double e2 = f * (2 - f);
		double p = Math.hypot(x, y);
		// This start value is exact for a point on the surface (h = 0). The loop then corrects for
		// the small height that the datum shift leaves.
		double phi = Math.atan2(z, p * (1 - e2));
		// A few rounds bring the latitude below 1e-12 rad for points near the surface.
		for (int i = 0; i < 5; i++) {
			double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
			double h = p / Math.cos(phi) - n;
			phi = Math.atan2(z, p * (1 - e2 * n / (n + h)));
		}
		return new double[]{Math.toDegrees(phi), Math.toDegrees(Math.atan2(y, x))};
	}
}
