/*
 * Converts one geographic point to Gauss–Krüger grid values. calculate() optionally shifts the
 * datum, then picks the zone from the longitude and projects through project(). It then writes x,
 * y, zone and the normalised lat and lng into the public fields. project() chooses the ellipsoid
 * and central meridian and adds the 500000 easting. forward() evaluates the transverse Mercator
 * series, and conformal, atanh and asinh are its helpers. calculate() overwrites lat and lng with
 * its outputs, so a second call starts from those values.
 */
package tools;

/**
 * WGS-84 latitude and longitude (0..360) to the Gauss–Krüger grid: X, the 6° zone and Y. With
 * isWgs false the point is first shifted to SK-42 and projected on the Krasovsky ellipsoid,
 * otherwise on the WGS-84 ellipsoid. Y carries the zone prefix (zone * 1000000 + 500000 +
 * easting). The offsets are added to the grid: x = X + offX, y = Y + offY. After calculate(), lat
 * and lng hold the point in the grid's own datum, lng in -180..180.
 */
public class GaussKrugerPoint {

	public int x;
	public int y;
	public int zone;
	public double lat;
	public double lng;

	private final boolean isWgs;
	private final int offX;
	private final int offY;

	public GaussKrugerPoint(double lat, double lng0to360, boolean isWgs, int offX, int offY) {
		this.lat = lat;
		this.lng = lng0to360;
		this.isWgs = isWgs;
		this.offX = offX;
		this.offY = offY;
	}

	public void calculate() {
		if (!isWgs) {
			double[] sk = GeoConverter.shift(lat, lng, false);
			lat = sk[0];
			lng = sk[1];
		}
		// The double modulo maps any longitude into 0..360, so -10 gives 350.
		double lon = ((lng % 360) + 360) % 360;
		// Zones are 6° wide counting from 0°. For example, lon 37.6 gives 37.6 / 6 = 6.27, which
		// truncates to 6, so the zone is 7.
		zone = (int) (lon / 6) + 1;
		double[] grid = project(lat, lon, zone, isWgs);
		x = (int) Math.round(grid[0]) + offX;
		y = zone * 1000000 + (int) Math.round(grid[1]) + offY;
		lng = lon > 180 ? lon - 360 : lon;
	}

	/**
	 * Gauss–Krüger {X, Y} of a geographic point in the given zone, Y without the zone prefix
	 * (500000 on the central meridian). wgs picks the WGS-84 ellipsoid, otherwise Krasovsky.
	 */
	public static double[] project(double lat, double lng, int zone, boolean wgs) {
		double[] p = forward(wgs ? GeoConverter.WGS84_A : GeoConverter.KRASOVSKY_A,
				wgs ? GeoConverter.WGS84_F : GeoConverter.KRASOVSKY_F, 1.0, zone * 6 - 3, lat, lng);
		return new double[]{p[0], p[1] + 500000};
	}

	/**
	 * Transverse Mercator {northing, easting} in metres from the equator and the central meridian
	 * lon0, by Krüger's series to the sixth order in n (Karney 2011).
	 */
	static double[] forward(double a, double f, double k0, double lon0, double lat, double lng) {
		double n = f / (2 - f), e = Math.sqrt(f * (2 - f));
		double n2 = n * n, n3 = n2 * n, n4 = n3 * n, n5 = n4 * n, n6 = n5 * n;
		double[] alpha = {
				n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180 - 127 * n5 / 288 + 7891 * n6 / 37800,
				13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440 + 281 * n5 / 630 - 1983433 * n6 / 1935360,
				61 * n3 / 240 - 103 * n4 / 140 + 15061 * n5 / 26880 + 167603 * n6 / 181440,
				49561 * n4 / 161280 - 179 * n5 / 168 + 6601661 * n6 / 7257600,
				34729 * n5 / 80640 - 3418889 * n6 / 1995840,
				212378941 * n6 / 319334400};
		// rectA is the rectifying radius, the meridian arc length per radian, and it scales the
		// series result into metres.
		double rectA = a / (1 + n) * (1 + n2 / 4 + n4 / 64 + n6 / 256);
		// IEEEremainder wraps the difference into -180..180, so a point lying across the 0/360
		// seam from the meridian still gets a small lambda.
		double lam = Math.toRadians(Math.IEEEremainder(lng - lon0, 360));
		double taup = conformal(Math.tan(Math.toRadians(lat)), e);
		double xi1 = Math.atan2(taup, Math.cos(lam));
		double eta1 = asinh(Math.sin(lam) / Math.hypot(taup, Math.cos(lam)));
		double xi = xi1, eta = eta1;
		// Six harmonic corrections turn the spherical coordinates xi1 and eta1 into the
		// ellipsoidal xi and eta, one for each alpha coefficient.
		for (int j = 1; j <= 6; j++) {
			xi += alpha[j - 1] * Math.sin(2 * j * xi1) * Math.cosh(2 * j * eta1);
			eta += alpha[j - 1] * Math.cos(2 * j * xi1) * Math.sinh(2 * j * eta1);
		}
		return new double[]{k0 * rectA * xi, k0 * rectA * eta};
	}

	/** Tangent of the conformal latitude from the tangent of the geodetic latitude. */
	static double conformal(double tau, double e) {
		double sigma = Math.sinh(e * atanh(e * tau / Math.sqrt(1 + tau * tau)));
		return tau * Math.sqrt(1 + sigma * sigma) - sigma * Math.sqrt(1 + tau * tau);
	}

	static double atanh(double v) {
		return 0.5 * Math.log((1 + v) / (1 - v));
	}

	static double asinh(double v) {
		return Math.signum(v) * Math.log(Math.abs(v) + Math.sqrt(v * v + 1));
	}
}
