/*
 * Keeps the fire position, its ranges, direction and sector, the KNP points and the front line in
 * plain fields, and turns them into Google map shapes only once a map exists. Every drawn shape is
 * remembered (fpMarker, fpCircles, fpLines, knpMarkers), so redrawFirePoint and placeNamedPoint
 * can remove just their own shapes. clear() instead wipes the whole map, and addMarkers rebuilds
 * it from the fields. Call init() before onMapReady runs, because onMapReady applies the map type
 * that init() loads. Saved targets are read from the prefs file on every draw.
 */
package gmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import trbw.note_2b14.R;

/**
 * Google map of the fire task: the fire position (FP) with its range circles, fire direction and
 * sector, the saved targets, the chosen KNP and the front line. The setters only keep their
 * values; the map is drawn once onMapReady has delivered it, and after that on every call.
 * The FP direction is in big divisions (60 or 64 to the circle, pref PrefBDU), the sector is in
 * degrees to each side of the direction, the ranges are in metres.
 */
public class MapLayer implements OnMapReadyCallback {

	private final Context context;
	// The host, numbered as for TrackOverlay: 4 is MainTrgFire.
	private final int mode;
	/**
	 * Null until onMapReady; every drawing path either checks it or is reached only through a path
	 * that does.
	 */
	private GoogleMap map = null;
	/**
	 * These defaults hold until init() reads the prefs.
	 */
	private int divisions = 60;
	private int mapPref = 0;
	private final boolean hiDpi;

	private String fpName = null;
	private LatLng fpPoint = null;
	/**
	 * The default of -1 draws no direction or sector lines.
	 */
	private int fpDirection = -1;
	/**
	 * Degrees on each side of the direction.
	 */
	private int fpSector = 0;
	/**
	 * Metres. maxRange is always drawn as a circle, minRange only when it is positive.
	 */
	private int minRange = 0;
	private int maxRange = 0;
	private Marker fpMarker = null;
	private final ArrayList<Circle> fpCircles = new ArrayList<>();
	private final ArrayList<Polyline> fpLines = new ArrayList<>();

	/**
	 * Keeps insertion order, so addMarkers redraws the KNPs in the order they were placed.
	 */
	private final LinkedHashMap<String, LatLng> knpPoints = new LinkedHashMap<>();
	/**
	 * The markers currently on the map, by name. They are kept apart from knpPoints so that
	 * clear() can drop the markers while keeping the positions.
	 */
	private final HashMap<String, Marker> knpMarkers = new HashMap<>();

	/**
	 * Parallel lists for the front line; if either is null, no line is drawn.
	 */
	private ArrayList<Float> pathLats = null;
	private ArrayList<Float> pathLngs = null;

	public MapLayer(Context context, int mode) {
		this.context = context;
		this.mode = mode;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Screens over 1300 px either way get the larger FP and KNP icons and thicker strokes.
		hiDpi = dm.widthPixels > 1300 || dm.heightPixels > 1300;
	}

	/** Reads the circle (PrefBDU 1 = 60 big divisions, else 64) and the map type (MapPref). */
	public void init() {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
		// PrefBDU 1 gives 60 and any other value gives 64; when nothing is stored the value counts
		// as 1.
		divisions = prefs.getInt(context.getString(R.string.PrefBDU), 1) == 1 ? 60 : 64;
		mapPref = prefs.getInt(context.getString(R.string.MapPref), 0);
	}

	/**
	 * These setters only store values; nothing changes on the map until redrawFirePoint or
	 * addMarkers runs.
	 */
	public void setFirePoint(int direction) {
		fpDirection = direction;
	}

	public void setGridSize(int sector) {
		fpSector = sector;
	}

	/**
	 * The first argument is the outer range and the second the inner one.
	 */
	public void setAngles(int maxRange, int minRange) {
		this.maxRange = maxRange;
		this.minRange = minRange;
	}

	public void setPathCoords(ArrayList<Float> lats, ArrayList<Float> lngs) {
		pathLats = lats;
		pathLngs = lngs;
	}

	/** The FP as loadSettingsAndMap hands it over; the camera targets its position. */
	public void setTarget(String name, int direction, int sector, int maxRange, int minRange, float lat, float lng) {
		// Passes the values on with the two ranges swapped into setFpData's order.
		setFpData(name, direction, sector, minRange, maxRange, lat, lng);
	}

