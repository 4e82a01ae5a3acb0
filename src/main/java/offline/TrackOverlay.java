/*
 * Shows a local tile archive on an osmdroid MapView and draws over it what the screens keep in the
 * prefs file: FP, KNPs, targets, fire sector, range circles and front line. Setup runs setMapView,
 * setInfoLabel and setAtlasFolder, then openAtlas, initLayers and centerOnAtlas; readExtent scans
 * the archive once for its zoom range and tile box. The overlays that redrawPoints rebuilds are
 * tracked in pointLayers, while the front line, measured track, observation line and place marker
 * each sit in their own field and are replaced on their own. Taps arrive through
 * MapEventsReceiver.
 */
package offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tools.GaussKrugerPoint;
import tools.UtmConverter;
import trbw.common.SegmentSolver;
import trbw.note_2b14.R;

/**
 * Offline atlas on an osmdroid MapView. Atlases are tile archives (.mbtiles, osmdroid .sqlite, .zip)
 * in one folder; the map never uses the network. It draws the points the screens store in the
 * prefs file, reads a tap out in the screen's coordinate system, measures a track (MapMainActivity)
 * and draws the observation line of the fire task (MainTrgFire).
 * mode: 0 MainTrg, 1 KnpActivity, 2 MapMainActivity, 4 MainTrgFire.
 */
public class TrackOverlay implements MapEventsReceiver {

    /** Adjustment step of the fire task (1..4). In step 3 a tapped burst is read as north/east offsets. */
    public int currentStep;
    /** Half width in degrees of the fire sector drawn around the FP direction. */
    public int fireGroup;
    /** Shows the observation line and the bursts tapped while it is drawn. */
    public TextView dataView;

    /**
     * The file endings that count as atlases, compared in lower case.
     */
    private static final String[] ATLAS_TYPES = {".mbtiles", ".sqlite", ".zip"};
    // The sector and range circles leave a tap to the map, where the targets are picked.
    private static final Polygon.OnClickListener PASS_TAP = (polygon, view, at) -> false;

    private final Context context;
    private final int mode;
    private MapView mapView;
    private TextView infoLabel;
    /**
     * 0 WGS-84, 1 SK-42, 2 UTM, as the screen passes it; it selects both the readout format and
     * the grid used for measuring.
     */
    private int sysKrd;
    private String atlasFolder;
    /**
     * The archive being shown; the spinner compares against it to avoid reopening the same file.
     */
    private File atlasFile;
    private OfflineTileProvider tileProvider;
    // lowest zoom, highest zoom, then xMin, xMax, yMin, yMax of the tiles at the lowest zoom
    private int[] extent;
    /**
     * readExtent sets this from the zip entries; other archive types keep .png.
     */
    private String tileEnding = ".png";
    /**
     * Everything that redrawPoints adds, so the next redraw can take exactly these overlays off
     * the map.
     */
    private final List<Overlay> pointLayers = new ArrayList<>();
    private Polyline frontLine, track, bearing;
    private Marker placeMarker;
    /**
     * Set by startMeasure and cleared by stopMeasure; while it is true, a tap adds a track point.
     */
    private boolean measuring;
    /**
     * observer is the chosen KNP. bearingFrom and bearingTo are the ends of the observation line,
     * which showDeviation measures from.
     */
    private GeoPoint observer, bearingFrom, bearingTo;

