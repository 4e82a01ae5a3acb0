/*
 * Converts between latitude/longitude and UTM on the WGS-84 ellipsoid by delegating to the shared
 * transverse Mercator routines, both with scale 0.9996. compute() uses GaussKrugerPoint.forward()
 * and toGeo() uses KrdCalculator.inverse(). Each direction reads the fields its constructor set
 * and fills in the rest.
 */
package tools;

/**
 * UTM on WGS-84, both ways. The (lat, lng) form fills northing, easting, zone, band and
 * hemisphere (0 N, 1 S; southern northings carry the 10000000 m false northing) with compute();
 * the (northing, easting, zone, hemisphere) form fills lat and lng with toGeo().
 */
public class UtmConverter {

	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

	public double lat;
	public double lng;
	public double northing;
	public double easting;
	public int zone;
	public String band;
	public int hemisphere;

	public UtmConverter(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public UtmConverter(int northing, int easting, int zone, int hemisphere) {
		this.northing = northing;
		this.easting = easting;
		this.zone = zone;
		this.hemisphere = hemisphere;
	}

	/** False outside the UTM latitudes, 80°S to 84°N. */
	public boolean compute() {
		if (lat < -80 || lat > 84) return false;
		// Zones are 6° wide starting from 180°W. For example, lng 37.6 gives floor(217.6/6) = 36,
		// which is zone 37. The modulo sends 180° to zone 1.
		zone = (int) Math.floor((lng + 180) / 6) % 60 + 1;
		// The zone exceptions of south-west Norway and Svalbard.
		if (lat >= 56 && lat < 64 && lng >= 3 && lng < 12) zone = 32;
		if (lat >= 72 && lng >= 0 && lng < 42) zone = lng < 9 ? 31 : lng < 21 ? 33 : lng < 33 ? 35 : 37;
		// Bands are 8° each from 80°S, so lat 55.75 gives index 16, band U. The clamp keeps
		// latitudes from 80° up to 84° on X, the last letter.
		band = String.valueOf(BANDS.charAt(Math.min((int) ((lat + 80) / 8), BANDS.length() - 1)));
		hemisphere = lat < 0 ? 1 : 0;
		// zone*6-183 is the central meridian, 39° for zone 37. The second value is the distance
		// east of that meridian, hence the 500000 false easting added below.
		double[] p = GaussKrugerPoint.forward(GeoConverter.WGS84_A, GeoConverter.WGS84_F, 0.9996,
				zone * 6 - 183, lat, lng);
		northing = p[0] + (hemisphere == 1 ? 10000000 : 0);
		easting = p[1] + 500000;
		return true;
	}

	/** False when the zone is not 1..60. */
	public boolean toGeo() {
		if (zone < 1 || zone > 60) return false;
		double[] g = KrdCalculator.inverse(GeoConverter.WGS84_A, GeoConverter.WGS84_F, 0.9996,
				zone * 6 - 183, northing - (hemisphere == 1 ? 10000000 : 0), easting - 500000);
		lat = g[0];
		lng = g[1];
		return true;
	}
}
