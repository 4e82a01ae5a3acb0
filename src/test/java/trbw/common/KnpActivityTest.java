/*
 * Opens the observation posts screen through the launcher and works it through its views. Tests
 * type text, click buttons, tick rows and swipe pages, and settle runs the main looper after each
 * step. Posts and front-line points are saved to the shared preference file that prefs() opens.
 * Reopening the screen rebuilds the lists from it, which shows whether they persist. The
 * MapService value committed before each launch picks the map page. Its markers, lines and tap
 * handling are checked for the offline atlas, the Mapbox fragment and a Google map that lacks its
 * services or location permission.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import caltaro.anote.MainActivity;
import caltaro.anote.MainTrgFire;
import proxy.mapbox.ProxyMapBox;
import trbw.note_2b14.R;

/**
 * The observation posts screen, opened from the launcher's button as a user does: the posts page,
 * the map page (swiped to) and the front-line page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class KnpActivityTest {

    /**
     * The same named preference file the screens save to, so tests can seed it before a launch and
     * inspect it afterwards.
     */
    SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    /** The launcher, then one of its buttons, as a user opens a screen. */
    static <T extends Activity> T launch(int buttonId, Class<T> screen) {
        // The screen is built from the intent the launcher actually started, so whatever the
        // button puts in it reaches the screen. settle then runs the work the screen posted while
        // starting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        T a = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return a;
    }

    /** The observation posts screen with the given map service chosen in the launcher. */
    KnpActivity open(int mapService) {
        // commit rather than apply, so the value is written before the launcher and the screen
        // read it. The tests use 4, 3 and 0 for the offline, Mapbox and Google map pages.
        prefs().edit().putInt("MapService", mapService).commit();
        return launch(R.id.main_btKnp, KnpActivity.class);
    }

    static void settle() {
        // idleFor advances the fake clock by a second, so delayed posts run as well as queued
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void type(KnpActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(KnpActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The calculate button is what saves the post. Its result or rejection text appears in
     * knp_state.
     */
    static void savePost(KnpActivity a, String name, String x, String nz, String y, String h) {
        type(a, R.id.knp_name, name);
        type(a, R.id.knp_X1, x);
        type(a, R.id.knp_NZ1, nz);
        type(a, R.id.knp_Y1, y);
        type(a, R.id.knp_H1, h);
        a.findViewById(R.id.knp_BtCalculate).performClick();
        settle();
    }

    /**
     * The front-line form has only X, zone and Y; its save button stores the point.
     */
    static void saveFrontPoint(KnpActivity a, String x, String nz, String y) {
        type(a, R.id.fl_X1, x);
        type(a, R.id.fl_NZ1, nz);
        type(a, R.id.fl_Y1, y);
        a.findViewById(R.id.fl_BtSave).performClick();
        settle();
    }

    /** The texts the list shows in row i. */
    static String row(KnpActivity a, int listId, int i) {
        // The row is built from the adapter rather than taken from the list's children, so rows
        // outside the view can be read. Front-line rows have no knpL_name, which leaves only the
        // coordinate text.
        ListView list = a.findViewById(listId);
        View v = list.getAdapter().getView(i, null, list);
        TextView name = v.findViewById(R.id.knpL_name);
        TextView krd = v.findViewById(listId == R.id.knp_list ? R.id.knpL_krd : R.id.FL_krd);
        return (name != null ? name.getText() + " " : "") + krd.getText();
    }

    static int rows(KnpActivity a, int listId) {
        return ((ListView) a.findViewById(listId)).getCount();
    }

    /** Ticks the row's check box as the user does: scrolled into view, then tapped. */
    static void check(KnpActivity a, int listId, int boxId, int i) {
        // setSelection scrolls the row into view, and settle lays the list out. The child index is
        // the position minus the first visible position, because the list only holds views for
        // rows on screen.
        ListView list = a.findViewById(listId);
        list.setSelection(i);
        settle();
        list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(boxId).performClick();
    }

    static void swipeLeft(KnpActivity a) {
        View main = a.findViewById(R.id.trg0_main_layout);
        long t = SystemClock.uptimeMillis();
        // A press at x 300 released at x 60 a tenth of a second later is a fast leftward swipe
        // over the main layout, which turns to the next page.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 200, 0));
        settle();
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the centre 50 ms apart make one short tap. The view must already be laid
        // out, or the centre is (0, 0).
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void savedPostIsListedKeptAfterRestartAndOfferedToTheOtherScreens() {
        // open(4) gives the posts page with the offline atlas as its map.
        KnpActivity a = open(4);
        // The space in the name is stored as an underscore, so the post is listed and offered as
        // КНП_1. Saving also clears the name field.
        savePost(a, "КНП 1", "5430000", "7", "412000", "120");

        assertEquals(1, rows(a, R.id.knp_list));
        assertEquals("", text(a, R.id.knp_name));
        // Reopening rebuilds the list from the preferences, so the row count shows the post was
        // stored. The zone typed as 7 is shown as 07.
        a = open(4);
        assertEquals(1, rows(a, R.id.knp_list));
        assertTrue(row(a, R.id.knp_list, 0), row(a, R.id.knp_list, 0).startsWith("КНП_1 X: 5430000  Y: 412000  07"));
        // Position 0 of both spinners holds another entry, so the saved post appears at position 1
        // on the fire task and targets screens.
        Spinner fireTaskPosts = launch(R.id.main_btFireTask, MainTrgFire.class).findViewById(R.id.fire_trg_SelectKNP);
        assertEquals("КНП_1", fireTaskPosts.getItemAtPosition(1));
        Spinner targetsPosts = launch(R.id.main_btTargets, MainTrg.class).findViewById(R.id.List_Localize);
        assertEquals("КНП_1", targetsPosts.getItemAtPosition(1));

        // in UTM a row reads northing, easting, then zone and hemisphere
        prefs().edit().putInt("SysKrd", 2).commit();
        a = open(4);
        ((Spinner) a.findViewById(R.id.knp_hemi1)).setSelection(1);
        // With SysKrd 2 the form and rows use northing and easting. The hemisphere spinner at 1
        // adds the S after zone 56, and an empty height is accepted.
        savePost(a, "КНП 2", "6250000", "56", "334000", "");
        assertTrue(row(a, R.id.knp_list, 1), row(a, R.id.knp_list, 1).startsWith("КНП_2 N: 6250000  E: 334000  56S"));
    }

    @Test
    public void correctLoadsTheCheckedPostAndSaveOverwritesIt() {
        KnpActivity a = open(4);
        savePost(a, "А", "5430000", "07", "412000", "120");
        savePost(a, "Б", "5431000", "07", "413000", "130");
        // Ticking row 1 and pressing the correct button loads that post back into the form.
        check(a, R.id.knp_list, R.id.knpL_checkBox, 1);
        a.findViewById(R.id.bt_knpCorr).performClick();
        assertEquals("Б", text(a, R.id.knp_name));
        assertEquals("5431000", text(a, R.id.knp_X1));

        // Renaming it to the other post's name is refused, so the list never holds two posts with
        // one name.
        type(a, R.id.knp_name, "А");
        a.findViewById(R.id.knp_BtCalculate).performClick();
        assertEquals(a.getString(R.string.SelectNewNameOP), text(a, R.id.knp_state));
        // A new name saves over the loaded row instead of appending. The count stays 2, and
        // preference slot KNP_NAME1 holds the new name.
        type(a, R.id.knp_name, "В");
        type(a, R.id.knp_X1, "5432000");
        a.findViewById(R.id.knp_BtCalculate).performClick();
        settle();

        assertEquals(2, rows(a, R.id.knp_list));
        assertTrue(row(a, R.id.knp_list, 1).startsWith("В X: 5432000"));
        assertEquals("В", prefs().getString("KNP_NAME1", ""));
    }

    @Test
    public void clearDeletesTheCheckedPosts() {
        KnpActivity a = open(4);
        savePost(a, "А", "5430000", "07", "412000", "");
        savePost(a, "Б", "5431000", "07", "413000", "");
        savePost(a, "В", "5432000", "07", "414000", "");
        // Rows 0 and 2 are deleted together. The survivor moves to row 0, and the reopen confirms
        // the deletion was saved.
        check(a, R.id.knp_list, R.id.knpL_checkBox, 0);
        check(a, R.id.knp_list, R.id.knpL_checkBox, 2);
        a.findViewById(R.id.knp_BtClear).performClick();
        settle();

        assertEquals(1, rows(a, R.id.knp_list));
        assertTrue(row(a, R.id.knp_list, 0).startsWith("Б "));
        assertEquals(1, rows(open(4), R.id.knp_list));
    }

    @Test
    public void rejectedPostInputsSayWhy() {
        KnpActivity a = open(4);
        // The first post is stored as А_Б. The cases try an empty name, the fire position's name
        // FP_1, that stored form, the spaced name with surrounding blanks, a missing X, a missing
        // Y, and zones 0 and 61. The blanks case shows outer spaces are dropped before inner ones
        // become underscores.
        savePost(a, "А Б", "5430000", "07", "412000", "");
        String[][] cases = {
                {"", "5431000", "07", "413000", a.getString(R.string.SelectName)},
                {a.getString(R.string.FP_1), "5431000", "07", "413000", a.getString(R.string.SelectNewNameOP)},
                {"А_Б", "5431000", "07", "413000", a.getString(R.string.SelectNewNameOP)},
                {" А Б ", "5431000", "07", "413000", a.getString(R.string.SelectNewNameOP)},
                {"Б", "", "07", "413000", a.getString(R.string.SelectX)},
                {"Б", "5431000", "07", "", a.getString(R.string.SelectY)},
                {"Б", "5431000", "0", "413000", a.getString(R.string.SelectNZ)},
                {"Б", "5431000", "61", "413000", a.getString(R.string.SelectNZ)},
        };
        // Each rejection leaves its own message in knp_state and adds nothing, so the list stays
        // at one row.
        for (String[] c : cases) {
            savePost(a, c[0], c[1], c[2], c[3], "");
            assertEquals(c[0] + "/" + c[2], c[4], text(a, R.id.knp_state));
        }
        assertEquals(1, rows(a, R.id.knp_list));
    }

    @Test
    public void frontLinePointsAreSavedEditedDeletedAndKept() {
        KnpActivity a = open(4);
        // Two swipes go from the posts page past the map page to the front-line page.
        swipeLeft(a);
        swipeLeft(a);
        saveFrontPoint(a, "5430000", "07", "412000");
        saveFrontPoint(a, "5431000", "07", "413000");
        // Correcting row 1 loads it into the form, and saving after a new Y rewrites that row in
        // place. Rows are numbered from 1 and show the zone as 07.
        check(a, R.id.fl_list, R.id.FL_checkBox, 1);
        a.findViewById(R.id.fl_btCorr).performClick();
        assertEquals("5431000", text(a, R.id.fl_X1));
        type(a, R.id.fl_Y1, "414000");
        a.findViewById(R.id.fl_BtSave).performClick();
        settle();
        assertEquals("2.  X: 5431000  Y: 414000  07", row(a, R.id.fl_list, 1));

        // Deleting the first point renumbers the rest, and the renumbered list survives a reopen.
        check(a, R.id.fl_list, R.id.FL_checkBox, 0);
        a.findViewById(R.id.fl_BtClear).performClick();
        settle();
        assertEquals(1, rows(a, R.id.fl_list));
        a = open(4);
        assertEquals("1.  X: 5431000  Y: 414000  07", row(a, R.id.fl_list, 0));

        // With no hemisphere chosen on the front-line form, the UTM row shows N after zone 56.
        prefs().edit().putInt("SysKrd", 2).commit();
        a = open(4);
        swipeLeft(a);
        swipeLeft(a);
        saveFrontPoint(a, "6250000", "56", "334000");
        assertEquals("2.  N: 6250000  E: 334000  56N", row(a, R.id.fl_list, 1));
    }

    @Test
    public void frontLineHoldsFiftyPointsAndEditsAnyOfThem() {
        KnpActivity a = open(4);
        swipeLeft(a);
        swipeLeft(a);
        // 51 saves are tried against a list of 50; the 51st, X 5435000, is not kept.
        for (int i = 0; i <= 50; i++)
            saveFrontPoint(a, String.valueOf(5430000 + i * 100), "07", "412000");
        assertEquals(50, rows(a, R.id.fl_list));

        // After row 0 is deleted, the points left are i = 1 to 49. Row 48 is then i = 49, X =
        // 5430000 + 4900 = 5434900. Had the 51st replaced the oldest, it would read 5435000. check
        // settles the pending delete before ticking.
        check(a, R.id.fl_list, R.id.FL_checkBox, 0);
        a.findViewById(R.id.fl_BtClear).performClick();
        check(a, R.id.fl_list, R.id.FL_checkBox, 48);
        a.findViewById(R.id.fl_btCorr).performClick();
        type(a, R.id.fl_Y1, "419000");
        a.findViewById(R.id.fl_BtSave).performClick();
        settle();
        assertEquals("49.  X: 5434900  Y: 419000  07", row(a, R.id.fl_list, 48));
    }

    /** A fire position and one target, as the fire positions and targets screens store them. */
    void storeFirePositionAndTarget() {
        // The target's number N0, 11, is what the maps use as its marker title, as the assertions
        // below expect.
        Context c = RuntimeEnvironment.getApplication();
        prefs().edit().putString("FP_X", "5430000").putString("FP_NZ", "07").putString("FP_Y", "412000")
                .putFloat("Lat_FP", 49.0f).putFloat("Lng_FP", 37.8f).putString("FP_NAME", "ОП-1")
                .putInt(c.getString(R.string.Points), 1).putString("Name0", "Ц").putString("N0", "11")
                .putFloat("Lat0", 49.05f).putFloat("Lng0", 37.9f).commit();
    }

    /** Runs the main looper until the condition holds; the maps draw from background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up quietly after 100 rounds of a 20 ms sleep plus a second of looper time. The
        // caller's next assertion then reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
    }

    @Test
    public void offlineMapShowsPostsFrontLineFirePositionAndTargets() {
        storeFirePositionAndTarget();
        // One tile at zoom 10, column 619, is enough for the folder to hold an atlas. Column 619
        // holds longitude 37.8°: (37.8 + 180) / 360 · 1024 ≈ 619.5.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "OffLineMaps");
        folder.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "region.mbtiles"), null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO tiles VALUES (10, 619, 669, ?)", new Object[]{new byte[]{(byte) 0x89, 'P', 'N', 'G'}});
        db.close();
        // The post and front line are saved first. The screen is then reopened, so the map page
        // draws everything from the preferences.
        KnpActivity a = open(4);
        savePost(a, "КНП 1", "5431000", "07", "413000", "");
        saveFrontPoint(a, "5432000", "07", "410000");
        saveFrontPoint(a, "5432000", "07", "414000");

        a = open(4);
        swipeLeft(a);
        List<String> titles = new ArrayList<>();
        int linePoints = 0;
        // The post, fire position and target appear as marker titles, and the longest polyline,
        // the front line, has both saved points.
        for (Overlay o : ((MapView) a.findViewById(R.id.OffAtlasMapView)).getOverlays()) {
            if (o instanceof Marker)
                titles.add(((Marker) o).getTitle());
            if (o instanceof Polyline)
                linePoints = Math.max(linePoints, ((Polyline) o).getActualPoints().size());
        }
        assertTrue(titles.toString(), titles.contains("КНП_1"));
        assertTrue(titles.toString(), titles.contains("ОП-1"));
        assertTrue(titles.toString(), titles.contains("11"));
        assertEquals(2, linePoints);

        // a tap on the atlas fills both forms
        a.offlineMap.singleTapConfirmedHelper(new GeoPoint(49.0, 39.0));
        // offlineMap is the activity's own field. 39° E lies in zone floor(39 / 6) + 1 = 7, so the
        // zone field reads 07, and both forms get the same X.
        assertTrue(text(a, R.id.knp_X1).matches("\\d{7}"));
        assertEquals(text(a, R.id.knp_X1), text(a, R.id.fl_X1));
        assertEquals("07", text(a, R.id.knp_NZ1));
    }

    @Test
    public void mapboxMapShowsPostsAndTargetsAndATapFillsBothForms() throws Exception {
        storeFirePositionAndTarget();
        KnpActivity a = open(3);
        swipeLeft(a);
        // The Mapbox map is a fragment that keeps its markers in maps keyed by target number and
        // post name. It fills them asynchronously, hence waitFor.
        ProxyMapBox map = (ProxyMapBox) a.getSupportFragmentManager().findFragmentById(R.id.fr_MapBox2);
        waitFor(() -> map.getTrgMarkers().containsKey("11"));
        assertTrue(map.getTrgMarkers().containsKey("11"));
        // Two swipes leave the map page before the post is saved, and one more swipe shows the map
        // again. The post's marker is checked without reopening, so saving updates the map already
        // shown.
        swipeLeft(a);
        swipeLeft(a);
        savePost(a, "КНП 1", "5431000", "07", "413000", "");
        assertTrue(map.getKnpMarkers().keySet().toString(), map.getKnpMarkers().containsKey("КНП_1"));

        swipeLeft(a);
        // The tap reaches the map view as touch events. The forms fill asynchronously, so the test
        // waits for the front-line X before comparing both forms.
        tap(a.findViewById(R.id.proxy_mapView10));
        waitFor(() -> !text(a, R.id.fl_X1).isEmpty());
        assertTrue(text(a, R.id.knp_X1).matches("\\d{7}"));
        assertEquals(text(a, R.id.knp_X1), text(a, R.id.fl_X1));
        assertEquals(text(a, R.id.knp_Y1), text(a, R.id.fl_Y1));
    }

    @Test
    public void googleMapWithoutPlayServicesOffersTheirDialog() {
        // Without Play Services, the Google map page shows a dialog and the screen stays open.
        KnpActivity a = open(0);
        swipeLeft(a);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        // with no map the posts and the front line are still kept
        savePost(a, "НП-2", "5434000", "7", "412000", "150");
        // Even with no map, posts and front-line points are still saved and listed.
        saveFrontPoint(a, "5434900", "7", "419000");
        assertEquals(1, rows(a, R.id.knp_list));
        assertEquals(1, rows(a, R.id.fl_list));
    }

    @Test
    public void googleMapWithoutLocationPermissionShowsStoredPostsAndThePlacedFrontLine() {
        KnpActivity a = open(0);
        savePost(a, "А", "5430000", "07", "412000", "");
        saveFrontPoint(a, "5430000", "07", "410000");
        // The middle point is saved with no zone; the list keeps it.
        saveFrontPoint(a, "5431000", "", "411000");
        saveFrontPoint(a, "5432000", "07", "414000");
        // The range labels are filled on reopening, before any map exists.
        a = open(0);
        // each range label shows its own circle's radius: red 3922, magenta 3107
        assertEquals("3922", text(a, R.id.trgG_Dal1));
        assertEquals("3107", text(a, R.id.trgG_DalMin));
        // MapMainActivityTest's fake map is handed straight to onMapReady and records the markers
        // and the last line drawn.
        MapMainActivityTest.FakeMap fake = new MapMainActivityTest.FakeMap();
        a.onMapReady(fake.map());
        // One marker titled 1, and a line with two points: the point without a zone is left off
        // the map.
        assertEquals(List.of("1"), fake.markerTitles());
        // the point saved without a zone has no place on the map
        assertEquals(2, fake.lastLine().getPoints().size());

        // With the map attached, clearing the ticked post still empties the list.
        check(a, R.id.knp_list, R.id.knpL_checkBox, 0);
        a.findViewById(R.id.knp_BtClear).performClick();
        assertEquals(0, rows(a, R.id.knp_list));
    }
}