    public TrackOverlay(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setMapView(MapView view) {
        mapView = view;
        // Tiles come only from the archive and are never downloaded.
        mapView.setUseDataConnection(false);
        mapView.setMultiTouchControls(true);
        // At index 0 the events overlay lies under every later overlay. osmdroid offers a tap to
        // the top overlays first, so markers get it before this receiver does.
        mapView.getOverlays().add(0, new MapEventsOverlay(this));
    }

    public void setInfoLabel(TextView label, int sysKrd) {
        infoLabel = label;
        this.sysKrd = sysKrd;
    }

    public void setAtlasFolder(String folder) {
        atlasFolder = folder;
    }

    /** Opens a tile archive; false when it is missing or holds no tiles. initLayers() shows it. */
    public boolean openAtlas(String path) {
        File file = new File(path);
        // readExtent also rejects files without an atlas ending or without a readable tile, so a
        // provider is built only for a usable archive.
        int[] found = file.isFile() ? readExtent(file) : null;
        if (found == null)
            return false;
        // A provider that was opened earlier but never shown is detached before being replaced;
        // the one the map uses stays attached.
        if (tileProvider != null && tileProvider != mapView.getTileProvider())
            tileProvider.detach();
        tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(context), new File[]{file});
        atlasFile = file;
        extent = found;
        // False when osmdroid recognised no archive in the file.
        return tileProvider.getArchives().length > 0;
    }

    /**
     * Must follow an openAtlas call that returned true, because this reads the first archive.
     */
    public void initLayers() {
        // .zip and osmdroid .sqlite archives name their tile source, .mbtiles ones have none.
        Set<String> names = tileProvider.getArchives()[0].getTileSources();
        String name = names.isEmpty() ? atlasFile.getName() : names.iterator().next();
        mapView.setTileProvider(tileProvider);
        // The zoom limits come from the archive's own range, tiles are 256 pixels, and the ending
        // is the one found in the zip. The source name matters because zip and sqlite archives
        // look their tiles up under it.
        mapView.setTileSource(new XYTileSource(name, extent[0], extent[1], 256, tileEnding, new String[0]));
        mapView.setUseDataConnection(false);
    }

    /** Shows the whole atlas: its lowest zoom, centred on the tiles of that zoom. */
    public void centerOnAtlas() {
        // Tiles per side at the lowest zoom. The centre is the middle of the tile box in 0..1
        // units, with +1 taking in the far edge of the last tile; at zoom 8 with x tiles 140..143
        // that is 142/256, or longitude 19.6875°.
        double n = 1 << extent[0];
        double x = (extent[2] + extent[3] + 1) / 2.0 / n;
        double y = (extent[4] + extent[5] + 1) / 2.0 / n;
        mapView.getController().setZoom((double) extent[0]);
        mapView.getController().setCenter(new GeoPoint(MapView.getTileSystem().getLatitudeFromY01(y, true),
                MapView.getTileSystem().getLongitudeFromX01(x, true)));
    }

    public void refreshMap() {
        // Posted, so that the host has written the range labels the circles are drawn from.
        mapView.post(() -> {
            redrawPoints();
            refreshFrontLine();
        });
    }

