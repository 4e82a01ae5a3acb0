/*
 * Keeps two lists of grid points, named KNP entries (up to 100) and front-line points (up to 50),
 * lets the user type them or fill them by tapping a map, converts each grid point to latitude and
 * longitude, and stores everything in the app's named shared preferences. onCreate creates the
 * lists, loads preferences, builds a ViewFlipper of entry page, map page and front-line page, and
 * picks one of three map back ends from mapService: Google Maps, a MapBox proxy fragment or an
 * osmdroid offline atlas. The save, clear and correct handlers edit the index-aligned lists, write
 * them back through savePreferences and redraw whichever map is active. On the Google map,
 * redrawMarkers draws the fp, fpTrg and allFp points with their circles, sectors and grid.
 * loadKnpMarkers then adds the KNP markers, because redrawMarkers clears the map first.
 */
package trbw.common;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import proxy.mapbox.ProxyMapBox;
import tools.GaussKrugerPoint;
import tools.GeoConverter;
import tools.KrdCalculator;
import tools.MarkerIconWithText;
import tools.UtmConverter;
import tools.FieldAutoAdvance;

import ndk_gate.NDK_Gate;

import caltaro.anote.Fireposition;
import caltaro.anote.MainActivity;

import offline.TrackOverlay;

import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;

public class KnpActivity extends FragmentActivity implements View.OnTouchListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback, OnMapsSdkInitializedCallback
{
    final int gridUnit = 50;
    /**
     * Radii in metres for the map circles and the range labels. artSys picks the pair: 0 uses
     * stdMaxRange and stdMinRange, 1 uses altMaxRange with an inner radius of 0, and 2 uses
     * longMaxRange and longMinRange.
     */
    public final int stdMaxRange = 3922;
    public final int stdMinRange = 3107;
    /**
     * Read from the FP_DOV preference, 0 when that string is empty, and handed to the MapBox proxy
     * with the other fp data.
     */
    public int fpDov = 0;
    /**
     * Sector half-angle passed to drawAngleSector for system index 1. Index 0 uses 4 and index 2
     * uses 27.
     */
    public final int altSector = 60;
    public final int altMaxRange = 4273;
    public final int longMinRange = 6000;
    public final int longMaxRange = 8200;

    public int
            dX = 0,
            dY = 0;

    /**
     * angleUnits is the number of heading units in a full turn, 60 or 64, because every heading is
     * turned into degrees as heading / angleUnits * 360. headingValue is in those units and is -1
     * when no FP_ON is stored. sysKrd picks the coordinate path: 0 and 1 go through
     * GaussKrugerPoint and KrdCalculator, and 2 goes through UTM. mapPref picks the Google map
     * type and the light or dark drawing colours.
     */
    public int
            angleUnits,
            mapGrid,
            sysKrd,
            headingValue,
            artSys,
            fpHemi,
            mapPref,
            markerCount,
            selectedPoint,
            screenWidth,
            screenHeight;

    /**
     * mapService selects the map back end in onCreate: 3 is the MapBox proxy, 4 the offline atlas,
     * and any other value Google Maps. keptKnpCount is the stored KNP count, which loadKnpMarkers
     * reuses to build one marker per entry.
     */
    int
            bduValue,
            mapService,
            colorScheme,
            pointCount,
            keepFpCount,
            keptKnpCount,
            firstMarkerIndex;

    /**
     * firstLat and firstLng hold the first point redrawMarkers draws, and onMapReady centres the
     * camera there. touchStartX is the x of the last ACTION_DOWN, which is compared on ACTION_UP
     * to tell the swipe direction.
     */
    float
            firstLat,
            firstLng,
            touchStartX;
    /**
     * editingKnp and editingFl switch the save handlers from appending to overwriting. editedKnp
     * is the index onClickCorrect loaded into the fields.
     */
    boolean
            portrait,
            editingKnp,
            editingFl;
    int editedKnp;
    public boolean
            showAllFp,
            showTargetSize,
            showTargetNumbers;

    SharedPreferences prefs = null;
    TrackOverlay offlineMap;
    ProxyMapBox mapBoxFragment;
    /**
     * Stays null unless Google Play services are available and onMapReady has run, so every Google
     * drawing path checks it first.
     */
    private GoogleMap googleMap;
    /**
     * The single marker for the last tapped point. Each tap removes the old one before adding a
     * new one, and the save handlers remove it too.
     */
    Marker currentMarker;
    /**
     * Front-line polyline, kept so drawFrontLine can remove the previous line before drawing the
     * new one.
     */
    Polyline trackLine;
    LatLng firstLatLng;
    Float fpLat, fpLng;

    /**
     * Children in order: 0 is the KNP entry page, 1 the map page and 2 the front-line page, added
     * in onCreate. onTouch relies on this order for its hints and for MapBox visibility.
     */
    ViewFlipper viewFlipper;
    LinearLayout
            mainLayout,
            knpLayout,
            flLayout,
            knpButtonRow;
    ListView
            knpListView,
            frontLineListView;
    TextView stateText, trgStateText, dal1Text, dalMinText, trgD2Text;
    public TextView hintText, mapHintText;
    Button
            knpClearButton,
            knpCorrectButton,
            knpCalcButton,
            flClearButton,
            flCorrectButton,
            flSaveButton;
    EditText
            knpNameEdit,
            knpHEdit;
    public EditText
            knpXEdit,
            knpNzEdit,
            knpYEdit,
            flXEdit,
            flNzEdit,
            flYEdit;
    public Spinner
            knpHemiSpinner,
            flHemiSpinner;
    KnpListAdapter knpAdapter;
    FrontLineAdapter frontLineAdapter;

    public String
            fpX,
            fpNz,
            fpY,
            fpName;
    String fpText;
    String[] artSysNames;

    /**
     * Parallel lists filled from index-suffixed preference keys, so index i refers to the same
     * point in every list of this group. addMapMarker reads fpNotes, fpImages, fpRanges and
     * fpSectors by the same index.
     */
    public ArrayList<String>
            fpNames,
            fpNotes,
            fpXs,
            fpZs,
            fpYs,
            fpKeys,
            fpRanges,
            fpSectors;
    public ArrayList<Float>
            fpLats,
            fpLngs;
    public ArrayList<Integer>
            fpHemis,
            fpImages;
    ArrayList<Integer> fpUnusedInts;
    /**
     * Holds at most one entry, the point stored under FP_X, FP_Y, Lat_FP and Lng_FP.
     * loadPreferences adds it with the FP_1 string as its name.
     */
    ArrayList<String>
            fpTrgXs,
            fpTrgYs;
    public ArrayList<String> fpTrgNames;
    public ArrayList<Float>
            fpTrgLats,
            fpTrgLngs;

    /**
     * Other kept points read from the Keep_FP keys, only when showAllFp is set. They stay aligned
     * with allFpNames because missing headings are stored as 1000 and missing dov values as -1.
     */
    public ArrayList<String> allFpNames;
    public ArrayList<Float>
            allFpLats,
            allFpLngs;
    public ArrayList<Integer>
            allFpHeadings,
            allFpDovs,
            allFpSystems;

    /**
     * Index-aligned KNP data: names with spaces replaced by underscores, grid strings as typed,
     * hemisphere spinner positions and converted coordinates. knpMarkers holds the matching Google
     * markers and is kept up to date only in Google mode.
     */
    ArrayList<String>
            knpNames,
            knpXs,
            knpYs,
            knpZs,
            knpHs;
    ArrayList<Integer> knpHemis;
    ArrayList<Float>
            knpLats,
            knpLngs;
    ArrayList<Marker> knpMarkers;

    /**
     * Index-aligned front-line data in drawing order. A point whose latitude or longitude is 0 is
     * kept in the lists but left out of the drawn line.
     */
    ArrayList<String>
            flXs,
            flZs,
            flYs;
    public ArrayList<Float>
            flLats,
            flLngs;
    ArrayList<Integer> flHemis;