	/** The FP as SendFP_Data hands it over; redrawFirePoint shows it. */
	public void setFpData(String name, int direction, int sector, int minRange, int maxRange, float lat, float lng) {
		fpName = name;
		fpDirection = direction;
		fpSector = sector;
		this.minRange = minRange;
		this.maxRange = maxRange;
		fpPoint = new LatLng(lat, lng);
	}

	public void redrawFirePoint() {
		// The old FP shapes are removed even when there is no map; with a map, the FP is redrawn
		// from the current fields.
		removeFirePoint();
		if (map != null) drawFirePoint();
	}

	/** Removes the KNP markers (the caller places the newly chosen KNP next). */
	public void clearFpMarkers() {
		for (Marker m : knpMarkers.values()) m.remove();
		knpMarkers.clear();
		// knpPoints is emptied as well, so a later addMarkers draws no KNP until placeNamedPoint
		// adds one.
		knpPoints.clear();
	}

	/** Places a KNP marker, replacing any marker already under the same name. */
	public void placeNamedPoint(String name, float lat, float lng) {
		// Without a map only the position is stored, and addMarkers draws it later.
		Marker old = knpMarkers.remove(name);
		if (old != null) old.remove();
		knpPoints.put(name, new LatLng(lat, lng));
		if (map != null) drawKnp(name);
	}

	/** Removes everything drawn; the stored data stay for addMarkers. */
	public void clear() {
		// map.clear() has already removed every shape, so the kept references are only dropped,
		// not removed one by one.
		if (map != null) map.clear();
		fpMarker = null;
		fpCircles.clear();
		fpLines.clear();
		knpMarkers.clear();
	}

	/** Draws the front line, the saved targets, the KNPs and the FP. */
	public void addMarkers() {
		// This only adds shapes, so run it on a fresh map or after clear(); otherwise earlier
		// shapes stay and get drawn twice.
		if (map == null) return;
		drawPath();
		drawTargets();
		for (String name : knpPoints.keySet()) drawKnp(name);
		drawFirePoint();
	}

	/** Brings the camera back to the FP. */
	public void refresh() {
		// Pans with animation and keeps the current zoom.
		if (map != null && fpPoint != null) map.animateCamera(CameraUpdateFactory.newLatLng(fpPoint));
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// MapPref 1, 2 and 3 give satellite, hybrid and normal; anything else terrain.
		int type = GoogleMap.MAP_TYPE_TERRAIN;
		if (mapPref == 1) type = GoogleMap.MAP_TYPE_SATELLITE;
		if (mapPref == 2) type = GoogleMap.MAP_TYPE_HYBRID;
		if (mapPref == 3) type = GoogleMap.MAP_TYPE_NORMAL;
		map.setMapType(type);
		UiSettings settings = map.getUiSettings();
		settings.setZoomControlsEnabled(true);
		settings.setCompassEnabled(true);
		settings.setMapToolbarEnabled(false);
		// Draws everything stored before the map arrived, then jumps without animation to the FP
		// at zoom 12.
		addMarkers();
		if (fpPoint != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(fpPoint, 12f));
	}

	private float strokeWidth() {
		return hiDpi ? 3f : 2f;
	}

	private void removeFirePoint() {
		if (fpMarker != null) fpMarker.remove();
		fpMarker = null;
		for (Circle c : fpCircles) c.remove();
		fpCircles.clear();
		for (Polyline l : fpLines) l.remove();
		fpLines.clear();
	}

