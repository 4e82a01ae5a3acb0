/*
 * Robolectric tests drive the targets screen the way a user would: they type into its form, press
 * its buttons, swipe its top bar and tap its maps. They then check the list, the form fields, the
 * stored shared preferences and the map overlays. The helper open must run first. It builds the
 * launcher, sets its two spinners, presses the targets button and builds MainTrg from the captured
 * intent. The controller and trg fields hold that screen, and every other helper reads them, so a
 * test that reopens the screen must destroy the old one first. Shared preferences outlive each
 * screen within a test, which lets tests seed settings before open and read stored targets
 * afterwards.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import caltaro.anote.MainActivity;
import tools.GaussKrugerPoint;
import tools.UtmConverter;
import trbw.note_2b14.R;

/**
 * The targets screen, opened from the launcher's button as a user does, on a phone-sized screen.
 * The launcher's spinners choose the coordinate system (0 WGS-84 GK, 1 SK-42, 2 UTM) and the map
 * (0 Google, 1 Mapbox, 2 offline atlas).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainTrgTest {

    /**
     * Lifecycle handle of the screen under test; restart and the tests that reopen the screen tear
     * it down through this before building a new one.
     */
    ActivityController<MainTrg> controller;
    MainTrg trg;

    /**
     * sysKrd and mapPosition are launcher spinner positions, for example open(2, 0) for UTM on the
     * Google map; the launcher stores them before the button click reads them.
     */
    MainTrg open(int sysKrd, int mapPosition) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.main_SysKrd)).setSelection(sysKrd);
        ((Spinner) main.findViewById(R.id.main_MapService)).setSelection(mapPosition);
        // Runs the selection callbacks that the spinners post on the main looper; without it the
        // click could start the screen with the previous settings.
        idle();
        main.findViewById(R.id.main_btTargets).performClick();
        // getNextStartedActivity only captures the intent; the test checks that it names MainTrg,
        // then builds the screen from that same intent so its extras reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainTrg.class.getName(), intent.getComponent().getClassName());
        // setup takes the new screen through create, start and resume, so its views and listeners
        // exist before any helper touches them.
        controller = Robolectric.buildActivity(MainTrg.class, intent).setup();
        trg = controller.get();
        idle();
        return trg;
    }

    /**
     * Rebuilds the screen from the same intent after a full teardown, so anything still listed
     * afterwards can only have come back from stored preferences.
     */
    MainTrg restart() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainTrg.class, trg.getIntent()).setup();
        trg = controller.get();
        idle();
        return trg;
    }

    /**
     * Advances the paused main looper by one second of virtual time, running every posted or
     * delayed task due in that second.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The same preference file the screens use, named by a resource string; tests seed settings
     * here before open and read stored targets after saving.
     */
    static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    /**
     * Resolves through trg, so it only works after open has set it.
     */
    String str(int id) {
        return trg.getString(id);
    }

    void type(int id, String text) {
        ((EditText) trg.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) trg.findViewById(id)).getText().toString();
    }

    /**
     * Fills code, name, X, zone and Y as plain text and presses save; an empty argument leaves
     * that field empty, which the rejection test relies on.
     */
    void write(String code, String name, String x, String nz, String y) {
        type(R.id.trg_N, code);
        type(R.id.trg0_name, name);
        type(R.id.trg0_X, x);
        type(R.id.trg0_NZ, nz);
        type(R.id.trg0_Y, y);
        trg.findViewById(R.id.listSave).performClick();
        idle();
    }

    ListView list() {
        return trg.findViewById(R.id.trg_list);
    }

    /** The list row of target i (row 0 of the ListView is its header). */
    View row(int i) {
        // Rows exist as child views only after layout; an exact 1080 by 4000 pass makes the list
        // lay out every row these tests create.
        ListView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Child 0 is the header while the list sits at its top, so target i is child i + 1 and
        // row(-1) returns the header itself.
        return list.getChildAt(i + 1);
    }

    String rowTitle(int i) {
        return ((TextView) row(i).findViewById(R.id.PointL_name)).getText().toString();
    }

    void check(int i) {
        // Ticking a row's checkbox is what Correct and Delete act on.
        row(i).findViewById(R.id.PointL_checkBox).performClick();
    }

    /** Clicks the first button of the list page whose text is the given string. */
    void clickButton(int textId) {
        // Buttons are matched by their localized text, not by id, over the whole list page.
        for (View v : views(trg.findViewById(R.id.list_ML), Button.class))
            if (((Button) v).getText().toString().equals(str(textId))) {
                v.performClick();
                idle();
                return;
            }
        // Fails the test when no button has that text, so a renamed or hidden button cannot pass
        // unnoticed.
        throw new AssertionError("no button " + str(textId));
    }

    /**
     * Depth-first with the parent before its children, so index 0 of a dialog's EditTexts is the
     * first field in layout order; the sight, WGS and MGRS panels are filled by that order.
     */
    static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** A horizontal swipe on the bar at the top: fromX to toX. */
    void swipe(float fromX, float toX) {
        // Only a down and an up event reach the bar, 100 ms apart and with no move in between,
        // both at y 10.
        View bar = trg.findViewById(R.id.trg0_main_layout);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
        idle();
    }

    /**
     * Page 0 holds the scheme and page 2 the map, as the swipe and Show checks below show.
     */
    int page() {
        return ((ViewFlipper) trg.findViewById(R.id.trg0_flipper)).getDisplayedChild();
    }

    // ---------------------------------------------------------------- jobs

    /** Job 1: a written target is listed, stored under the keys the other screens read, kept. */
    @Test
    public void writesTargetAndKeepsItAfterRestart() {
        // SK-42 on the Google map.
        open(1, 0);
        // The form starts with an empty X.
        assertEquals("", text(R.id.trg0_X));
        // H, F and G are typed before saving and are stored along with the target.
        type(R.id.trg0_H, "150");
        type(R.id.trg_F, "200");
        type(R.id.trg_G, "100");
        // The zone is typed as a single digit here.
        write("12", "Bridge east", "5430000", "7", "345000");

        // The adapter count includes the header row, so count minus one is the number of targets.
        assertEquals(1, list().getAdapter().getCount() - 1);
        // The title joins code and name with two spaces, and the space inside the name is stored
        // as an underscore.
        assertEquals("12  Bridge_east", rowTitle(0));
        // Adapter position 0 is the header, which shows the lab_trg2 text and the target count.
        assertEquals(str(R.string.lab_trg2) + " - 1", ((TextView) list().getAdapter().getView(0, null, list())).getText());
        // Saving clears the code field, ready for the next target.
        assertEquals("", text(R.id.trg_N));
        SharedPreferences p = prefs();
        // The count sits under the Points key and each target under keys numbered from 0; the zone
        // comes back padded to "07".
        assertEquals(1, p.getInt(str(R.string.Points), 0));
        assertEquals("12", p.getString("N0", ""));
        assertEquals("07", p.getString("Z0", ""));
        assertEquals("150", p.getString("H0", ""));
        assertEquals("200", p.getString("F0", ""));
        // Zone 7 has its central meridian at 39° E; 345000 is 155 km west of the 500000 false
        // easting, and 155 / 73 km per degree at 49° N is about 2.1°, giving 36.9.
        assertEquals(49.0, p.getFloat("Lat0", 0), 0.2);
        assertEquals(36.9, p.getFloat("Lng0", 0), 0.2);

        // After the restart the row is rebuilt from the stored keys.
        restart();
        assertEquals("12  Bridge_east", rowTitle(0));
    }

    /** Job 2: sort, correct the first checked, delete the checked. */
    @Test
    public void sortsCorrectsAndDeletesCheckedTargets() {
        open(1, 0);
        write("10", "a", "5430000", "07", "345000");
        write("2", "b", "5431000", "07", "345000");
        // The code "x" is not a number.
        write("x", "c", "5432000", "07", "345000");

        // Sorting is numeric: "2" comes before "10", which string order would reverse, and the "x"
        // row ends up last at index 2.
        trg.findViewById(R.id.trg_btSort).performClick();
        assertEquals("2  b", rowTitle(0));
        assertEquals("10  a", rowTitle(1));
        // Sorting also rewrites the stored keys in the new order.
        assertEquals("2", prefs().getString("N0", ""));

        // Row 1 is "10  a"; Correct loads the first checked row into the form.
        check(1);
        clickButton(R.string.Correct);
        assertEquals("10", text(R.id.trg_N));
        assertEquals("5430000", text(R.id.trg0_X));
        type(R.id.trg0_name, "bridge");
        // Saving under an existing code replaces that entry, so the count stays at 3.
        trg.findViewById(R.id.listSave).performClick();
        assertEquals(3, list().getAdapter().getCount() - 1);
        assertEquals("10  bridge", rowTitle(1));

        // Rows 0 and 2 are "2  b" and "x  c".
        check(0);
        check(2);
        clickButton(R.string.Delete);
        assertEquals(1, list().getAdapter().getCount() - 1);
        assertEquals("10  bridge", rowTitle(0));
        // The stored count follows the deletion.
        assertEquals(1, prefs().getInt(str(R.string.Points), 0));
    }

    /** Job 2: clear all only after the question. */
    @Test
    public void clearsAllTargetsAfterTheQuestion() {
        open(1, 0);
        write("1", "a", "5430000", "07", "345000");
        // Clean asks a question before clearing anything.
        trg.findViewById(R.id.trg_btClean).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer leaves the list as it was.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, list().getAdapter().getCount() - 1);

        trg.findViewById(R.id.trg_btClean).performClick();
        // The positive answer empties the list and stores 0 under Points.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list().getAdapter().getCount() - 1);
        // The default of -1 makes a missing key fail the check.
        assertEquals(0, prefs().getInt(str(R.string.Points), -1));
    }

    /** Job 2: the context menu of a row: Correct, Show, Delete. */
    @Test
    public void contextMenuCorrectsShowsAndDeletes() {
        open(1, 0);
        write("1", "a", "5430000", "07", "345000");
        write("2", "b", "5431000", "07", "345000");

        // Long-clicking row 1 ("2  b") opens the menu; item 1 is Correct and loads code 2 into the
        // form.
        row(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("2", text(R.id.trg_N));

        row(1).performLongClick();
        // Item 2 (Show) flips to page 2 and sets the hint.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, page());
        assertEquals(str(R.string.List_Plan), text(R.id.trg0_hint));

        row(0).performLongClick();
        // Item 0 (Delete) on row 0 removes "1  a".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, list().getAdapter().getCount() - 1);
        assertEquals("2  b", rowTitle(0));

        // row(-1) is the header, so the long click must leave the list unchanged.
        row(-1).performLongClick();   // the list's header row has no menu
        assertEquals(1, list().getAdapter().getCount() - 1);
    }

    /** Job 3: a target measured from a KNP: direction, vertical angle, distance from the sight panel. */
    @Test
    public void targetFromObservationPostFillsTheCoordinates() {
        // The stored KNP sits on the grid point the other tests use, at a height of 100.
        storeKnp();
        open(1, 0);
        ((Spinner) trg.findViewById(R.id.List_Localize)).setSelection(1);
        idle();
        AlertDialog measure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(measure.isShowing());
        // Direction and vertical angle are each typed in two parts: 16-00 and 1-00.
        trg.directionEdit1.setText("16");
        trg.directionEdit2.setText("00");
        trg.umEdit1.setText("1");
        trg.umEdit2.setText("00");
        // the sight panel: an object 10 m wide seen under 0-10 is 1019 m away (64-00 circle)
        for (View v : views(measure.getWindow().getDecorView(), ImageView.class))
            if (v.hasOnClickListeners())
                v.performClick();
        // The latest dialog after clicking the measure dialog's image is the sight panel.
        AlertDialog sight = ShadowAlertDialog.getLatestAlertDialog();
        List<View> sightFields = views(sight.getWindow().getDecorView(), EditText.class);
        ((EditText) sightFields.get(0)).setText("10");
        ((EditText) sightFields.get(1)).setText("10");
        sight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The panel writes its range back into the measure dialog's distance field.
        assertEquals("1019", trg.distanceEdit.getText().toString());

        // Accepting closes the dialog and writes the target's X, zone, Y and height into the form.
        measure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(measure.isShowing());
        // 16-00 of 64-00 is due east: X stays, Y grows by the distance; height 100 + 1019 tan(1-00)
        assertEquals("05430000", text(R.id.trg0_X));
        assertEquals("07", text(R.id.trg0_NZ));
        // 345000 + 1019 = 346019.
        assertEquals("346019", text(R.id.trg0_Y));
        // 1-00 is 2π/64, about 0.0982 rad; its tangent is about 0.0985, so roughly 100 m is added
        // to the KNP's 100.
        assertEquals("200", text(R.id.trg0_H));
    }

    /** Job 4: the MGRS and WGS-84 panels fill the UTM fields (MGRS: the Washington Monument). */
    @Test
    public void mgrsAndWgsPanelsFillTheFields() {
        // UTM on the Google map.
        open(2, 0);
        // The MGRS button opens a panel with a single text field.
        trg.findViewById(R.id.trg0_MGRS).performClick();
        AlertDialog mgrs = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) views(mgrs.getWindow().getDecorView(), EditText.class).get(0)).setText("18S UJ 23487 06483");
        mgrs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(mgrs.isShowing());
        // The northing 4306483 takes its last five digits from the reference, and the easting
        // 323487 ends in the reference's 23487.
        assertEquals("4306483", text(R.id.trg0_X));
        assertEquals("18", text(R.id.trg0_NZ));
        assertEquals("323487", text(R.id.trg0_Y));
        // Hemisphere position 0 is north; 1 is south, as the later checks show.
        assertEquals(0, ((Spinner) trg.findViewById(R.id.trg0_hemi)).getSelectedItemPosition());

        // The WGS84 button is found on the list page by its text.
        clickButton(R.string.WGS84);
        AlertDialog wgs = ShadowAlertDialog.getLatestAlertDialog();
        List<View> fields = views(wgs.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText("-34.6037");
        ((EditText) fields.get(1)).setText("-58.3816");
        wgs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected values come from UtmConverter directly, and the panel must match them after
        // rounding.
        UtmConverter utm = new UtmConverter(-34.6037, -58.3816);
        utm.compute();
        assertEquals(String.format("%07d", Math.round(utm.northing)), text(R.id.trg0_X));
        // Longitude -58.38 falls in zone 21, which spans 60° W to 54° W.
        assertEquals("21", text(R.id.trg0_NZ));
        assertEquals(String.format("%06d", Math.round(utm.easting)), text(R.id.trg0_Y));   // rounded, not cut
        // A negative latitude selects the southern hemisphere.
        assertEquals(1, ((Spinner) trg.findViewById(R.id.trg0_hemi)).getSelectedItemPosition());
    }

    /** Job 5: the scheme page gets the targets, the FP with its direction and ranges, the KNPs and the front line. */
    @Test
    public void schemePageShowsTargetsAroundTheFirePosition() {
        // An FP at 5428000 / 344000 in zone 07 with direction 16, and a two-vertex front line
        // along X 5433000.
        prefs().edit().putString("FP_X", "5428000").putString("FP_NZ", "07").putString("FP_Y", "344000")
                .putString("FP_ON", "16").putInt("FrLine", 2)
                .putString("FL_X0", "5433000").putString("FL_Y0", "343000")
                .putString("FL_X1", "5433000").putString("FL_Y1", "348000").commit();
        storeKnp();
        open(1, 0);
        write("7", "a", "5431000", "07", "345500");
        // A swipe to the right from x 100 to 300 shows page 0.
        swipe(100, 300);
        assertEquals(0, page());
        assertEquals(str(R.string.Map_List), text(R.id.trg0_hint));

        // The scheme view exposes the lists and values it was given, and the test reads them
        // directly.
        DrawPlacePoints scheme = trg.findViewById(R.id.trg0_img);
        assertTrue(scheme.isShown());
        assertEquals("[7]", scheme.pointCodes.toString());
        assertEquals("[5431000]", scheme.pointXs.toString());
        // The references are the FP, under its label, then the KNP.
        assertEquals("[" + str(R.string.FP_1) + ", KNP1]", scheme.refNames.toString());
        assertEquals("[5428000, 5430000]", scheme.refXs.toString());
        assertEquals(16, scheme.fpDirection);
        // These are the same ranges the Google map labels show in the next test.
        assertEquals(3922, scheme.maxRange);
        assertEquals(3107, scheme.minRange);
        assertEquals(64, scheme.divisions);
        assertEquals("[5433000, 5433000]", scheme.lineXs.toString());

        // A swipe to the left shows page 1.
        swipe(300, 100);
        assertEquals(1, page());
        assertEquals(str(R.string.Plan_Map), text(R.id.trg0_hint));
    }

    /** Job 6, Google: without Play services the error dialog shows and the screen keeps working. */
    @Test
    public void googleMapWithoutPlayServicesKeepsTheScreenWorking() {
        open(1, 0);
        // Robolectric has no Play services, so the error dialog appears.
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        // The range labels are filled even though no map arrived.
        assertEquals("3922", text(R.id.trgG_Dal1));
        assertEquals("3107", text(R.id.trgG_DalMin));
        write("1", "a", "5430000", "07", "345000");
        assertEquals(1, list().getAdapter().getCount() - 1);
    }

    /** Job 6, offline atlas: a written target is drawn on the map, Show centres on it. */
    @Test
    public void offlineAtlasDrawsTargets() {
        // The FP lies at 49° N 39° E, which the tap below is measured from.
        prefs().edit().putFloat("Lat_FP", 49f).putFloat("Lng_FP", 39f).commit();
        // Launcher map position 2 is the offline atlas.
        open(1, 2);
        MapView map = trg.findViewById(R.id.OffAtlasMapView);
        assertNotNull(map);
        write("5", "a", "5430000", "07", "345000");
        Marker target = null;
        // A target's marker has the target's code as its title.
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker && "5".equals(((Marker) o).getTitle()))
                target = (Marker) o;
        assertNotNull(target);
        // The marker sits at the stored Lat0.
        assertEquals(prefs().getFloat("Lat0", 0), target.getPosition().getLatitude(), 1e-5);

        row(0).performLongClick();
        // Show (item 2) on row 0 flips to the map page and centres it on the target.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(2, page());
        assertEquals(prefs().getFloat("Lng0", 0), map.getMapCenter().getLongitude(), 0.5);

        // a tap on the atlas 730 m east of the fire position, inside its range circles, fills the form
        assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof Polygon));
        // A fixed zoom and centre, followed by one draw onto a bitmap, give a known projection
        // before toPixels converts the point.
        map.getController().setZoom(14.0);
        map.getController().setCenter(new GeoPoint(49.0, 39.0));
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        android.graphics.Point at = map.getProjection().toPixels(new GeoPoint(49.0, 39.01), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        idle();
        // The expected grid point applies the same stored dX and dY the screen reads.
        GaussKrugerPoint tapped = new GaussKrugerPoint(49.0, 39.01, false, prefs().getInt("dX", 0), prefs().getInt("dY", 0));
        tapped.calculate();
        assertEquals(tapped.x, Integer.parseInt(text(R.id.trg0_X)), 20);
        assertEquals("07", text(R.id.trg0_NZ));
        // The form keeps the zone apart, so only the part of Y below one million is compared; 20 m
        // allows for pixel rounding.
        assertEquals(tapped.y % 1000000, Integer.parseInt(text(R.id.trg0_Y)), 20);
    }

    /** Job 6, Mapbox: a tap on the map fills the form's X, zone and Y. */
    @Test
    public void mapboxTapFillsTheForm() throws Exception {
        // SK-42 with the Mapbox map.
        open(1, 1);
        // From the opening page, one swipe to the left reaches the map page.
        swipe(300, 100);
        assertEquals(2, page());
        View map = trg.findViewById(R.id.proxy_mapView10);
        assertNotNull(map);
        // Laying out the whole window gives the map view its size, so the tap lands at its centre.
        ViewGroup root = (ViewGroup) trg.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2000);
        long t = SystemClock.uptimeMillis();
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
        // The form fills asynchronously, so the test polls up to 100 times with 20 ms real sleeps
        // and stops as soon as X has text.
        for (int i = 0; i < 100 && text(R.id.trg0_X).isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the format is checked: seven digits of X, two of zone and six of Y; the message
        // shows X on failure.
        assertTrue(text(R.id.trg0_X), text(R.id.trg0_X).matches("\\d{7}"));
        assertTrue(text(R.id.trg0_NZ).matches("\\d{2}"));
        assertTrue(text(R.id.trg0_Y).matches("\\d{6}"));
    }

    // ---------------------------------------------------------------- rules and error paths

    /** Each rejected input shows its message and adds nothing. */
    @Test
    public void rejectsEachBadInputWithItsMessage() {
        open(1, 0);
        // Each save here must fail, and its message appears in trg0_state.
        write("", "a", "5430000", "07", "345000");
        assertEquals(str(R.string.SelectN), text(R.id.trg0_state));
        write("1", "a", "", "07", "345000");
        assertEquals(str(R.string.SelectX), text(R.id.trg0_state));
        // A lone minus sign is not a number.
        write("1", "a", "-", "07", "345000");
        assertEquals(str(R.string.SelectX), text(R.id.trg0_state));
        write("1", "a", "5430000", "07", "");
        assertEquals(str(R.string.SelectY), text(R.id.trg0_state));
        // Zone 61 and zone 0 are both rejected.
        write("1", "a", "5430000", "61", "345000");
        assertEquals(str(R.string.SelectNZ), text(R.id.trg0_state));
        write("1", "a", "5430000", "0", "345000");
        assertEquals(str(R.string.SelectNZ), text(R.id.trg0_state));
        // None of the rejected inputs added a row.
        assertEquals(0, list().getAdapter().getCount() - 1);

        write("1", "a", "5430000", "07", "345000");
        // A second target under code 1 is refused.
        write("1", "b", "5431000", "07", "345000");
        assertEquals(str(R.string.SelectNewN), text(R.id.trg0_state));
        write("1 2", "c", "5431000", "07", "345000");
        write("1 2", "d", "5432000", "07", "345000");   // stored as 1_2, as the first one is
        assertEquals(str(R.string.SelectNewN), text(R.id.trg0_state));
        // Only "1" and "1_2" were stored.
        assertEquals(2, list().getAdapter().getCount() - 1);
    }

    /** A target without a zone is listed but has no map position. */
    @Test
    public void targetWithoutZoneHasNoPosition() {
        open(1, 0);
        // The zone is left blank, yet the target is still listed.
        write("1", "a", "12000", "", "34000");
        assertEquals(1, list().getAdapter().getCount() - 1);
        // Defaults of -1 prove that zero was actually stored.
        assertEquals(0, prefs().getFloat("Lat0", -1), 0);
        assertEquals(0, prefs().getFloat("Lng0", -1), 0);
    }

    /** The SK-42 offsets dX/dY (as on the sibling screens) move the stored position of a target. */
    @Test
    public void offsetsDxDyShiftTheStoredPosition() {
        open(1, 0);
        write("1", "a", "5430000", "07", "345000");
        float lat = prefs().getFloat("Lat0", 0);
        // The screen is torn down before the offset changes; the stored keys remain, so the second
        // target lands at index 1.
        controller.pause().stop().destroy();
        prefs().edit().putInt("dX", 1000).commit();
        open(1, 0);
        // The same grid input as before; only dX differs.
        write("2", "a", "5430000", "07", "345000");
        // 1000 m of grid offset is about 0.009 degrees of latitude
        assertEquals(lat - 0.009, prefs().getFloat("Lat1", 0), 0.001);
    }

    /** In UTM the stored position comes from the northing, easting, zone and hemisphere. */
    @Test
    public void utmTargetsArePlacedByHemisphere() {
        open(2, 0);
        // The same point the MGRS test reads.
        write("1", "a", "4306483", "18", "323487");
        // Northing 4306483, zone 18 and easting 323487 in the north give 38.889° N, 77.035° W.
        assertEquals(38.889, prefs().getFloat("Lat0", 0), 0.001);
        assertEquals(-77.035, prefs().getFloat("Lng0", 0), 0.001);
    }

    /** In UTM a target measured from a KNP of the southern hemisphere is stored in that hemisphere. */
    @Test
    public void targetFromASouthernPostStaysInItsHemisphere() {
        // A KNP with KNP_Hemi0 set to 1, in zone 56, at northing 6250000.
        prefs().edit().putInt("Keep_KNP", 1).putString("KNP_NAME0", "KNP1").putString("KNP_X0", "6250000")
                .putString("KNP_Z0", "56").putString("KNP_Y0", "334000").putInt("KNP_Hemi0", 1).commit();
        open(2, 0);
        ((Spinner) trg.findViewById(R.id.List_Localize)).setSelection(1);
        idle();
        // Direction 16-00 and distance 1000 with no vertical angle are enough to accept.
        trg.directionEdit1.setText("16");
        trg.distanceEdit.setText("1000");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Due east adds 1000 to 334000.
        assertEquals("335000", text(R.id.trg0_Y));
        type(R.id.trg_N, "3");
        trg.findViewById(R.id.listSave).performClick();
        // In the south, 10000000 - 6250000 leaves 3750 km from the equator, about 33.9° S.
        assertEquals(-33.87, prefs().getFloat("Lat0", 0), 0.05);
    }

    /** Measure dialog: missing distance or a bad direction keeps it open with a message. */
    @Test
    public void measureDialogRejectsMissingDistanceAndBadDirection() {
        storeKnp();
        open(1, 0);
        ((Spinner) trg.findViewById(R.id.List_Localize)).setSelection(1);
        idle();
        AlertDialog measure = ShadowAlertDialog.getLatestAlertDialog();
        trg.directionEdit1.setText("16");
        // A direction without a distance gives SelectD and keeps the dialog open.
        measure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(str(R.string.SelectD), text(R.id.trg0_state));
        assertTrue(measure.isShowing());

        trg.distanceEdit.setText("1000");
        // A direction of 64 is refused, and so is an empty one.
        trg.directionEdit1.setText("64");
        measure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(str(R.string.SelectAzimut), text(R.id.trg0_state));
        trg.directionEdit1.setText("");
        measure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(str(R.string.SelectAzimut), text(R.id.trg0_state));
        assertTrue(measure.isShowing());
        // The form stays untouched after the refusals.
        assertEquals("", text(R.id.trg0_X));
    }

    /** MGRS: shown for UTM only; a reference that does not parse keeps the panel open. */
    @Test
    public void mgrsPanelOnlyForUtmAndRejectsBadReferences() {
        open(1, 0);
        // With SK-42 the MGRS button is hidden.
        assertEquals(View.GONE, trg.findViewById(R.id.trg0_MGRS).getVisibility());
        // The first screen is destroyed before opening again with UTM.
        controller.pause().stop().destroy();
        open(2, 0);
        assertEquals(View.VISIBLE, trg.findViewById(R.id.trg0_MGRS).getVisibility());
        trg.findViewById(R.id.trg0_MGRS).performClick();
        AlertDialog mgrs = ShadowAlertDialog.getLatestAlertDialog();
        // The bad references are a column letter I, which MGRS never uses; a four-digit easting;
        // zone 61; and an unspaced short form.
        for (String bad : new String[]{"18S IJ 23487 06483", "18S UJ 2348 06483", "61S UJ 1 1", "18SAJ12"}) {
            ((EditText) views(mgrs.getWindow().getDecorView(), EditText.class).get(0)).setText(bad);
            mgrs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(bad, mgrs.isShowing());
        }
        // The refusals wrote nothing into the form.
        assertEquals("", text(R.id.trg0_X));
        // southern band 34H (Cape Town, 33.9249 S 18.4241 E): rows count from the band's lowest northing
        ((EditText) views(mgrs.getWindow().getDecorView(), EditText.class).get(0)).setText("34H BH 61881 43182");
        mgrs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("6243182", text(R.id.trg0_X));
        assertEquals("261881", text(R.id.trg0_Y));
        // Band H selects the southern hemisphere.
        assertEquals(1, ((Spinner) trg.findViewById(R.id.trg0_hemi)).getSelectedItemPosition());
    }

    /** Google map without location permission: a front line with an unplaced vertex, and the 2 km grid square to an FP direction of 30. */
    @Test
    public void googleMapDrawsFrontLineAndGrid() {
        // An FP on the 500000 line with direction 30, a 2 km grid, and a three-vertex front line
        // whose vertex 1 has no stored position.
        prefs().edit().putString("FP_X", "5428000").putString("FP_NZ", "07").putString("FP_Y", "500000")
                .putString("FP_ON", "30").putFloat("Lat_FP", 49f).putFloat("Lng_FP", 39f).putInt("MapGrid", 2)
                .putInt("FrLine", 3).putFloat("FL_Lat0", 49.1f).putFloat("FL_Lng0", 39.1f)
                .putFloat("FL_Lat2", 49.2f).putFloat("FL_Lng2", 39.2f).commit();
        // Coordinate system 0 is WGS-84 GK.
        open(0, 0);   // no location permission: the map is drawn all the same
        // The recording map comes from MapMainActivityTest; onMapReady is called directly, as Play
        // services would call it.
        MapMainActivityTest.FakeMap fake = new MapMainActivityTest.FakeMap();
        trg.onMapReady(fake.map());
        int grid = 0;
        for (Object o : fake.added) {
            if (!(o instanceof PolylineOptions)) continue;
            List<LatLng> ends = ((PolylineOptions) o).getPoints();
            // Width 6 marks the front line and width 1 marks the grid lines.
            if (((PolylineOptions) o).getWidth() == 6)
                assertEquals(2, ends.size());   // the unplaced vertex is left out
            if (((PolylineOptions) o).getWidth() != 1) continue;
            // Each grid line's ends are converted back to grid metres.
            GaussKrugerPoint a = new GaussKrugerPoint(ends.get(0).latitude, ends.get(0).longitude, true, 0, 0);
            GaussKrugerPoint b = new GaussKrugerPoint(ends.get(1).latitude, ends.get(1).longitude, true, 0, 0);
            a.calculate();
            b.calculate();
            // Every grid line runs 40000 m along one axis and about 0 along the other, within 4 m.
            assertEquals(40000, Math.abs(a.x - b.x) + Math.abs(a.y - b.y), 4);
            assertEquals(0, Math.min(Math.abs(a.x - b.x), Math.abs(a.y - b.y)), 4);
            grid++;
        }
        // 40000 / 2000 gives 20 squares, so 21 lines each way, 42 in all.
        assertEquals(42, grid);
    }

    /** Mapbox keeps its own copies of the lists: deleting one checked target deletes only that one. */
    @Test
    public void mapboxDeleteRemovesOnlyTheCheckedTarget() {
        open(1, 1);
        write("1", "a", "5430000", "07", "345000");
        write("2", "b", "5431000", "07", "345000");
        // Row 0 is "1  a".
        check(0);
        clickButton(R.string.Delete);
        assertEquals(1, list().getAdapter().getCount() - 1);
        assertEquals("2  b", rowTitle(0));
        // The remaining target is stored again at index 0.
        assertEquals("2", prefs().getString("N0", ""));
    }

    /**
     * One KNP named KNP1 at 5430000 / 07 / 345000, height 100, with Keep_KNP as its count.
     */
    static void storeKnp() {
        prefs().edit().putInt("Keep_KNP", 1).putString("KNP_NAME0", "KNP1").putString("KNP_X0", "5430000")
                .putString("KNP_Z0", "07").putString("KNP_Y0", "345000").putString("KNP_H0", "100").commit();
    }
}
