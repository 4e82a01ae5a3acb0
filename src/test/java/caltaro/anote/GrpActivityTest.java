/*
 * Tests the range table screen reached from the launcher's button. Each test first commits a fire
 * position to the app's preferences file, then clicks the button on a real MainActivity and builds
 * GrpActivity from the intent it started. The helpers set spinners and idle the main looper so
 * selection listeners run, type into fields, and read a row's text straight from the list adapter.
 * The first test recomputes every table row with a Ballistics object built from the activity's own
 * lists, so the expected strings come from the same calculation the screen uses.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import trbw.note_2b14.R;

@RunWith(RobolectricTestRunner.class)
public class GrpActivityTest {

    /** The current fire position as the Fire positions screen saves it, and the art system. */
    static void saveFirePosition(int artSys) {
        // commit() is synchronous, so the activity opened right after this call already reads
        // these values; apply() could still be pending at that point.
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor ed = ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit();
        ed.putString("FP_X", "5412300").putString("FP_NZ", "7").putString("FP_Y", "7345600")
                .putString("FP_NAME", "ОП-1").putString("FP_TZ", "5").putString("FP_OTKLV", "-1")
                .putInt("FP_Hemi", 0).putInt("ArtSys", artSys)
                .putString("SS1", "10").putString("YY1", "25").commit();
    }

    /**
     * The assertion on the started class makes a change in the launcher's routing fail here, not
     * at a later findViewById.
     */
    static GrpActivity openFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btGrp).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GrpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GrpActivity.class, intent).setup().get();
    }

    static void select(GrpActivity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    static void type(GrpActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String line(GrpActivity a, int row, int lineId) {
        ListView list = a.findViewById(R.id.grp);
        // A null convertView makes the adapter inflate a fresh row, so the read works even though
        // the ListView itself is never measured or laid out.
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(lineId)).getText().toString();
    }

    @Test
    public void tableRowsPerDistanceUntilTheRangeIsExceeded() {
        saveFirePosition(0);
        GrpActivity a = openFromLauncher();
        assertEquals("ОП: ОП-1", ((TextView) a.findViewById(R.id.grp_FP)).getText().toString());
        select(a, R.id.grp_Sel_Snar, 1);           // the fuze follows the shell
        assertEquals(1, ((Spinner) a.findViewById(R.id.grp_Sel_Vzr)).getSelectedItemPosition());
        select(a, R.id.grp_Sel_Zar, 7);
        type(a, R.id.grp_start, "1000");
        type(a, R.id.grp_step, "1000");
        type(a, R.id.grp_bdu, "10");
        type(a, R.id.grp_mdu, "00");
        a.findViewById(R.id.grp_Calculate).performClick();

        ListView list = a.findViewById(R.id.grp);
        String[] errors = a.getResources().getStringArray(R.array.ErrRU);
        // Start 1000 and step 1000 give rows for 1000, 2000, 3000, 4000 and 5000: three normal
        // rows, a warning row at 4000, and a closing error at 5000 after which no row is added.
        assertEquals(5, list.getAdapter().getCount());
        for (int row = 0; row < 3; row++) {
            // These arguments match the saved preferences: FP_TZ "5" and FP_OTKLV "-1". chargeCode
            // 7 matches the charge spinner position, and angle 1000 matches the typed "10" and
            // "00".
            Ballistics b = new Ballistics(a, a.ttList, a.yyList, a.ssList, "", "", "5", "-1");
            b.mode = 1; b.count = 1; b.chargeCode = 7; b.angle = 1000; b.distance = 1000 * (row + 1);
            // calculate() returns 0 on success. The nonzero rangeChange keeps the line-2 check
            // from passing trivially on a zero value.
            assertEquals(0, b.calculate());
            assertNotEquals(0, b.rangeChange);
            assertEquals("D:" + b.distance + "м", line(a, row, R.id.result_line1));
            assertEquals("ΔД:" + b.rangeChange + "м", line(a, row, R.id.result_line2));
            assertEquals("Δδ:" + b.azimuthCorrection, line(a, row, R.id.result_line3));
        }
        assertNotEquals("Δδ:0", line(a, 0, R.id.result_line3));   // the wind of layer 1
        assertEquals(errors[8], line(a, 3, R.id.result_line2));     // near the limit: a warning, the table goes on
        assertEquals("D:5000м", line(a, 4, R.id.result_line1));
        assertEquals(errors[4], line(a, 4, R.id.result_line2));     // beyond the charge: the table ends
        // The Calculate button stays enabled even when the table ended on an error.
        assertTrue(a.findViewById(R.id.grp_Calculate).isEnabled());

        // MT-12: no fuze and no charge to choose, the table is made without them
        saveFirePosition(2);
        // ArtSys 2 was written just before, so this second launch builds the screen for that
        // system, with the fuze and charge spinners hidden.
        GrpActivity mt = openFromLauncher();
        assertEquals(View.INVISIBLE, mt.findViewById(R.id.grp_Sel_Vzr).getVisibility());
        assertEquals(View.INVISIBLE, mt.findViewById(R.id.grp_Sel_Zar).getVisibility());
        select(mt, R.id.grp_Sel_Snar, 1);
        type(mt, R.id.grp_start, "2000");
        mt.findViewById(R.id.grp_Calculate).performClick();
        // The step field is left empty, so it defaults to 50 (see the second test): row 0 is 2000
        // and row 1 is 2000 + 50 = 2050.
        assertEquals("D:2050м", line(mt, 1, R.id.result_line1));
        assertTrue(line(mt, 1, R.id.result_line2).startsWith("ΔД:"));
    }

    @Test
    public void missingChoicesDefaultsAndNoFirePosition() {
        saveFirePosition(0);
        GrpActivity a = openFromLauncher();
        String[] errors = a.getResources().getStringArray(R.array.ErrRU);
        // No shell is chosen (spinner position 0), so Calculate only shows errors[0] as a toast
        // and fills no rows.
        a.findViewById(R.id.grp_Calculate).performClick();
        assertEquals(errors[0], ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) a.findViewById(R.id.grp)).getAdapter().getCount());

        // empty start and step take 0 and 50; 0 is below the charge's minimum and ends the table
        select(a, R.id.grp_Sel_Snar, 1);
        select(a, R.id.grp_Sel_Zar, 1);
        a.findViewById(R.id.grp_Calculate).performClick();
        // The defaults are written back into the fields, so the user sees which start and step
        // were used.
        assertEquals("0", ((EditText) a.findViewById(R.id.grp_start)).getText().toString());
        assertEquals("50", ((EditText) a.findViewById(R.id.grp_step)).getText().toString());
        assertEquals(1, ((ListView) a.findViewById(R.id.grp)).getAdapter().getCount());
        assertEquals(errors[3], line(a, 0, R.id.result_line2));

        // without a fire position there is nothing to calculate from
        Context ctx = RuntimeEnvironment.getApplication();
        // Removing FP_X alone is enough for the screen to treat the fire position as missing.
        ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit().remove("FP_X").commit();
        GrpActivity none = openFromLauncher();
        assertEquals(a.getString(R.string.noFP_data), ((TextView) none.findViewById(R.id.grp_Ball)).getText().toString());
        // Without a fire position, grp_Ball shows the noFP_data text and Calculate is disabled, so
        // no table can be started.
        assertFalse(none.findViewById(R.id.grp_Calculate).isEnabled());
    }
}
