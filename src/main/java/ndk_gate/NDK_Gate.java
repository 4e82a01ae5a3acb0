/*
 * Rounds the UTM values to whole metres, converts them with UtmConverter and narrows the result to
 * floats; for example, northing 5412345.6 is used as 5412346.
 */
package ndk_gate;

import tools.UtmConverter;

/** UTM to WGS-84, the same result as UtmConverter.toGeo(). */
public class NDK_Gate {

	/** Returns {lat, lng}; {0, 0} when the zone is not 1..60. */
	public static float[] c(double northing, double easting, int zone, int hemisphere) {
		UtmConverter utm = new UtmConverter((int) Math.round(northing), (int) Math.round(easting), zone, hemisphere);
		if (!utm.toGeo()) return new float[]{0, 0};
		return new float[]{(float) utm.lat, (float) utm.lng};
	}
}
