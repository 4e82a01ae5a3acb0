/*
 * Robolectric tests of the map screen, opened through the launcher's map button after savePoints
 * stores settings, targets, fire positions, a KNP and a front line under the keys the other
 * screens use. The Google tests replace the map with FakeMap. FakeMap is a dynamic proxy of the
 * map delegate that records every options object the screen adds, hands back proxies that answer
 * from those options, notes removed lines and captures the info-window listener. The tests call
 * onMapReady and onMapClick on the screen directly, and tapGrid turns grid metres into such a
 * click. The offline atlas test builds a small mbtiles file, and the Mapbox tests poll the real
 * view until its asynchronous work lands.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import caltaro.anote.MainActivity;
import caltaro.anote.MainTrgFire;
import tools.KrdCalculator;
import trbw.note_2b14.R;

/**
 * No screen qualifiers are set, so the default Robolectric device is used.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMainActivityTest {

    /** The points as Fireposition, MainTrg and KnpActivity store them, and the user's settings. */
    static void savePoints(int sysKrd, int prefBdu, int mapService) {
        // prefBdu is stored under a key named by a resource string; the rest are fixed keys: two
        // targets, the current FP plus one kept FP, one KNP and a two-vertex front line.
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit()
                .putInt("SysKrd", sysKrd).putInt(ctx.getString(R.string.PrefBDU), prefBdu).putInt("MapService", mapService)
                // targets (MainTrg)
                .putInt(ctx.getString(R.string.Points), 2)
                .putString("N0", "11").putString("Name0", "Танк").putString("F0", "200").putString("G0", "100")
                .putFloat("Lat0", 50.47f).putFloat("Lng0", 30.55f).putInt("Img0", 1)
                .putString("N1", "12").putString("Name1", "ПТУР").putFloat("Lat1", 50.48f).putFloat("Lng1", 30.50f)
                // current and one more fire position (Fireposition), shown with bShowAllFP
                .putString("FP_NAME", "ОП-1").putString("FP_ON", "10").putString("FP_DOV", "4").putInt("ArtSys", 0)
                .putString("FP_X", "5590000").putString("FP_NZ", "6").putString("FP_Y", "250000")
                .putFloat("Lat_FP", 50.44f).putFloat("Lng_FP", 30.52f)
                .putBoolean("bShowAllFP", true).putInt("Keep_FP", 1).putString("FP_Name0", "ОП-2")
                .putString("FP_ON0", "12").putString("FP_Dov0", "4").putFloat("FP_Lat0", 50.42f).putFloat("FP_Lng0", 30.45f)
                // observation post and front line (KnpActivity)
                .putInt("Keep_KNP", 1).putString("KNP_NAME0", "НП-1").putFloat("Lat_KNP0", 50.455f).putFloat("Lng_KNP0", 30.56f)
                .putInt("FrLine", 2).putFloat("FL_Lat0", 50.46f).putFloat("FL_Lng0", 30.40f)
                .putFloat("FL_Lat1", 50.50f).putFloat("FL_Lng1", 30.60f)
                .commit();
    }

    /** Starts the launcher, which keeps the stored settings, and presses "Карта". */
    static MapMainActivity openMap() {
        // The launcher's intent is captured and checked, then the map screen is built from it so
        // its extras arrive.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.main_btMap).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MapMainActivity.class.getName(), intent.getComponent().getClassName());
        MapMainActivity map = Robolectric.buildActivity(MapMainActivity.class, intent).setup().get();
        // Runs the tasks the new screen posted during setup.
        ShadowLooper.idleMainLooper();
        return map;
    }

    /** The Google map screen (MapService 0) with a map handed to it as Play services would. */
    static FakeMap openGoogleMap(int sysKrd, int prefBdu) {
        // Stored MapService 0 selects the Google map.
        savePoints(sysKrd, prefBdu, 0);
        FakeMap fake = new FakeMap();
        fake.activity = openMap();
        // FakeMap.map must be called before this line, because it sets up the factories that
        // onMapReady uses.
        fake.activity.onMapReady(fake.map());
        return fake;
    }

    /** A tap on the grid point (x, zone, y) of WGS-84 Gauss-Krüger. */
    static void tapGrid(MapMainActivity activity, int x, int y) {
        // Zone 6 is fixed and the offsets are 0; the computed latitude and longitude feed
        // onMapClick, so tests give their taps in metres.
        KrdCalculator krd = new KrdCalculator(x, 6, y, false, 0, 0);
        krd.calculate();
        activity.onMapClick(new LatLng(krd.lat, krd.lng));
    }

    @Test
    public void job1_offlineAtlasShowsStoredPoints() throws Exception {
        // Stored MapService 4 opens the offline atlas, as the checks below show.
        savePoints(0, 0, 4);
        Context ctx = RuntimeEnvironment.getApplication();
        // The screen looks for atlases under OffLineMaps in the app's external files folder.
        File folder = new File(ctx.getExternalFilesDir(null), "OffLineMaps");
        folder.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "kyiv.mbtiles"), null);
        // A tiles table holding a single row is enough for the file to be listed and chosen.
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO tiles VALUES (10, 598, 688, ?)", new Object[]{new byte[]{(byte) 0x89, 'P', 'N', 'G'}});
        db.close();

        MapMainActivity activity = openMap();
        Spinner atlases = activity.findViewById(R.id.OffAtlas_SelectMaps);
        assertEquals("kyiv.mbtiles", atlases.getSelectedItem());
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        int circles = 0, lines = 0;
        for (Overlay o : ((MapView) activity.findViewById(R.id.OffAtlasMapView)).getOverlays()) {
            if (o instanceof org.osmdroid.views.overlay.Marker)
                titles.add(((org.osmdroid.views.overlay.Marker) o).getTitle());
            if (o instanceof Polygon) circles++;
            // Only two-point polylines are counted, which matches the two-vertex front line.
            if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 2) lines++;
        }
        // The order is the current FP, then the KNP, then the two targets.
        assertEquals(List.of("ОП-1", "НП-1", "11", "12"), titles);
        assertEquals(2, circles);
        assertEquals(1, lines);
    }

    @Test
    public void job1_mapboxShowsStoredPoints() throws Exception {
        savePoints(0, 0, 3);
        MapMainActivity activity = openMap();
        // Mapbox adds its markers asynchronously, so the test polls up to 100 rounds until both
        // target markers exist.
        for (int i = 0; i < 100 && activity.proxyMap.getTrgMarkers().size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        // Markers are keyed by target code, and the all-FP names hold only the kept FP, not the
        // current one.
        assertEquals(Set.of("11", "12"), activity.proxyMap.getTrgMarkers().keySet());
        assertEquals(1, activity.proxyMap.getKnpMarkers().size());
        assertEquals(List.of("ОП-2"), activity.proxyMap.getAllFpNames());

        // a tap reads the place out in WGS-84; a tap on its mark opens the balloon, which opens
        // the fire task with the coordinates of that readout
        View view = activity.findViewById(R.id.proxy_mapView10);
        // Each tap is followed by a 300 ms real sleep for Mapbox's own threads, then a second of
        // looper time.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Drains that earlier intent, so the next captured one is the balloon's.
        shadowOf(activity).getNextStartedActivity();                  // the location permission request
        activity.findViewById(R.id.cntMapBox_Ballon).performClick();
        Intent free = shadowOf(activity).getNextStartedActivity();
        // NOT_PLAN_TRG marks a free point rather than a stored target.
        assertTrue(free.getBooleanExtra("NOT_PLAN_TRG", false));
        String readout = activity.proxyMap.hintView.getText().toString();
        // The readout must contain the intent's X, zone and Y in the same padded layout.
        assertTrue(readout, readout.contains(String.format("X:%07d Y:%02d %06d", Integer.parseInt(free.getStringExtra("X")),
                Integer.parseInt(free.getStringExtra("NZ")), Integer.parseInt(free.getStringExtra("Y")))));
    }

    @Test
    public void job1_googleStartsWithoutPlayServicesAndDrawsEveryPoint() {
        FakeMap fake = openGoogleMap(0, 0);
        assertNotNull(ShadowDialog.getLatestDialog());
        // No toast appears.
        assertNull(ShadowToast.getLatestToast());
        // the red label shows the red circle's radius and the magenta label the magenta one
        assertEquals("3922", fake.activity.dal1Text.getText().toString());
        assertEquals("3107", fake.activity.dalMinText.getText().toString());

        String fp = fake.activity.getString(R.string.FP_1);
        // Order: both targets, the current FP under its label, the kept FP prefixed by its art
        // system name, then a marker titled "1".
        assertEquals(List.of("11", "12", fp, fake.activity.artSysNames[0] + ": ОП-2", "1"), fake.markerTitles());
        List<Double> radii = new ArrayList<>();
        int lines = 0, rectangles = 0;
        for (Object o : fake.added) {
            // The centre is compared from floats, because the preferences store floats and the
            // doubles must match exactly.
            if (o instanceof CircleOptions && ((CircleOptions) o).getCenter().equals(new LatLng(50.44f, 30.52f)))
                radii.add(((CircleOptions) o).getRadius());
            if (o instanceof PolylineOptions) lines++;
            if (o instanceof PolygonOptions) rectangles++;
        }
        // The outer radius comes first, then the inner one.
        assertEquals(List.of(3922.0, 3107.0), radii);
        // the front line and the FP's direction and two sector edges
        assertEquals(4, lines);
        assertEquals(1, rectangles);
    }

    @Test
    public void job2_tapShowsItsCoordinates() {
        FakeMap fake = openGoogleMap(0, 0);
        fake.activity.onMapClick(new LatLng(50.0, 33.0));
        // on the central meridian of zone 6: X is the WGS-84 meridian arc to 50°
        assertEquals("WGS-84 X:5540847 Y: 06 500000\nШир:50.000000   Долг:33.000000", fake.activity.labText.getText().toString());
        // The tap also adds a marker titled with the coordinates, and it is the last one added.
        assertEquals("X: 5540847  Y: 06 500000", fake.markerTitles().get(fake.markerTitles().size() - 1));
    }

    @Test
    public void job3_measuringShowsEachSegmentDeleteAndKeepLine() {
        // Here prefBdu is 1; east reads 15-00, a quarter of a 60-00 circle, and north reads 00-00.
        FakeMap fake = openGoogleMap(0, 1);
        MapMainActivity activity = fake.activity;
        activity.distToggle.performClick();
        tapGrid(activity, 5540000, 500000);
        tapGrid(activity, 5540000, 501000);
        // The readout shows the latest segment only, 1 km east.
        assertEquals("Дальность:  1.000km, ДУ 15-00", activity.labText.getText().toString());
        tapGrid(activity, 5541000, 501000);
        assertEquals("Дальность:  2.000km, ДУ 00-00", activity.labText.getText().toString());

        // Delete drops the last point, so the readout goes back to the previous segment and the
        // line keeps two points.
        activity.deleteButton.performClick();
        assertEquals("Дальность:  1.000km, ДУ 15-00", activity.labText.getText().toString());
        assertEquals(2, fake.lastLine().getPoints().size());
        activity.deleteButton.performClick();
        // A second delete leaves one point and an empty readout.
        assertEquals("", activity.labText.getText().toString());

        // From the remaining first point, 1000 m west reads 45-00.
        tapGrid(activity, 5540000, 499000);
        PolylineOptions kept = fake.lastLine();
        // With keep ticked, switching measuring off leaves the line and its readout.
        activity.keepLineBox.performClick();
        activity.distToggle.performClick();
        assertFalse(fake.removed.contains(kept));
        assertEquals("Дальность:  1.000km, ДУ 45-00", activity.labText.getText().toString());

        // Measuring again; the box click unticks keep, so switching off removes the line and
        // clears the readout.
        activity.distToggle.performClick();
        tapGrid(activity, 5540000, 500000);
        tapGrid(activity, 5539000, 500000);
        PolylineOptions dropped = fake.lastLine();
        activity.keepLineBox.performClick();
        activity.distToggle.performClick();
        assertTrue(fake.removed.contains(dropped));
        assertEquals("", activity.labText.getText().toString());
    }

    @Test
    public void job4_infoWindowOpensTheFireTask() throws Exception {
        FakeMap fake = openGoogleMap(0, 0);
        // Clicking a target's info window starts MainTrgFire with the target's code.
        fake.infoWindowListener.onInfoWindowClick(fake.marker("12"));
        Intent target = shadowOf(fake.activity).getNextStartedActivity();
        assertEquals(MainTrgFire.class.getName(), target.getComponent().getClassName());
        assertEquals("12", target.getStringExtra("TRG"));

        fake.activity.onMapClick(new LatLng(50.0, 33.0));
        // The free point's info window passes X, Y and a zone without a leading zero.
        fake.infoWindowListener.onInfoWindowClick(fake.marker("X: 5540847  Y: 06 500000"));
        Intent free = shadowOf(fake.activity).getNextStartedActivity();
        assertTrue(free.getBooleanExtra("NOT_PLAN_TRG", false));
        assertEquals("5540847", free.getStringExtra("X"));
        assertEquals("500000", free.getStringExtra("Y"));
        assertEquals("6", free.getStringExtra("NZ"));
    }

    @Test
    public void segmentDistanceAndDirectionIn6400() {
        MapMainActivity activity = openGoogleMap(0, 0).activity;
        activity.distToggle.performClick();
        tapGrid(activity, 5540000, 500000);
        tapGrid(activity, 5537000, 496000);
        // 3000 m south and 4000 m west: 5000 m towards 233.13°, 41-45 of 64-00
        assertEquals("Дальность:  5.000km, ДУ 41-45", activity.labText.getText().toString());
    }

    @Test
    public void frontLineLeavesOutAPointNotSet() {
        savePoints(0, 0, 0);
        Context ctx = RuntimeEnvironment.getApplication();
        // The front line grows to three vertices, but only the third one's latitude is set.
        ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit()
                .putInt("FrLine", 3).putFloat("FL_Lat2", 50.52f).commit();
        FakeMap fake = new FakeMap();
        fake.activity = openMap();
        fake.activity.onMapReady(fake.map());
        PolylineOptions frontLine = null;
        for (Object o : fake.added)
            if (frontLine == null && o instanceof PolylineOptions) frontLine = (PolylineOptions) o;
        // the third point has no longitude and is left out
        assertEquals(List.of(new LatLng(50.46f, 30.40f), new LatLng(50.50f, 30.60f)), frontLine.getPoints());
    }

    @Test
    public void readoutInSk42WithOffsetsAndInUtm() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Offsets stored before savePoints survive it, since savePoints only adds keys.
        ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit()
                .putInt("dX", 1000).putInt("dY", -2000).commit();

        FakeMap sk42 = openGoogleMap(1, 0);
        sk42.activity.onMapClick(new LatLng(50.0, 33.0));
        String text = sk42.activity.labText.getText().toString();
        assertTrue(text, text.startsWith("СК-42 X:"));
        // the SK-42 grid lies within a few hundred metres of the WGS-84 one, then the offsets apply
        int x = Integer.parseInt(text.substring(8, 15)), y = Integer.parseInt(text.substring(22, 28));
        assertEquals(5540847 + 1000, x, 300);
        assertEquals(500000 - 2000, y, 300);

        FakeMap utm = openGoogleMap(2, 0);
        utm.activity.onMapClick(new LatLng(50.0, 33.0));
        // UTM scales the GK northing by 0.9996: 5540847 × 0.9996 ≈ 5538631; zone 36's band U
        // covers 48° to 56° N.
        assertEquals("UTM  N:5538631  E:500000  36U\nШир:50.000000   Долг:33.000000", utm.activity.labText.getText().toString());
    }

    /**
     * A GoogleMap without Play services: its delegate keeps the options of every marker, line,
     * circle and area the screen adds, and the info-window listener; other calls get defaults.
     */
    static class FakeMap implements InvocationHandler {
        /**
         * The screen under test, set by the caller.
         */
        MapMainActivity activity;
        /**
         * Every options object the screen passed to an add call, in call order.
         */
        final List<Object> added = new ArrayList<>();
        /**
         * Options of the lines the screen removed.
         */
        final Set<Object> removed = new HashSet<>();
        /**
         * Keyed by identity, from each returned proxy to its options, so that proxy's getters
         * answer from them.
         */
        final Map<Object, Object> optionsOf = new IdentityHashMap<>();
        /**
         * Captured from whichever single-argument call carried it.
         */
        GoogleMap.OnInfoWindowClickListener infoWindowListener;

        /**
         * Replaces the factories' static interface fields with proxies, so factory calls need no
         * Play services, then wraps a proxied delegate in a real GoogleMap.
         */
        GoogleMap map() {
            try {
                for (Class<?> factory : new Class<?>[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class})
                    for (Field f : factory.getDeclaredFields())
                        if (Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) {
                            f.setAccessible(true);
                            f.set(null, proxy(f.getType(), null));
                        }
            } catch (IllegalAccessException e) {
                // A failed field write fails the test.
                throw new AssertionError(e);
            }
            return new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, null));
        }

        /**
         * All proxies share this handler; options are remembered only for objects the screen
         * added.
         */
        Object proxy(Class<?> type, Object options) {
            Object p = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
            if (options != null) optionsOf.put(p, options);
            return p;
        }

        List<String> markerTitles() {
            List<String> titles = new ArrayList<>();
            for (Object o : added)
                if (o instanceof MarkerOptions) titles.add(((MarkerOptions) o).getTitle());
            return titles;
        }

        PolylineOptions lastLine() {
            PolylineOptions last = null;
            for (Object o : added)
                if (o instanceof PolylineOptions) last = (PolylineOptions) o;
            return last;
        }

        /** The last marker added with this title, as the map hands it to a listener. */
        Marker marker(String title) throws Exception {
            // Among markers with this title, keeps the one whose options were added latest.
            Object found = null;
            for (Map.Entry<Object, Object> e : optionsOf.entrySet())
                if (e.getValue() instanceof MarkerOptions && title.equals(((MarkerOptions) e.getValue()).getTitle())
                        && (found == null || added.indexOf(e.getValue()) > added.indexOf(optionsOf.get(found))))
                    found = e.getKey();
            // Builds a real Marker around the proxy through its first public constructor.
            return (Marker) Marker.class.getConstructors()[0].newInstance(found);
        }

        @Override
        public Object invoke(Object self, Method m, Object[] args) throws Exception {
            Class<?> r = m.getReturnType();
            Object options = optionsOf.get(self);
            // Object methods use identity equals and hashCode and answer "fake" otherwise.
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? self == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(self) : "fake";
            if (args != null && args.length == 1 && args[0] != null) {
                // Any call whose argument class ends in Options is recorded and returns a proxy
                // tied to those options.
                if (args[0].getClass().getSimpleName().endsWith("Options")) {
                    added.add(args[0]);
                    return proxy(r, args[0]);
                }
                // Other arguments are searched for a field holding an info-window listener, which
                // catches the wrapper the map passes to its delegate.
                for (Field f : args[0].getClass().getDeclaredFields())
                    if (f.getType() == GoogleMap.OnInfoWindowClickListener.class) {
                        f.setAccessible(true);
                        infoWindowListener = (GoogleMap.OnInfoWindowClickListener) f.get(args[0]);
                    }
                // Single-argument boolean calls answer by identity.
                if (r == boolean.class) return self == args[0];
            }
            // A no-argument void call on a line proxy counts as its removal.
            if (options instanceof PolylineOptions && args == null && r == void.class) removed.add(options);
            // A marker proxy's title and position come from its options.
            if (options instanceof MarkerOptions && r == String.class) return ((MarkerOptions) options).getTitle();
            if (options instanceof MarkerOptions && r == LatLng.class) return ((MarkerOptions) options).getPosition();
            // Other interface returns get fresh proxies, so chained calls never meet null.
            if (r.isInterface()) return proxy(r, null);
            if (r == boolean.class) return false;
            // int returns give identity hashes.
            if (r == int.class) return System.identityHashCode(self);
            if (r == float.class) return 0f;
            return null;
        }
    }

    @Test
    public void mapboxClearsTheRangeCirclesOfEveryFirePosition() throws Exception {
        // ShowRangeAllFP lives in the default preferences, not in the screen's own file.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ShowRangeAllFP", true).commit();
        savePoints(0, 0, 3);
        proxy.mapbox.ProxyMapBox map = openMap().proxyMap;
        // Reads the annotation manager's private list by reflection; it is the live list, so its
        // size later reflects the clear.
        Field f = com.mapbox.maps.plugin.annotation.AnnotationManager.class.getDeclaredField("annotations");
        f.setAccessible(true);
        List<?> lines = (List<?>) f.get(map.getPolylineManager());
        // Twenty rounds of looper idling and 20 ms sleeps let the map finish its first drawing.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // the current FP, then the others, as the screen draws them; a clear leaves the front line
        map.redrawFirePoint();
        map.drawAllFirePoints();
        map.clearFpAnnotations();
        // Only the front line is left.
        assertEquals(1, lines.size());
    }
}