    /** Lists the atlases of the folder; choosing one stores it as the default pref Atlas and shows it. */
    public void bindMapSpinner(Spinner spinner) {
        // Only plain files with an atlas ending are listed, sorted by name so the spinner order
        // stays stable.
        final ArrayList<String> atlases = new ArrayList<>();
        File[] files = atlasFolder == null ? null : new File(atlasFolder).listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile() && isAtlas(f.getName()))
                    atlases.add(f.getName());
        Collections.sort(atlases);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, atlases);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The chosen atlas is kept in the default prefs, not in the screens' prefs file.
        final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        int stored = atlases.indexOf(defaults.getString("Atlas", ""));
        // An unknown or missing name leaves the spinner on its first item, which the listener then
        // opens.
        if (stored >= 0)
            spinner.setSelection(stored);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                File chosen = new File(atlasFolder, atlases.get(position));
                // The spinner also reports its first selection; this check avoids reopening the
                // atlas already on the map.
                if (chosen.equals(atlasFile) && mapView.getTileProvider() == tileProvider)
                    return;
                // The name is stored before opening, so a file that fails to open is still
                // remembered.
                defaults.edit().putString("Atlas", chosen.getName()).apply();
                if (openAtlas(chosen.getPath())) {
                    initLayers();
                    centerOnAtlas();
                    refreshMap();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // an empty folder: the map keeps what it shows
            }
        });
    }

    /** Draws again the points, fire sector, range circles and labels from the prefs. */
    public void redrawPoints() {
        // Otherwise an open info window of a marker that is about to be removed would stay on
        // screen.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        mapView.getOverlays().removeAll(pointLayers);
        pointLayers.clear();
        // The order sets the drawing order: sector and circles first, then markers, then labels on
        // top.
        addPolygons();
        addZones();
        addPoints();
        addLabels();
        mapView.invalidate();
    }

    public void refreshFrontLine() {
        // The front line is not part of pointLayers, so redrawPoints leaves it alone.
        addRoutes();
        mapView.invalidate();
    }

    /** The front line (FrLine, FL_Lat/FL_Lng). */
    public void addRoutes() {
        SharedPreferences p = prefs();
        // The previous line is replaced on each call, so lines never stack.
        mapView.getOverlays().remove(frontLine);
        frontLine = new Polyline(mapView);
        // FrLine holds the point count; points stored as 0, 0 are skipped.
        for (int i = 0; i < p.getInt("FrLine", 0); i++) {
            GeoPoint at = point(p.getFloat("FL_Lat" + i, 0), p.getFloat("FL_Lng" + i, 0));
            if (at != null)
                frontLine.addPoint(at);
        }
        frontLine.getOutlinePaint().setColor(Color.BLUE);
        // Added last, so it draws above the overlays that redrawPoints added before it.
        mapView.getOverlays().add(frontLine);
    }

    /** Markers of the FP, the KNPs and, on the target screens, the targets. */
    public void addPoints() {
        for (Place place : places()) {
            Marker marker = new Marker(mapView);
            marker.setPosition(place.at);
            marker.setTitle(place.name);
            marker.setIcon(context.getDrawable(place.icon));
            // The bottom-centre anchor puts the tip of the pin on the point.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            pointLayers.add(marker);
            mapView.getOverlays().add(marker);
        }
    }

    /** The fire sector: fireGroup degrees each side of the FP direction, as far as the first range. */
    public void addPolygons() {
        SharedPreferences p = prefs();
        GeoPoint fp = firePosition(p);
        String direction = p.getString("FP_ON", "");   // the base direction, in big divisions
        // The sector's radius is the first range label.
        int range = rangeOf(R.id.OffAtlas_Dal1);
        // Nothing is drawn unless an FP, a whole-number direction, a positive fireGroup and a
        // positive range are all present.
        if (fp == null || !direction.matches("\\d+") || fireGroup <= 0 || range <= 0)
            return;
        // Example with 60 divisions: FP_ON "15" gives 90°.
        double center = Integer.parseInt(direction) * 360.0 / divisions();
        List<GeoPoint> outline = new ArrayList<>();
        outline.add(fp);
        // One vertex per degree, so fireGroup 5 gives the FP plus 11 arc points from 85° to 95°;
        // the polygon closes back to the FP.
        for (int a = -fireGroup; a <= fireGroup; a++)
            outline.add(fp.destinationPoint(range, center + a));
        Polygon sector = new Polygon(mapView);
        sector.setPoints(outline);
        sector.getFillPaint().setColor(Color.argb(40, 255, 255, 0));
        sector.getOutlinePaint().setColor(Color.YELLOW);
        sector.setOnClickListener(PASS_TAP);
        pointLayers.add(sector);
        mapView.getOverlays().add(sector);
    }

    /** The point names as text under the markers. */
    public void addLabels() {
        for (Place place : places()) {
            // Points without a name get no label.
            if (place.name.isEmpty())
                continue;
            Label label = new Label(place.at, place.name);
            pointLayers.add(label);
            mapView.getOverlays().add(label);
        }
    }

    /** Range circles round the FP, one per range label of the screen, in that label's colour. */
    public void addZones() {
        GeoPoint fp = firePosition(prefs());
        if (fp == null)
            return;
        // Each of the three labels is optional; one that is missing, empty or not positive is
        // skipped.
        for (int id : new int[]{R.id.OffAtlas_Dal1, R.id.OffAtlas_DalMin, R.id.OffAtlas_D2}) {
            int range = rangeOf(id);
            if (range <= 0)
                continue;
            Polygon circle = new Polygon(mapView);
            circle.setPoints(Polygon.pointsAsCircle(fp, range));
            circle.getFillPaint().setColor(Color.TRANSPARENT);
            // Uses the label's own text colour, so each circle matches the figure shown for it.
            circle.getOutlinePaint().setColor(((TextView) mapView.getRootView().findViewById(id)).getCurrentTextColor());
            circle.setOnClickListener(PASS_TAP);
            pointLayers.add(circle);
            mapView.getOverlays().add(circle);
        }
    }

    /** Centres the map on the point and marks it. */
    public void moveTo(double lat, double lng) {
        GeoPoint at = point(lat, lng);
        // A 0, 0 point is ignored and the map stays where it was.
        if (at == null)
            return;
        mapView.getController().setCenter(at);
        showPlace(at);
        mapView.invalidate();
    }

    /** Chooses the KNP (by its stored name) the observation line starts from. */
    public void selectMap(String knpName) {
        observer = null;
        SharedPreferences p = prefs();
        // Every stored KNP is scanned, so if names repeat the last match wins. No match leaves
        // observer null, and drawBearing then starts from the FP.
        for (int i = 0; i < p.getInt("Keep_KNP", 0); i++)
            if (knpName.equals(p.getString("KNP_NAME" + i, "")))
                observer = point(p.getFloat("Lat_KNP" + i, 0), p.getFloat("Lng_KNP" + i, 0));
    }

    /** Chooses the KNP and centres the map on it. */
    public void showPoint(String knpName) {
        selectMap(knpName);
        if (observer != null)
            mapView.getController().setCenter(observer);
    }

    /**
     * Draws the observation line to the target: from the chosen KNP in steps 1 and 2, otherwise
     * (or without a KNP) from the FP, and shows its distance and direction in dataView.
     */
    public void drawBearing(double lat, double lng, int step) {
        GeoPoint fp = firePosition(prefs());
        // The line starts from the KNP only in steps 1 and 2, and only when one is chosen;
        // otherwise it starts from the FP.
        bearingFrom = step <= 2 && observer != null ? observer : fp;
        bearingTo = point(lat, lng);
        // The old line is removed first, so a call that draws nothing leaves no line and an
        // unchanged readout.
        mapView.getOverlays().remove(bearing);
        bearing = null;
        if (bearingFrom == null || bearingTo == null)
            return;
        bearing = new Polyline(mapView);
        bearing.setPoints(Arrays.asList(bearingFrom, bearingTo));
        bearing.getOutlinePaint().setColor(Color.RED);
        mapView.getOverlays().add(bearing);
        SegmentSolver line = segment(bearingFrom, bearingTo);
        // dataView must be set by now. The direction shows as big divisions and hundredths, such
        // as 15-00; a failed solve shows its FaultCod message instead.
        dataView.setText(!line.isFound() ? fault(line) : String.format(Locale.getDefault(), "%s%d %s  %s%02d-%02d",
                context.getString(R.string.distanse), line.distance, context.getString(R.string.meter),
                context.getString(R.string.direction), line.angleUnits, line.angleHundredths));
        dataView.setVisibility(View.VISIBLE);
        mapView.invalidate();
    }

    /** Removes the observation line and its readout. */
    public void hide() {
        mapView.getOverlays().remove(bearing);
        bearing = null;
        // Unlike drawBearing this checks for null, so it may run before dataView is set.
        if (dataView != null)
            dataView.setVisibility(View.INVISIBLE);
        mapView.invalidate();
    }

    /** Removes the marked place, the observation line and the measured track. */
    public void clear() {
        // The point layers and the front line stay on the map.
        hide();
        mapView.getOverlays().remove(placeMarker);
        placeMarker = null;
        mapView.getOverlays().remove(track);
        track = null;
    }

    /**
     * The old track is removed at once; a new one is created on the first tap.
     */
    public void startMeasure() {
        mapView.getOverlays().remove(track);
        track = null;
        measuring = true;
        infoLabel.setText("");
    }

    /** Ends measuring; the track and its result stay only while OffAtlas_KeepLine is checked. */
    public void stopMeasure() {
        measuring = false;
        // The checkbox is looked up in the screen's view tree; if it is missing, it counts as
        // unchecked.
        View keep = mapView.getRootView().findViewById(R.id.OffAtlas_KeepLine);
        if (!(keep instanceof CheckBox && ((CheckBox) keep).isChecked())) {
            mapView.getOverlays().remove(track);
            track = null;
            infoLabel.setText("");
        }
        mapView.invalidate();
    }

    /** Removes the last point of the track, always keeping the first. */
    public void removeLastPoint() {
        // For example, a track of three points drops to two; a single point is left as it is.
        if (track == null || track.getActualPoints().size() < 2)
            return;
        List<GeoPoint> points = new ArrayList<>(track.getActualPoints());
        points.remove(points.size() - 1);
        track.setPoints(points);
        showTrack();
        mapView.invalidate();
    }

    /** A tap adds a track point while measuring; otherwise it marks the place and reads it out. */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        if (measuring) {
            // The line is created on the first tap after startMeasure.
            if (track == null) {
                track = new Polyline(mapView);
                track.getOutlinePaint().setColor(Color.RED);
                mapView.getOverlays().add(track);
            }
            track.addPoint(p);
            showTrack();
        } else {
            showPlace(p);
            // A burst is read out only while an observation line is on the map.
            if (bearing != null)
                showDeviation(p);
            // the Targets and Observation posts screens fill their forms from a map tap
            if (mode <= 1 && context instanceof GoogleMap.OnMapClickListener)
                ((GoogleMap.OnMapClickListener) context).onMapClick(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        mapView.invalidate();
        // Returning true marks the tap as handled.
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Long presses are left unhandled.
        return false;
    }

    // Total grid length and the grid direction of the last segment, as MapMainActivity shows its track.
    private void showTrack() {
        List<GeoPoint> points = track.getActualPoints();
        if (points.size() < 2) {
            infoLabel.setText("");
            return;
        }
        // Segment lengths are summed in metres, and only the last segment's direction is shown;
        // segments of 1200 and 850 m read as 2.050km.
        int distance = 0;
        SegmentSolver last = null;
        for (int i = 1; i < points.size(); i++) {
            last = segment(points.get(i - 1), points.get(i));
            // The first segment that fails stops the sum and shows its fault instead.
            if (!last.isFound()) {
                infoLabel.setText(fault(last));
                return;
            }
            distance += last.distance;
        }
        infoLabel.setText(String.format("%s %.3fkm, %s %02d-%02d", context.getString(R.string.distanse),
                distance / 1000f, context.getString(R.string.DU), last.angleUnits, last.angleHundredths));
    }

    // The grid distance and direction from a to b in the screen's coordinate system, solved as
    // MapMainActivity.computeSegment solves a segment of its track.
    private SegmentSolver segment(GeoPoint a, GeoPoint b) {
        int[] from = grid(a), to = grid(b);
        SegmentSolver solver = new SegmentSolver(from[0], from[1], from[2], 0, to[0], to[1], to[2], 0);
        // The circle follows PrefBDU through divisions().
        solver.divisions = divisions();
        solver.compute();
        return solver;
    }

    private String fault(SegmentSolver failed) {
        // status is 1-based, while FaultCod is indexed from 0.
        return context.getResources().getStringArray(R.array.FaultCod)[failed.status - 1];
    }

    private void showPlace(GeoPoint p) {
        // Created once and moved afterwards, so there is never more than one place marker.
        if (placeMarker == null) {
            placeMarker = new Marker(mapView);
            placeMarker.setIcon(context.getDrawable(R.drawable.curr_place));
            placeMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            mapView.getOverlays().add(placeMarker);
        }
        placeMarker.setPosition(p);
        String text = readout(p);
        placeMarker.setTitle(text);
        // infoLabel may be null; the marker title still carries the text.
        if (infoLabel != null)
            infoLabel.setText(text);
    }

    private String readout(GeoPoint p) {
        if (sysKrd == 2) {
            UtmConverter utm = new UtmConverter(p.getLatitude(), p.getLongitude());
            if (!utm.compute())
                return "";
            // Rounded to whole metres: a 7-digit northing, a 6-digit easting, a 2-digit zone and
            // the latitude band.
            return String.format("UTM  N:%07d  E:%06d  %02d%s", (int) (utm.northing + 0.5),
                    (int) (utm.easting + 0.5), utm.zone, utm.band);
        }
        int[] g = grid(p);
        // X is padded to 7 digits, the zone to 2 and Y to 6.
        return String.format("%s  X:%07d Y: %02d %06d",
                context.getString(sysKrd == 1 ? R.string.SK42_short : R.string.WGS84), g[0], g[1], g[2]);
    }

    // The point's X (or northing), zone and Y (or easting), as the readout shows them.
    private int[] grid(GeoPoint p) {
        if (sysKrd == 2) {
            UtmConverter utm = new UtmConverter(p.getLatitude(), p.getLongitude());
            utm.compute();
            return new int[]{(int) (utm.northing + 0.5), utm.zone, (int) (utm.easting + 0.5)};
        }
        SharedPreferences prefs = prefs();
        // Wrapped into 0..360, so -10° becomes 350°.
        double lng = p.getLongitude() < 0 ? p.getLongitude() + 360 : p.getLongitude();
        // SK-42 applies the dX and dY shift stored in the prefs and WGS-84 applies none; the
        // boolean is true for anything but SK-42.
        GaussKrugerPoint gk = new GaussKrugerPoint(p.getLatitude(), lng, sysKrd != 1,
                sysKrd == 1 ? prefs.getInt("dX", 0) : 0, sysKrd == 1 ? prefs.getInt("dY", 0) : 0);
        gk.calculate();
        // Keeps the last six digits of y, so 7412345 gives 412345; the zone is returned in its own
        // slot.
        return new int[]{gk.x, gk.zone, gk.y % 1000000};
    }

    // A tapped burst against the target: north/east offsets in step 3, otherwise the range and
    // direction deviation seen from the start of the observation line.
    private void showDeviation(GeoPoint burst) {
        String m = context.getString(R.string.meter);
        // Step 3 example: a burst 100 m from the target at bearing 30° reads N 87 m, E 50 m.
        if (currentStep == 3) {
            double d = bearingTo.distanceToAsDouble(burst);
            double a = Math.toRadians(bearingTo.bearingTo(burst));
            long north = Math.round(d * Math.cos(a));
            long east = Math.round(d * Math.sin(a));
            dataView.setText(String.format("%s %d %s  %s %d %s",
                    context.getString(north >= 0 ? R.string.N : R.string.S), Math.abs(north), m,
                    context.getString(east >= 0 ? R.string.E : R.string.W), Math.abs(east), m));
            return;
        }
        int full = divisions() * 100;
        // A positive dd means the burst fell farther from the start of the line than the target
        // did.
        long dd = Math.round(bearingFrom.distanceToAsDouble(burst) - bearingFrom.distanceToAsDouble(bearingTo));
        int da = toDivisions(bearingFrom.bearingTo(burst)) - toDivisions(bearingFrom.bearingTo(bearingTo));
        // The direction difference is folded into half a circle each way. With 6000, a target at
        // 5990 and a burst at 10 give -5980, which becomes +20 and shows as +0-20.
        if (da > full / 2)
            da -= full;
        if (da < -full / 2)
            da += full;
        dataView.setText(String.format("%s %+d %s  %s %s%d-%02d", context.getString(R.string.deltaD), dd, m,
                context.getString(R.string.deltaAz), da < 0 ? "-" : "+", Math.abs(da) / 100, Math.abs(da) % 100));
    }

    /**
     * The position, name and icon of one point, shared by the markers and the labels.
     */
    private static class Place {
        final GeoPoint at;
        final String name;
        final int icon;

        Place(GeoPoint at, String name, int icon) {
            this.at = at;
            this.name = name;
            this.icon = icon;
        }
    }

    // A point name, drawn under its marker.
    private class Label extends Overlay {
        private final GeoPoint at;
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Point pixel = new Point();

        Label(GeoPoint at, String text) {
            this.at = at;
            this.text = text;
            paint.setTextAlign(Paint.Align.CENTER);
            // 13 sp converted to pixels; the paint keeps its default colour.
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                    context.getResources().getDisplayMetrics()));
        }

        @Override
        public void draw(Canvas canvas, Projection projection) {
            projection.toPixels(at, pixel);
            // Centred on the point horizontally, with the baseline one text height below it, so
            // the text sits under the pin's foot.
            canvas.drawText(text, pixel.x, pixel.y + paint.getTextSize(), paint);
        }
    }

    private List<Place> places() {
        SharedPreferences p = prefs();
        List<Place> list = new ArrayList<>();
        GeoPoint fp = firePosition(p);
        if (fp != null)
            list.add(new Place(fp, p.getString("FP_NAME", ""), R.drawable.fp_marker));
        for (int i = 0; i < p.getInt("Keep_KNP", 0); i++) {
            GeoPoint at = point(p.getFloat("Lat_KNP" + i, 0), p.getFloat("Lng_KNP" + i, 0));
            if (at != null)
                list.add(new Place(at, p.getString("KNP_NAME" + i, ""), R.drawable.knp_marker));
        }
        // Targets are listed only in modes 0 to 2, not on the fire task screen.
        if (mode <= 2)
            for (int i = 0; i < p.getInt(context.getString(R.string.Points), 0); i++) {
                GeoPoint at = point(p.getFloat("Lat" + i, 0), p.getFloat("Lng" + i, 0));
                if (at != null)
                    list.add(new Place(at, p.getString("N" + i, ""), R.drawable.redmarker));
            }
        return list;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    // Lat_FP -1 means no current FP.
    private static GeoPoint firePosition(SharedPreferences p) {
        float lat = p.getFloat("Lat_FP", 0);
        // Through point(), both coordinates at 0 also give no FP.
        return lat == -1 ? null : point(lat, p.getFloat("Lng_FP", 0));
    }

    // 0, 0 is a point that was never converted.
    private static GeoPoint point(double lat, double lng) {
        return lat == 0 && lng == 0 ? null : new GeoPoint(lat, lng);
    }

    private int divisions() {
        // PrefBDU 1 gives 60 and anything else 64; when nothing is stored, this gives 64.
        return prefs().getInt(context.getString(R.string.PrefBDU), 0) == 1 ? 60 : 64;
    }

    // Degrees to hundredths of a big division, 0 .. divisions*100-1.
    private int toDivisions(double degrees) {
        int full = divisions() * 100;
        // The double modulo keeps negative values in range. With 6000, 90° gives 1500, -90° gives
        // 4500, and 359.99° rounds to 6000 and wraps to 0.
        return ((int) Math.round(degrees * full / 360.0) % full + full) % full;
    }

    // The metres shown in one of the screen's range labels, 0 when it shows none.
    private int rangeOf(int labelId) {
        View label = mapView.getRootView().findViewById(labelId);
        // A missing label, a view that is not a TextView, or text that is not a whole number all
        // give 0.
        if (!(label instanceof TextView))
            return 0;
        try {
            return Integer.parseInt(((TextView) label).getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isAtlas(String name) {
        // Locale.ROOT keeps the lower-casing independent of the device language.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String type : ATLAS_TYPES)
            if (lower.endsWith(type))
                return true;
        return false;
    }

    // Zoom range and tile box of an archive; null when it is not one or holds no tile.
    private int[] readExtent(File file) {
        if (!isAtlas(file.getName()))
            return null;
        // Stays null until a tile is found, so an archive without tiles returns null.
        int[] e = null;
        String name = file.getName().toLowerCase(Locale.ROOT);
        try {
            if (name.endsWith(".zip")) {
                // entries source/z/x/y.ext
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        // Entries not shaped source/z/x/y.ext with numeric z, x and y are skipped,
                        // folder entries among them.
                        String[] part = entries.nextElement().getName().split("/");
                        int dot = part.length == 4 ? part[3].lastIndexOf('.') : -1;
                        if (dot <= 0 || !(part[1] + part[2] + part[3].substring(0, dot)).matches("[0-9]+"))
                            continue;
                        // The ending of the last tile read is the one the tile source uses.
                        tileEnding = part[3].substring(dot);
                        e = addTile(e, Integer.parseInt(part[1]), Integer.parseInt(part[2]),
                                Integer.parseInt(part[3].substring(0, dot)));
                    }
                }
                return e;
            }
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                if (name.endsWith(".mbtiles")) {
                    // MIN over an empty table is NULL, so row returns null and the archive is
                    // rejected.
                    long[] z = row(db, "SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles");
                    if (z == null)
                        return null;
                    long[] box = row(db, "SELECT MIN(tile_column), MAX(tile_column), MIN(tile_row), MAX(tile_row)"
                            + " FROM tiles WHERE zoom_level = ?", String.valueOf(z[0]));
                    // MBTiles count the rows from the south.
                    long top = (1L << z[0]) - 1;
                    // The box is taken at the lowest zoom with its rows flipped: at zoom 8, rows
                    // 100..103 become 152..155, with min and max swapping places.
                    return new int[]{(int) z[0], (int) z[1], (int) box[0], (int) box[1], (int) (top - box[3]),
                            (int) (top - box[2])};
                }
                // osmdroid keys are ((z << z) + x << z) + y, so they grow with the zoom.
                long[] keys = row(db, "SELECT MIN(key), MAX(key) FROM tiles");
                if (keys == null)
                    return null;
                // The lowest key belongs to the lowest zoom.
                int z = zoomOf(keys[0]);
                // All keys of zoom z lie in [z<<2z, z<<2z + 4^z). At zoom 2 that range is 32..47,
                // and key 39 splits into x 1 and y 3.
                long first = (long) z << (2 * z), mask = (1L << z) - 1;
                try (Cursor c = db.rawQuery("SELECT key FROM tiles WHERE key >= ? AND key < ?",
                        new String[]{String.valueOf(first), String.valueOf(first + (1L << (2 * z)))})) {
                    while (c.moveToNext())
                        e = addTile(e, z, (int) ((c.getLong(0) >> z) & mask), (int) (c.getLong(0) & mask));
                }
                // The highest key belongs to the highest zoom.
                e[1] = zoomOf(keys[1]);
            }
        } catch (Exception ex) {
            // Any archive that fails to open or to parse counts as no atlas.
            return null;
        }
        return e;
    }

    private static long[] row(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // No row, or a NULL first value as aggregates give over an empty table, yields null.
            if (!c.moveToFirst() || c.isNull(0))
                return null;
            long[] values = new long[c.getColumnCount()];
            for (int i = 0; i < values.length; i++)
                values[i] = c.getLong(i);
            return values;
        }
    }

    private static int zoomOf(long key) {
        int z = 0;
        // Finds the smallest z whose key >> 2z equals z, up to 30; key 39 stops at z 2.
        while (z < 30 && key >> (2 * z) != z)
            z++;
        return z;
    }

    private static int[] addTile(int[] e, int z, int x, int y) {
        // A tile below the current lowest zoom restarts the box at its own zoom and keeps the
        // highest zoom seen so far. Tiles at higher zooms only raise e[1], and tiles at the lowest
        // zoom widen the box.
        if (e == null || z < e[0])
            return new int[]{z, e == null ? z : Math.max(e[1], z), x, x, y, y};
        e[1] = Math.max(e[1], z);
        if (z == e[0]) {
            e[2] = Math.min(e[2], x);
            e[3] = Math.max(e[3], x);
            e[4] = Math.min(e[4], y);
            e[5] = Math.max(e[5], y);
        }
        return e;
    }
}
