/*
 * Drives MainTrgFire through its pages. storeTask fills the preferences with a whole task: the
 * launcher settings, the fire position, target 101 and five KNPs, each with its geographic
 * position from KrdCalculator and GeoConverter. open starts the screen from the launcher and picks
 * the target and a KNP, and calculateAndOpenTab computes fire data, swipes to the adjustment page
 * and picks its tab. Small helpers type, select and click, and each idles the looper's clock so
 * posted work finishes first. A correction list's row 0 is the fire data, and each later row adds
 * one correction with the running sum.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import proxy.mapbox.ProxyMapBox;
import tools.GeoConverter;
import tools.KrdCalculator;
import trbw.common.DrawPlacePoints;
import trbw.note_2b14.R;

/**
 * The adjustment pages, the plan and the map page of the fire task, opened from the launcher's
 * button as a user does; SK-42, circle 60-00, no meteo, so the corrected range is the range. The
 * fire position (2B9, direction 15-00) is at 6181000 07 413000; target 101 lies 2000 m east of it.
 * KNP 1 and 2 lie 2000 m north and south of the point 100 m beyond the target (directions 22-50 and
 * 07-50 to it), KNP 3 1000 m behind the fire position, KNP 4 in zone 12, KNP 5 in zone 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainTrgFireCorrectionsTest {

    /**
     * The activity under test. Tests that rebuild MainTrgFire reassign it, and all helpers act on
     * its current value.
     */
    MainTrgFire fire;
    /**
     * Set only by open(), so it always controls the first instance even after fire is reassigned.
     */
    ActivityController<MainTrgFire> controller;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    static float[] latLng(int x, int zone, int y) {
        // Converts grid x, zone and y through KrdCalculator and then GeoConverter. The results are
        // narrowed to float because the preferences keep coordinates with putFloat.
        KrdCalculator krd = new KrdCalculator(x, zone, y, true, 0, 0);
        krd.calculate();
        GeoConverter geo = new GeoConverter(krd.lat, krd.lng);
        geo.convert();
        return new float[]{(float) geo.lat, (float) geo.lng};
    }

    /** What the fire position, KNP and target screens store, and the launcher's settings. */
    static void storeTask(int mapService, int artMode) {
        // Same x, and y 2000 greater: the target lies 2000 m east of the fire position.
        float[] fp = latLng(6181000, 7, 413000), trg = latLng(6181000, 7, 415000);
        SharedPreferences.Editor ed = prefs().edit().putInt("SysKrd", 1).putInt(app().getString(R.string.PrefBDU), 1)
                .putInt("MapService", mapService)
                .putString("FP_NAME", "ОП1").putString("FP_X", "6181000").putString("FP_NZ", "07")
                .putString("FP_Y", "413000").putString("FP_ON", "15").putInt("ArtSys", 1)
                .putFloat("Lat_FP", fp[0]).putFloat("Lng_FP", fp[1])
                .putInt("Keep_FP", 1).putString("FP_Name0", "ОП1").putString("FP_X0", "6181000")
                .putString("FP_Z0", "07").putString("FP_Y0", "413000").putString("FP_H0", "150")
                .putString("FP_F0", "120").putString("FP_ON0", "15").putString("FP_Guns0", "6")
                .putString("FP_TZ0", "15").putString("FP_dV0", "0").putInt("FP_Art0", artMode)
                .putInt("FP_OTN0", 3000).putInt("FP_Sys0", 1).putFloat("FP_Lat0", fp[0]).putFloat("FP_Lng0", fp[1])
                .putInt(app().getString(R.string.Points), 1).putString("N0", "101").putString("Name0", "Дот")
                .putString("X0", "6181000").putString("Z0", "07").putString("Y0", "415000").putString("H0", "150")
                .putFloat("Lat0", trg[0]).putFloat("Lng0", trg[1]);
        // Each row is {x, zone, y}. Index i is stored with suffix i and named К(i+1), so К3 is
        // index 2: 1000 m west of the fire position, on the side away from the target.
        int[][] knps = {{6183000, 7, 413100}, {6179000, 7, 413100}, {6181000, 7, 412000}, {6181000, 12, 413000},
                {6181000, 1, 413000}};
        for (int i = 0; i < knps.length; i++) {
            float[] at = latLng(knps[i][0], knps[i][1], knps[i][2]);
            // The zone is written with two digits ("07", "12", "01"), as the other screens store
            // it.
            ed.putString("KNP_NAME" + i, "К" + (i + 1)).putString("KNP_X" + i, "" + knps[i][0])
                    .putString("KNP_Z" + i, String.format("%02d", knps[i][1])).putString("KNP_Y" + i, "" + knps[i][2])
                    .putString("KNP_H" + i, "160").putFloat("Lat_KNP" + i, at[0]).putFloat("Lng_KNP" + i, at[1]);
        }
        // Keep_KNP holds the number of indexed KNP entries written above: 5.
        ed.putInt("Keep_KNP", knps.length).commit();
    }

    static void idle(int seconds) {
        // idleFor advances the fake clock and runs every main-looper task due within that time,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The launcher's "Fire task" button; once the map is loaded, target 101 and KNP 3. */
    void open(int mapService, int artMode) {
        storeTask(mapService, artMode);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btFireTask).performClick();
        controller = Robolectric.buildActivity(MainTrgFire.class, shadowOf(main).getNextStartedActivity()).setup();
        fire = controller.get();
        idle(2);
        select(R.id.fire_trg_Selectpoint, 1);
        select(R.id.fire_trg_SelectKNP, 3);
    }

    /** Fire data, two swipes to the adjustment page, then the tab. */
    void calculateAndOpenTab(int tab) {
        click(R.id.fire_trg_BtCalculate);
        // A drag from x 300 to x 100 moves one page forward. The assertion below checks that two
        // such drags land on the flipper's child 3.
        swipe(300, 100);
        swipe(300, 100);
        tab(tab);
        assertTrue(((ViewFlipper) fire.findViewById(R.id.trg_fire_flipper)).getChildAt(3).isShown());
    }

    void tab(int position) {
        ActionBar bar = fire.getActionBar();
        bar.selectTab(bar.getTabAt(position));
        idle(1);
    }

    void swipe(float from, float to) {
        // y stays at 10, so the gesture is purely horizontal.
        drag(fire.findViewById(R.id.trg_fireLayoutImg), from, 10, to, 10);
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Down, an optional move and up, 50 ms apart. When both points are equal no move is sent,
        // so the gesture is a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x1 || y0 != y1)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(1);
    }

    void type(int id, String text) {
        ((EditText) fire.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) fire.findViewById(id)).getText().toString();
    }

    void click(int id) {
        fire.findViewById(id).performClick();
        idle(1);
    }

    void select(int id, int position) {
        ((Spinner) fire.findViewById(id)).setSelection(position);
        idle(1);
    }

    /** A row of a correction list, its lines as the list shows them. */
    String row(int listId, int position) {
        ListView list = fire.findViewById(listId);
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        // The four lines are joined with '\n', so a check ending in "\n" matches a value at a
        // line's end: " 0\n" will not match " 05".
        for (int line : new int[]{R.id.result_line1, R.id.result_line2, R.id.result_line3, R.id.result_line4})
            text.append(((TextView) v.findViewById(line)).getText()).append('\n');
        return text.toString();
    }

    int rows(int listId) {
        return ((ListView) fire.findViewById(listId)).getAdapter().getCount();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return fire.getString(id);
    }

    static void assertHas(String expected, String text) {
        // The whole text is the failure message, so a failed check shows what the row actually
        // held.
        assertTrue(text, text.contains(expected));
    }

    void burstAt(String x, String y) {
        type(R.id.Pr1_X1, x);
        // The burst's zone is always 07, the fire position's zone.
        type(R.id.Pr1_NZ1, "07");
        type(R.id.Pr1_Y1, y);
        click(R.id.Pr1_CalculatCorr);
    }

    /** KNPs, directions (big, small divisions each), then the measure button, which has no id. */
    void intersect(int left, String l1, String l2, int right, String r1, String r2) {
        select(R.id.Pr2_SelectP1, left);
        select(R.id.Pr2_SelectP2, right);
        type(R.id.Pr2_bduLeft, l1);
        type(R.id.Pr2_mduLeft, l2);
        type(R.id.Pr2_bduRight, r1);
        type(R.id.Pr2_mduRight, r2);
        ArrayList<View> found = new ArrayList<>();
        // The measure button is found by its visible text inside Pr2_ML. get(0) takes the first
        // match, and throws if no view carries that text.
        fire.findViewById(R.id.Pr2_ML).findViewsWithText(found, string(R.string.meas), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(1);
    }

    /**
     * The spinner positions used are: NS 0 for north; WE 0 for west and 1 for east.
     */
    void deviations(int ns, String north, int we, String east) {
        select(R.id.Pr3_NS, ns);
        select(R.id.Pr3_WE, we);
        type(R.id.Pr3_otklNS, north);
        type(R.id.Pr3_otklWE, east);
        click(R.id.Pr3_CalculatCorr);
    }

    void burstSigns(int side, String big, String small, int sign, String metres) {
        select(R.id.Pr4_NZR_Dir, side);
        type(R.id.Pr4_nzrbdu, big);
        type(R.id.Pr4_nzrmdu, small);
        select(R.id.Pr4_NZR_Dal, sign);
        type(R.id.Pr4_nzrdal, metres);
        click(R.id.Pr4_CalculatCorr);
    }

    @Test
    public void rangeFinderCorrectionsAddUpAndCancelRemovesTheLast() {
        open(4, 0);
        calculateAndOpenTab(1);
        assertHas(string(R.string.FireData), row(R.id.Pr1_CorrList, 0));
        // Row 0 is the fire data, and the two bursts add rows 1 and 2. The running sum in row 2 is
        // -100 + -50 = -150.
        burstAt("6181000", "415100");                       // 100 m beyond the target
        burstAt("6181000", "415050");                       // then 50 m beyond
        assertEquals(3, rows(R.id.Pr1_CorrList));
        String second = row(R.id.Pr1_CorrList, 2);
        assertHas("415050    " + string(R.string.FireCorr) + "2", second);
        assertHas(string(R.string.deltaD) + " -50 ", second);
        assertHas("00-00", second);
        assertHas(string(R.string.SummCorr) + "  " + string(R.string.deltaD) + " -150 ", second);
        assertHas(string(R.string.deltaAz) + " 0\n", second);      // on the line of fire
        // The burst's Y field is emptied after each calculation, ready for the next burst.
        assertEquals("", text(R.id.Pr1_Y1));

        // Cancel asks for confirmation first. Confirming removes only the last correction, so row
        // 1 with -100 remains.
        click(R.id.Corr1Cancel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(2, rows(R.id.Pr1_CorrList));
        assertHas(string(R.string.deltaD) + " -100 ", row(R.id.Pr1_CorrList, 1));
    }

    @Test
    public void twoPostsIntersectTheirDirectionsThenCorrect() {
        open(4, 0);
        calculateAndOpenTab(2);
        intersect(1, "22", "50", 2, "07", "50");
        // X is shown with 8 digits. The point 415100 is 100 m beyond the target, so the correction
        // is -100 with no direction change.
        assertEquals("06181000", text(R.id.Pr2_Xrez));
        assertEquals("07", text(R.id.Pr2_NZrez));
        assertEquals("415100", text(R.id.Pr2_Yrez));
        click(R.id.Pr2_CalculatCorr);
        assertEquals(2, rows(R.id.Pr2_CorrList));
        assertHas(string(R.string.deltaD) + " -100 ", row(R.id.Pr2_CorrList, 1));
        assertHas(string(R.string.deltaAz) + " 0\n", row(R.id.Pr2_CorrList, 1));
    }

    @Test
    public void directionsFromTheBaseLineMeetAtTheSamePointAndBadInputIsRefused() {
        open(4, 0);
        calculateAndOpenTab(2);
        // "from the base": 7-50 from K1->K2 at the left, 7-50 from K2->K1 at the right
        select(R.id.Pr2_Left, 1);
        select(R.id.Pr2_Right, 1);
        intersect(1, "07", "50", 2, "07", "50");
        assertEquals("415100", text(R.id.Pr2_Yrez));
        assertEquals("06181000", text(R.id.Pr2_Xrez));

        select(R.id.Pr2_Left, 0);
        select(R.id.Pr2_Right, 0);
        // The result fields are emptied, so the check at 622 shows that none of the refused
        // intersections wrote a point.
        type(R.id.Pr2_Xrez, "");
        type(R.id.Pr2_Yrez, "");
        intersect(1, "22", "50", 2, "22", "50");                 // parallel
        assertEquals(fire.getResources().getStringArray(R.array.FaultCod)[3], toast());
        // Each call below breaks one rule: no left KNP, the same KNP on both sides, a KNP in zone
        // 12, and a full-circle direction. Each is refused with its own toast.
        intersect(0, "22", "50", 2, "07", "50");
        assertEquals(string(R.string.SelectLeft), toast());
        intersect(1, "22", "50", 1, "07", "50");
        assertEquals(string(R.string.SelectRight), toast());
        intersect(1, "22", "50", 4, "07", "50");
        assertEquals(string(R.string.SelectedWrongNZ), toast());
        intersect(1, "60", "00", 2, "07", "50");
        assertEquals(string(R.string.SelectDir_Left), toast());
        intersect(1, "22", "50", 5, "07", "50");                 // zones 7 and 1 are not adjacent
        assertEquals(string(R.string.SelectedWrongNZ), toast());
        assertEquals("", text(R.id.Pr2_Yrez));
        click(R.id.Pr2_CalculatCorr);
        // With no intersection point, correcting is refused with SelectX, and the list keeps only
        // its fire data row.
        assertEquals(string(R.string.SelectX), toast());
        assertEquals(1, rows(R.id.Pr2_CorrList));
    }

    @Test
    public void deviationsNorthSouthWestEastAndFromTheFireDirection() {
        open(4, 0);
        calculateAndOpenTab(3);
        deviations(0, "", 1, "100");                          // 100 m east: beyond
        assertHas(string(R.string.deltaD) + " -100 ", row(R.id.Pr3_CorrList, 1));
        assertHas("00-00", row(R.id.Pr3_CorrList, 1));
        deviations(0, "50", 0, "100");                        // 50 m north (left), 100 m west (short)
        String second = row(R.id.Pr3_CorrList, 2);
        // The burst lies 50 m north and 100 m west of the target: 6181050, 414900.
        assertHas("6181050  07 414900", second);
        // The burst is at dx 1900, dy 50 from the fire position, so its range is √(1900² + 50²) ≈
        // 1901, and 2000 - 1901 = 99.
        assertHas(string(R.string.deltaD) + " 99 ", second);
        // 50 m to the side at 1900 m is atan(50/1900) ≈ 0.0263 rad; in a 60-00 circle that is
        // 0.0263 × 6000/2π ≈ 25 divisions, corrected to the right.
        assertHas(string(R.string.right) + " 00-25", second);
        // The running sum is the first correction plus this one: -100 + 99 = -1.
        assertHas(string(R.string.deltaD) + " -1 ", second);   // the sum
        assertHas(string(R.string.deltaAz) + " 25\n", second);

        click(R.id.Pr3_FromFireDir);                          // over/short, left/right of the fire direction
        deviations(0, "100", 1, "100");                       // over 100, right 100
        String third = row(R.id.Pr3_CorrList, 3);
        assertHas(string(R.string.deltaD) + " -100 ", third);
        // 100 m to the side at the 2000 m range is 0.05 rad × 6000/2π ≈ 47.7, so 00-48, corrected
        // to the left.
        assertHas(string(R.string.left) + " 00-48", third);
    }

    @Test
    public void burstSignsFromTheKnp() {
        open(4, 0);
        calculateAndOpenTab(4);
        burstSigns(0, "", "", 1, "100");                      // over 100
        String first = row(R.id.Pr4_CorrList, 1);
        // "Over 100" puts the burst 100 m beyond the target along the line from KNP 3, which is
        // also the line of fire, so the burst is at 415100.
        assertHas("6181000  07 415100", first);
        assertHas(string(R.string.deltaD) + " -100 ", first);
        burstSigns(0, "", "10", 0, "");                       // 0-10 left, no range sign
        String second = row(R.id.Pr4_CorrList, 2);
        assertHas(string(R.string.deltaD) + " 0 ", second);
        // From К3 the target is 3000 m away, so 0-10 from there is about 31 m to the side. From
        // the fire position at 2000 m that is 10 × 3000/2000 = 15 divisions.
        assertHas(string(R.string.right) + " 00-15", second);
        assertHas(string(R.string.deltaAz) + " 0\n", first);
        assertHas(string(R.string.deltaAz) + " 15\n", second);

        burstSigns(1, "15", "00", 0, "");                     // a quarter circle
        assertEquals(string(R.string.SelectDeltaAzimut), toast());
        // With no KNP chosen (position 0), burst signs cannot be placed, and the attempt is
        // refused with SelectOCP.
        select(R.id.fire_trg_SelectKNP, 0);
        burstSigns(0, "", "", 2, "100");
        assertEquals(string(R.string.SelectOCP), toast());
        assertEquals(3, rows(R.id.Pr4_CorrList));
    }

    @Test
    public void withAGoniometerEachCorrectionTurnsTheLaidSetting() {
        open(4, 1);                                            // FP_OTN 30-00: the goniometer reads 30-00 on the target
        calculateAndOpenTab(3);
        assertHas(string(R.string.Goniometer) + "30-00", row(R.id.Pr3_CorrList, 0));
        // 50 m north at 2000 m is atan(0.025) × 6000/2π ≈ 24 divisions, so the goniometer goes
        // from 30-00 to 30-24. The second correction adds another 24, giving 30-48.
        deviations(0, "50", 1, "");                           // 50 m north: 0-24 left
        String first = row(R.id.Pr3_CorrList, 1);
        assertHas(string(R.string.right) + " 00-24\n" + string(R.string.Goniometer) + "30-24", first);
        assertHas(string(R.string.deltaAz) + " 24", first);
        deviations(0, "50", 1, "");                           // again: the setting turns on
        assertHas(string(R.string.Goniometer) + "30-48", row(R.id.Pr3_CorrList, 2));
    }

    @Test
    public void clearAsksThenResetsTheTaskAndCorrectionsNeedFireData() {
        open(4, 0);
        swipe(300, 100);
        swipe(300, 100);
        tab(1);
        // Before Calculate there is no fire data, so the burst is ignored and the list stays
        // empty.
        burstAt("6181000", "415100");                          // no fire data yet
        assertEquals(0, rows(R.id.Pr1_CorrList));

        click(R.id.Corr1Cancel);
        // With no corrections there is nothing to remove, so Cancel opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Two drags from 100 to 300 return to the page with the Calculate button.
        swipe(100, 300);
        swipe(100, 300);
        calculateAndOpenTab(1);
        burstAt("", "415100");
        assertEquals(string(R.string.SelectX), toast());
        burstAt("6181000", "415100");
        assertEquals(2, rows(R.id.Pr1_CorrList));

        // Going back to tab 0 asks before the task is cleared. Confirming empties the list and the
        // state field, so a later burst is ignored again until fire data is calculated.
        tab(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.TaskDataWillBeRemoved), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(0, rows(R.id.Pr1_CorrList));
        assertEquals("", text(R.id.fire_trg_state));
        burstAt("6181000", "415100");
        assertEquals(0, rows(R.id.Pr1_CorrList));
    }

    /** An offline atlas of one tile, chosen as the default one. */
    static void storeAtlas() throws Exception {
        // The atlas is a zip in OffLineMaps under the app's external files directory. It holds one
        // blank 256x256 PNG stored under a zoom/x/y path.
        File folder = new File(app().getExternalFilesDir(null), "OffLineMaps");
        folder.mkdirs();
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "test.zip")))) {
            zip.putNextEntry(new ZipEntry("test/12/2475/1279.png"));
            tile.compress(Bitmap.CompressFormat.PNG, 100, zip);
            zip.closeEntry();
        }
        // The "Atlas" key in the default preferences (not the app's named file) picks test.zip as
        // the atlas to show.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("Atlas", "test.zip").commit();
    }

    static ArrayList<String> markerTitles(MapView map) {
        ArrayList<String> titles = new ArrayList<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker) titles.add(((Marker) o).getTitle());
        return titles;
    }

    @Test
    public void planAndOfflineAtlasShowTheFirePositionKnpsAndTarget() throws Exception {
        storeAtlas();
        open(4, 0);
        swipe(100, 300);                                       // back to the plan
        assertEquals(string(R.string.Pristr_Fire), text(R.id.fire_trg_Ring));
        DrawPlacePoints plan = fire.findViewById(R.id.fire_trg_img);
        // fpDirection 15 comes from the stored direction FP_ON "15". The reference points are К3
        // and the fire position, at y 412000 and 413000.
        assertEquals(15, plan.fpDirection);
        assertEquals("[101]", plan.pointCodes.toString());
        assertEquals("[6181000][415000]", plan.pointXs + "" + plan.pointYs);
        assertEquals("[К3, " + string(R.string.FP_1) + "]", plan.refNames.toString());
        assertEquals("[412000, 413000]", plan.refYs.toString());

        swipe(300, 100);
        swipe(300, 100);                                       // the map
        assertEquals(string(R.string.Fire_Pristr), text(R.id.fire_trg_Ring));
        MapView map = fire.findViewById(R.id.OffAtlasMapView);
        ArrayList<String> titles = markerTitles(map);
        for (String name : new String[]{"ОП1", "К1", "К2", "К3", "К4"})
            assertTrue(titles.toString(), titles.contains(name));
        // The target's marker title is built from the coordinate system and the target's grid
        // coordinates.
        assertTrue(titles.toString(), titles.contains("СК-42  X:6181000 Y: 07 415000"));   // the target
        click(R.id.OffAtlasOnDist);                            // the observation line from KNP 3
        assertEquals(View.VISIBLE, fire.findViewById(R.id.OffAtlas_TrgLoc).getVisibility());
        String line = text(R.id.OffAtlas_CurrData);                // on the grid: 3000 m due east
        // The regex takes the first run of digits after the leading non-digits, up to a space.
        // From К3 at 412000 to the target at 415000 is 3000 m, and east is 15-00, a quarter of a
        // 60-00 circle.
        assertEquals(line, 3000, Integer.parseInt(line.replaceAll("^\\D*(\\d+) .*$", "$1")));
        assertTrue(line, line.endsWith("15-00"));
    }

    @Test
    public void mapboxDeviationsAndItsBalloonFillTheTargetFields() throws Exception {
        open(3, 0);
        // The Mapbox fragment keys its markers by target number and by KNP name.
        ProxyMapBox map = (ProxyMapBox) fire.getSupportFragmentManager().findFragmentById(R.id.fr_MapBox2);
        assertTrue(map.getTrgMarkers().containsKey("101"));
        assertTrue(map.getKnpMarkers().containsKey("К3"));
        assertHas("ОП1", map.getCurFpName());

        calculateAndOpenTab(3);
        swipe(100, 300);                                       // the map, at the target
        click(R.id.proxy_KeepLine);
        View view = fire.findViewById(R.id.proxy_mapView10);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        drag(view, cx, cy, cx - 100, cy + 100);                // the burst: north-east of the target
        assertEquals(0, ((Spinner) fire.findViewById(R.id.Pr3_NS)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) fire.findViewById(R.id.Pr3_WE)).getSelectedItemPosition());
        // Equal pixel offsets on both axes give almost equal metres, so north and east may differ
        // by at most 2 m.
        int north = Integer.parseInt(text(R.id.Pr3_otklNS)), east = Integer.parseInt(text(R.id.Pr3_otklWE));
        assertTrue(north + " " + east, north > 0 && Math.abs(north - east) <= 2);

        drag(view, cx, cy, cx, cy);                            // a tap marks the place
        // Both the real clock (sleep) and the looper's clock move on between the two taps.
        Thread.sleep(300);
        idle(1);
        drag(view, cx, cy, cx, cy);                            // a tap on the mark opens its balloon
        Thread.sleep(300);
        idle(1);
        click(R.id.cntMapBox_Ballon);
        Intent intent = shadowOf(fire).getNextStartedActivity();
        // The balloon starts a new MainTrgFire with NOT_PLAN_TRG set. That instance shows the
        // marked place: the target's coordinates plus the measured offsets, within 2 m.
        assertTrue(intent.getBooleanExtra("NOT_PLAN_TRG", false));
        fire = Robolectric.buildActivity(MainTrgFire.class, intent).setup().get();
        idle(2);
        assertEquals("7", text(R.id.fire_trg_NZ));
        assertEquals(6181000 + north, Integer.parseInt(text(R.id.fire_trg_X)), 2);
        assertEquals(415000 + east, Integer.parseInt(text(R.id.fire_trg_Y)), 2);

        // a target's balloon on the map screen opens the task for that target
        fire = Robolectric.buildActivity(MainTrgFire.class, new Intent(app(), MainTrgFire.class).putExtra("TRG", "101"))
                .setup().get();
        idle(2);
        assertEquals("101", text(R.id.fire_trg_N));
        assertEquals("415000", text(R.id.fire_trg_Y));
    }

    @Test
    public void withMapboxAReopenedTaskKeepsItsCorrections() {
        open(3, 0);
        calculateAndOpenTab(1);
        burstAt("6181000", "415100");
        // The first instance is destroyed and a new one is built with no intent extras. With
        // Mapbox, it shows the stored fire data and the one correction again.
        controller.pause().stop().destroy();
        fire = Robolectric.buildActivity(MainTrgFire.class).setup().get();
        idle(2);
        swipe(300, 100);
        swipe(300, 100);
        assertEquals(2, rows(R.id.Pr1_CorrList));
        assertHas(string(R.string.deltaD) + " -100 ", row(R.id.Pr1_CorrList, 1));
    }
}
