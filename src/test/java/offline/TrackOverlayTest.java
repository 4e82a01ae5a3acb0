/*
 * Drives TrackOverlay on the MapView of the offline atlas layout in a Robolectric activity. One
 * test lists an MBTiles atlas from a folder, binds it to a spinner and centres the map on its only
 * tile. One seeds the shared preferences with a fire position, a post, targets and a front line,
 * then checks the markers, sector, range circle and line drawn from them. One feeds taps and reads
 * the coordinate and measurement text from a label. Every overlay gets setMapView before its
 * drawing calls. The constructor's integer changes what is drawn: with 4 the saved targets are
 * left out.
 */
package offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import caltaro.anote.MainActivity;
import tools.KrdCalculator;
import trbw.note_2b14.R;

@RunWith(RobolectricTestRunner.class)
public class TrackOverlayTest {

    private Activity activity;
    private MapView map;

    /**
     * A bare Activity inflating the atlas layout provides the MapView, spinner and labels the
     * overlay works with.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.content_offline_atlas);
        map = activity.findViewById(R.id.OffAtlasMapView);
    }

    @Test
    public void atlasOfTheFolderIsListedStoredAndOpened() throws Exception {
        // storagePath is static and must be set before the atlas folder path is built from it.
        MainActivity.storagePath = activity.getFilesDir().getPath();
        File folder = new File(MainActivity.storagePath + "/OffLineMaps");
        folder.mkdirs();
        // readme.txt sits beside the database so that the spinner count of 1 shows only the
        // .mbtiles file is offered.
        new File(folder, "readme.txt").createNewFile();
        // one tile at zoom 10, column 600, MBTiles row 700 (row 323 counted from the north)
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "region.mbtiles"), null);
        // Only the tiles table gets a row. MBTiles rows count from the south, so row 700 at zoom
        // 10 is 1023 − 700 = 323 from the north, the index looked up below.
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO tiles VALUES (10, 600, 700, ?)", new Object[]{new byte[]{(byte) 0x89, 'P', 'N', 'G'}});
        db.close();

        TrackOverlay overlay = new TrackOverlay(activity, 1);
        overlay.setMapView(map);
        overlay.setAtlasFolder(folder.getPath());
        Spinner spinner = activity.findViewById(R.id.OffAtlas_SelectMaps);
        overlay.bindMapSpinner(spinner);
        // Idling the main looper runs the work queued by binding the spinner. This way the
        // selection, the stored preference and the tile provider are all in place before the
        // asserts.
        ShadowLooper.idleMainLooper();

        assertEquals(1, spinner.getCount());
        assertEquals("region.mbtiles", spinner.getSelectedItem());
        assertEquals("region.mbtiles", PreferenceManager.getDefaultSharedPreferences(activity).getString("Atlas", ""));
        assertTrue(map.getTileProvider() instanceof OfflineTileProvider);
        OfflineTileProvider provider = (OfflineTileProvider) map.getTileProvider();
        // Asking the archive for tile (10, 600, 323) finds the stored row-700 tile, which shows
        // the row flip is applied.
        assertNotNull(provider.getArchives()[0].getInputStream(map.getTileProvider().getTileSource(),
                MapTileIndex.getTileIndex(10, 600, 323)));
        // The map opens at the atlas zoom, centred on the tile. The longitude is 600.5 / 1024 ·
        // 360 − 180 ≈ 31.11°, and the latitude is the inverse Mercator of row 323.5 of 1024.
        assertEquals(10, map.getZoomLevelDouble(), 1e-9);
        assertEquals(600.5 / 1024 * 360 - 180, map.getMapCenter().getLongitude(), 1e-6);
        assertEquals(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * 323.5 / 1024)))),
                map.getMapCenter().getLatitude(), 1e-6);
    }

    @Test
    public void storedPointsBecomeOverlays() {
        Context ctx = activity;
        SharedPreferences.Editor ed = ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit();
        // FP_ON holds the fire position's base direction as text. Keep_KNP, Points and FrLine hold
        // the counts of posts, targets and front-line points, which are read back through the
        // indexed keys.
        ed.putString("FP_NAME", "OP1").putFloat("Lat_FP", 50f).putFloat("Lng_FP", 30f).putString("FP_ON", "15");
        ed.putInt("Keep_KNP", 1).putString("KNP_NAME0", "K1").putFloat("Lat_KNP0", 50.02f).putFloat("Lng_KNP0", 30.01f);
        // the second target has no coordinates and is not drawn
        ed.putInt(ctx.getString(R.string.Points), 2).putString("N0", "12").putFloat("Lat0", 50.05f).putFloat("Lng0", 30.05f);
        ed.putString("N1", "13");
        ed.putInt("FrLine", 2).putFloat("FL_Lat0", 50.03f).putFloat("FL_Lng0", 30f).putFloat("FL_Lat1", 50.03f).putFloat("FL_Lng1", 30.1f);
        ed.commit();
        ((TextView) activity.findViewById(R.id.OffAtlas_Dal1)).setText("3922");

        // The Dal1 label set above gives the radius of the range circle, checked below as 3922 m
        // from the fire position.
        TrackOverlay overlay = new TrackOverlay(activity, 0);
        overlay.setMapView(map);
        overlay.fireGroup = 4;
        // redrawPoints adds the markers and shapes, and refreshFrontLine adds the line. Titles are
        // collected in overlay order, so fire position, post, then target is part of what is
        // checked.
        overlay.redrawPoints();
        overlay.refreshFrontLine();

        List<String> titles = new ArrayList<>();
        List<Polygon> circles = new ArrayList<>();
        Polyline frontLine = null;
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && ((Marker) o).getTitle() != null)
                titles.add(((Marker) o).getTitle());
            if (o instanceof Polygon)
                circles.add((Polygon) o);
            if (o instanceof Polyline)
                frontLine = (Polyline) o;
        }
        // Only one target title appears: N1 has no Lat1/Lng1, so it is skipped.
        assertEquals(List.of("OP1", "K1", "12"), titles);
        assertEquals(2, circles.size());
        // the sector: 4 degrees each side of the base direction 15-00 (east on 64-00: 84.4 degrees)
        List<GeoPoint> sector = circles.get(0).getActualPoints();
        // The sector polygon comes before the circle. Point 5 of the sector lies on the base
        // direction, 15/64 of 360° = 84.375°.
        assertEquals(84.4, new GeoPoint(50.0, 30.0).bearingTo(sector.get(5)), 0.1);
        // The circle is centred on the fire position at (50, 30), so its first point lies 3922 m
        // away, within 1 m.
        assertEquals(3922, new GeoPoint(50.0, 30.0).distanceToAsDouble(circles.get(1).getActualPoints().get(0)), 1);
        assertEquals(2, frontLine.getActualPoints().size());

        // the fire task draws its own target, not the saved ones
        map.getOverlays().clear();
        // Clearing the map first keeps the earlier overlay's marker titled 12 out of the check on
        // this overlay built with 4.
        TrackOverlay fireTask = new TrackOverlay(activity, 4);
        fireTask.setMapView(map);
        fireTask.redrawPoints();
        for (Overlay o : map.getOverlays())
            assertFalse(o instanceof Marker && "12".equals(((Marker) o).getTitle()));
    }

    @Test
    public void tapsAreReadOutAndMeasured() {
        // setInfoLabel(label, 0) sends tap readouts to this label. 30° E falls in zone floor(30 /
        // 6) + 1 = 6, so Y starts with 06, and 50° N gives an X beginning with 55.
        TextView label = activity.findViewById(R.id.OffAtlas_lab);
        TrackOverlay overlay = new TrackOverlay(activity, 2);
        overlay.setMapView(map);
        overlay.setInfoLabel(label, 0);

        overlay.singleTapConfirmedHelper(new GeoPoint(50.0, 30.0));
        assertTrue(label.getText().toString(), label.getText().toString().matches("WGS-84  X:55\\d{5} Y: 06 \\d{6}"));

        // grid points of WGS-84 zone 7 on the 60-00 circle: 1500 m due east, then 1500 m due north
        activity.getSharedPreferences(activity.getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit()
                .putInt(activity.getString(R.string.PrefBDU), 1).commit();
        // The PrefBDU setting is committed before startMeasure so that the measurement uses it.
        overlay.startMeasure();
        // Each tap adds a vertex. The label shows the summed length and the direction of the last
        // leg: 1500 m east is a quarter of 60-00, so 15-00.
        overlay.singleTapConfirmedHelper(gk(5386000, 374000));
        overlay.singleTapConfirmedHelper(gk(5386000, 375500));
        assertEquals("Дальность:  1.500km, ДУ 15-00", label.getText().toString());
        overlay.singleTapConfirmedHelper(gk(5387500, 375500));
        // The second leg, 1500 m north, brings the total to 3.000 km and the direction to 00-00.
        // The direction therefore follows the last leg, not the line from the first point.
        assertEquals("Дальность:  3.000km, ДУ 00-00", label.getText().toString());
        // Removing the last vertex restores the first leg's distance and direction.
        overlay.removeLastPoint();
        assertEquals("Дальность:  1.500km, ДУ 15-00", label.getText().toString());

        // stopMeasure empties the label and takes the measurement line off the map.
        overlay.stopMeasure();
        assertEquals("", label.getText().toString());
        for (Overlay o : map.getOverlays())
            assertFalse(o instanceof Polyline);
    }

    /**
     * Turns a zone-7 grid point into the GeoPoint that tapping it would give. With the false flag
     * and zero offsets, KrdCalculator returns the grid's own coordinates with no datum shift, as
     * GeoConvertersTest checks.
     */
    private static GeoPoint gk(int x, int y) {
        KrdCalculator point = new KrdCalculator(x, 7, y, false, 0, 0);
        point.calculate();
        return new GeoPoint(point.lat, point.lng);
    }
}