	private void drawFirePoint() {
		if (fpPoint == null) return;
		float width = strokeWidth();
		// The outer circle is drawn even when maxRange is 0, with a radius of zero.
		fpCircles.add(map.addCircle(new CircleOptions().center(fpPoint).radius(maxRange)
				.strokeColor(Color.argb(200, 255, 0, 0)).strokeWidth(width)));
		if (minRange > 0)
			fpCircles.add(map.addCircle(new CircleOptions().center(fpPoint).radius(minRange)
					.strokeColor(Color.argb(200, 255, 0, 255)).strokeWidth(width)));
		MarkerOptions marker = new MarkerOptions().position(fpPoint).title(fpName)
				.icon(BitmapDescriptorFactory.fromResource(hiDpi ? R.drawable.fp_marker2 : R.drawable.fp_marker));
		// A negative direction (FP_ON left blank) draws neither the direction nor the sector.
		if (fpDirection >= 0) {
			// Converts big divisions to degrees clockwise from north: 15 of 60 gives 90°, due
			// east. The marker icon turns by the same angle.
			double heading = (double) fpDirection / divisions * 360;
			marker.rotation((float) heading);
			// The lines reach 1.4 times the outer range, so with 10000 m they end 14000 m out,
			// past the circle.
			double length = 1.4 * maxRange;
			addFpLine(heading, length, Color.argb(220, 0, 0, 255), width);
			// These are the two sector edges, fpSector degrees on each side; a sector of 0 lays
			// both over the direction line.
			addFpLine(heading + fpSector, length, Color.argb(220, 255, 255, 0), width);
			addFpLine(heading - fpSector, length, Color.argb(220, 255, 255, 0), width);
		}
		fpMarker = map.addMarker(marker);
	}

	private void addFpLine(double heading, double length, int color, float width) {
		// computeOffset walks the given number of metres along the heading over the sphere.
		LatLng end = SphericalUtil.computeOffset(fpPoint, length, heading);
		fpLines.add(map.addPolyline(new PolylineOptions().add(fpPoint, end).width(width).color(color)));
	}

	private void drawKnp(String name) {
		// knpPoints must hold the name; both callers put the name in or iterate over the map
		// before calling.
		Marker m = map.addMarker(new MarkerOptions().position(knpPoints.get(name)).title(name)
				.icon(BitmapDescriptorFactory.fromResource(hiDpi ? R.drawable.knp_marker2 : R.drawable.knp_marker)));
		knpMarkers.put(name, m);
	}

	/** The front line, light on satellite and hybrid maps; points at 0 are left out. */
	private void drawPath() {
		if (pathLats == null || pathLngs == null) return;
		PolylineOptions line = new PolylineOptions().width(6)
				.color(mapPref == 1 || mapPref == 2 ? Color.argb(140, 250, 250, 250) : Color.argb(100, 20, 20, 20));
		int count = 0;
		// Walks up to the end of the shorter list. A point with either coordinate 0 is skipped,
		// and the line is added only if at least two points remain.
		for (int i = 0; i < pathLats.size() && i < pathLngs.size(); i++) {
			if (pathLats.get(i) != 0 && pathLngs.get(i) != 0) {
				line.add(new LatLng(pathLats.get(i), pathLngs.get(i)));
				count++;
			}
		}
		if (count > 1) map.addPolyline(line);
	}

	/**
	 * The targets saved in the points list (keys N, Name, Lat, Lng, Img, F, G with the index),
	 * titled "N  Name" with the front x depth as snippet. Targets without a position are left out.
	 */
	private void drawTargets() {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
		// The Points count bounds the indices; each key is the prefix followed by the index, such
		// as Lat3.
		int count = prefs.getInt(context.getString(R.string.Points), 0);
		for (int i = 0; i < count; i++) {
			float lat = prefs.getFloat(String.format("Lat%d", i), 0);
			float lng = prefs.getFloat(String.format("Lng%d", i), 0);
			// A coordinate of 0 means the target was never placed on the map.
			if (lat == 0 || lng == 0) continue;
			String front = prefs.getString(String.format("F%d", i), "").trim();
			String depth = prefs.getString(String.format("G%d", i), "").trim();
			MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lng))
					.title(prefs.getString(String.format("N%d", i), "") + "  " + prefs.getString(String.format("Name%d", i), ""))
					.icon(BitmapDescriptorFactory.fromResource(targetIcon(prefs.getInt(String.format("Img%d", i), 0))))
					.alpha(0.75f);
			// The snippet needs both front and depth, for example "200x100".
			if (front.length() > 0 && depth.length() > 0) marker.snippet(front + "x" + depth);
			map.addMarker(marker);
		}
	}

	/**
	 * Img values 1 to 7 each pick their own marker; 0 and any other value pick the red one.
	 */
	private static int targetIcon(int image) {
		switch (image) {
			case 1: return R.drawable.marker1;
			case 2: return R.drawable.marker2;
			case 3: return R.drawable.marker3;
			case 4: return R.drawable.marker4;
			case 5: return R.drawable.marker5;
			case 6: return R.drawable.marker6;
			case 7: return R.drawable.marker7;
			default: return R.drawable.redmarker;
		}
	}
}
