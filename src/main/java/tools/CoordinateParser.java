/*
 * Checks three text fields of a grid point; after parse() returns, the caller reads the integer
 * results from the public fields.
 */
package tools;

import android.content.Context;

/**
 * Checks the grid coordinate texts of a point and turns them into numbers: X and Y must be whole
 * numbers, the zone empty (0) or 0..60. extra is a further text the callers pass, always "".
 */
public class CoordinateParser {

    public int x;
    public int zone;
    public int y;

    private final String xText;
    private final String zoneText;
    private final String yText;

    public CoordinateParser(Context context, String x, String nz, String y, String extra) {
        this.xText = x;
        this.zoneText = nz;
        this.yText = y;
    }

    /** False when X or Y is missing or not a number, or the zone is not 0..60. */
    public boolean parse() {
        try {
            x = Integer.parseInt(xText.trim());
            y = Integer.parseInt(yText.trim());
            // A blank zone becomes 0 without parsing. A zone such as "61" parses, but the range
            // check below then rejects it. If Y fails to parse, x has already been overwritten.
            zone = zoneText.trim().isEmpty() ? 0 : Integer.parseInt(zoneText.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return zone >= 0 && zone <= 60;
    }
}
