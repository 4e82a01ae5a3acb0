/*
 * Takes a latitude and longitude in a dialog and writes the point into the caller's grid fields.
 * show() builds the two rows, and Calculate calls fillFields(). fillFields() reads SysKrd and the
 * offsets from the app's preferences, projects the point with GaussKrugerPoint or UtmConverter,
 * and formats X, zone and Y. setFields() must be called before a point can be accepted; it returns
 * this so it can be chained with show().
 */
package tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import trbw.note_2b14.R;

/**
 * Dialog for a point given in WGS-84 degrees: it writes the point's X, zone and Y (and, in UTM,
 * the hemisphere) in the coordinate system chosen on the launcher (SysKrd 0 Gauss–Krüger on
 * WGS-84, 1 SK-42 with the dX/dY offsets, 2 UTM) into the caller's fields. A latitude or
 * longitude that is not a number or out of range keeps the dialog open with a message.
 */
public class WgsPanel {

    private final Context context;
    private final boolean portrait;
    private final int screenWidth;
    /**
     * These are set by setFields(). hemiSpinner is written only in UTM mode.
     */
    private EditText xField, zoneField, yField;
    private Spinner hemiSpinner;

    public WgsPanel(Context context, boolean portrait, int screenWidth) {
        this.context = context;
        this.portrait = portrait;
        this.screenWidth = screenWidth;
    }

    public WgsPanel setFields(EditText x, EditText zone, EditText y, Spinner hemi) {
        xField = x;
        zoneField = zone;
        yField = y;
        hemiSpinner = hemi;
        return this;
    }

    public void show() {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        final EditText latField = addRow(ll, R.string.Lat);
        final EditText lngField = addRow(ll, R.string.Lng);
        final TextView message = new TextView(context);
        message.setTextColor(Color.RED);
        ll.addView(message);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.WGS84)
                .setView(ll)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Calculate, null)
                .create();
        dialog.show();
        // Replaces the default listener so that a rejected input keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fillFields(latField.getText().toString(), lngField.getText().toString()))
                    dialog.dismiss();
                else
                    message.setText(R.string.WrongLatLng);
            }
        });
    }

    private EditText addRow(LinearLayout parent, int label) {
        LinearLayout row = new LinearLayout(context);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        // Labels take 15% of the screen width. Inputs take 50% in portrait and 30% in landscape.
        labelView.setWidth((int) (screenWidth * 0.15));
        EditText field = new EditText(context);
        // Signed decimal input lets southern latitudes and western longitudes be typed.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setWidth((int) (screenWidth * (portrait ? 0.5 : 0.3)));
        row.addView(labelView);
        row.addView(field);
        parent.addView(row);
        return field;
    }

    /** Converts the degrees and writes the caller's fields; false when the input is rejected. */
    boolean fillFields(String latText, String lngText) {
        double lat, lng;
        try {
            // A comma is accepted as the decimal separator, so "55,75" reads as 55.75. Empty or
            // non-numeric text throws and rejects the input.
            lat = Double.parseDouble(latText.trim().replace(',', '.'));
            lng = Double.parseDouble(lngText.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return false;
        }
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return false;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        // SysKrd defaults to 1 when the launcher never stored it, and dX and dY default to 0.
        int sysKrd = prefs.getInt("SysKrd", 1);
        if (sysKrd < 2) {
            // Western longitudes are passed as 0..360, so -3 becomes 357. The flag sysKrd != 1 is
            // true only for SysKrd 0.
            GaussKrugerPoint gk = new GaussKrugerPoint(lat, lng < 0 ? lng + 360 : lng, sysKrd != 1,
                    prefs.getInt("dX", 0), prefs.getInt("dY", 0));
            gk.calculate();
            xField.setText(String.format("%07d", gk.x));
            zoneField.setText(String.format("%02d", gk.zone));
            // Taking Y modulo 1000000 keeps the six digits that the Y field holds, so 7412345
            // becomes 412345.
            yField.setText(String.format("%06d", gk.y % 1000000));
        } else {
            UtmConverter utm = new UtmConverter(lat, lng);
            // UTM stops at 80°S and 84°N, so latitudes beyond that are rejected here even though
            // they passed the range check above.
            if (!utm.compute()) return false;
            // Adding 0.5 before the cast rounds these positive values to the nearest metre, so
            // 323486.6 becomes 323487.
            xField.setText(String.format("%07d", (int) (utm.northing + 0.5)));
            zoneField.setText(String.format("%02d", utm.zone));
            yField.setText(String.format("%06d", (int) (utm.easting + 0.5)));
            // The hemisphere codes, 0 for north and 1 for south, serve directly as spinner
            // positions.
            hemiSpinner.setSelection(utm.hemisphere);
        }
        return true;
    }
}
