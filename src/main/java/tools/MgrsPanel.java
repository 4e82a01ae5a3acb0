/*
 * Turns a typed MGRS reference into the app's UTM fields. show() builds a one-field dialog and, on
 * Calculate, passes the text to fillFields(). fillFields() parses it with the MGRS pattern,
 * rebuilds the easting and northing from the 100 km square letters and the digits, and writes
 * them, formatted, into the views given to setFields(). setFields() must therefore be called
 * before any reference can be accepted.
 */
package tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import trbw.note_2b14.R;

/**
 * Dialog for a point given as an MGRS reference (e.g. "18S UJ 23487 06483"): it writes the
 * point's UTM northing, zone, easting and hemisphere into the caller's fields. A reference that
 * does not parse keeps the dialog open with a message.
 */
public class MgrsPanel {

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    /** Lowest northing of each latitude band, in 100 km, in the order of BANDS. */
    private static final int[] BAND_MIN_NORTHING = {11, 20, 28, 37, 46, 55, 64, 73, 82, 91, 0, 8, 17, 26, 35, 44, 53, 62, 70, 79};
    /** Column letters of the 100 km squares, by zone number modulo 3. */
    private static final String[] COLUMNS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
    /**
     * The groups are zone, band, column letter, row letter and up to ten digits. The text reaches
     * this pattern without spaces and in upper case.
     */
    private static final Pattern MGRS = Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d{0,10})");

    private final Context context;
    private final boolean portrait;
    private final int screenWidth;
    private EditText xField, zoneField, yField;
    private Spinner hemiSpinner;

    public MgrsPanel(Context context, boolean portrait, int screenWidth) {
        this.context = context;
        this.portrait = portrait;
        this.screenWidth = screenWidth;
    }

    public void setFields(EditText x, EditText zone, EditText y, Spinner hemi) {
        xField = x;
        zoneField = zone;
        yField = y;
        hemiSpinner = hemi;
    }

    public void show() {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        final EditText mgrsField = new EditText(context);
        mgrsField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The field takes 70% of the screen width in portrait and 40% in landscape.
        mgrsField.setWidth((int) (screenWidth * (portrait ? 0.7 : 0.4)));
        ll.addView(mgrsField);
        final TextView message = new TextView(context);
        message.setTextColor(Color.RED);
        ll.addView(message);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.MGRS)
                .setView(ll)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Calculate, null)
                .create();
        dialog.show();
        // Replaces the default listener so that a rejected input keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fillFields(mgrsField.getText().toString()))
                    dialog.dismiss();
                else
                    message.setText(R.string.WrongMgrs);
            }
        });
    }

    /** Converts the reference and writes the caller's fields; false when it is rejected. */
    boolean fillFields(String text) {
        Matcher m = MGRS.matcher(text.replaceAll("\\s", "").toUpperCase(Locale.ROOT));
        // The digits split evenly into easting and northing, so an odd count cannot be read.
        if (!m.matches() || m.group(5).length() % 2 != 0) return false;
        int zone = Integer.parseInt(m.group(1));
        if (zone < 1 || zone > 60) return false;
        int band = BANDS.indexOf(m.group(2));
        // indexOf gives -1 for a letter that MGRS allows but this zone's set lacks. For example, A
        // in zone 18 fails, because that zone's set is STUVWXYZ.
        int column = COLUMNS[(zone - 1) % 3].indexOf(m.group(3));
        if (column < 0) return false;
        // Rows repeat every 2000 km; even zones start their letters 500 km further on.
        int row = (ROWS.indexOf(m.group(4)) - (zone % 2 == 0 ? 5 : 0) + ROWS.length()) % ROWS.length();
        int northing = row * 100000;
        // The row letter fixes the northing only modulo 2000 km, so whole cycles are added until
        // the band's lowest northing is reached. For 18S UJ 23487 06483, J is row 8, and minus 5
        // for the even zone gives 3, so 300000. Two cycles raise this to 4300000, past band S's
        // 3500000.
        while (northing < BAND_MIN_NORTHING[band] * 100000)
            northing += 2000000;
        String digits = m.group(5);
        int half = digits.length() / 2;
        // Fewer digits mean a coarser square: 5 per half gives metres (scale 1), 2 per half gives
        // hundreds of metres, and no digits give the square's south-west corner. In the example,
        // the easting is 300000 + 23487 = 323487 and the northing 4300000 + 6483 = 4306483.
        int scale = (int) Math.pow(10, 5 - half);
        // Columns start at 100 km, so index 0, the first letter of a set, stands for an easting of
        // 100000.
        int easting = (column + 1) * 100000;
        if (half > 0) {
            easting += Integer.parseInt(digits.substring(0, half)) * scale;
            northing += Integer.parseInt(digits.substring(half)) * scale;
        }
        xField.setText(String.format("%07d", northing));
        zoneField.setText(String.format("%02d", zone));
        yField.setText(String.format("%06d", easting));
        // Bands before N (C to M) lie south of the equator and select spinner item 1. Bands N to X
        // select item 0.
        hemiSpinner.setSelection(m.group(2).compareTo("N") < 0 ? 1 : 0);
        return true;
    }
}