    /**
     * Draws a square grid whose side is twice gridWidth metres. The grid is anchored at the origin
     * rounded to whole kilometres and turned to one of four orientations picked from
     * targetDirection. Every corner is converted back to latitude and longitude with
     * convertToLatLng using sysKrd. Any parse or conversion exception is shown as a toast, and
     * nothing more is drawn.
     */
    private void drawGrid(int targetDirection, int gridWidth, String originX, String originNZ, String originY, int hemisphere, int coordSystem, int gridSpacing, int mapType, GoogleMap map)
    {
        // Only spacings 1 and 2 draw anything. A value of 0 turns the grid off, and larger values
        // are ignored.
        if (gridSpacing == 0 || gridSpacing > 2)
            return;
        // Example: gridSpacing 1 with gridWidth 20000 gives 1000 m steps, steps = 40 and lineCount = 41
        // lines each way. gridSpacing 2 gives 2000 m, 20 steps and 21 lines.
        int multipler = gridSpacing * 1000;
        int steps = gridWidth * 2 / multipler;
        int lineCount = steps + 1;
        int i;
        LatLng coord[][] = new LatLng[lineCount][4];
        int x, y; // for map
        int z;

        try
        {
            // The origin strings must parse as integers. Empty or non-numeric text throws
            // NumberFormatException, which the catch below turns into a toast.
            x = Integer.parseInt(originX);
            z = Integer.parseInt(originNZ);
            y = Integer.parseInt(originY);

            // rounded to whole kilometres
            x = (x + 500) / 1000;
            y = (y + 500) / 1000;
            // For 2 km spacing the kilometre values are moved down to an even number, so the lines
            // fall on even kilometres. Example: x 5412345 rounds to 5412, stays even and becomes
            // 5412000; y 312700 rounds to 313, is odd, drops to 312 and becomes 312000.
            if (gridSpacing == 2)
            {
                if (x % 2 == 1)
                    x--;
                if (y % 2 == 1)
                    y--;
            }
            x *= 1000;
            y *= 1000;

            // The heading is split into four bands of 15 units: above 53 or below 8, 8 to 22, 23
            // to 37, and 38 to 53. In every band the square extends from the origin along one axis
            // and is centred on it along the other. The axis and its sign change from band to
            // band.
            if (targetDirection > 53 || targetDirection < 8)
            {
// x - left bottom
                int ys = y - multipler * (steps / 2);
                // Each i gives one line of constant Y, from entries 0 and 1 spanning
                // steps*multipler along X, and one line of constant X, from entries 2 and 3.
                for (i = 0; i < lineCount; i++)
                {
                    coord[i][0] = convertToLatLng(sysKrd, x, z, ys + i * multipler, hemisphere);
                    coord[i][1] = convertToLatLng(sysKrd, x + steps * multipler, z, ys + i * multipler, hemisphere);
                    coord[i][2] = convertToLatLng(sysKrd, x + i * multipler, z, ys, hemisphere);
                    coord[i][3] = convertToLatLng(sysKrd, x + i * multipler, z, ys + steps * multipler, hemisphere);
                }
            }
            if (targetDirection >= 8 && targetDirection < 23)
            {
                // Centred along X, starting one step before the origin along Y and extending
                // toward larger Y.
                x = x + multipler * (steps / 2);
                y = y - multipler;
                for (i = 0; i < lineCount; i++)
                {
                    coord[i][0] = convertToLatLng(sysKrd, x - i * multipler, z, y, hemisphere);
                    coord[i][1] = convertToLatLng(sysKrd, x - i * multipler, z, y + steps * multipler, hemisphere);
                    coord[i][2] = convertToLatLng(sysKrd, x, z, y + i * multipler, hemisphere);
                    coord[i][3] = convertToLatLng(sysKrd, x - steps * multipler, z, y + i * multipler, hemisphere);
                }
            }
            if (targetDirection >= 23 && targetDirection < 38)
            {
                // Starts one step past the origin along X and extends toward smaller X, centred
                // along Y.
                x = x + multipler;
                y = y + multipler * (steps / 2);
                for (i = 0; i < lineCount; i++)
                {
                    coord[i][0] = convertToLatLng(sysKrd, x, z, y - i * multipler, hemisphere);
                    coord[i][1] = convertToLatLng(sysKrd, x - steps * multipler, z, y - i * multipler, hemisphere);
                    coord[i][2] = convertToLatLng(sysKrd, x - i * multipler, z, y, hemisphere);
                    coord[i][3] = convertToLatLng(sysKrd, x - i * multipler, z, y - steps * multipler, hemisphere);
                }
            }
            if (targetDirection >= 38 && targetDirection <= 53)
            {
                // Centred along X, starting one step past the origin along Y and extending toward
                // smaller Y.
                x = x - multipler * (steps / 2);
                y = y + multipler;
                for (i = 0; i < lineCount; i++)
                {
                    coord[i][0] = convertToLatLng(sysKrd, x + i * multipler, z, y, hemisphere);
                    coord[i][1] = convertToLatLng(sysKrd, x + i * multipler, z, y - steps * multipler, hemisphere);
                    coord[i][2] = convertToLatLng(sysKrd, x, z, y - i * multipler, hemisphere);
                    coord[i][3] = convertToLatLng(sysKrd, x + steps * multipler, z, y - i * multipler, hemisphere);
                }
            }

            int gridW;
            gridW = 1;
            // Lines are 1 px wide, or 2 px when either screen side exceeds 2000 px.
            if (screenWidth > 2000 || screenHeight > 2000)
                gridW = 2;
            for (i = 0; i <= lineCount - 1; i++)
            {
                // mapType 0 or 3 gets dark translucent lines. Other values, such as mapPref 1 and
                // 2 for the satellite and hybrid types, get light lines.
                if (mapType == 0 || mapType == 3)
                {
                    map.addPolyline(new PolylineOptions().add(coord[i][0], coord[i][1]).width(gridW).color(Color.argb(160, 0, 0, 0)));
                    map.addPolyline(new PolylineOptions().add(coord[i][2], coord[i][3]).width(gridW).color(Color.argb(160, 0, 0, 0)));
                }
                else
                {
                    map.addPolyline(new PolylineOptions().add(coord[i][0], coord[i][1]).width(gridW).color(Color.argb(120, 240, 240, 240)));
                    map.addPolyline(new PolylineOptions().add(coord[i][2], coord[i][3]).width(gridW).color(Color.argb(160, 240, 240, 240)));
                }
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws a filled four-corner polygon around the point at mapMarker from its range and sector
     * strings, turned to the current headingValue. It returns without drawing when either value is
     * blank or zero. addMapMarker calls it only when both strings are non-blank and the heading is
     * from 0 to angleUnits-1.
     */
    private void drawFireRectangle(int mapMarker)
    {
        int rd = 0, rs = 0;

        if (fpRanges.get(mapMarker).trim().length() > 0)
            rd = Integer.parseInt(fpRanges.get(mapMarker).trim());
        if (fpSectors.get(mapMarker).trim().length() > 0)
            rs = Integer.parseInt(fpSectors.get(mapMarker).trim());

        if (rd == 0 || rs == 0)
            return;
        LatLng sectorCenter = new LatLng(fpLats.get(mapMarker), fpLngs.get(mapMarker));
        try
        {
            // radius is half the diagonal, and a is atan(rd/rs) in degrees. The corners lie at the
            // heading plus and minus a, and at the reverse heading plus and minus a. The (int)
            // cast applies before the division by 2. Example: rd 300 and rs 400 give sqrt 500,
            // radius 250 and a about 36.87; with headingValue 15 and angleUnits 60 the forward
            // bearing is 90, so a1 is about 53.13 and a2 about 126.87.
            int radius = (int) Math.sqrt(rd * rd + rs * rs) / 2;
            double d = (float) rd / rs;
            double a = Math.atan(d);
            a = a / (2 * Math.PI) * 360;
            double a1, a2, a3, a4;

            a1 = headingValue * 360.0F / angleUnits - a;
            if (a1 < 0)
                a1 = a1 + 360;

            a2 = headingValue * 360.0F / angleUnits + a;
            if (a2 >= 360)
                a2 = a2 - 360;

            // The reverse bearing uses headingValue - angleUnits/2 with integer halving.
            // Continuing the example, (15 - 30) * 360 / 60 = -90, so a3 = -126.87 + 360, about
            // 233.13, and a4 = -53.13 + 360, about 306.87.
            a3 = (float) ((headingValue - angleUnits / 2) * 360) / angleUnits - a;
            if (a3 < 0)
                a3 = a3 + 360;

            a4 = (float) ((headingValue - angleUnits / 2) * 360) / angleUnits + a;
            if (a4 > 360)
                a4 = a4 - 360;
            else
            {
                if (a4 < 0)
                    a4 = a4 + 360;
            }

            // SphericalUtil.computeOffset takes a distance in metres and a heading in degrees
            // clockwise from north. The polygon is closed by repeating the first corner.
            LatLng sectorPoint1 = SphericalUtil.computeOffset(sectorCenter, radius, a1);
            LatLng sectorPoint2 = SphericalUtil.computeOffset(sectorCenter, radius, a2);
            LatLng sectorPoint3 = SphericalUtil.computeOffset(sectorCenter, radius, a3);
            LatLng sectorPoint4 = SphericalUtil.computeOffset(sectorCenter, radius, a4);
            // Satellite and hybrid types get a fill alpha of 64, other types 100.
            if (mapPref == 1 || mapPref == 2)
                googleMap.addPolygon(new PolygonOptions().add(sectorPoint1, sectorPoint2, sectorPoint3, sectorPoint4, sectorPoint1).strokeColor(Color.WHITE).strokeWidth(2).fillColor(Color.argb(64, 220, 220, 220)));
            else
                googleMap.addPolygon(new PolygonOptions().add(sectorPoint1, sectorPoint2, sectorPoint3, sectorPoint4, sectorPoint1).strokeColor(Color.WHITE).strokeWidth(2).fillColor(Color.argb(100, 220, 220, 220)));
        } catch (Exception ex)
        {
            Toast toast = Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Turns a tapped position into grid text for the hint label and for both the KNP and the
     * front-line input fields. It uses GaussKrugerPoint for sysKrd 0 and 1, or UtmConverter for
     * sysKrd 2. On the Google map it then replaces the tap marker. The filled fields turn red
     * through setErrorColor until applyColorScheme resets them.
     */
    private void updateCoordinates(LatLng latLng)
    {
        GaussKrugerPoint gP;
        UtmConverter uP;
        String krd = getResources().getString(trbw.note_2b14.R.string.SK42_short);
        if (sysKrd == 2)
            krd = getResources().getString(trbw.note_2b14.R.string.UTM);
        if (sysKrd < 2)
        {
            // is42 is true only for sysKrd 0. Negative longitudes are shifted by 360, so -3.5 is
            // passed as 356.5.
            boolean is42 = (sysKrd != 1);
            double Long = latLng.longitude;
            if (Long < 0)
                Long = Long + 360.0;
            gP = new GaussKrugerPoint(latLng.latitude, Long, is42, dX, dY);
            gP.calculate();
            // Y is shown as the two-digit zone followed by the low six digits of gP.y. For
            // example, gP.y 7412345 shows as 412345.
            mapHintText.setText(String.format("%s  X:%07d Y: %02d %06d", krd, gP.x, gP.zone, gP.y % 1000000));
            knpXEdit.setText(String.format("%07d", gP.x));
            knpNzEdit.setText(String.format("%02d", gP.zone));
            knpYEdit.setText(String.format("%06d", gP.y % 1000000));
            flXEdit.setText(String.format("%07d", gP.x));
            flNzEdit.setText(String.format("%02d", gP.zone));
            flYEdit.setText(String.format("%06d", gP.y % 1000000));
            setErrorColor();

            if (googleMap == null) return;   // a tap on the offline atlas, no Google map
            // Only one tap marker exists at a time. The previous one is removed before the new one
            // is added.
            if (currentMarker != null)
                currentMarker.remove();
            MarkerOptions markerPoint = new MarkerOptions();
            markerPoint.position(latLng);
            markerPoint.title(String.format("%s%07d  %s %02d %06d", getResources().getString(trbw.note_2b14.R.string.lab_X), gP.x, getResources().getString(trbw.note_2b14.R.string.lab_Y), gP.zone, gP.y % 1000000));
            markerPoint.snippet(String.format("%s:%06f   %s:%06f", getResources().getString(trbw.note_2b14.R.string.Lat), gP.lat, getResources().getString(trbw.note_2b14.R.string.Lng), gP.lng));
            markerPoint.icon(BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.curr_place));
            markerPoint.alpha(0.6f);
            currentMarker = googleMap.addMarker(markerPoint);

        }

        if (sysKrd == 2)
        {

            uP = new UtmConverter(latLng.latitude, latLng.longitude);
            if (uP.compute())
            {
                // The hint rounds northing and easting to the nearest metre with +0.5, while the
                // fields truncate. Northing 5412345.7 shows as 5412346 in the hint and 5412345 in
                // the fields.
                mapHintText.setText(String.format("UTM  N:%07d  E:%06d  %02d%s  ", (int) (uP.northing + 0.5), (int) (uP.easting + 0.5), uP.zone, uP.band));
                knpXEdit.setText(String.format("%07d", (int) uP.northing));
                knpNzEdit.setText(String.format("%02d", uP.zone));
                knpYEdit.setText(String.format("%06d", (int) uP.easting));
                // UtmConverter's hemisphere value is used directly as a spinner position in both
                // input groups.
                knpHemiSpinner.setSelection(uP.hemisphere);
                flXEdit.setText(String.format("%07d", (int) uP.northing));
                flNzEdit.setText(String.format("%02d", uP.zone));
                flYEdit.setText(String.format("%06d", (int) uP.easting));
                flHemiSpinner.setSelection(uP.hemisphere);
                setErrorColor();
            }
            if (googleMap == null) return;
            if (currentMarker != null)
                currentMarker.remove();
            MarkerOptions markerPoint = new MarkerOptions();
            markerPoint.position(latLng);
            markerPoint.title(String.format("UTM  N:%07d    E:%06d  %02d%s  ", (int) (uP.northing + 0.5), (int) (uP.easting + 0.5), uP.zone, uP.band));
            markerPoint.snippet(String.format("%s:%06f   %s:%06f", getResources().getString(trbw.note_2b14.R.string.Lat), latLng.latitude, getResources().getString(trbw.note_2b14.R.string.Lng), latLng.longitude));
            markerPoint.icon(BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.curr_place));
            markerPoint.alpha(0.6f);
            currentMarker = googleMap.addMarker(markerPoint);
        }
    }

    /**
     * Restores the input colours for colorScheme 0 (tinted backgrounds, blue text) or 1
     * (transparent layouts, black text). Any other value only sets the state text red. It runs
     * after each save, clear and correct, which also undoes the red that setErrorColor set.
     */
    void applyColorScheme()
    {
        if (colorScheme == 0)
        {
            knpLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
            knpNameEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
            knpXEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
            knpNzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
            knpYEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
            knpHEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
            knpNameEdit.setTextColor(Color.BLUE);
            knpXEdit.setTextColor(Color.BLUE);
            knpNzEdit.setTextColor(Color.BLUE);
            knpYEdit.setTextColor(Color.BLUE);
            knpHEdit.setTextColor(Color.BLUE);
            flLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
            flXEdit.setTextColor(Color.BLUE);
            flNzEdit.setTextColor(Color.BLUE);
            flYEdit.setTextColor(Color.BLUE);
            flXEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
            flNzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
            flYEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
        } else if (colorScheme == 1)
        {
            knpLayout.setBackgroundColor(Color.TRANSPARENT);
            knpNameEdit.setTextColor(Color.BLACK);
            knpXEdit.setTextColor(Color.BLACK);
            knpNzEdit.setTextColor(Color.BLACK);
            knpYEdit.setTextColor(Color.BLACK);
            knpHEdit.setTextColor(Color.BLACK);
            flLayout.setBackgroundColor(Color.TRANSPARENT);
            flXEdit.setTextColor(Color.BLACK);
            flNzEdit.setTextColor(Color.BLACK);
            flYEdit.setTextColor(Color.BLACK);
        }
        stateText.setTextColor(Color.RED);
    }

    /**
     * Adds a KNP from the input fields, or in edit mode overwrites the entry onClickCorrect loaded.
     * Then it saves all KNP lists and updates whichever map is active. The knp* lists are
     * index-aligned and must change together.
     */
    public void KNP_Save(View view)
    {

        // The list is capped at 100 entries, the same limit loadKnpPreferences reads and passes to
        // KnpListAdapter. At the cap the method returns without a message.
        if (knpListView.getCount() >= 100)
            return;
        int x, y, nz;
        float lat = 0.0F, lng = 0.0F;

        if (knpNameEdit.getText().toString().trim().length() < 1)
        {
            stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectName));
            knpNameEdit.requestFocus();
            return;
        }

        // The FP_1 string is reserved. loadPreferences uses it as the name of the fpTrg entry that
        // redrawMarkers draws as the kind 1 marker.
        if (knpNameEdit.getText().toString().trim().equals(getResources().getString(trbw.note_2b14.R.string.FP_1)))
        {
            stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectNewNameOP));
            knpNameEdit.requestFocus();
            return;
        }
        // Names are compared as stored. In edit mode the entry loaded by onClickCorrect may keep
        // its own name.
        if (!editingKnp || !knpNames.get(editedKnp).equals(knpNameEdit.getText().toString().trim().replace(" ", "_")))
        {
            for (int i = 0; i < knpNames.size(); i++)
            {
                // Names are stored with spaces replaced by underscores, so typing "A B" collides
                // with an existing "A_B".
                if (knpNames.get(i).equals(knpNameEdit.getText().toString().trim().replace(" ", "_")))
                {
                    knpNameEdit.requestFocus();
                    stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectNewNameOP));
                    return;
                }
            }
        }
        if (knpXEdit.getText().toString().trim().length() < 1)
        {
            stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectX));
            return;
        }
        // A lone minus sign passes the length check but cannot be parsed.
        if (knpXEdit.getText().toString().trim().equals("-"))
        {
            stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectX));
            return;
        }
        x = Integer.parseInt(knpXEdit.getText().toString().trim());
        // Values above 100000000 are rewritten as the negated remainder and written back to the
        // field, so 100001234 becomes -1234. The field is parsed again below, so this rewritten
        // value is the one converted.
        if (x > 100000000)
        {
            x = (x % 100000000) * (-1);
            knpXEdit.setText(String.format("%d", x));
        }

        if (knpYEdit.getText().toString().trim().length() < 1)
        {
            stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectY));
            return;
        }
        // A zone, when given, must be 1 to 60, and single digits are zero-padded in the field, so
        // 7 is stored as "07". An empty zone leaves nz at 0.
        if (knpNzEdit.getText().toString().trim().length() > 0)
        {
            if (Integer.parseInt(knpNzEdit.getText().toString().trim()) > 60 || Integer.parseInt(knpNzEdit.getText().toString().trim()) == 0)
            {
                stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectNZ));
                return;
            }
            nz = Integer.parseInt(knpNzEdit.getText().toString().trim());
            if (nz < 10 && nz > 0)
                knpNzEdit.setText(String.format("%02d", nz));
        }
        else
            nz = 0;

        y = Integer.parseInt(knpYEdit.getText().toString().trim());
        x = Integer.parseInt(knpXEdit.getText().toString().trim());
        // Both conversions need nz > 0. With an empty zone, lat and lng stay 0.0 and are stored
        // that way.
        if (nz > 0 && sysKrd < 2)
        {
            KrdCalculator krdCalculator;
            krdCalculator = new KrdCalculator(x, nz, y, (sysKrd == 1), dX, dY);
            krdCalculator.calculate();
            // sysKrd 0 takes KrdCalculator's result as it is, while sysKrd 1 also passes it
            // through GeoConverter. The boolean argument is true only for sysKrd 1.
            if (sysKrd == 0)
            {
                lat = (float) krdCalculator.lat;
                lng = (float) krdCalculator.lng;
            } else
            {
                GeoConverter gc = new GeoConverter(krdCalculator.lat, krdCalculator.lng);
                gc.convert();
                lat = (float) gc.lat;
                lng = (float) gc.lng;
            }
        }

        if (nz > 0 && sysKrd == 2)
        {
            // For sysKrd 2 the native call gets the hemisphere spinner position. Elements 0 and 1
            // of the returned array are used as latitude and longitude.
            float[] latLng = NDK_Gate.c(x, y, nz, knpHemiSpinner.getSelectedItemPosition());
            lat = latLng[0];
            lng = latLng[1];
        }

        String s;
        int kn = 0;
        // In both branches kn is the 1-based position of the saved entry. The marker title and the
        // name lookup below use it.
        if (!editingKnp)
        {
            s = knpNameEdit.getText().toString().trim().replace(" ", "_");
            knpNames.add(s);
            knpXs.add(knpXEdit.getText().toString());
            knpZs.add(knpNzEdit.getText().toString());
            knpYs.add(knpYEdit.getText().toString());
            knpHs.add(knpHEdit.getText().toString());
            knpHemis.add(knpHemiSpinner.getSelectedItemPosition());
            knpLats.add(lat);
            knpLngs.add(lng);
            kn = knpNames.size();
        }
        if (editingKnp)
        {
            // Only the entry at editedKnp is overwritten. The MapBox point is removed under its
            // old name before the name changes. In Google mode the old marker is removed here and
            // replaced below.
            for (int i = 0; i < knpNames.size(); i++)
            {
                if (i == editedKnp)
                {
                    if (mapService == 3 && mapBoxFragment != null)
                        mapBoxFragment.removePointMarker(knpNames.get(i));
                    knpNames.set(i, knpNameEdit.getText().toString().trim().replace(" ", "_"));
                    knpXs.set(i, knpXEdit.getText().toString());
                    knpZs.set(i, knpNzEdit.getText().toString());
                    knpYs.set(i, knpYEdit.getText().toString());
                    knpHs.set(i, knpHEdit.getText().toString());
                    knpHemis.set(i, knpHemiSpinner.getSelectedItemPosition());
                    knpLats.set(i, lat);
                    knpLngs.set(i, lng);
                    kn = i + 1;
                    if (mapService == 0 && googleMap != null)
                        knpMarkers.get(i).remove();
                }
            }
        }
        // wasEditing keeps the mode after editingKnp is reset, so the marker list below is updated
        // in place rather than appended to.
        boolean wasEditing = editingKnp;
        editingKnp = false;
        knpAdapter.clearChecked();
        // notifyDataSetChanged must run before savePreferences, which takes the number of KNP
        // entries to write from knpListView.getCount().
        knpAdapter.notifyDataSetChanged();
        // Clearing the adapter's checked state does not untick rows already on screen, so each
        // visible row's checkbox is unchecked directly. Only visible rows exist as child views.
        for (int i = 0; i < knpListView.getChildCount(); i++)
        {
            CheckBox knpCheckBox = knpListView.getChildAt(i).findViewById(trbw.note_2b14.R.id.knpL_checkBox);
            if (knpCheckBox.isChecked())
                knpCheckBox.setChecked(false);
        }
        applyColorScheme();
        stateText.setText(getResources().getString(trbw.note_2b14.R.string.DataSaved) + String.format("  (%d)", knpListView.getCount()));
        savePreferences();

        // Each back end redraws in its own way. Google gets one new marker titled with kn, MapBox
        // places a named point, and the offline atlas redraws all its points from a Handler 250 ms
        // later.
        if (mapService == 0 && googleMap != null)
        {
            if (currentMarker != null)
                currentMarker.remove();
            LatLng latLng = new LatLng(lat, lng);
            MarkerOptions markerPoint = new MarkerOptions();
            markerPoint.position(latLng);
            markerPoint.title(String.format("%d", kn));
            markerPoint.icon(BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.knp_marker));
            markerPoint.snippet(String.format("%s", knpNames.get(kn - 1)));
            markerPoint.alpha(0.8f);
            Marker knpMarker = googleMap.addMarker(markerPoint);
            if (!wasEditing)
                knpMarkers.add(knpMarker);
            else knpMarkers.set(kn - 1, knpMarker);
        } else
        {
            if (mapService == 3 && mapBoxFragment != null)
            {
                mapBoxFragment.placeNamedPoint(knpNames.get(kn - 1), lat, lng);
            } else
            {
                if (mapService == 4 && offlineMap != null)
                {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            offlineMap.redrawPoints();
                        }
                    }, 250L);
                }
            }
        }
        // The inputs are cleared last, after every field has been read for storage.
        clearKnpInputs();
    }

    /**
     * Removes every checked KNP entry from all parallel lists and from the active map, saves when
     * anything was removed, and leaves edit mode.
     */
    public void KNP_Clear(View view)
    {
        int n = knpListView.getCount();

        if (n < 1)
            return;
        boolean del = false;

        // Walking from the last index down keeps the indices of entries not yet visited valid.
        // With entries 1 and 3 checked, removing 3 first leaves 1 where it was.
        for (int i = n - 1; i >= 0; i--)
        {
            if (knpAdapter.checked.get(i) == 1)
            {
                // The MapBox point is removed by name, so this must happen before
                // knpNames.remove(i).
                if (mapService == 3)
                {
                    if (mapBoxFragment != null)
                    {
                        mapBoxFragment.removePointMarker(knpNames.get(i));
                    }
                }
                // knpMarkers is kept up to date only in Google mode, so it is touched only then.
                if (mapService == 0 && googleMap != null)
                {
                    knpMarkers.get(i).remove();
                    knpMarkers.remove(i);
                }
                knpNames.remove(i);
                knpXs.remove(i);
                knpZs.remove(i);
                knpYs.remove(i);
                knpHs.remove(i);
                knpLats.remove(i);
                knpLngs.remove(i);
                knpHemis.remove(i);
                del = true;
            }
        }

        if (del)
        {
            knpAdapter.notifyDataSetChanged();
            knpAdapter.clearChecked();
            for (int i = 0; i < knpListView.getChildCount(); i++)
            {
                CheckBox knpCheckBox = knpListView.getChildAt(i).findViewById(trbw.note_2b14.R.id.knpL_checkBox);
                if (knpCheckBox.isChecked())
                    knpCheckBox.setChecked(false);
            }
            // savePreferences rewrites keys 0 to count-1 and the new Keep_KNP count. Keys left
            // from a longer list stay in the file but are never read back, because loading stops
            // at the count.
            savePreferences();
        }
        applyColorScheme();
        stateText.setText("");
        editingKnp = false;
        if (mapService == 4 && offlineMap != null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    offlineMap.redrawPoints();
                }
            }, 250L);
        }
        clearKnpInputs();
    }

    /**
     * Required by OnMapsSdkInitializedCallback; nothing is done with the renderer.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer)
    {

    }

    /**
     * Short and long taps do the same thing: both fill the input fields from the tapped point.
     */
    @Override
    public void onMapClick(LatLng ltlng)
    {
        updateCoordinates(ltlng);
    }

    @Override
    public void onMapLongClick(LatLng ltlng)
    {
        updateCoordinates(ltlng);
    }

    /**
     * Receives the map requested with getMapAsync in onCreate. Without either location permission
     * the map is set up the same, only without the user's own location.
     */
    @Override
    public void onMapReady(GoogleMap mapp)
    {
        googleMap = mapp;
        if (googleMap == null)
        {
            hintText.setText("ERROP : map loading");
        } else
        {

            // My-location is turned on only when fine or coarse location permission is already
            // granted, since setMyLocationEnabled needs one of them.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                googleMap.setMyLocationEnabled(true);
            }
            // Terrain is the default type. mapPref 1, 2 and 3 switch to satellite, hybrid and
            // normal below.
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMapLongClickListener(this);

            googleMap.setBuildingsEnabled(true);
            googleMap.setIndoorEnabled(true);
            UiSettings googleSettings;
            googleSettings = googleMap.getUiSettings();
            googleSettings.setZoomControlsEnabled(true);
            googleSettings.setCompassEnabled(true);
            googleSettings.setMapToolbarEnabled(false);
            if (mapPref == 1)
            {

                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            if (mapPref == 2)
            {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            }
            if (mapPref == 3)
            {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            }

            // redrawMarkers sets firstMarkerIndex and firstLat/firstLng, which the camera move
            // reads, so it must run first.
            redrawMarkers();
            if (firstMarkerIndex >= 0)
            {
                // With a drawn point, the camera jumps to it at zoom 15 and animates out to 12
                // over 2000 ms. Otherwise it starts at 30,30 at zoom 10 and animates out to zoom
                // 3.
                firstLatLng = new LatLng(firstLat, firstLng);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(firstLatLng, 15));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
            } else
            {
                firstLatLng = new LatLng(30, 30);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(firstLatLng, 10));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(3), 2000, null);
            }
            // KNP markers are added after redrawMarkers, because its googleMap.clear() would
            // remove them.
            loadKnpMarkers();
        }
    }

    /**
     * Clears the Google map and redraws the front line. Then it adds one marker per stored point:
     * the fp lists as kind 0, fpTrg as kind 2 (or kind 1 for the entry named FP_1), and allFp as
     * kind 3 when showAllFp is set. Points with a zero latitude or longitude are skipped.
     * markerCount counts the drawn markers, and firstLat/firstLng take the first drawn point in
     * that order. firstMarkerIndex is that point's index within its own list, or -1 when none is
     * drawn. It needs googleMap to be non-null.
     */
    void redrawMarkers()
    {
        markerCount = 0;
        firstMarkerIndex = -1;
        firstLng = 0.0f;
        firstLat = 0.0f;
        // clear() also removes the circles, sectors, grid lines and polylines added earlier, so
        // everything is rebuilt from the lists.
        googleMap.clear();
        drawFrontLine();
        LatLng latLng;
        for (int i = 0; i < fpNames.size(); i++)
        {
            if (fpLats.get(i) == 0f || fpLngs.get(i) == 0f)
                continue;
            markerCount++;
            if (firstMarkerIndex == -1)
            {
                firstMarkerIndex = i;
                firstLat = fpLats.get(i);
                firstLng = fpLngs.get(i);
            }
            latLng = new LatLng(fpLats.get(i), fpLngs.get((i)));
            addMapMarker(latLng, fpNotes.get(i), fpNames.get(i), 0, i);
        }
        for (int i = 0; i < fpTrgNames.size(); i++)
        {
            if (fpTrgLats.get(i) == 0f || fpTrgLngs.get(i) == 0f)
                continue;
            markerCount++;
            if (firstMarkerIndex == -1)
            {
                firstMarkerIndex = i;
                firstLat = fpTrgLats.get(i);
                firstLng = fpTrgLngs.get(i);
            }
            latLng = new LatLng(fpTrgLats.get(i), fpTrgLngs.get(i));
            String s = "";
            int t = 2;
            // The FP_1 entry becomes the kind 1 marker with range circles and grid. Its snippet is
            // the artSys name plus fpName when artSys indexes artSysNames, otherwise just fpName.
            if (fpTrgNames.get(i).equals(getResources().getString(trbw.note_2b14.R.string.FP_1)))
            {
                if (artSys < artSysNames.length)
                    s = artSysNames[artSys] + ": " + fpName;
                else
                    s = fpName;
                t = 1;
            }
            // Index 0 is passed because kinds 1 and 2 do not read the fp lists by index.
            addMapMarker(latLng, fpTrgNames.get(i), s, t, 0);
        }
        if (showAllFp)
        {
            for (int i = 0; i < allFpNames.size(); i++)
            {
                if (allFpLats.get(i) == 0 || allFpLngs.get(i) == 0)
                    continue;
                markerCount++;
                if (firstMarkerIndex == -1)
                {
                    firstMarkerIndex = i;
                    firstLat = allFpLats.get(i);
                    firstLng = allFpLngs.get(i);
                }
                latLng = new LatLng(allFpLats.get(i), allFpLngs.get(i));
                String s = "";
                // The title gets the system name as a prefix only when allFpSystems holds a valid
                // index into artSysNames.
                if (allFpSystems.get(i) < artSysNames.length)
                    s = artSysNames[allFpSystems.get(i)] + ": " + allFpNames.get(i);
                else
                    s = allFpNames.get(i);
                addMapMarker(latLng, s, "", 3, i);
            }
        }
    }

    /**
     * Replaces the previous front-line polyline with one through the stored front-line points in
     * list order. It needs at least two stored points. Points with a zero latitude or longitude
     * are dropped and the array is trimmed, so four points with one at zero draw three.
     */
    private void drawFrontLine()
    {
        if (trackLine != null)
            trackLine.remove();
        if (flLats.size() > 1)
        {
            LatLng points[] = new LatLng[flLats.size()];
            int j = 0;
            for (int i = 0; i < flLats.size(); i++)
            {
                if (flLats.get(i) == 0 || flLngs.get(i) == 0)
                    continue;
                points[j] = new LatLng(flLats.get(i), flLngs.get((i)));
                j++;
            }
            points = Arrays.copyOf(points, j);
            // Light line on the satellite and hybrid types, dark line on the others.
            if (mapPref == 1 || mapPref == 2)
                trackLine = googleMap.addPolyline(new PolylineOptions().add(points).width(6).color(Color.argb(140, 250, 250, 250)));
            else
                trackLine = googleMap.addPolyline(new PolylineOptions().add(points).width(6).color(Color.argb(100, 20, 20, 20)));
        }
    }

    /**
     * Loads the first checked front-line point into the fields and sets editingFl, so FL_Save
     * overwrites the first checked row instead of appending. It does nothing when no row is
     * checked.
     */
    public void FL_Correct(View view)
    {
        for (int i = 0; i < frontLineListView.getCount(); i++)
        {
            if (frontLineAdapter.checked.get(i) == 1)
            {
                flXEdit.setText(flXs.get(i));
                flYEdit.setText(flYs.get(i));
                flNzEdit.setText(flZs.get(i));
                flHemiSpinner.setSelection(flHemis.get(i));
                editingFl = true;
                applyColorScheme();
                break;
            }
        }
    }

    /**
     * Adds a front-line point from the fields or, in edit mode, overwrites the first checked row.
     * The checks and conversions follow KNP_Save, without a name. The list is capped at 50, the
     * same limit loadPreferences reads.
     */
    public void FL_Save(View view)
    {
        if (frontLineListView.getCount() >= 50)
            return;
        float lat = 0.0f, lng = 0.0f;

        if (flXEdit.getText().toString().trim().length() < 1 || flXEdit.getText().toString().trim().equals("-"))
        {
            stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectX));
            return;
        }
        // As in KNP_Save, values above 100000000 become the negated remainder, which is written
        // back and parsed again below.
        int x = Integer.parseInt(flXEdit.getText().toString().trim());
        if (x > 100000000)
        {
            x = (x % 100000000) * (-1);
            flXEdit.setText(String.format("%d", x));

        }
        if (flYEdit.getText().toString().trim().length() < 1)
        {
            stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectY));
            return;
        }
        int nz = 0;
        if (flNzEdit.getText().toString().trim().length() > 0)
        {
            if (Integer.parseInt(flNzEdit.getText().toString().trim()) > 60 || Integer.parseInt(flNzEdit.getText().toString().trim()) == 0)
            {
                stateText.setText(getResources().getString(trbw.note_2b14.R.string.SelectNZ));
                return;
            }
            nz = Integer.parseInt(flNzEdit.getText().toString().trim());
            if (nz < 10 && nz > 0)
                flNzEdit.setText(String.format("%02d", nz));
        }

        int y = Integer.parseInt(flYEdit.getText().toString().trim());
        x = Integer.parseInt(flXEdit.getText().toString().trim());

        // With no zone, lat and lng stay 0.0, and drawFrontLine will leave the point out of the
        // line.
        if (nz > 0 && sysKrd < 2)
        {
            KrdCalculator krdCalculator;

            krdCalculator = new KrdCalculator(x, nz, y, (sysKrd == 1), dX, dY);
            krdCalculator.calculate();
            if (sysKrd == 0)
            {
                lat = (float) krdCalculator.lat;
                lng = (float) krdCalculator.lng;
            } else
            {
                GeoConverter gc = new GeoConverter(krdCalculator.lat, krdCalculator.lng);
                gc.convert();
                lat = (float) gc.lat;
                lng = (float) gc.lng;
            }
        }
        if (nz > 0 && sysKrd == 2)
        {
            float[] FL_ll = NDK_Gate.c(x, y, nz, flHemiSpinner.getSelectedItemPosition());
            lat = FL_ll[0];
            lng = FL_ll[1];
        }
        if (!editingFl)
        {
            flXs.add(flXEdit.getText().toString());
            flZs.add(flNzEdit.getText().toString());
            flYs.add(flYEdit.getText().toString());
            flHemis.add(flHemiSpinner.getSelectedItemPosition());
            flLats.add(lat);
            flLngs.add(lng);
        }
        if (editingFl)
        {
            // The row overwritten is the first one checked at save time, not an index remembered
            // by FL_Correct.
            for (int i = 0; i < frontLineListView.getCount(); i++)
            {
                if (frontLineAdapter.checked.get(i) == 1)
                {
                    flXs.set(i, flXEdit.getText().toString());
                    flZs.set(i, flNzEdit.getText().toString());
                    flYs.set(i, flYEdit.getText().toString());
                    flHemis.set(i, flHemiSpinner.getSelectedItemPosition());
                    flLats.set(i, lat);
                    flLngs.set(i, lng);
                    break;
                }
            }
        }
        // The fields are cleared only after all reads. The adapter's checked state and the visible
        // checkboxes are reset before saving.
        clearFlInputs();
        applyColorScheme();
        editingFl = false;
        frontLineAdapter.clearChecked();
        frontLineAdapter.notifyDataSetChanged();
        for (int i = 0; i < frontLineListView.getChildCount(); i++)
        {
            CheckBox cb = frontLineListView.getChildAt(i).findViewById(trbw.note_2b14.R.id.FL_checkBox);
            cb.setChecked(false);
        }
        savePreferences();
        // Google redraws only the line, without clearing the map. MapBox is given the whole
        // coordinate lists again, and the offline atlas refreshes its own line.
        if (mapService == 0 && googleMap != null)
        {
            if (currentMarker != null)
                currentMarker.remove();
            drawFrontLine();
        } else if (mapService == 3 && mapBoxFragment != null)
        {
            mapBoxFragment.setPathCoords(flLats, flLngs);
            mapBoxFragment.drawPath();
        } else if (mapService == 4)
        {
            if (offlineMap != null)
                offlineMap.refreshFrontLine();
        }
    }

    /**
     * Removes checked front-line points from last to first so the remaining indices stay valid. It
     * saves when anything was removed and redraws the line on the active back end.
     */
    public void FL_Clear(View view)
    {
        int n = frontLineListView.getCount();
        if (n < 1)
            return;
        boolean del = false;

        for (int i = n - 1; i >= 0; i--)
        {
            if (frontLineAdapter.checked.get(i) == 1)
            {
                flXs.remove(i);
                flZs.remove(i);
                flYs.remove(i);
                flLats.remove(i);
                flLngs.remove(i);
                flHemis.remove(i);
                del = true;
            }
        }
        if (del)
        {
            frontLineAdapter.notifyDataSetChanged();
            frontLineAdapter.clearChecked();
            for (int i = 0; i < frontLineListView.getChildCount(); i++)
            {
                CheckBox flCheckBox = frontLineListView.getChildAt(i).findViewById(trbw.note_2b14.R.id.FL_checkBox);
                if (flCheckBox.isChecked())
                    flCheckBox.setChecked(false);
            }
            savePreferences();
        }
        clearFlInputs();
        applyColorScheme();
        stateText.setText("");
        editingFl = false;
        if (mapService == 0 && googleMap != null)
        {
            if (currentMarker != null)
                currentMarker.remove();
            drawFrontLine();
        } else if (mapService == 4)
        {
            if (offlineMap != null)
                offlineMap.refreshFrontLine();
        } else if (mapService == 3)
        {
            if (mapBoxFragment != null)
            {
                mapBoxFragment.setPathCoords(flLats, flLngs);
                mapBoxFragment.drawPath();
            }
        }

    }

    /**
     * Finishing directly makes the back key close the activity at once, instead of first popping
     * the MapBox fragment transaction that onCreate adds to the back stack.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * Reads settings and stored points from the named preferences file. It appends to the fp,
     * fpTrg and fl lists, so resetLists must run first. The allFp lists are created here.
     */
    void loadPreferences()
    {
        prefs = getSharedPreferences(getResources().getString(trbw.note_2b14.R.string.Pref_FileName), Context.MODE_PRIVATE);
        bduValue = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.PrefBDU), 0);
        // bdu 1 gives 60 units per turn and any other value gives 64. Every heading-to-degrees
        // conversion divides by angleUnits.
        if (bduValue == 1)
            angleUnits = 60;
        else
            angleUnits = 64;
        showTargetNumbers = prefs.getBoolean("ShowTrgNum", false);
        mapService = prefs.getInt("MapService", 0);
        mapGrid = prefs.getInt("MapGrid", 0);

        sysKrd = prefs.getInt("SysKrd", 1);
        mapPref = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.MapPref), 0);
        colorScheme = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.PrefColor), 0);

        fpText = "";
        fpY = "";
        fpNz = "";
        fpX = "";
        // The fpTrg entry and the fp fields are filled only when FP_X is non-empty. Otherwise fpX,
        // fpNz and fpY stay empty, fpLat and fpLng stay null, and headingValue, fpName and artSys
        // are not set here.
        if (prefs.getString("FP_X", "").length() > 0)
        {
            fpX = prefs.getString("FP_X", "");
            fpNz = prefs.getString("FP_NZ", "");
            fpY = prefs.getString("FP_Y", "");
            fpTrgXs.add(prefs.getString("FP_X", ""));
            fpTrgYs.add(prefs.getString("FP_Y", ""));
            fpTrgNames.add(getResources().getString(trbw.note_2b14.R.string.FP_1));
            fpTrgLats.add(prefs.getFloat("Lat_FP", 0));
            fpTrgLngs.add(prefs.getFloat("Lng_FP", 0));
            fpLat = prefs.getFloat("Lat_FP", 0);
            fpLng = prefs.getFloat("Lng_FP", 0);
            // A missing FP_ON leaves headingValue at -1. addMapMarker then skips the fire
            // rectangle, which needs 0 <= headingValue < angleUnits.
            headingValue = -1;
            if (prefs.getString("FP_ON", "").length() > 0)
            {
                headingValue = Integer.parseInt(prefs.getString("FP_ON", ""));
            }
            fpHemi = prefs.getInt("FP_Hemi", 0);
            fpName = prefs.getString("FP_NAME", "");
            artSys = prefs.getInt("ArtSys", 0);
        }
        pointCount = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.Points), 0);
        // Entries are stored under index-suffixed keys such as Name0, X0 and Lat0, for i from 0 to
        // pointCount-1. Missing keys read as empty strings or 0.
        for (int i = 0; i < pointCount; i++)
        {
            fpNames.add(prefs.getString(String.format("Name%d", i), ""));
            fpNotes.add(prefs.getString(String.format("N%d", i), ""));
            fpXs.add(prefs.getString(String.format("X%d", i), ""));
            fpZs.add(prefs.getString(String.format("Z%d", i), ""));
            fpYs.add(prefs.getString(String.format("Y%d", i), ""));

            fpRanges.add(prefs.getString(String.format("F%d", i), ""));
            fpSectors.add(prefs.getString(String.format("G%d", i), ""));

            fpLats.add(prefs.getFloat(String.format("Lat%d", i), 0));
            fpLngs.add(prefs.getFloat(String.format("Lng%d", i), 0));
            fpHemis.add(prefs.getInt(String.format("Hemi%d", i), 0));
            fpImages.add(prefs.getInt(String.format("Img%d", i), 0));
        }
        fpDov = 0;
        String s = prefs.getString("FP_DOV", "");
        if (s.trim().length() > 0)
            fpDov = Integer.parseInt(s);

        showTargetSize = prefs.getBoolean("ShowTrgSize", false);

        showAllFp = prefs.getBoolean("bShowAllFP", false);
        allFpNames = new ArrayList<String>();
        allFpLats = new ArrayList<Float>();
        allFpLngs = new ArrayList<Float>();
        allFpHeadings = new ArrayList<Integer>();
        allFpDovs = new ArrayList<Integer>();
        allFpSystems = new ArrayList<Integer>();

        allFpNames.clear();
        allFpLats.clear();
        allFpLngs.clear();
        if (showAllFp)
        {
            keepFpCount = prefs.getInt("Keep_FP", 0);

            for (int i = 0; i < keepFpCount; i++)
            {
                // the current fire position is already shown on its own
                if (!fpX.equals(prefs.getString(String.format("FP_X%d", i), "")) || !fpY.equals(prefs.getString(String.format("FP_Y%d", i), "")))
                {
                    allFpNames.add(prefs.getString(String.format("FP_Name%d", i), ""));
                    allFpLats.add(prefs.getFloat(String.format("FP_Lat%d", i), 0));
                    allFpLngs.add(prefs.getFloat(String.format("FP_Lng%d", i), 0));
                    // A blank heading is stored as 1000 and a blank dov as -1, so these lists stay
                    // aligned with allFpNames.
                    String headingText = prefs.getString(String.format("FP_ON%d", i), "");
                    if (!headingText.isEmpty())
                        allFpHeadings.add(Integer.parseInt(headingText));
                    else
                        allFpHeadings.add(1000);
                    allFpSystems.add(prefs.getInt(String.format("FP_Sys%d", i), 0));
                    String dovText = prefs.getString(String.format("FP_Dov%d", i), "");
                    if (!dovText.isEmpty())
                        allFpDovs.add(Integer.parseInt(dovText));
                    else
                        allFpDovs.add(-1);
                }

            }
        }
        dX = prefs.getInt("dX", 0);
        dY = prefs.getInt("dY", 0);

        int frLine = prefs.getInt("FrLine", 0);

        // At most 50 front-line points are read, matching FL_Save's cap.
        for (int i = 0; i < frLine; i++)
        {
            if (i >= 50)
                break;
            flXs.add(prefs.getString(String.format("FL_X%d", i), ""));
            flZs.add(prefs.getString(String.format("FL_Z%d", i), ""));
            flYs.add(prefs.getString(String.format("FL_Y%d", i), ""));
            flLats.add(prefs.getFloat(String.format("FL_Lat%d", i), 0));
            flLngs.add(prefs.getFloat(String.format("FL_Lng%d", i), 0));
            flHemis.add(prefs.getInt(String.format("FL_Hemi%d", i), 0));
        }
    }

    /**
     * Replaces the KNP lists with new ones and fills them from the KNP_* keys, up to 100 entries.
     * In onCreate it runs before these lists are passed to KnpListAdapter and to the MapBox proxy.
     */
    void loadKnpPreferences()
    {
        prefs = getSharedPreferences(getResources().getString(trbw.note_2b14.R.string.Pref_FileName), Context.MODE_PRIVATE);
        knpMarkers = new ArrayList<>();
        knpNames = new ArrayList<>();
        knpXs = new ArrayList<>();
        knpYs = new ArrayList<>();
        knpHs = new ArrayList<>();
        knpZs = new ArrayList<>();
        knpLngs = new ArrayList<>();
        knpLats = new ArrayList<>();
        knpHemis = new ArrayList<>();
        knpMarkers.clear();
        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHs.clear();
        knpZs.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();

        keptKnpCount = prefs.getInt("Keep_KNP", 0);

        for (int i = 0; i < keptKnpCount; i++)
        {
            if (i >= 100)
                break;
            knpNames.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
            knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
            knpZs.add(prefs.getString(String.format("KNP_Z%d", i), ""));
            knpYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
            knpHs.add(prefs.getString(String.format("KNP_H%d", i), ""));
            knpLats.add(prefs.getFloat(String.format("Lat_KNP%d", i), 0));
            knpLngs.add(prefs.getFloat(String.format("Lng_KNP%d", i), 0));
            knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
        }
    }

    /**
     * Writes every KNP and front-line entry under index-suffixed keys, then the counts Keep_KNP
     * and FrLine that the loaders read. Each put is followed by a synchronous commit. The fp lists
     * are not written here.
     */
    void savePreferences()
    {
        SharedPreferences.Editor ed;
        prefs = getSharedPreferences(getResources().getString(trbw.note_2b14.R.string.Pref_FileName), Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        ed = prefs.edit();
        for (int i = 0; i < knpListView.getCount(); i++)
        {
            ed.putString(String.format("KNP_NAME%d", i), knpNames.get(i));
            ed.commit();
            ed.putString(String.format("KNP_X%d", i), knpXs.get(i));
            ed.commit();
            ed.putString(String.format("KNP_Z%d", i), knpZs.get(i));
            ed.commit();
            ed.putString(String.format("KNP_Y%d", i), knpYs.get(i));
            ed.commit();
            ed.putString(String.format("KNP_H%d", i), knpHs.get(i));
            ed.commit();
            ed.putInt(String.format("KNP_Hemi%d", i), knpHemis.get(i));
            ed.commit();
            ed.putFloat(String.format("Lat_KNP%d", i), knpLats.get(i));
            ed.commit();
            ed.putFloat(String.format("Lng_KNP%d", i), knpLngs.get(i));
            ed.commit();
        }
        // The stored KNP count comes from the list view, not from knpNames, so callers notify the
        // adapter first.
        ed.putInt("Keep_KNP", knpListView.getCount());

        ed.commit();
        for (int i = 0; i < flXs.size(); i++)
        {

            ed.putString(String.format("FL_X%d", i), flXs.get(i));
            ed.commit();
            ed.putString(String.format("FL_Z%d", i), flZs.get(i));
            ed.commit();
            ed.putString(String.format("FL_Y%d", i), flYs.get(i));
            ed.commit();
            ed.putInt(String.format("FL_Hemi%d", i), flHemis.get(i));
            ed.commit();
            ed.putFloat(String.format("FL_Lat%d", i), flLats.get(i));
            ed.commit();
            ed.putFloat(String.format("FL_Lng%d", i), flLngs.get(i));
            ed.commit();
        }
        ed.putInt("FrLine", flXs.size());
        ed.commit();
    }

    /**
     * Loads the first checked KNP into the fields and sets edit mode, so KNP_Save overwrites that
     * entry.
     */
    public void onClickCorrect(View view)
    {
        for (int i = 0; i < knpListView.getCount(); i++)
        {
            if (knpAdapter.checked.get(i) == 1)
            {
                knpNameEdit.setText(knpNames.get(i));
                knpXEdit.setText(knpXs.get(i));
                knpYEdit.setText(knpYs.get(i));
                knpNzEdit.setText(knpZs.get(i));
                knpHEdit.setText(knpHs.get(i));
                knpHemiSpinner.setSelection(knpHemis.get(i));
                editingKnp = true;
                // KNP_Save uses editedKnp to pick the entry to overwrite and to let that entry
                // keep its own name.
                editedKnp = i;
                applyColorScheme();
                break;
            }
        }
    }

    /**
     * Creates empty fp, fpTrg, KNP and front-line lists. onCreate calls it before loading
     * preferences, which append to them. The allFp lists are created in loadPreferences instead.
     */
    void resetLists()
    {
        fpTrgNames = new ArrayList<String>();
        fpTrgXs = new ArrayList<String>();
        fpTrgYs = new ArrayList<String>();
        fpTrgLngs = new ArrayList<Float>();
        fpTrgLats = new ArrayList<Float>();
        fpTrgNames.clear();
        fpTrgXs.clear();
        fpTrgYs.clear();
        fpTrgLngs.clear();
        fpTrgLats.clear();

        knpMarkers = new ArrayList<>();
        knpNames = new ArrayList<>();
        knpXs = new ArrayList<>();
        knpYs = new ArrayList<>();
        knpHs = new ArrayList<>();
        knpZs = new ArrayList<>();
        knpLngs = new ArrayList<>();
        knpLats = new ArrayList<>();
        knpHemis = new ArrayList<>();
        knpMarkers.clear();
        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHs.clear();
        knpZs.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();

        fpNames = new ArrayList<String>();
        fpXs = new ArrayList<String>();
        fpZs = new ArrayList<String>();
        fpYs = new ArrayList<String>();
        fpKeys = new ArrayList<String>();
        fpRanges = new ArrayList<String>();
        fpSectors = new ArrayList<String>();
        fpNotes = new ArrayList<String>();
        fpLngs = new ArrayList<Float>();
        fpLats = new ArrayList<Float>();
        fpNames.clear();
        fpXs.clear();
        fpZs.clear();
        fpYs.clear();
        fpKeys.clear();
        fpRanges.clear();
        fpSectors.clear();
        fpNotes.clear();
        fpLngs.clear();
        fpLats.clear();
        fpHemis = new ArrayList<Integer>();
        fpHemis.clear();
        fpUnusedInts = new ArrayList<Integer>();
        fpUnusedInts.clear();
        fpImages = new ArrayList<Integer>();
        fpImages.clear();

        flXs = new ArrayList<String>();
        flZs = new ArrayList<String>();
        flYs = new ArrayList<String>();
        flLats = new ArrayList<Float>();
        flLngs = new ArrayList<Float>();
        flHemis = new ArrayList<Integer>();
        flXs.clear();
        flZs.clear();
        flYs.clear();
        flLats.clear();
        flLngs.clear();
        flHemis.clear();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getString(trbw.note_2b14.R.string.lab_trg1));

        // The soft keyboard stays hidden when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Orientation is fixed to portrait. The screen size read next sets field widths, button
        // widths, marker icon size and line widths.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // System names indexed by artSys and allFpSystems. redrawMarkers checks each index against
        // the array length.
        artSysNames = getResources().getStringArray(trbw.note_2b14.R.array.ArtSys);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The order matters: the lists must exist before preferences fill them, and the filled
        // lists are then handed to the adapters and the map back ends. Any exception in this block
        // is shown as a long toast.
        try
        {
            resetLists();
            loadPreferences();
            loadKnpPreferences();
            setContentView(trbw.note_2b14.R.layout.main_trg);
            viewFlipper = findViewById(trbw.note_2b14.R.id.trg0_flipper);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Flipper child 0 is the KNP entry page. The map page and the front-line page are
            // added after it as children 1 and 2.
            viewFlipper.addView(inflater.inflate(trbw.note_2b14.R.layout.activity_knp, null));
            mainLayout = findViewById(trbw.note_2b14.R.id.trg0_main_layout);
            // Swipes are detected only on the main layout; see onTouch.
            mainLayout.setOnTouchListener(this);
            hintText = findViewById(trbw.note_2b14.R.id.trg0_hint);
            hintText.setText("");
            trgStateText = findViewById(trbw.note_2b14.R.id.trg0_state);
            trgStateText.setText("");
            stateText = findViewById(trbw.note_2b14.R.id.knp_state);
            stateText.setText("");
            knpLayout = findViewById(trbw.note_2b14.R.id.knp_sw);
            knpNameEdit = findViewById(trbw.note_2b14.R.id.knp_name);
            knpXEdit = findViewById(trbw.note_2b14.R.id.knp_X1);
            knpNzEdit = findViewById(trbw.note_2b14.R.id.knp_NZ1);
            knpYEdit = findViewById(trbw.note_2b14.R.id.knp_Y1);
            knpHEdit = findViewById(trbw.note_2b14.R.id.knp_H1);

            // a filled field moves the focus on to the next one
            knpXEdit.addTextChangedListener(new FieldAutoAdvance(knpXEdit, knpNzEdit, 7));
            knpNzEdit.addTextChangedListener(new FieldAutoAdvance(knpNzEdit, knpYEdit, 2));
            knpYEdit.addTextChangedListener(new FieldAutoAdvance(knpYEdit, knpHEdit, 6));

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.HemiS, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            knpHemiSpinner = findViewById(trbw.note_2b14.R.id.knp_hemi1);
            knpHemiSpinner.setAdapter(adapter);
            knpHemiSpinner.setSelection(0);
            knpListView = findViewById(trbw.note_2b14.R.id.knp_list);
            // The adapter gets the KNP lists loaded above, and 100 is the same cap that KNP_Save
            // enforces.
            knpAdapter = new KnpListAdapter(this, knpNames, knpXs, knpZs, knpYs, knpHs, knpHemis, colorScheme, 100, sysKrd);
            knpListView.setAdapter(knpAdapter);
            knpAdapter.colorScheme = colorScheme;
            knpAdapter.notifyDataSetChanged();
            // The hemisphere spinner is used only for UTM (sysKrd 2) and is hidden otherwise.
            if (sysKrd < 2)
                knpHemiSpinner.setVisibility(View.GONE);
            else
                knpHemiSpinner.setVisibility(View.VISIBLE);

            switch (mapService)
            {
                case 4:
                {
                    // osmdroid's base path points at the OffLineMaps folder under
                    // MainActivity.storagePath.
                    Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.storagePath + "/OffLineMaps"));

                    viewFlipper.addView(inflater.inflate(trbw.note_2b14.R.layout.content_offline_atlas, null));
                    ImageButton offAtlasBtDelete = findViewById(trbw.note_2b14.R.id.OffAtlasBtDelete);
                    offAtlasBtDelete.setVisibility(View.INVISIBLE);
                    CheckBox offAtlasOnDist = findViewById(trbw.note_2b14.R.id.OffAtlasOnDist);
                    offAtlasOnDist.setVisibility(View.INVISIBLE);
                    dal1Text = findViewById(trbw.note_2b14.R.id.OffAtlas_Dal1);
                    dalMinText = findViewById(trbw.note_2b14.R.id.OffAtlas_DalMin);
                    mapHintText = findViewById(trbw.note_2b14.R.id.OffAtlas_lab);
                    trgD2Text = findViewById(trbw.note_2b14.R.id.OffAtlas_D2);
                    offlineMap = new TrackOverlay(this, 1);
                    offlineMap.setMapView((MapView) findViewById(trbw.note_2b14.R.id.OffAtlasMapView));
                    offlineMap.setInfoLabel(mapHintText, sysKrd);

                    String mapFolder = MainActivity.storagePath + "/OffLineMaps";
                    String sMapFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("SelectedAtlasFolder", "");
                    // The atlas folder defaults to OffLineMaps. The SelectedAtlasFolder preference
                    // is used only when MapFolder is not "0" and the selection is non-empty.
                    if (!PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0").equals("0") && !sMapFolder.isEmpty())
                        mapFolder = sMapFolder;
                    offlineMap.setAtlasFolder(mapFolder);
                    String sAtlasName = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
                    // Layers are set up and centred only when an atlas name is stored and
                    // openAtlas succeeds.
                    if (!sAtlasName.isEmpty() && offlineMap.openAtlas(mapFolder + "/" + sAtlasName))
                    {
                        offlineMap.initLayers();
                        offlineMap.centerOnAtlas();
                        offlineMap.refreshMap();
                    }
                    Spinner mapsSpinner = findViewById(trbw.note_2b14.R.id.OffAtlas_SelectMaps);
                    offlineMap.bindMapSpinner(mapsSpinner);
                    break;
                }
                case 3:
                {
                    viewFlipper.addView(inflater.inflate(trbw.note_2b14.R.layout.content_mapbox_2, null));
                    mapHintText = findViewById(trbw.note_2b14.R.id.mapMB2_lab);
                    dal1Text = findViewById(trbw.note_2b14.R.id.mapMB2_Dal1);
                    dalMinText = findViewById(trbw.note_2b14.R.id.mapMB2_DalMin);
                    trgD2Text = findViewById(trbw.note_2b14.R.id.mapMB2_D2);
                    mapBoxFragment = new ProxyMapBox();

                    // The proxy gets the KNP input fields now. The front-line fields follow
                    // through setSecondEditFields once that page exists.
                    mapBoxFragment.setEditFields(knpXEdit, knpNzEdit, knpYEdit, knpHemiSpinner);

                    if (sysKrd == 1)
                    {
                        // The offsets go to the proxy only for sysKrd 1.
                        mapBoxFragment.setOffsets(dX, dY);
                    }
                    mapBoxFragment.setMapParams(angleUnits, sysKrd, MainActivity.isLargeScreen, mapHintText, showTargetNumbers, showAllFp, showTargetSize, mapGrid, mapPref);
                    // fpLat or fpLng left null, which happens when FP_X was empty, is passed as
                    // 0.0.
                    mapBoxFragment.setTrgData(fpName, fpLat != null ? (double) fpLat : 0.0, fpLng != null ? (double) fpLng : 0.0, headingValue, fpDov, artSys, stdMaxRange, stdMinRange, altMaxRange, allFpNames, allFpLats, allFpLngs, allFpHeadings, allFpDovs, allFpSystems);
                    mapBoxFragment.setKnpData(knpNames, knpXs, knpYs, knpZs, knpHemis, knpLats, knpLngs);
                    mapBoxFragment.setPathCoords(flLats, flLngs);

                    mapBoxFragment.setTrgTable(fpNames, fpNotes, fpXs, fpZs, fpYs, null, null, fpRanges, fpSectors, fpLats, fpLngs, fpHemis, fpImages);
                    // The transaction is added to the back stack; onBackPressed finishes the
                    // activity directly rather than popping it.
                    getSupportFragmentManager().beginTransaction().add(trbw.note_2b14.R.id.fr_MapBox2, mapBoxFragment).addToBackStack(null).commit();
                    break;
                }
                default:
                {
                    viewFlipper.addView(inflater.inflate(trbw.note_2b14.R.layout.map_2g, null));
                    dal1Text = findViewById(trbw.note_2b14.R.id.trgG_Dal1);
                    dalMinText = findViewById(trbw.note_2b14.R.id.trgG_DalMin);
                    trgD2Text = findViewById(trbw.note_2b14.R.id.trgG_D2);
                    mapHintText = findViewById(trbw.note_2b14.R.id.mapG_trg_hint);

                    // 0 is ConnectionResult.SUCCESS. On any other status the map is never
                    // requested and googleMap stays null, so the null-checked Google drawing paths
                    // do nothing. A dialog is shown only for user-recoverable errors.
                    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (status != 0)
                    {
                        if (GooglePlayServicesUtil.isUserRecoverableError(status))
                        {
                            GooglePlayServicesUtil.getErrorDialog(status, this, 9757).show();
                        }

                    }
                    else
                    {
                        SupportMapFragment mapFragment;
                        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(trbw.note_2b14.R.id.map2_G);
                        // getMapAsync calls onMapReady later on the main thread, after onCreate
                        // has returned.
                        mapFragment.getMapAsync(this);
                    }
                }
            }
            // The front-line page becomes child 2, and the entry page is shown first.
            viewFlipper.addView(inflater.inflate(trbw.note_2b14.R.layout.frontline_list, null));
            viewFlipper.setDisplayedChild(0);
            flLayout = findViewById(trbw.note_2b14.R.id.fl_sw);

            flXEdit = findViewById(trbw.note_2b14.R.id.fl_X1);
            flNzEdit = findViewById(trbw.note_2b14.R.id.fl_NZ1);
            flYEdit = findViewById(trbw.note_2b14.R.id.fl_Y1);
            flHemiSpinner = findViewById(trbw.note_2b14.R.id.fl_hemi1);
            flHemiSpinner.setAdapter(adapter);
            flHemiSpinner.setSelection(0);
            if (sysKrd < 2)
                flHemiSpinner.setVisibility(View.GONE);
            else
                flHemiSpinner.setVisibility(View.VISIBLE);
            frontLineAdapter = new FrontLineAdapter(this, flXs, flZs, flYs, flHemis, colorScheme, 50, sysKrd);

            frontLineListView = findViewById(trbw.note_2b14.R.id.fl_list);
            frontLineListView.setAdapter(frontLineAdapter);
            frontLineAdapter.colorScheme = colorScheme;
            frontLineAdapter.notifyDataSetChanged();
            // The front-line fields exist only after this page is inflated, so they reach the
            // MapBox proxy here.
            if (mapService == 3)
                mapBoxFragment.setSecondEditFields(flXEdit, flNzEdit, flYEdit);

            dal1Text.setText("");
            dalMinText.setText("");
            trgD2Text.setText("");
            mapHintText.setText("");
            hintText.setTextSize(11);

            dal1Text.setTextColor(Color.RED);
            dalMinText.setTextColor(Color.rgb(255, 0, 255));
            trgD2Text.setTextColor(Fireposition.orangeColor);

            initButtons();

            // The inputs start empty and not in edit mode.
            clearKnpInputs();
            editingKnp = false;
            hintText.setText(getResources().getString(trbw.note_2b14.R.string.FrontLine) + "      " + getResources().getString(trbw.note_2b14.R.string.Map));
            applyColorScheme();
            editingKnp = false;
            editingFl = false;
        } catch (Exception ex)
        {
            Toast toast = Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
        // portrait is true when the width does not exceed the height. Coordinate fields take 30%
        // of the width in portrait and 20% otherwise, so a 1080 px wide screen gives 324 px.
        portrait = !(screenWidth > screenHeight);
        knpXEdit.getLayoutParams().width = (int) (screenWidth * (portrait ? 0.3 : 0.2));
        knpYEdit.getLayoutParams().width = (int) (screenWidth * (portrait ? 0.3 : 0.2));
        flXEdit.getLayoutParams().width = (int) (screenWidth * (portrait ? 0.3 : 0.2));
        flYEdit.getLayoutParams().width = (int) (screenWidth * (portrait ? 0.3 : 0.2));
        // The values shown mirror the circle radii addMapMarker draws for the same artSys: the red
        // label shows the red circle's (maxRange) and the magenta label the magenta one's (minRange).
        // artSys 0 shows stdMaxRange and stdMinRange, 1 shows altMaxRange and 0, and 2 shows
        // longMaxRange and longMinRange.
        int maxRange = stdMaxRange, minRange = stdMinRange;
        if (artSys == 1)
        {
            minRange = 0;
            maxRange = altMaxRange;
        }
        if (artSys == 2)
        {
            minRange = longMinRange;
            maxRange = longMaxRange;
        }
        dal1Text.setText("" + maxRange);
        dalMinText.setText("" + minRange);
        trgD2Text.setText("");


    }

    /**
     * Sizes the three KNP buttons and the three front-line buttons to 32% of the screen width
     * each, so a row of three uses about 96%. On a 1080 px screen each button is 345 px. It must
     * run after both pages are inflated in onCreate.
     */
    void initButtons()
    {

        {

            knpButtonRow = findViewById(trbw.note_2b14.R.id.knp_L1);
            knpClearButton = findViewById(trbw.note_2b14.R.id.knp_BtClear);
            knpCorrectButton = findViewById(trbw.note_2b14.R.id.bt_knpCorr);
            knpCalcButton = findViewById(trbw.note_2b14.R.id.knp_BtCalculate);
            {
                knpClearButton.getLayoutParams().width = (int) (screenWidth * 0.32);
                knpCorrectButton.getLayoutParams().width = (int) (screenWidth * 0.32);
                knpCalcButton.getLayoutParams().width = (int) (screenWidth * 0.32);
                knpClearButton.invalidate();
                knpCorrectButton.invalidate();
                knpCalcButton.invalidate();
                knpButtonRow.invalidate();
            }
        }
        {
            flClearButton = findViewById(trbw.note_2b14.R.id.fl_BtClear);
            flCorrectButton = findViewById(trbw.note_2b14.R.id.fl_btCorr);
            flSaveButton = findViewById(trbw.note_2b14.R.id.fl_BtSave);
            {
                flClearButton.getLayoutParams().width = (int) (screenWidth * 0.32);
                flCorrectButton.getLayoutParams().width = (int) (screenWidth * 0.32);
                flSaveButton.getLayoutParams().width = (int) (screenWidth * 0.32);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * A horizontal swipe on the main layout moves the flipper. A finger ending left of its start
     * shows the next page, ending right shows the previous one, and no horizontal movement changes
     * nothing. ViewFlipper wraps around, so a right swipe from child 0 shows child 2.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchStartX = motionEvent.getX();
                break;
            case MotionEvent.ACTION_UP:
                float currentX = motionEvent.getX();
                if (touchStartX > currentX)
                {
                    viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_next_in));
                    viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_next_out));
                    viewFlipper.showNext();
                } else if (touchStartX < currentX)
                {
                    viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_prev_in));
                    viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_prev_out));
                    viewFlipper.showPrevious();
                }

                break;
        }
        // The hint names the pages on either side of the current one. The MapBox map is made
        // visible only while child 1, the map page, is shown. This part runs on every touch event,
        // not only on release.
        if (viewFlipper.getDisplayedChild() == 0)
        {
            hintText.setText(getResources().getString(trbw.note_2b14.R.string.FrontLine) + "      " + getResources().getString(trbw.note_2b14.R.string.Map));
            if (mapService == 3)
            {
                if (mapBoxFragment != null)
                    mapBoxFragment.setMapVisible(false);
            }
        }

        if (viewFlipper.getDisplayedChild() == 1)
        {
            hintText.setText(getResources().getString(trbw.note_2b14.R.string.OCP) + "      " + getResources().getString(trbw.note_2b14.R.string.FrontLine));
            if (mapService == 3)
            {
                if (mapBoxFragment != null)
                    mapBoxFragment.setMapVisible(true);
            }
        }

        if (viewFlipper.getDisplayedChild() == 2)
        {
            hintText.setText(getResources().getString(trbw.note_2b14.R.string.Map) + "      " + getResources().getString(trbw.note_2b14.R.string.OCP));
            if (mapService == 3)
            {
                if (mapBoxFragment != null)
                    mapBoxFragment.setMapVisible(false);
            }
        }
        stateText.setText("");
        // Returning true consumes ACTION_DOWN. A touch listener that returned false there would
        // not receive the matching ACTION_UP.
        return true;
    }


    /**
     * Empties the KNP fields and the state text and resets the hemisphere spinner to its first
     * entry.
     */
    void clearKnpInputs()
    {
        knpNameEdit.setText("");
        knpXEdit.setText("");
        knpYEdit.setText("");
        knpNzEdit.setText("");
        knpHEdit.setText("");
        stateText.setText("");
        knpHemiSpinner.setSelection(0);
    }

    void clearFlInputs()
    {
        flXEdit.setText("");
        flYEdit.setText("");
        flNzEdit.setText("");
        flHemiSpinner.setSelection(0);
    }

    /**
     * Turns the coordinate text red in both input groups. updateCoordinates calls it after filling
     * the fields from a map tap, and applyColorScheme with scheme 0 or 1 resets the colours.
     */
    public void setErrorColor()
    {
        knpXEdit.setTextColor(Color.RED);
        knpYEdit.setTextColor(Color.RED);
        knpNzEdit.setTextColor(Color.RED);
        flXEdit.setTextColor(Color.RED);
        flYEdit.setTextColor(Color.RED);
        flNzEdit.setTextColor(Color.RED);
    }

    /**
     * Adds one Google marker whose icon and extras depend on markerKind: 0 is an fp point, 1 the
     * FP_1 point with range circles, sector and grid, 2 an fpTrg point, and 3 an allFp point.
     * index is read from the fp lists for kind 0 and from the allFp lists for kind 3; other kinds
     * ignore it. w is the stroke width for circles and sectors: 2 on screens no larger than 1300
     * px each way, otherwise 3.
     */
    private void addMapMarker(LatLng latLng, String title, String snp, int markerKind, int index)
    {
        BitmapDescriptor markerIcon;
        float w = 3;
        if (screenWidth <= 1300 && screenHeight <= 1300)
            w = 2;
        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng);
        marker.title(title);
        marker.snippet(snp);
        if (markerKind == 0)
        {
            if (showTargetNumbers)
            {
                Bitmap textBitmap, scaledBitmap;
                int textWidth, textHeight;

                // With showTargetNumbers, the icon is drawn from the point's note and image number
                // and scaled to 60%, so 100x50 px becomes 60x30. marker1 is used when no bitmap
                // comes back.
                MarkerIconWithText iconVri = new MarkerIconWithText(this, fpNotes.get(index), fpImages.get(index));
                textBitmap = iconVri.createBitmap();
                if (textBitmap != null)
                {
                    textWidth = (int) (textBitmap.getWidth() * 0.6);
                    textHeight = (int) (textBitmap.getHeight() * 0.6);
                    scaledBitmap = Bitmap.createScaledBitmap(textBitmap, textWidth, textHeight, true);
                    markerIcon = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                } else
                    markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker1);
                marker.icon(markerIcon);
            } else
            {

                // Image numbers 1 to 7 pick the matching drawable. Any other value, including the
                // 0 read for a missing key, gives redmarker.
                switch (fpImages.get(index))
                {
                    case 1:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker1);
                        break;
                    case 2:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker2);
                        break;
                    case 3:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker3);
                        break;
                    case 4:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker4);
                        break;
                    case 5:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker5);
                        break;
                    case 6:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker6);
                        break;
                    case 7:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.marker7);
                        break;
                    default:
                        markerIcon = BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.redmarker);
                        break;
                }
                marker.icon(markerIcon);
                marker.alpha(0.75f);
            }
        }
        // Kind 0 points with both a range and a sector get them added to the snippet as range x
        // sector, for example 300x400. The rectangle is drawn only with showTargetSize and a
        // heading from 0 to angleUnits-1.
        if (markerKind == 0 && fpRanges.get(index).trim().length() > 0 && fpSectors.get(index).trim().length() > 0)
        {
            marker.snippet(snp + "  " + fpRanges.get(index) + "x" + fpSectors.get(index));
            if (showTargetSize && headingValue < angleUnits && headingValue >= 0)
                drawFireRectangle(index);
        }
        else marker.snippet(snp);
        if (markerKind == 1)
        {
            marker.icon(BitmapDescriptorFactory.fromResource(screenWidth <= 1300 && screenHeight <= 1300 ?
                    trbw.note_2b14.R.drawable.fp_marker : trbw.note_2b14.R.drawable.fp_marker2));
            // The icon is turned to the heading in degrees, truncated: headingValue 16 with
            // angleUnits 64 gives 90.
            marker.rotation((int) ((float) headingValue / angleUnits * 360F));
            int maxRange = stdMaxRange, minRange = stdMinRange, sectorHalfAngle = 4;

            // artSys selects the radii and sector half-angle. The same table is used for kind 3 below
            // and for the labels in onCreate.
            if (artSys == 1)
            {
                sectorHalfAngle = altSector;
                maxRange = altMaxRange;
                minRange = 0;
            }
            if (artSys == 2)
            {
                sectorHalfAngle = 27;
                maxRange = longMaxRange;
                minRange = longMinRange;
            }

            // The outer circle is red at maxRange and the inner circle magenta at minRange. For
            // artSys 1 the inner radius is 0.
            CircleOptions circleOptions = null;
            circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(latLng.latitude, latLng.longitude));
            circleOptions.radius(maxRange);
            circleOptions.strokeColor(Color.argb(200, 255, 0, 0));
            circleOptions.strokeWidth(w);
            googleMap.addCircle(circleOptions);
            CircleOptions circleOptions2 = null;
            circleOptions2 = new CircleOptions();
            circleOptions2.center(new LatLng(latLng.latitude, latLng.longitude));
            circleOptions2.radius(minRange);
            circleOptions2.strokeColor(Color.argb(200, 255, 0, 255));
            circleOptions2.strokeWidth(w);
            googleMap.addCircle(circleOptions2);
            // The sector reuses maxRange and the half-angle chosen above.
            MapMainActivity.drawAngleSector(googleMap, angleUnits, maxRange, sectorHalfAngle, headingValue, latLng, w, true);

            // The grid is drawn from the fp origin strings with gridWidth 20000, so the square is
            // 40000 m across. mapGrid picks the spacing and mapPref the line colour.
            drawGrid(headingValue, 20000, fpX, fpNz, fpY, fpHemi, sysKrd, mapGrid, mapPref, googleMap);
        }
        if (markerKind == 2)
        {
            marker.icon(BitmapDescriptorFactory.fromResource(screenWidth <= 1300 && screenHeight <= 1300 ?
                    trbw.note_2b14.R.drawable.knp_marker : trbw.note_2b14.R.drawable.knp_marker2));
        }
        if (markerKind == 3)
        {

            // Extras for allFp points depend on the ShowRangeAllFP default preference. Without it,
            // the marker keeps the default icon and is not rotated.
            boolean addRange = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowRangeAllFP", false);
            if (addRange)
            {

                marker.icon(BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.fp_marker_add));

                int maxRange, minRange, sectorHalfAngle;
                maxRange = stdMaxRange;
                sectorHalfAngle = 4;
                minRange = stdMinRange;
                if (allFpSystems.get(index) == 1)
                {
                    maxRange = altMaxRange;
                    minRange = 0;
                    sectorHalfAngle = altSector;
                }
                if (allFpSystems.get(index) == 2)
                {
                    maxRange = longMaxRange;
                    minRange = longMinRange;
                    sectorHalfAngle = 27;
                }
                CircleOptions circleOptions3 = null;
                circleOptions3 = new CircleOptions();
                circleOptions3.center(new LatLng(latLng.latitude, latLng.longitude));
                circleOptions3.radius(maxRange);
                circleOptions3.strokeColor(Color.argb(160, 255, 0, 0));
                circleOptions3.strokeWidth(w);
                googleMap.addCircle(circleOptions3);
                CircleOptions circleOptions4 = null;
                circleOptions4 = new CircleOptions();
                circleOptions4.center(new LatLng(latLng.latitude, latLng.longitude));
                circleOptions4.radius(minRange);
                circleOptions4.strokeColor(Color.argb(160, 255, 0, 255));
                circleOptions4.strokeWidth(w);
                googleMap.addCircle(circleOptions4);

                // The sector is optional through ShowSectorAllFP. The marker turns by the stored
                // heading, which is 1000 when none was stored.
                boolean fanSector = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowSectorAllFP", false);
                if (fanSector)
                    MapMainActivity.drawAngleSector(googleMap, angleUnits, maxRange, sectorHalfAngle, allFpHeadings.get(index), latLng, w, false);

                marker.rotation((int) ((float) allFpHeadings.get(index) / angleUnits * 360F));
            }
        }

        googleMap.addMarker(marker);
    }

    /**
     * Adds one Google marker per stored KNP entry, reading each position back from the Lat_KNP and
     * Lng_KNP keys and titling it with its 1-based position, the same titles KNP_Save gives.
     * Markers are appended, so knpMarkers lines up with knpNames only when it starts empty, as it
     * does after loadKnpPreferences.
     */
    private void loadKnpMarkers()
    {
        for (int i = 0; i < keptKnpCount; i++)
        {
            LatLng latLng = new LatLng(prefs.getFloat(String.format("Lat_KNP%d", i), 0), prefs.getFloat(String.format("Lng_KNP%d", i), 0));
            MarkerOptions marker = new MarkerOptions();
            marker.position(latLng);
            marker.title(String.format("%d", (i + 1)));
            marker.icon(BitmapDescriptorFactory.fromResource(trbw.note_2b14.R.drawable.knp_marker));
            marker.snippet(knpNames.get(i));
            marker.alpha(0.75f);
            Marker knpMarker = googleMap.addMarker(marker);
            knpMarkers.add(knpMarker);
        }
    }

    /**
     * Converts one grid point to latitude and longitude. Types 0 and 1 go through KrdCalculator,
     * with GeoConverter added for type 1, and type 2 goes through UtmConverter.toGeo. It returns
     * 0,0 when nz is not positive, when the type is above 2, or when the UTM conversion fails.
     */
    private LatLng convertToLatLng(int type, int x, int nz, int y, int hemisphere)
    {
        KrdCalculator krdCalculator;
        UtmConverter utmPoint;
        GeoConverter gc;
        float lat = 0.0f, lng = 0.0f;

        if (nz > 0 && type < 2)
        {
            krdCalculator = new KrdCalculator(x, nz, y, (type == 1), dX, dY);
            krdCalculator.calculate();
            if (type == 0)
            {
                lat = (float) krdCalculator.lat;
                lng = (float) krdCalculator.lng;
            } else
            {
                gc = new GeoConverter(krdCalculator.lat, krdCalculator.lng);
                gc.convert();
                lat = (float) gc.lat;
                lng = (float) gc.lng;
            }
        }
        if (nz > 0 && type == 2)
        {
            utmPoint = new UtmConverter(x, y, nz, hemisphere);
            if (utmPoint.toGeo())
            {
                lat = (float) utmPoint.lat;
                lng = (float) utmPoint.lng;
            }
        }

        return new LatLng(lat, lng);
    }
}
