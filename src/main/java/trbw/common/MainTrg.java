/*
 * Keeps a list of named points, together with an FP, KNP entries, other FPs and a drawn line, all
 * read from one private SharedPreferences file. It shows them on three flipper pages: a scheme
 * drawn by DrawPlacePoints, the editable point list, and a map page. The map page is a Google map,
 * an osmdroid atlas through TrackOverlay, or a ProxyMapBox fragment, chosen by the MapService
 * preference. Each point lives in twelve parallel lists that share one index; adding, correcting,
 * deleting or clearing changes all of them, then savePoints writes them back and the scheme, list
 * header and active map are refreshed. Typed X/zone/Y become latitude and longitude through
 * KrdCalculator, GeoConverter or the native gate, while map taps go the other way through
 * GaussKrugerPoint or UtmConverter into the input fields.
 */
package trbw.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import geometry.ArcSolver;
import tools.GaussKrugerPoint;
import tools.GeoConverter;
import tools.KrdCalculator;
import tools.MarkerIconWithText;
import tools.FieldAutoAdvance;
import tools.MarkerImageAdapter;
import tools.MgrsPanel;
import tools.SightPanel;
import tools.UtmConverter;
import tools.WgsPanel;

import offline.TrackOverlay;

import proxy.mapbox.ProxyMapBox;

import ndk_gate.NDK_Gate;

import caltaro.anote.Fireposition;
import caltaro.anote.MainActivity;

import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;

import trbw.note_2b14.R;

/**
 * Besides being the activity, it is its own touch listener for swiping between flipper pages, the
 * Google map's click, long-click and ready callback, and the item listener of the KNP measure
 * spinner, so all of these events land in methods of this class.
 */
public class MainTrg extends FragmentActivity implements View.OnTouchListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, AdapterView.OnItemSelectedListener, OnMapReadyCallback, OnMapsSdkInitializedCallback
{
    /**
     * Assigned in onCreate and read by the sight button in showMeasureDialog, the WGS panel and
     * the context menu's string lookups, so it always refers to the most recently created activity
     * of this type.
     */
    static MainTrg instance;
    /**
     * X input; onCreate chains it to zoneEdit with setNextField, and map taps, the MGRS and WGS
     * panels and the measure dialog all write into it.
     */
    public EditXY xEdit;
    /**
     * Items come from R.array.HemiS; the position is stored per point as Hemi%d, and onCreate
     * hides the spinner unless coordSystem is 2.
     */
    public Spinner hemiSpinner;
    TextView stateText;
    /**
     * All three buttons are sized in onCreate to three quarters of MainActivity.buttonSize.
     */
    ImageView saveButton, cleanButton, sortButton;
    /**
     * codeEdit holds the key of a point: it must be non-empty, must not match an existing code
     * when adding, and is how onClickWrite finds the entry to overwrite when correcting; fEdit and
     * gEdit hold the two side lengths drawFireRectangle reads.
     */
    EditText nameEdit, heightEdit, codeEdit, fEdit,gEdit, distanceEdit;
    public EditText zoneEdit;
    public EditXY yEdit;
    /**
     * Built over the same list objects this activity edits, so changes to the lists appear in the
     * list page once notifyDataSetChanged is called.
     */
    FocusPointAdapter pointAdapter;
    LinearLayout topLayout,bottomLayout;
    public TextView coordText,hintView;
    /**
     * Child 0 is the scheme, 1 the point list and 2 the map page added later in onCreate; onTouch
     * and showOnMap pick pages by these indices.
     */
    ViewFlipper flipper;
    SharedPreferences prefs;
    /**
     * Looked up in whichever map layout onCreate inflates, so they belong to the Google, offline
     * or Mapbox page depending on mapService.
     */
    TextView dal1View, dalMinView,distanceText;
    Button mgrsButton;
    //List Points
    public ArrayList<String> pointNames=null,pointCodes=null, pointXs = null, pointYs= null,pointZones=null,pointHeights=null,
    pointWidths =null,pointDepths=null;
    /**
     * A value of 0 in either list means the point has no map position: redrawMap and the Show menu
     * item skip it.
     */
    public ArrayList<Float> pointLats=null,pointLngs=null;
    /**
     * pointImages holds image spinner positions, which addPointMarker maps to marker drawables.
     */
    public ArrayList<Integer> pointHemis = null, pointImages=null;
    //List FP
    public ArrayList<String> fpNames=null;
    /**
     * Index-aligned with fpNames; updateDrawView copies them into the scheme's reference points.
     */
    ArrayList<String> fpXList=null, fpYList=null;
    public ArrayList<Float> fpLats=null,fpLngs=null;
    ArrayList<Integer> fpSectors=null;
    //other FP
    ListView pointListView;
    //Draw line
    public ArrayList<Float>lineLats=null,lineLngs=null;
    /**
     * Passed to the scheme through updateDrawView.
     */
    ArrayList<String> lineXs=null, lineYs=null;
    //Draw Land
    ArrayList<String> drawXs=null,drawYs=null,drawLabels=null;
    // knp
    ArrayList<String>knpXs=null,knpZones=null,knpHeights=null,knpYs=null,knpNames=null;
    ArrayList<Float>knpLats=null,knpLngs=null;
    /**
     * Holds the markers added by buildKnpMarkers on the Google map.
     */
    ArrayList<Marker>knpMarkers=null;
    ArrayList<Integer>knpHemis=null;
    /**
     * Copy of markerIconIds handed to MarkerImageAdapter when numbered markers are off.
     */
    ArrayList<Integer> imageIds;

    /**
     * Set by redrawMap to the index of the first entry that has a map position, or -1 when none
     * does; onMapReady only checks it against -1 before centring the camera.
     */
    public int selectedIndex;
    /**
     * Position of that first visible entry, used as the initial camera target.
     */
    float startLat,startLng;
    /**
     * Read from ArtSys; 1 selects altMaxRange with no inner circle, 2 selects longMinRange and
     * longMaxRange, and any other value uses stdMaxRange and stdMinRange.
     */
    public int artSystem;
    Spinner imageSpinner;
    /**
     * Names from R.array.ArtSys, indexed by artSystem and by fpSysList entries to prefix FP marker
     * titles.
     */
    String [] artSystemNames;
    public int screenWidth,screenHeight;
    /**
     * fpOn is the FP direction in angle divisions, set to -1 when FP data exists but FP_ON is
     * empty; coordSystem 0, 1 and 2 selects the WGS84, SK42_short and UTM handling throughout.
     */
    public int fpOn,coordSystem;
    /**
     * pointCount is the stored Points count; visiblePoints counts the entries redrawMap can place
     * on the map.
     */
    int pointCount,visiblePoints;
    /**
     * The Keep_KNP count as stored; buildKnpMarkers loops up to it.
     */
    int knpListCount;
    /**
     * Spinner position of the chosen KNP; position 0 is the placeholder, so every lookup uses
     * selectedKnp-1.
     */
    int selectedKnp;
    /**
     * Only the values 0 and 1 change colours in applyColorScheme; the scheme and adapter also
     * receive it.
     */
    int colorScheme;
    /**
     * loadPreferences reads at most this many points. onClickWrite compares it with
     * pointListView.getCount(), which also counts the header row, so with 199 points the next add
     * returns early.
     */
    static int maxPoints=200;
    int maxKnp=100;
    /**
     * bduMode 1 gives 60 angle divisions, any other value 64.
     */
    int bduMode,mapSystem;
    Spinner measureSpinner;
    /**
     * Request code of the services error dialog shown in onCreate when the status is non-zero.
     */
    final int requestCode=9757;
    /**
     * mapPref picks the Google map type and grid colours; mapGrid 1 or 2 gives the grid step in
     * kilometres, and any other value draws no grid.
     */
    public int mapPref,mapGrid;
    /**
     * Created anew each time showMeasureDialog builds its dialog.
     */
    EditText directionEdit1,directionEdit2,umEdit1,umEdit2;
    DrawPlacePoints drawView;
    /**
     * Number of units in a full circle, 60 or 64; a direction d in these units is d /
     * angleDivisions * 360 degrees, so with 64 divisions a direction of 16 is 90 degrees.
     */
    public int angleDivisions;
    /**
     * X of the last ACTION_DOWN on topLayout, compared with the ACTION_UP X in onTouch to detect
     * the swipe direction.
     */
    float touchStartX;

    /**
     * Range values used for the artillery systems: the circle radii, sector and range labels on the
     * scheme, the maps and the Mapbox setup.
     */
    public final int stdMaxRange = 3922, stdMinRange = 3107, altSector = 60, altMaxRange = 4273,
            longMinRange = 6000, longMaxRange = 8200;

    /**
     * xToList and yToList hold X and Y passed in the intent; fpHeight holds FP_H.
     */
    String xToList,yToList,fpHeight;
    public String fpX,fpY,fpZone,fpName;
    /**
     * Parsed from FP_DOV when it is non-blank and handed to the scheme and Mapbox.
     */
    public int declination = 0;
    /**
     * Hemisphere of the FP from FP_Hemi, passed to drawGrid.
     */
    public int fpHemi;
    public int mapOffsetX = 0, mapOffsetY = 0;
    /**
     * Remain null when no FP data is stored; the Mapbox setup in onCreate substitutes 0 for null.
     */
    Float fpLatValue,fpLngValue;
    /**
     * The one marker for the last tapped position; updateCoordinateDisplay removes it before
     * adding a new one.
     */
    Marker currPlaceMarker;
    LatLng lastLatLng;

    //Other FP
    public ArrayList<String> fpOtherNames;
    /**
     * FPs stored under the Keep_FP count, excluding the entry whose X and Y equal the current FP;
     * they are only filled when showAllFp is set.
     */
    public ArrayList<Float> fpOtherLats,fpOtherLngs;
    /**
     * Index-aligned with fpOtherNames; fpSectorsList holds 1000 and fpDovList holds -1 where the
     * stored string was empty.
     */
    public ArrayList<Integer> fpSectorsList,fpDovList,fpSysList;
    /**
     * Read from ShowTrgSize, bShowAllFP and ShowTrgNum: rectangle drawing, other FPs on the map,
     * and numbered marker icons.
     */
    public boolean showSize,showAllFp,showNumbers;
    /**
     * editingPoint is true while the inputs hold a point loaded by Correct, so onClickWrite
     * overwrites instead of appending; portrait is set in onCreate from the screen size.
     */
    boolean editingPoint,portrait;
    /**
     * Drawables shown in the image spinner; the spinner position is stored as Img%d. In
     * addPointMarker, positions 1 to 7 map to marker1 to marker7, and position 0 falls to the
     * switch default, R.drawable.redmarker.
     */
    public static Integer[] markerIconIds = {
            R.drawable.redmarker2,
            R.drawable.marker1,
            R.drawable.marker2,
            R.drawable.marker3,
            R.drawable.marker4,
            R.drawable.marker5,
            R.drawable.marker6,
            R.drawable.marker7 };
    /**
     * Semi-transparent colours the image spinner shows in place of icons when ShowTrgNum is on.
     */
    public static int[] sectorColors = new int[] {
            Color.argb(140, 255, 0, 0),
            Color.argb(150, 255, 96, 32),
            Color.argb(150, 255, 144, 0),
            Color.argb(140, 205, 7, 159),
            Color.argb(150, 112, 58, 183),
            Color.argb(140, 0, 0, 255),
            Color.argb(140, 3, 107, 189) };

    /**
     * Null until onMapReady runs, and only set when the Google map page is used; redrawMap returns
     * early while it is null.
     */
    private GoogleMap map;
    /**
     * 3 selects Mapbox, 4 the offline atlas, and any other value the Google map; only 0 triggers
     * redrawMap after point edits.
     */
    int mapService;
    TrackOverlay offlineMap;
    ProxyMapBox mapboxFragment;
    /**
     * Index into the point lists of the row a context menu was opened on, or -1; it is the list
     * position minus one, because the header row occupies position 0.
     */
    int contextIndex = -1;

    /**
     * Adds one marker per stored KNP to the Google map, titled with its 1-based number and using
     * the KNP name as snippet; latitude and longitude are read again from prefs rather than from
     * knpLats. Each marker is kept in knpMarkers.
     */
    private void buildKnpMarkers() {

        for(int i=0;i<knpListCount;i++)
        {
            LatLng b;
            double latKnp = prefs.getFloat(String.format("Lat_KNP%d", i), 0);
            double lngKnp = prefs.getFloat(String.format("Lng_KNP%d", i), 0);
            b = new LatLng(latKnp, lngKnp);
            MarkerOptions marker = new MarkerOptions();
            Marker knpMarker;
            marker.position(b);
            marker.title(String.format("%d", i+1));
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            marker.snippet(knpNames.get(i));
            marker.alpha(0.75f);
            knpMarker = map.addMarker(marker);
            knpMarkers.add(knpMarker);

        }
    }

    /**
     * Lets the adapter reorder, then savePoints writes the lists in their current order, so the
     * stored index keys follow the sort.
     */
    private void sortPoints() {
        if (pointAdapter != null) {
            pointAdapter.sortPoints();
            savePoints();
        }
    }

    /**
     * Converts typed coordinates to latitude and longitude. Systems 0 and 1 go through
     * KrdCalculator, and system 1 also passes its result through GeoConverter. System 2 uses
     * UtmConverter and keeps (0, 0) if toGeo fails. A zone of 0 or less always gives (0, 0), which
     * the map code treats as having no position.
     */
    private LatLng toLatLng(int system, int x, int zone, int y, int hemi) {
        float la, ln;
        if (zone > 0 && system < 2) {
            KrdCalculator krd = new KrdCalculator(x, zone, y, system == 1, mapOffsetX, mapOffsetY);
            krd.calculate();
            if (system == 0) {
                la = (float) krd.lat;
                ln = (float) krd.lng;
            } else {
                GeoConverter geo = new GeoConverter(krd.lat, krd.lng);
                geo.convert();
                la = (float) geo.lat;
                ln = (float) geo.lng;
            }
        } else {
            la = 0;
            ln = 0;
        }
        if (zone > 0 && system == 2) {
            UtmConverter utm = new UtmConverter(x, y, zone, hemi);
            if (utm.toGeo()) {
                la = (float) utm.lat;
                ln = (float) utm.lng;
            }
        }
        return new LatLng(la, ln);
    }

    /**
     * Writes X, zone, Y and height only; name, code, width, depth and the spinners keep what they
     * hold.
     */
    void fillInputs(int nF, String x, String zone, String y, String h)
    {

        xEdit.setText(x);
        zoneEdit.setText(zone);
        yEdit.setText(y);
        heightEdit.setText(h);
    }
    /**
     * Creates the FP, point and line lists that loadPreferences appends to, so it must run first;
     * the KNP lists and the other-FP lists are created in initKnpSpinner and loadPreferences
     * instead.
     */
    void initLists()
    {
        //FP
        fpNames=new ArrayList<>();
        fpXList = new ArrayList<>();
        fpYList = new ArrayList<>();
        fpLngs = new ArrayList<>();
        fpLats = new ArrayList<>();
        fpNames.clear();
        fpXList.clear();
        fpYList.clear();
        fpLngs.clear();
        fpLats.clear();

        //Points
        pointNames = new ArrayList<>();
        pointXs =new ArrayList<>();
        pointZones=new ArrayList<>();
        pointYs = new ArrayList<>();
        pointHeights = new ArrayList<>();
        pointWidths = new ArrayList<>();
        pointDepths = new ArrayList<>();
        pointCodes = new ArrayList<>();
        pointLngs =new ArrayList<>();
        pointLats = new ArrayList<>();
        pointNames.clear();
        pointXs.clear();
        pointZones.clear();
        pointYs.clear();
        pointHeights.clear();
        pointWidths.clear();
        pointDepths.clear();
        pointCodes.clear();
        pointLngs.clear();
        pointLats.clear();

        pointHemis = new ArrayList<>();
        pointHemis.clear();
        fpSectors = new ArrayList<>();
        fpSectors.clear();
        pointImages = new ArrayList<>();
        pointImages.clear();

        //lines
        lineLats = new ArrayList<>();
        lineLngs = new ArrayList<>();
        lineXs = new ArrayList<>();
        lineYs=new ArrayList<>();
        lineLats.clear();
        lineLngs.clear();
        lineXs.clear();
        lineYs.clear();

    }
    /**
     * Reads display settings, the FP, the stored points, the other FPs, the map offsets and the
     * line path from the private preference file, appending to lists that initLists created. It
     * also assigns prefs, which later methods reuse.
     */
    void loadPreferences() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        bduMode = prefs.getInt(getResources().getString(R.string.PrefBDU), 0);
        // Same rule as drawView.divisions in updateDrawView: 60 for bduMode 1, otherwise 64.
        angleDivisions = (bduMode == 1 ? 60 : 64);
        showNumbers = prefs.getBoolean("ShowTrgNum", false);

        mapService = prefs.getInt("MapService", 0);
        mapGrid = prefs.getInt("MapGrid", 0);
        coordSystem = prefs.getInt("SysKrd", 1);
        mapPref = prefs.getInt(getResources().getString(R.string.MapPref), 0);
        colorScheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);


        // Reset to empty first, so without stored FP data drawGrid and the other-FP filter compare
        // against empty strings.
        fpHeight = "";
        fpY = "";
        fpZone = "";
        fpX = "";
        //Читаем все новое в локальные список
        if (prefs.getString("FP_X", "").length() > 0) {
            fpX = prefs.getString("FP_X", "");
            fpZone = prefs.getString("FP_NZ", "");
            fpY = prefs.getString("FP_Y", "");
            fpHeight = prefs.getString("FP_H", "");
            fpXList.add(prefs.getString("FP_X", ""));
            fpYList.add(prefs.getString("FP_Y", ""));
            fpNames.add(this.getResources().getString(R.string.FP_1));
            fpLatValue = prefs.getFloat("Lat_FP", 0);
            fpLats.add(fpLatValue);
            fpLngValue = prefs.getFloat("Lng_FP", 0);
            fpLngs.add(fpLngValue);
            fpOn = -1;
            if (prefs.getString("FP_ON", "").length() > 0)
                fpOn = Integer.parseInt(prefs.getString("FP_ON", ""));
            fpHemi = prefs.getInt("FP_Hemi", 0);

            fpName = prefs.getString("FP_NAME", "");
            artSystem = prefs.getInt("ArtSys", 0);
        }

        //Read points
        pointCount = prefs.getInt(getResources().getString(R.string.Points), 0);
        // Reads up to maxPoints entries; with a stored count of 250, only indices 0 to 199 are
        // loaded.
        for (int i = 0; i < pointCount; i++) {
            if (i >= maxPoints)
                break;
            pointNames.add(prefs.getString(String.format("Name%d", i), ""));
            pointCodes.add(prefs.getString(String.format("N%d", i), ""));
            pointXs.add(prefs.getString(String.format("X%d", i), ""));
            pointZones.add(prefs.getString(String.format("Z%d", i), ""));
            pointYs.add(prefs.getString(String.format("Y%d", i), ""));
            pointHeights.add(prefs.getString(String.format("H%d", i), ""));
            pointWidths.add(prefs.getString(String.format("F%d", i), ""));
            pointDepths.add(prefs.getString(String.format("G%d", i), ""));
            pointLats.add(prefs.getFloat(String.format("Lat%d", i), 0));
            pointLngs.add(prefs.getFloat(String.format("Lng%d", i), 0));
            pointHemis.add(prefs.getInt(String.format("Hemi%d", i), 0));
            pointImages.add(prefs.getInt(String.format("Img%d", i), 0));

        }
        // An empty or blank FP_DOV leaves declination at its previous value, 0 on first load.
        String dov_ = prefs.getString("FP_DOV", "");
        if (dov_.trim().length() > 0)
            declination = Integer.parseInt(dov_);

        showSize = prefs.getBoolean("ShowTrgSize", false);
        showAllFp = prefs.getBoolean("bShowAllFP", false);

        fpOtherNames = new ArrayList<>();
        fpOtherLats = new ArrayList<>();
        fpOtherLngs = new ArrayList<>();
        fpSectorsList = new ArrayList<>();
        fpDovList = new ArrayList<>();
        fpSysList = new ArrayList<>();

        fpOtherNames.clear();
        fpOtherLats.clear();
        fpOtherLngs.clear();
        fpSysList.clear();
        if (showAllFp) {
            int countFP = prefs.getInt("Keep_FP", 0);
            for (int k = 0; k < countFP; k++) {
                // Skips the stored FP whose X and Y both equal the current FP, so the current FP
                // is not drawn twice.
                if ((fpX.equals(prefs.getString(String.format("FP_X%d", k), ""))) && (fpY.equals(prefs.getString(String.format("FP_Y%d", k), ""))))
                    continue;
                fpOtherNames.add(prefs.getString(String.format("FP_Name%d", k), ""));
                fpOtherLats.add(prefs.getFloat(String.format("FP_Lat%d", k), 0));
                fpOtherLngs.add(prefs.getFloat(String.format("FP_Lng%d", k), 0));
                String fpOn_ = prefs.getString(String.format("FP_ON%d", k), "");
                // A missing direction becomes 1000 and a missing declination -1; the lists still
                // receive an entry, so all other-FP lists keep the same length.
                if (!fpOn_.isEmpty())
                    fpSectorsList.add(Integer.parseInt(fpOn_));
                else
                    fpSectorsList.add(1000);
                fpSysList.add(prefs.getInt(String.format("FP_Sys%d", k), 0));
                String fpDov_ = prefs.getString(String.format("FP_Dov%d", k), "");
                if (!fpDov_.isEmpty())
                    fpDovList.add(Integer.parseInt(fpDov_));
                else
                    fpDovList.add(-1);
            }
        }

        // Offsets dX/dY are read on every load and passed on to KrdCalculator, GaussKrugerPoint and
        // Mapbox.
        mapOffsetX = prefs.getInt("dX", 0);
        mapOffsetY = prefs.getInt("dY", 0);
        // FrLine gives the number of path points; the count is re-read from prefs on each
        // iteration.
        for (int j = 0; j < prefs.getInt("FrLine", 0); j++) {
            lineLats.add(prefs.getFloat(String.format("FL_Lat%d", j), 0));
            lineLngs.add(prefs.getFloat(String.format("FL_Lng%d", j), 0));
            lineXs.add(prefs.getString(String.format("FL_X%d", j), ""));
            lineYs.add(prefs.getString(String.format("FL_Y%d", j), ""));
        }
    }
    /**
     * Builds the measurement dialog for the KNP at selectedKnp-1, with direction, elevation and
     * distance rows. Typing moves focus along direction1, direction2, um1, um2 and distance. The
     * parameter is not read.
     */
    void showMeasureDialog(int GroundPoint){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.meas_from)+": "+knpNames.get(selectedKnp-1));
        LinearLayout knpCalcLayout = new LinearLayout(this);
        knpCalcLayout.setOrientation(LinearLayout.VERTICAL);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        LinearLayout directionRow = new LinearLayout(this);
        directionRow.setOrientation(LinearLayout.HORIZONTAL);
        //Line1
        TextView alfaText = new TextView(this);
        alfaText.setText(getResources().getString(R.string.direction));
        // Label columns take 40% of the width in portrait and 20% in landscape; the same rule is
        // repeated for the other two labels.
        if (screenWidth<screenHeight)
            alfaText.setWidth((int)(screenWidth*0.4));
        else
            alfaText.setWidth((int)(screenWidth*0.2));
        alfaText.setGravity(Gravity.CENTER);
        TextView minusText = new TextView(this);
        minusText.setText(" - ");
        directionEdit1 = new EditText(this);
        directionEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each half of the direction accepts two digits; applyCalcInput joins them as
        // first*100+second.
        directionEdit1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        directionEdit1.setBackgroundColor(Color.rgb(245, 255, 255));
        directionEdit1.setWidth((int) (screenWidth*0.15));
        directionEdit1.setGravity(Gravity.CENTER);
        directionEdit2 = new EditText(this);
        directionEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);
        directionEdit2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        directionEdit2.setBackgroundColor(Color.rgb(245, 255, 255));
        directionEdit2.setWidth((int) (screenWidth*0.15));
        directionEdit2.setGravity(Gravity.CENTER);
        directionRow.addView(alfaText);
        directionRow.addView(directionEdit1);
        directionRow.addView(minusText);
        directionRow.addView(directionEdit2);

        //Line2
        LinearLayout elevationRow = new LinearLayout(this);
        elevationRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView minusText1 = new TextView(this);
        minusText1.setText(" - ");
        TextView labelText2 = new TextView(this);
        (labelText2).setText(getResources().getString(R.string.lab_UM));
        if (screenWidth<screenHeight)
            labelText2.setWidth((int)(screenWidth*0.4));
        else
            labelText2.setWidth((int)(screenWidth*0.2));
        labelText2.setGravity(Gravity.CENTER);
        umEdit1 = new EditText(this);
        // Only the first elevation field is signed; applyCalcInput applies its sign to the second
        // field too.
        umEdit1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        umEdit1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        umEdit1.setBackgroundColor(Color.rgb(245, 255, 255));
        umEdit1.setWidth((int) (screenWidth*0.15));
        umEdit1.setGravity(Gravity.CENTER);
        umEdit2 = new EditText(this);
        umEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);
        umEdit2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        umEdit2.setBackgroundColor(Color.rgb(245, 255, 255));
        umEdit2.setWidth((int) (screenWidth*0.15));
        umEdit2.setGravity(Gravity.CENTER);
        elevationRow.addView(labelText2);
        elevationRow.addView(umEdit1);
        elevationRow.addView(minusText1);
        elevationRow.addView(umEdit2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 3, 0, 0);
        elevationRow.setLayoutParams(lp);
        //line3
        LinearLayout distanceRow = new LinearLayout(this);
        distanceRow.setOrientation(LinearLayout.HORIZONTAL);
        distanceRow.setLayoutParams(lp);
        TextView distanceText = new TextView(this);
        distanceText.setText(getResources().getString(R.string.distanse));
        if (screenWidth<screenHeight)
            distanceText.setWidth((int)(screenWidth*0.4));
        else
            distanceText.setWidth((int)(screenWidth*0.2));
        distanceText.setGravity(Gravity.CENTER);
        distanceEdit = new EditText(this);
        distanceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Distance is limited to five digits, at most 99999.
        distanceEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        distanceEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        distanceEdit.setWidth((int) (screenWidth*0.25));
        distanceEdit.setGravity(Gravity.CENTER);
        distanceRow.addView(distanceText);
        distanceRow.addView(distanceEdit);
        ImageView sightImageBtn=new ImageView(this);
        Bitmap bimage ;
        distanceRow.addView(sightImageBtn);
        Resources res = getResources();
        Drawable buttonsImage = res.getDrawable(R.drawable.dark_button);
        sightImageBtn.setBackground(buttonsImage);
        bimage=BitmapFactory.decodeResource(getResources(), R.mipmap.sight);
        bimage = Bitmap.createScaledBitmap(bimage,70,70, true);
        sightImageBtn.setImageBitmap(bimage);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp5.setMargins(50, 10, 0, 0);
        sightImageBtn.setLayoutParams(lp5);
        sightImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sight panel gets distanceEdit and angleDivisions, plus the screen size in
                // pixels from MainActivity.
                SightPanel sightDial = new SightPanel(MainTrg.instance, MainActivity.screenWidthPx, MainActivity.screenHeightPx, distanceEdit,angleDivisions);
                sightDial.show();
            }
        });
        knpCalcLayout.addView(directionRow);
        knpCalcLayout.addView(elevationRow);
        knpCalcLayout.addView(distanceRow);
        knpCalcLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        alertDialog.setView(knpCalcLayout);

        FieldAutoAdvance watcher1 = new FieldAutoAdvance(directionEdit1,directionEdit2);
        directionEdit1.addTextChangedListener(watcher1);
        FieldAutoAdvance watcher2 = new FieldAutoAdvance(directionEdit2,umEdit1);
        directionEdit2.addTextChangedListener(watcher2);
        FieldAutoAdvance watcher3 = new FieldAutoAdvance(umEdit1,umEdit2);
        umEdit1.addTextChangedListener(watcher3);
        FieldAutoAdvance watcher4 = new FieldAutoAdvance(umEdit2,distanceEdit);
        umEdit2.addTextChangedListener(watcher4);

        // Runs after setLayoutParams at the root, so it narrows the MATCH_PARENT width to 90% of
        // the screen.
        knpCalcLayout.getLayoutParams().width=(int)(screenWidth*0.90) ;
        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // The empty listener only makes the builder create a positive button; its real handler is
        // attached after show().
        alertDialog.setPositiveButton(getResources().getString(R.string.Calculate),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

// Showing Alert Message
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        // getButton only returns the button once the dialog is shown. Replacing its click listener
        // keeps the dialog open when applyCalcInput returns false, because the dialog's default
        // dismissal is bypassed.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (applyCalcInput(distanceEdit,directionEdit1,directionEdit2,umEdit1,umEdit2)){
                    dialog.dismiss();
                }
            }
        });

    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (pointCodes!=null)
        if (pointCodes.size()>info.position-1) {
            contextIndex = info.position-1;
        }
        // Only the point list's rows (not its header) get menu items. Ids 0..3 are handled in
        // onContextItemSelected.
        if (v.getId()== R.id.trg_list && contextIndex >= 0){
            menu.setHeaderTitle(Html.fromHtml(String.format( "<font color='#0000ff'>%s %s</font>",pointCodes.get(contextIndex),pointNames.get(contextIndex))));
            menu.add(0, 0, 0, MainTrg.instance.getResources().getString(R.string.Delete));
            menu.add(0, 1, 0, MainTrg.instance.getResources().getString(R.string.Correct));
            menu.add(0, 2, 0, MainTrg.instance.getResources().getString(R.string.Show));
            menu.add(0, 3, 0, MainTrg.instance.getResources().getString(R.string.Cancel));
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        if (menuItemIndex == 0) {
            int num = contextIndex;
            // The Mapbox target is removed by its code before the lists change, because the code
            // is looked up at index num.
            if (mapService == 3) {
                if (mapboxFragment != null)
                    mapboxFragment.removeTargetByNumber(pointCodes.get(num));
            }

            pointNames.remove(num);
            pointCodes.remove(num);
            pointXs.remove(num);
            pointZones.remove(num);
            pointYs.remove(num);
            pointHeights.remove(num);
            pointWidths.remove(num);
            pointDepths.remove(num);
            pointLats.remove(num);
            pointLngs.remove(num);
            pointHemis.remove(num);
            pointImages.remove(num);

            // The adapter is notified and its checks are reset before saving, then the scheme,
            // header and map are refreshed from the shortened lists.
            pointAdapter.notifyDataSetChanged();
            pointAdapter.resetChecks();
            savePoints();
            updateDrawView();
            updateListHeader();
            if (mapService == 0)
                redrawMap();
            else if (mapService == 4) {
                if (offlineMap != null) {
                    offlineMap.redrawPoints();
                }
            }

            stateText.setText("");
            editingPoint = false;
        }
        if (menuItemIndex == 1) {
            int num = contextIndex;
            // Fills every input from the point; with editingPoint set, the next Write overwrites
            // the entry whose code matches codeEdit.
            nameEdit.setText(pointNames.get(num));
            codeEdit.setText(pointCodes.get(num));
            xEdit.setText(pointXs.get(num));
            yEdit.setText(pointYs.get(num));
            zoneEdit.setText(pointZones.get(num));
            heightEdit.setText(pointHeights.get(num));
            fEdit.setText(pointWidths.get(num));
            gEdit.setText(pointDepths.get(num));
            hemiSpinner.setSelection(pointHemis.get(num));
            imageSpinner.setSelection(pointImages.get(num));
            editingPoint = true;
        }
        if (menuItemIndex == 2) {
            int num = contextIndex;
            // The point is only shown when the index is valid and both latitude and longitude are
            // non-zero.
            if (num >= 0 && pointLats != null && num < pointLats.size())
                if (pointLats.get(num) != 0 && pointLngs.get(num) != 0) {
                    LatLng t;
                        t = new LatLng(pointLats.get(num), pointLngs.get(num));
                    showOnMap(t);
                }
        }
        if (menuItemIndex == 2)
            contextIndex = -1;
        return true;
    }
    /**
     * Deletes every point the adapter marks as checked, then clears the inputs and leaves
     * correction mode.
     */
    public void BtDelClicked(View v) {
        int i;
        int listSize = pointAdapter.getCount();
        if (listSize<1){
            return;
        }
        try {
            // Unchecks the visible row checkboxes, which start at child 1 after the header.
            // getChildAt returns null for rows that are not laid out, and the resulting exception
            // ends the loop and is ignored.
            for ( i = 0; i < pointAdapter.getCount(); i++) {
                CheckBox checkBox = pointListView.getChildAt(i+1).findViewById(R.id.PointL_checkBox);
                checkBox.setChecked(false);
            }
        } catch (Exception e) {
        }
        boolean somewereDeleted=false;
        // Walks from the last index down so each remove leaves the indices still to be visited
        // unchanged; with points 1 and 3 checked out of 5, index 3 goes first, then 1.
        for ( i = listSize - 1; i >= 0; i--) {
            // A checked state of 1 marks a selected row; any other value is skipped.
            if (pointAdapter.checkedStates.get(i)!=1)
                continue;
            if (mapService==3) {
                if (mapboxFragment!=null)
                    mapboxFragment.removeTargetByNumber(pointCodes.get(i));
            }
            pointNames.remove(i);
            pointCodes.remove(i);
            pointXs.remove(i);
            pointZones.remove(i);
            pointYs.remove(i);
            pointHeights.remove(i);
            pointWidths.remove(i);
            pointDepths.remove(i);
            pointLats.remove(i);
            pointLngs.remove(i);
            pointHemis.remove(i);
            pointImages.remove(i);
            somewereDeleted = true;
        }
        // Saving and redrawing only happen if at least one point was removed.
        if (somewereDeleted) {
            pointAdapter.notifyDataSetChanged();
            pointAdapter.resetChecks();
            savePoints();
            updateDrawView();
            updateListHeader();
            if (mapService==0)
                redrawMap();
            else if (mapService == 4) {
                if (offlineMap != null) {
                    offlineMap.redrawPoints();
                }
            }
        }
        clearInputs();
        applyColorScheme();
        stateText.setText("");
        editingPoint = false;
    }

    /**
     * Hands the current lists to the scheme by reference, rebuilds its reference points and
     * requests a redraw; the scheme reads these objects when it draws.
     */
    private void updateDrawView(){
        drawView.colorScheme = colorScheme;
        drawView.fpDirection = fpOn;
        drawView.activity = this;
        drawView.pointXs = pointXs;
        drawView.pointYs = pointYs;
        drawView.pointCodes = pointCodes;
        drawView.maxRange = stdMaxRange;
        drawView.minRange = stdMinRange;
        drawView.declination = declination;

        //draw цели на плане координат
        drawXs = new ArrayList<>();
        drawYs = new ArrayList<>();
        drawLabels = new ArrayList<>();

        drawXs.clear();
        drawYs.clear();
        drawLabels.clear();
        // Reference points: FP entries first, then KNP entries. drawXs receives the X strings,
        // drawYs the Y strings, and drawLabels the names.
        for (int j = 0; j < fpNames.size(); j++) {

            drawLabels.add(fpNames.get(j));
            drawXs.add(fpXList.get(j));
            drawYs.add(fpYList.get(j));
        }
        for (int j = 0; j < knpNames.size(); j++) {
            drawLabels.add(knpNames.get(j));
            drawXs.add(knpXs.get(j));
            drawYs.add(knpYs.get(j));
        }

        drawView.refXs = drawXs;
        drawView.refYs = drawYs;
        drawView.refNames = drawLabels;
        drawView.lineXs=lineXs;
        drawView.lineYs=lineYs;
        // Uses the same 60/64 rule as angleDivisions, recomputed from bduMode.
        drawView.divisions=bduMode==1?60:64;
        try{
            drawView.invalidate();
        }
        catch (Exception e){
            // A failure during invalidate is shown as a short toast instead of propagating.
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so the back stack entry added for the Mapbox fragment is not popped
        // first.
        finish();
    }

    /**
     * Asks for confirmation; confirming empties the inputs, all point lists and the FP lists, then
     * saves a point count of 0 and refreshes the scheme, header and map.
     */
    private void showClearDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.AreYouSure));
        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.lab_trg2)+" - "+getResources().getString(R.string.DataWillBeRemoved));

        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.my_error);

        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.setPositiveButton(getResources().getString(R.string.Clear),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // clearLists leaves the KNP, other-FP and line lists untouched.
                        clearInputs();
                        clearLists();
                        pointAdapter.notifyDataSetChanged();
                        editingPoint=false;
                        savePoints();
                        updateDrawView();
                        updateListHeader();
                        if (mapService==0)
                            redrawMap();
                        else if (mapService == 4) {
                            if (offlineMap != null) {
                                offlineMap.redrawPoints();
                            }
                        }

                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    // Grid lines around the fire position, laid out by the direction sector
    private void drawGrid(int direction, int distance, String xStr, String zoneStr, String yStr, int hemi,
                             int system, int grid, int mapType, GoogleMap googleMap) {
        // Only grid values 1 and 2 draw anything; the step is 1000 or 2000.
        if (grid != 0 && grid <= 2) {
            int step = grid * 1000;
            // With the distance of 20000 passed by addPointMarker, grid 1 gives 40 steps (41 lines
            // per direction) and grid 2 gives 20 steps (21 lines).
            int lineCount = distance * 2 / step;
            LatLng[][] lines = new LatLng[lineCount + 1][4];
            try {
                int x = Integer.parseInt(xStr);
                int zone = Integer.parseInt(zoneStr);
                int y = Integer.parseInt(yStr);
                // Rounds to the nearest whole thousand: X 5712345 gives 5712 and a base of
                // 5712000.
                int xKm = (x + 500) / 1000;
                int yKm = (y + 500) / 1000;
                // For the 2000 step, odd thousands drop by one so the grid starts on an even
                // value: 5713 becomes 5712.
                if (grid == 2) {
                    if (xKm % 2 == 1)
                        xKm--;
                    if (yKm % 2 == 1)
                        yKm--;
                }
                int baseX = xKm * 1000;
                int baseY = yKm * 1000;
                int span = lineCount * step;
                // The four branches split the direction into ranges and move the start corner. In
                // the first branch, X runs from baseX to baseX+span and Y is centred on baseY;
                // each lines[k] holds two segments, [0]-[1] along one axis and [2]-[3] along the
                // other.
                if (direction > 53 || direction < 8) {
                    int startY = baseY - lineCount / 2 * step;
                    for (int k = 0; k < lineCount + 1; k++) {
                        int offset = k * step;
                        lines[k][0] = toLatLng(coordSystem, baseX, zone, startY + offset, hemi);
                        lines[k][1] = toLatLng(coordSystem, baseX + span, zone, startY + offset, hemi);
                        lines[k][2] = toLatLng(coordSystem, baseX + offset, zone, startY, hemi);
                        lines[k][3] = toLatLng(coordSystem, baseX + offset, zone, startY + span, hemi);
                    }
                }
                if (direction >= 8 && direction < 23) {
                    int startX = baseX + lineCount / 2 * step;
                    int startY = baseY - step;
                    for (int k = 0; k < lineCount + 1; k++) {
                        int offset = k * step;
                        lines[k][0] = toLatLng(coordSystem, startX - offset, zone, startY, hemi);
                        lines[k][1] = toLatLng(coordSystem, startX - offset, zone, startY + span, hemi);
                        lines[k][2] = toLatLng(coordSystem, startX, zone, startY + offset, hemi);
                        lines[k][3] = toLatLng(coordSystem, startX - span, zone, startY + offset, hemi);
                    }
                }
                if (direction >= 23 && direction < 38) {
                    int startX = baseX + step;
                    int startY = baseY + lineCount / 2 * step;
                    for (int k = 0; k < lineCount + 1; k++) {
                        int offset = k * step;
                        lines[k][0] = toLatLng(coordSystem, startX, zone, startY - offset, hemi);
                        lines[k][1] = toLatLng(coordSystem, startX - span, zone, startY - offset, hemi);
                        lines[k][2] = toLatLng(coordSystem, startX - offset, zone, startY, hemi);
                        lines[k][3] = toLatLng(coordSystem, startX - offset, zone, startY - span, hemi);
                    }
                }
                if (direction >= 38 && direction <= 53) {
                    int startX = baseX - lineCount / 2 * step;
                    int startY = baseY + step;
                    for (int k = 0; k < lineCount + 1; k++) {
                        int offset = k * step;
                        lines[k][0] = toLatLng(coordSystem, startX + offset, zone, startY, hemi);
                        lines[k][1] = toLatLng(coordSystem, startX + offset, zone, startY - span, hemi);
                        lines[k][2] = toLatLng(coordSystem, startX, zone, startY - offset, hemi);
                        lines[k][3] = toLatLng(coordSystem, startX + span, zone, startY - offset, hemi);
                    }
                }
                int lineWidth;
                // Lines are 1 pixel wide when both screen sides are at most 2000 pixels, otherwise
                // 2.
                if (screenWidth <= 2000 && screenHeight <= 2000)
                    lineWidth = 1;
                else
                    lineWidth = 2;
                for (int k = 0; k <= lineCount; k++) {
                    // Map types other than 0 and 3 get light grey lines, while 0 and 3 get dark
                    // ones.
                    if (mapType != 0 && mapType != 3) {
                        googleMap.addPolyline(new PolylineOptions().add(lines[k][0], lines[k][1]).width(lineWidth).color(Color.argb(120, 240, 240, 240)));
                        googleMap.addPolyline(new PolylineOptions().add(lines[k][2], lines[k][3]).width(lineWidth).color(Color.argb(160, 240, 240, 240)));
                    } else {
                        googleMap.addPolyline(new PolylineOptions().add(lines[k][0], lines[k][1]).width(lineWidth).color(Color.argb(160, 0, 0, 0)));
                        googleMap.addPolyline(new PolylineOptions().add(lines[k][2], lines[k][3]).width(lineWidth).color(Color.argb(160, 0, 0, 0)));
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets up the window, loads all data, builds the pages and chooses the map backend; the data
     * must be loaded before the adapter, the scheme and the map setup read the lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        instance = this;
        artSystemNames = getResources().getStringArray(R.array.ArtSys);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        try {
            // initLists must run before loadPreferences, which appends to the lists it creates.
            initLists();
            loadPreferences();
            setContentView(R.layout.main_trg);
            flipper = findViewById(R.id.trg0_flipper);
            //Делаем переключатель экранов
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //Схема
            flipper.addView(inflater.inflate(R.layout.scheme, null));
            //Список
            flipper.addView(inflater.inflate(R.layout.list, null));
            //Verhnia schema

            topLayout = findViewById(R.id.trg0_main_layout);
            topLayout.setOnTouchListener(this);
            hintView = findViewById(R.id.trg0_hint);
            bottomLayout = findViewById(R.id.list_ML);
            //Поле вывода сообщений
            stateText = findViewById(R.id.trg0_state);
            //Name input
            nameEdit = findViewById(R.id.trg0_name);
            //Input X

            xEdit = findViewById(R.id.trg0_X);
            yEdit = findViewById(R.id.trg0_Y);
            zoneEdit = findViewById(R.id.trg0_NZ);
            heightEdit = findViewById(R.id.trg0_H);
            //Input N
            codeEdit = findViewById(R.id.trg_N);
            fEdit = findViewById(R.id.trg_F);
            gEdit = findViewById(R.id.trg_G);
            // Passes the typed X on to zoneEdit through EditXY's field chaining, and the Y field
            // on to heightEdit.
            xEdit.setNextField(7, zoneEdit);
            yEdit.setNextField(6,heightEdit);
            //make chain on zone
            FieldAutoAdvance watcher_Z = new FieldAutoAdvance(zoneEdit, yEdit,2);
            zoneEdit.addTextChangedListener(watcher_Z);
            //Measure from KNP
            measureSpinner = findViewById(R.id.List_Localize);
            // Also creates and fills the KNP lists that updateDrawView and the Mapbox setup read
            // later.
            initKnpSpinner();
            pointListView= findViewById(R.id.trg_list);
            pointAdapter =new  FocusPointAdapter(this, pointNames, pointCodes, pointXs, pointZones, pointYs, pointHeights, pointWidths, pointDepths, pointImages, pointHemis,pointLats,pointLngs,colorScheme, maxPoints, coordSystem,showNumbers);
            // The header is added before setAdapter, so the list wraps the adapter in a
            // HeaderViewListAdapter; updateListHeader depends on that cast.
            TextView header = new TextView(this);
            pointListView.addHeaderView(header);
            pointListView.setAdapter(pointAdapter);
            pointAdapter.colorScheme = colorScheme;
            pointAdapter.coordSystem = coordSystem;
            updateListHeader();
            //Hemi spinner
            hemiSpinner = findViewById(R.id.trg0_hemi);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hemiSpinner.setAdapter(adapter);
            hemiSpinner.setSelection(0);
            // The hemisphere only matters for UTM, so it is hidden for systems 0 and 1.
            if (coordSystem < 2)
                hemiSpinner.setVisibility(View.INVISIBLE);

               //imgSpinner prepare
            imageIds=new ArrayList<>();
            imageIds.clear();
            for (int i=0;i< markerIconIds.length;i++)
                imageIds.add(markerIconIds[i]);
            imageSpinner = findViewById(R.id.Sel_TrgImg);
            MarkerImageAdapter imgAdapter =null;
            // With ShowTrgNum on, the image spinner offers sector colours instead of marker icons,
            // matching the numbered bitmaps addPointMarker builds.
            if (!prefs.getBoolean("ShowTrgNum",false))
                imgAdapter = new MarkerImageAdapter(this,R.layout.img_spinner_item,imageIds);
            else
                imgAdapter = new MarkerImageAdapter(this,R.layout.img_spinner_item,sectorColors,true);

            imageSpinner.setAdapter(imgAdapter);
            clearInputs();
            drawView=findViewById(R.id.trg0_img);
            hintView.setText(getResources().getString(R.string.Plan_Map));
            editingPoint=false;
            stateText.setText("");
            // Coordinates sent by the starting intent prefill the inputs, but only when both X and
            // Y are non-empty.
            xToList = getIntent().getStringExtra("X_to_List");
            yToList = getIntent().getStringExtra("Y_to_List");
            if ((xToList.length()>0) && yToList.length()>0){
                xEdit.setText(xToList);
                yEdit.setText(yToList);
                zoneEdit.setText(getIntent().getStringExtra("NZ_to_List"));
                heightEdit.setText(getIntent().getStringExtra("H_to_List"));
                fEdit.setText(getIntent().getStringExtra("F_to_List"));
                gEdit.setText(getIntent().getStringExtra("G_to_List"));
                hemiSpinner.setSelection(getIntent().getIntExtra("Hemi_to_List",0));
            }
            updateDrawView();
            // The activity opens on the list page.
            flipper.setDisplayedChild(1);
            //MAP
            if (mapService!=3){
                if (mapService!=4) {
                    //Make google map
                    flipper.addView(inflater.inflate(R.layout.map_2g, null));
                    dal1View = findViewById(R.id.trgG_Dal1);
                    dalMinView = findViewById(R.id.trgG_DalMin);
                    distanceText=findViewById(R.id.trgG_D2);
                    coordText = findViewById(R.id.mapG_trg_hint);
                    // A status other than 0 means Play services are unavailable; the map is then
                    // never requested, and map stays null.
                    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (status != 0) {
                        // Google Play Services are not available
                        if (GooglePlayServicesUtil.isUserRecoverableError(status))
                            GooglePlayServicesUtil.getErrorDialog(status, this, requestCode).show();
                    } else {
                        SupportMapFragment mapFragment =
                                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2_G);
                        // The map arrives later in onMapReady, which draws the points and moves
                        // the camera.
                        mapFragment.getMapAsync(this);
                    }
                } else {
                    //maps manager
                    Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.storagePath + "/OffLineMaps"));
                    flipper.addView(inflater.inflate(R.layout.content_offline_atlas, null));
                    (findViewById(R.id.OffAtlasBtDelete)).setVisibility(View.INVISIBLE);
                    (findViewById(R.id.OffAtlasOnDist)).setVisibility(View.INVISIBLE);
                    dal1View = findViewById(R.id.OffAtlas_Dal1);
                    dalMinView = findViewById(R.id.OffAtlas_DalMin);
                    distanceText = findViewById(R.id.OffAtlas_D2);
                    coordText = findViewById(R.id.OffAtlas_lab);
                    //Make (the) map view
                    offlineMap = new TrackOverlay(this, 0);
                    offlineMap.setMapView((MapView) findViewById(R.id.OffAtlasMapView));
                    offlineMap.setInfoLabel(coordText, coordSystem);
                    //Find and set folder
                    String atlasFolder=MainActivity.storagePath + "/OffLineMaps";
                    String altFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("SelectedAtlasFolder","");
                    // The selected atlas folder replaces the default only when MapFolder is not
                    // "0" and SelectedAtlasFolder is non-empty.
                    if (!PreferenceManager.getDefaultSharedPreferences(this).
                            getString("MapFolder", "0").equals("0")
                            && !altFolder.isEmpty())
                        atlasFolder = altFolder;
                    offlineMap.setAtlasFolder(atlasFolder);
                    //Try find last used atlas
                    String fileName = PreferenceManager.getDefaultSharedPreferences(this).
                            getString("Atlas", "");
                    // Reopens the last used atlas file; if opening fails, the map stays without
                    // layers.
                    if (!fileName.isEmpty())
                        if (offlineMap.openAtlas(atlasFolder+"/"+fileName)){
                            offlineMap.initLayers();
                            offlineMap.centerOnAtlas();
                            offlineMap.refreshMap();
                        }
                    Spinner spinner = (Spinner) findViewById(R.id.OffAtlas_SelectMaps);
                    offlineMap.bindMapSpinner(spinner);
                }
            } else {
                //Manage Mapbox
                flipper.addView(inflater.inflate(R.layout.content_mapbox_2, null));
                coordText = findViewById(R.id.mapMB2_lab);
                dal1View = findViewById(R.id.mapMB2_Dal1);
                dalMinView = findViewById(R.id.mapMB2_DalMin);
                distanceText=findViewById(R.id.mapMB2_D2);
                // Mapbox gets the edit fields, the offsets only for coordSystem 1, and the FP,
                // KNP, path and point data before the fragment is added.
                mapboxFragment = new ProxyMapBox();
                mapboxFragment.setEditFields(xEdit,zoneEdit,yEdit,hemiSpinner);
                if (coordSystem==1)
                    mapboxFragment.setOffsets(mapOffsetX,mapOffsetY);
                mapboxFragment.setMapParams(angleDivisions,coordSystem,MainActivity.isLargeScreen,coordText,showNumbers,showAllFp,showSize,mapGrid,mapPref);
                mapboxFragment.setTrgData(fpName,fpLatValue!=null?fpLatValue.doubleValue():0,fpLngValue!=null?fpLngValue.doubleValue():0,fpOn,declination,artSystem,stdMaxRange,stdMinRange, altMaxRange,fpOtherNames,fpOtherLats,fpOtherLngs,fpSectorsList,fpDovList,fpSysList);

                mapboxFragment.setKnpData(knpNames,knpXs,knpYs,knpZones,knpHemis,knpLats,knpLngs);
                mapboxFragment.setPathCoords(lineLats,lineLngs);

                // The integer F/G lists are passed as null. Mapbox gets copies: its removeTargetByNumber removes from the lists it holds.
                mapboxFragment.setTrgTable(new ArrayList<>(pointNames),new ArrayList<>(pointCodes),new ArrayList<>(pointXs),new ArrayList<>(pointZones),new ArrayList<>(pointYs),null,null,new ArrayList<>(pointWidths),new ArrayList<>(pointDepths),new ArrayList<>(pointLats),new ArrayList<>(pointLngs),new ArrayList<>(pointHemis),new ArrayList<>(pointImages));
                // The fragment goes into R.id.fr_MapBox2 inside the page just inflated.
                getSupportFragmentManager().beginTransaction().add(R.id.fr_MapBox2, mapboxFragment).addToBackStack(null).commit();
            }
            pointAdapter.notifyDataSetChanged();
            // Colours are applied after every page exists, because applyColorScheme touches views
            // from both the top layout and the list.
            applyColorScheme();
            coordText.setText(getResources().getString(R.string.Map));
              hintView.setTextSize(11);

            dal1View.setTextColor(Color.RED);
            dalMinView.setTextColor(Color.rgb(255, 0, 255));
            // These three labels exist in each of the three map layouts, so one styling step
            // covers every backend.
            distanceText.setTextColor(Fireposition.orangeColor);

    } catch (
    Exception e) {
        Log.e("MainTrg", e.toString());
    }
        // Decided from the measured size, so the field widths below follow the actual screen
        // proportions.
        portrait=screenWidth>screenHeight?false:true;
        ViewGroup.LayoutParams lp = xEdit.getLayoutParams();
        double smallWidth;
        if (portrait) {
            // X and Y take 30% of the width in portrait and 20% in landscape; width, depth, height
            // and the image spinner take 15% or 10%.
            lp.width = (int) (screenWidth * 0.3);
            yEdit.getLayoutParams().width=(int)(screenWidth*0.3);
            smallWidth = 0.15;
        }
        else {
            lp.width = (int) (screenWidth * 0.2);
            yEdit.getLayoutParams().width=(int)(screenWidth*0.2);
            smallWidth = 0.1;
        }
        fEdit.getLayoutParams().width=(int)(screenWidth*smallWidth);
        gEdit.getLayoutParams().width = (int) (screenWidth * smallWidth);
        heightEdit.getLayoutParams().width = (int) (screenWidth * smallWidth);
        imageSpinner.getLayoutParams().width=(int)(screenWidth*smallWidth);
        saveButton=findViewById(R.id.listSave);
        saveButton.getLayoutParams().width=(int)(MainActivity.buttonSize*0.75);
        saveButton.getLayoutParams().height=(int) (MainActivity.buttonSize*0.75);
        //Button resort
        sortButton=findViewById(R.id.trg_btSort);
        sortButton.getLayoutParams().width=(int)(MainActivity.buttonSize*0.75);
        sortButton.getLayoutParams().height=(int) (MainActivity.buttonSize*0.75);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortPoints();

            }
        });
        //Button clear
        cleanButton=findViewById(R.id.trg_btClean);
        cleanButton.getLayoutParams().width=(int)(MainActivity.buttonSize*0.75);
        cleanButton.getLayoutParams().height=(int) (MainActivity.buttonSize*0.75);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        mgrsButton = findViewById(R.id.trg0_MGRS);
        // MGRS input is offered only when coordSystem is 2.
        if  (coordSystem==2)
            mgrsButton.setVisibility(View.VISIBLE);
        else
            mgrsButton.setVisibility(View.GONE);

        mgrsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMgrsInput();
            }
        });
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(pointListView);

        //отрисовка расстояний
        int upperRange = stdMaxRange, lowerRange = stdMinRange;
        if (artSystem==1) {
            upperRange = altMaxRange;
            lowerRange = 0;
        }
        if (artSystem==2) {
            lowerRange = longMinRange;
            upperRange = longMaxRange;
        }
        // dal1View (red) shows the upper value, the red circle's, and dalMinView (magenta) the lower one.
        dal1View.setText(""+upperRange);
        dalMinView.setText(""+lowerRange);
        distanceText.setText("");
    }

    /**
     * Opens the MGRS panel sized from MainActivity's pixel dimensions; the panel writes into the
     * X, zone, Y and hemisphere inputs.
     */
    void openMgrsInput() {
        int screenWidth = MainActivity.screenWidthPx;
        int screenHeight = MainActivity.screenHeightPx;
        MgrsPanel mgrsDialog = new MgrsPanel(this, screenWidth < screenHeight, screenWidth);
        mgrsDialog.setFields(xEdit, zoneEdit, yEdit, hemiSpinner);
        mgrsDialog.show();
    }

    /**
     * Scheme 0 tints the layouts and inputs and uses blue text, while scheme 1 clears the layout
     * backgrounds and uses black text. Because it sets the text colour of X, Y and zone, it also
     * undoes the red that resetColors applies after a map tap.
     */
    private void applyColorScheme(){
        switch (colorScheme) {
            case 0:
                topLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                bottomLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                nameEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                xEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                codeEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                yEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                zoneEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                heightEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                fEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                gEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                pointListView.setBackgroundColor(Color.argb(121, 180, 180, 120));
                nameEdit.setTextColor(Color.BLUE);
                xEdit.setTextColor(Color.BLUE);
                yEdit.setTextColor(Color.BLUE);
                zoneEdit.setTextColor(Color.BLUE);
                heightEdit.setTextColor(Color.BLUE);
                codeEdit.setTextColor(Color.BLUE);
                fEdit.setTextColor(Color.BLUE);
                gEdit.setTextColor(Color.BLUE);
                break;
            case 1:
                topLayout.setBackgroundColor(0);
                bottomLayout.setBackgroundColor(0);
                nameEdit.setTextColor(Color.BLACK);
                xEdit.setTextColor(Color.BLACK);
                yEdit.setTextColor(Color.BLACK);
                zoneEdit.setTextColor(Color.BLACK);
                heightEdit.setTextColor(Color.BLACK);
                codeEdit.setTextColor(Color.BLACK);
                fEdit.setTextColor(Color.BLACK);
                gEdit.setTextColor(Color.BLACK);
                break;
        }
        // The message line is red in every scheme, and the scheme view is redrawn with the current
        // value.
        stateText.setTextColor(Color.RED);
        drawView.colorScheme = colorScheme;
        drawView.invalidate();
    }

    /**
     * Writes "label - count" into the header row at adapter position 0; for example, with 3 points
     * it shows the lab_trg2 text followed by " - 3".
     */
    private void updateListHeader() {
        ListAdapter listAdapter = pointListView.getAdapter();
        HeaderViewListAdapter hvla = (HeaderViewListAdapter) listAdapter;
        TextView view = (TextView) hvla.getView(0, null, null);
        if (view != null)
            if (pointNames != null && !pointNames.isEmpty())
                view.setText(String.format("%s - %d", MainTrg.this.getResources().getString(R.string.lab_trg2), pointNames.size()));
            else
                view.setText(String.format("%s - 0", MainTrg.this.getResources().getString(R.string.lab_trg2)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items leaves the options menu empty.
        return true;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchEndX = event.getX();
            if (touchStartX>touchEndX){
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
                flipper.showNext();
            }
            if (touchStartX<touchEndX){
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
                flipper.showPrevious();
            }
        }
        if (flipper.getDisplayedChild()==0) {
            hintView.setText(getResources().getString(R.string.Map_List));
            if (mapService == 3)
                if (mapboxFragment != null)
                    mapboxFragment.setMapVisible(false);
        }
        if (flipper.getDisplayedChild()==1) {
            hintView.setText(getResources().getString(R.string.Plan_Map));
            stateText.setText("");
            if (mapService == 3)
                if (mapboxFragment != null)
                    mapboxFragment.setMapVisible(false);
        }
        if (flipper.getDisplayedChild()==2) {
            hintView.setText(getResources().getString(R.string.List_Plan));
            stateText.setText("");
            if (mapService == 3)
                if (mapboxFragment != null)
                    mapboxFragment.setMapVisible(true);
        }
        // Returning true consumes every touch on topLayout.
        return true;
    }
    public void  resetColors() {
        // Red marks X, Y and zone as filled from a map tap until applyColorScheme restores the
        // scheme colours.
        xEdit.setTextColor(Color.RED);
        yEdit.setTextColor(Color.RED);
        zoneEdit.setTextColor(Color.RED);
    }



    /**
     * Validates the inputs, converts them to latitude and longitude, then appends a new point or,
     * in correction mode, overwrites the one with the same code. Afterwards it saves, refreshes
     * the views and map, and clears the inputs.
     */
    public void onClickWrite(View view){
        if (pointListView.getCount()>=maxPoints)
            return;
        if (codeEdit.getText().toString().trim().length()<1 ) {
            stateText.setText(this.getResources().getString(R.string.SelectN));
            codeEdit.requestFocus();
            return;
        }
        if (editingPoint==false)
        for (int i = 0; i < pointCodes.size(); i++) {

            // The typed code is compared in stored form, with spaces replaced by underscores, so
            // "A 1" conflicts with an existing "A_1".
            if (pointCodes.get(i).equals(codeEdit.getText().toString().trim().replace(" ","_"))) {
                codeEdit.requestFocus();
                stateText.setText(this.getResources().getString(R.string.SelectNewN));
                return;
            }
        }
        //Check X
        if (xEdit.getText().toString().trim().length() <1 ) {
            stateText.setText(this.getResources().getString(R.string.SelectX));
            return;
        }
        if (xEdit.getText().toString().trim().equals("-")){
            stateText.setText(this.getResources().getString(R.string.SelectX));
            return;
        }
        int xTemp = Integer.parseInt(xEdit.getText().toString().trim());
        // An X above 100000000 is replaced by its remainder with the sign flipped: 123456789
        // becomes -23456789, which is written back into the field.
        if (xTemp>100000000) {
            xTemp=xTemp%100000000;
            xTemp=-1*xTemp;
            xEdit.setText(String.format("%d",xTemp));
        }
        //Check Y
        if (yEdit.getText().toString().trim().length() <1 ) {
            stateText.setText(this.getResources().getString(R.string.SelectY));
            return;
        }
        //Check Zone
        int nz=0;
        if (zoneEdit.getText().toString().trim().length()>0) {
            // Zones from 1 to 60 are accepted, and an empty zone leaves nz at 0; a one-digit zone
            // is rewritten with a leading zero, so 5 becomes "05".
            if (Integer.parseInt(zoneEdit.getText().toString().trim())>60 || Integer.parseInt(zoneEdit.getText().toString().trim())==0){
                stateText.setText(this.getResources().getString(R.string.SelectNZ));
                return;
            }
            nz=Integer.parseInt(zoneEdit.getText().toString().trim());
            if (nz<10 && nz>0)
                zoneEdit.setText(String.format("%02d", nz));
        }

        int yTemp = Integer.parseInt(yEdit.getText().toString().trim());
        // X is parsed again because the field may have been rewritten above.
        xTemp = Integer.parseInt(xEdit.getText().toString().trim());
        float la,ln;
        la=0;
        ln=0;
        //Компьютим корды

        if (nz>0&& coordSystem<2) {
            KrdCalculator krd;
            krd = new KrdCalculator(xTemp, nz, yTemp, coordSystem == 1,
                    mapOffsetX, mapOffsetY);
            krd.calculate();
            if (coordSystem==0) {
                la = (float) krd.lat;
                ln= (float)krd.lng;
            }
            else
            {
                GeoConverter geo = new GeoConverter(krd.lat,krd.lng);
                geo.convert();
                la = (float) geo.lat;
                ln= (float) geo.lng;
            }
        }

        if (nz>0&& coordSystem==2) {
            // The native call returns an array whose elements 0 and 1 are used as latitude and
            // longitude.
            float[] latStorage = NDK_Gate.c(xTemp, yTemp, nz, hemiSpinner.getSelectedItemPosition());
            la = latStorage[0];
            ln = latStorage[1];
        }
        try{
            // Clears the adapter's checks and unchecks the visible boxes; rows that are not laid
            // out raise an exception that is ignored.
            pointAdapter.resetChecks();
            if (pointAdapter.getCount()>0){
                CheckBox checkBox;
                for (int i = 0; i < pointAdapter.getCount(); i++) {
                    checkBox = pointListView.getChildAt(i+1).findViewById(R.id.PointL_checkBox);
                    checkBox.setChecked(false);
                }
            }
        }
        catch (Exception e) {}

        String name;
        if (editingPoint==false) {
            pointCodes.add(codeEdit.getText().toString().trim().replace(" ","_"));
            name=nameEdit.getText().toString().trim().replace(" ","_");
            pointNames.add(name);
            pointXs.add(xEdit.getText().toString());
            pointZones.add(zoneEdit.getText().toString());
            pointYs.add(yEdit.getText().toString());
            pointWidths.add(fEdit.getText().toString());
            pointDepths.add(gEdit.getText().toString());
            pointHeights.add(heightEdit.getText().toString());
            pointHemis.add(hemiSpinner.getSelectedItemPosition());
            pointLats.add(la);
            pointLngs.add(ln);
            pointImages.add(imageSpinner.getSelectedItemPosition());
        }
        if (editingPoint==true) {
            for (int i = 0; i < pointCodes.size(); i++) {
                // The match uses the trimmed code without the underscore replacement; if the code
                // was changed while correcting, no entry matches and nothing is stored.
                if (pointCodes.get(i).equals(codeEdit.getText().toString().trim())) {
                        pointCodes.set(i, codeEdit.getText().toString().trim().replace(" ","_"));
                        pointNames.set(i,nameEdit.getText().toString().trim());
                    pointXs.set(i,xEdit.getText().toString());
                    pointZones.set(i,zoneEdit.getText().toString());
                    pointYs.set(i,yEdit.getText().toString());
                    pointWidths.set(i, fEdit.getText().toString());
                    pointDepths.set(i, gEdit.getText().toString());
                    pointHeights.set(i, heightEdit.getText().toString());
                    pointHemis.set(i, hemiSpinner.getSelectedItemPosition());
                    pointLats.set(i,la);
                    pointLngs.set(i,ln);
                    pointImages.set(i,imageSpinner.getSelectedItemPosition());
                }
            }
        }
        pointAdapter.notifyDataSetChanged();
        applyColorScheme();
        editingPoint=false;
        savePoints();
        updateDrawView();
        updateListHeader();
        // Only Google mapService 0 is redrawn here; Mapbox gets the single new target, and the
        // offline atlas redraws its points.
        if (mapService==0)
            redrawMap();
        else
        if (mapService==3 && mapboxFragment!=null)
            mapboxFragment.placeTarget(nameEdit.getText().toString().trim(),codeEdit.getText().toString().trim(),la,ln,imageSpinner.getSelectedItemPosition(),fEdit.getText().toString(),gEdit.getText().toString());
        else if (mapService == 4) {
            if (offlineMap != null) {
                offlineMap.redrawPoints();
            }
        }
        clearInputs();
    }

    /**
     * Clears the Google map and draws the line path, the points, the FP and, when enabled, the
     * other FPs, while recording the first entry with a position for the camera. map.clear removes
     * every marker, circle and polyline, including KNP markers and the tap marker.
     */
    void redrawMap(){
        visiblePoints=0;
        selectedIndex=-1;
        startLng=0;
        startLat=0;
        if (map == null) return;
        map.clear();
        if (lineLats.size()>1){
            // Path entries with a zero latitude or longitude are skipped and the array is trimmed;
            // 4 entries with one zero give 3 vertices.
            LatLng[]Objs = new LatLng[lineLats.size()];
            int cnt=0;
            for (int k=0;k<lineLats.size();k++){
                if (lineLats.get(k)!=0 && lineLngs.get(k)!=0)
                    Objs[cnt++] = new LatLng(lineLats.get(k),lineLngs.get(k));
            }
            Objs = Arrays.copyOf(Objs, cnt);
            // Map types 1 and 2 get a light line, the others a dark one.
            if (mapPref == 1 || mapPref == 2 )
            map.addPolyline(new PolylineOptions().add(Objs).width(6).color(Color.argb(140, 250, 250, 250)));
            else
                map.addPolyline(new PolylineOptions().add(Objs).width(6).color(Color.argb(100, 20, 20, 20)));
        }
        for (int j=0;j<pointNames.size();j++) {
            if (pointLats.get(j)!=0 && pointLngs.get(j)!=0) {
                visiblePoints ++;
                // Only the first visible entry across all three lists sets the start position;
                // selectedIndex holds an index into whichever list that entry came from.
                if  (selectedIndex==-1) {
                    selectedIndex=j;
                    startLat=pointLats.get(j);
                    startLng=pointLngs.get(j);
                }
                addPointMarker(new LatLng(pointLats.get(j),pointLngs.get(j)),pointCodes.get(j),pointNames.get(j),0,j);
            }
         }
        for (int j=0;j<fpNames.size();j++) {
            if (fpLats.get(j)!=0 && fpLngs.get(j)!=0) {
                  visiblePoints++;
                if  (selectedIndex==-1) {
                    selectedIndex=j;
                    startLat=fpLats.get(j);
                    startLng=fpLngs.get(j);
                }
                String label;
                int markerType=2;
                // The FP_1 entry becomes marker type 1, with its title prefixed by the system name
                // when artSystem is a valid index into artSystemNames.
                if (fpNames.get(j).equals(getResources().getString(R.string.FP_1))) {
                    if (artSystem<artSystemNames.length)
                        label = artSystemNames[artSystem]+": "+fpName;
                    else
                        label = fpName;
                    markerType = 1;
                }
                else
                    label ="";
                addPointMarker(new LatLng(fpLats.get(j),fpLngs.get(j)),fpNames.get(j),label,markerType,j);
            }
        }

        if (showAllFp)
            for (int j = 0; j < fpOtherNames.size(); j++) {
                if (fpOtherLats.get(j) != 0 && fpOtherLngs.get(j) != 0) {
                    visiblePoints++;
                    if (selectedIndex == -1) {
                        selectedIndex = j;
                        startLat = fpOtherLats.get(j);
                        startLng = fpOtherLngs.get(j);
                    }

                    String fpTitle="";
                    // The system name is prefixed only when the stored system index is within
                    // artSystemNames.
                    if (fpSysList.get(j)<artSystemNames.length) {
                        fpTitle = artSystemNames[fpSysList.get(j)]+": ";
                        fpTitle=fpTitle+fpOtherNames.get(j);
                    }
                    else
                        fpTitle=fpOtherNames.get(j);
                    addPointMarker(new LatLng(fpOtherLats.get(j), fpOtherLngs.get(j)), fpTitle,"",3, j);
                }
            }
    }


    /**
     * Builds one marker and, depending on markerType, circles, a sector, a grid or a rectangle.
     * Type 0 is a point, type 1 the FP, type 2 the other fpNames entries and type 3 another FP;
     * for types 0 and 3, Index addresses the point lists or the other-FP lists.
     */
    private void addPointMarker(LatLng latLng, String title, String label, int markerType, int Index) {
        // These defaults are what a type 3 marker with system 1 ends up using: a sector of 60, an
        // outer radius of 4273 and, after the override, an inner radius of 0.
        int sectorAngle = altSector;
        int outerRadius = altMaxRange;
        int innerRadius = stdMinRange;
        boolean hiDpi=false;
        // A screen side above 1300 pixels selects the larger FP and KNP icons and a 3-pixel circle
        // stroke instead of 2.
        if (screenWidth > 1300 || screenHeight > 1300)
            hiDpi = true;
        float circleStrokeWidth=3;
        if (hiDpi==false)
            circleStrokeWidth=2;
        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng);
        marker.title(title);
        marker.snippet(label);

        if (markerType==0) {
            if (showNumbers==true) {
                // The numbered bitmap is scaled to 60%; a 100 by 120 bitmap becomes 60 by 72.
                Bitmap bm = new MarkerIconWithText(MainTrg.this, pointCodes.get(Index), pointImages.get(Index)).createBitmap();
                if (bm!=null) {
                    double k = 0.6;
                    marker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * k), (int) (bm.getHeight() * k), true)));
                }
                else {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                }
            }
            else {
                switch (pointImages.get(Index)) {
                    case 1:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                        break;
                    case 2:marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker2));
                        break;
                    case 3:marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker3));
                        break;
                    case 4:marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker4));
                        break;
                    case 5:marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker5));
                        break;
                    case 6:marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker6));
                        break;
                    case 7:marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker7));
                        break;
                    default:marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.redmarker));
                        break;
                }
                marker.alpha(0.75f);
            }
        }
        if (markerType==0)
            if (pointWidths.get(Index).trim().length() > 0 && pointDepths.get(Index).trim().length() > 0) {

                String tempName=label;
                tempName=tempName+"  "+pointWidths.get(Index)+"x"+pointDepths.get(Index);
                marker.snippet(tempName);
                if (showSize)
                if (fpOn<angleDivisions && fpOn>=0)
                    drawFireRectangle(Index);
            } else
                marker.snippet(label);

        if (markerType == 1) {
            if (hiDpi==false)
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker));
            else
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker2));
            // Rotates the FP icon to the direction in degrees; fpOn 16 of 64 gives 90.
            marker.rotation((int)((float)fpOn/ angleDivisions * 360));
            if (artSystem == 1) {
                sectorAngle = altSector;
                outerRadius = altMaxRange;
                innerRadius = 0;
            } else {
                sectorAngle = 4;
                outerRadius = stdMaxRange;
                innerRadius = stdMinRange;
            }
            if (artSystem == 2) {
                sectorAngle = 27;
                outerRadius = longMaxRange;
                innerRadius = longMinRange;
            }

            // The red circle has the outer radius and the magenta circle the inner one, both in
            // metres around the FP.
            map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(outerRadius).strokeColor(Color.argb(200, 255, 0, 0)).strokeWidth(circleStrokeWidth));
            map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(innerRadius).strokeColor(Color.argb(200, 255, 0, 255)).strokeWidth(circleStrokeWidth));

            MapMainActivity.drawAngleSector(map,angleDivisions, outerRadius, sectorAngle, fpOn, latLng, circleStrokeWidth, true);
            // The grid extends 20000 around the FP and uses the FP's own X, zone, Y and
            // hemisphere, not the marker's position.
            drawGrid(fpOn, 20000, fpX, fpZone, fpY, fpHemi, coordSystem, mapGrid, mapPref, map);
        }
        if (markerType == 2) {
            if (hiDpi == false) // SD
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            else
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker2));
        }
        if (markerType == 3) {
            // This flag and ShowSectorAllFP are read from the default shared preferences, not from
            // the private file held in prefs.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowRangeAllFP", false)) {
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker_add));
                if (fpSysList.get(Index) == 1) {
                    innerRadius = 0;
                } else {
                    sectorAngle = 4;
                    outerRadius = stdMaxRange;
                }
                if (fpSysList.get(Index) == 2) {
                    sectorAngle = 27;
                    outerRadius = longMaxRange;
                    innerRadius = longMinRange;
                }

                map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(outerRadius).strokeColor(Color.argb(160, 255, 0, 0)).strokeWidth(circleStrokeWidth));
                map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(innerRadius).strokeColor(Color.argb(160, 255, 0, 255)).strokeWidth(circleStrokeWidth));

                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowSectorAllFP", false))
                    MapMainActivity.drawAngleSector(map,angleDivisions, outerRadius, sectorAngle, fpSectorsList.get(Index), latLng, circleStrokeWidth, false);
                marker.rotation((int)((float)fpSectorsList.get(Index)/ angleDivisions * 360));
            }
        }
        // The marker is added after any circles, sector, grid or rectangle.
        map.addMarker(marker);
    }

    void clearInputs(){
        nameEdit.setText("");
        xEdit.setText("");
        yEdit.setText("");
        zoneEdit.setText("");
        heightEdit.setText("");
        codeEdit.setText("");
        stateText.setText("");
        fEdit.setText("");
        gEdit.setText("");
        // Both spinners go back to their first item.
        hemiSpinner.setSelection(0);
        imageSpinner.setSelection(0);
    }

    /**
     * Empties the point lists and the FP lists; the KNP, other-FP and line lists keep their
     * contents.
     */
    void clearLists() {
        pointNames.clear();
        pointCodes.clear();
        pointXs.clear();
        pointZones.clear();
        pointYs.clear();
        pointHeights.clear();
        pointWidths.clear();
        pointDepths.clear();
        pointLats.clear();
        pointLngs.clear();
        pointHemis.clear();
        pointImages.clear();
        fpNames.clear();
        fpXList.clear();
        fpYList.clear();
        fpLngs.clear();
        fpLats.clear();
    }
    /**
     * Opens the WGS input panel, which writes into the X, zone, Y and hemisphere inputs.
     */
    public void list_onClickinputWGS(View view)
    {
        WgsPanel wgsInput = new WgsPanel(MainTrg.instance,screenWidth<screenHeight,screenWidth);
        wgsInput.setFields(xEdit,zoneEdit,yEdit,hemiSpinner);
        wgsInput.show();
    }
    /**
     * Reloads the KNP lists from prefs, capped at maxKnp, and fills the measure spinner with a
     * placeholder followed by the KNP names. The spinner is enabled only when at least one KNP
     * exists.
     */
    void initKnpSpinner(){
        prefs = getSharedPreferences(this.getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        knpMarkers = new ArrayList<Marker>();
        knpNames = new ArrayList<String>();
        knpXs = new ArrayList<String>();
        knpYs = new ArrayList<String>();
        knpHeights = new ArrayList<String>();
        knpZones = new ArrayList<String>();
        knpLngs = new ArrayList<Float>();
        knpLats = new ArrayList<Float>();
        knpHemis = new ArrayList<Integer>();
        knpMarkers.clear();
        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHeights.clear();
        knpZones.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();
        measureSpinner.setEnabled(false);
        knpListCount = prefs.getInt("Keep_KNP", 0);
        for (int i=0; i < knpListCount;i++ )
        {
            if (i>=maxKnp)
                break;
            knpNames.add(prefs.getString(String.format("KNP_NAME%d",i),""));
            knpXs.add(prefs.getString(String.format("KNP_X%d",i),""));
            knpZones.add(prefs.getString(String.format("KNP_Z%d",i),""));
            knpYs.add(prefs.getString(String.format("KNP_Y%d",i),""));
            knpHeights.add(prefs.getString(String.format("KNP_H%d",i),""));
            knpLats.add(prefs.getFloat(String.format("Lat_KNP%d",i),0));
            knpLngs.add(prefs.getFloat(String.format("Lng_KNP%d",i),0));
            knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d",i),0));
        }
        ArrayList<String> listNames = new ArrayList<>();
        listNames.clear();
        listNames.add(getResources().getString(R.string.meas));
        for (int i=0;i<knpNames.size();i++)
            listNames.add(knpNames.get(i));
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listNames);
        measureSpinner.setAdapter(dataAdapter);
        // Selection events go to onItemSelected, which ignores the placeholder at position 0.
        measureSpinner.setOnItemSelectedListener(this);
        if (listNames.size()>1)
            measureSpinner.setEnabled(true);
    }
    /**
     * Reads the dialog fields, validates them against the selected KNP, and runs ArcSolver from
     * the KNP position. A result found is formatted into the inputs. Returning false keeps the
     * dialog open; once the solver has run it returns true, whether or not a result was found.
     */
    final boolean applyCalcInput(EditText distance,EditText ao1,EditText ao2,EditText  um1,EditText um2){
        int Dal;
        int knpX,knpY;
        int ZoneNom,knpHeight;
        int elevation;
        int Alfa;

        if (distance.getText().toString().trim().length()==0){
            stateText.setText(getResources().getString(R.string.SelectD));
            return false;
            }
        Dal=Integer.parseInt(distance.getText().toString().trim());
        // An empty KNP X or Y returns false without a message.
        if (knpXs.get(selectedKnp-1).trim().length()==0)
            return false;
        knpX=Integer.parseInt(knpXs.get(selectedKnp-1).trim());
        if (knpYs.get(selectedKnp-1).trim().length()==0)
            return false;
        knpY=Integer.parseInt(knpYs.get(selectedKnp-1).trim());
        if (knpZones.get(selectedKnp-1).trim().length()==0)
            ZoneNom=0;
        else {
            ZoneNom = Integer.parseInt(knpZones.get(selectedKnp - 1).trim());
            if (ZoneNom>60)
                return false;
        }
        // An empty KNP height is passed as 9999999.
        if (knpHeights.get(selectedKnp-1).trim().length()==0)
            knpHeight=9999999;
        else
            knpHeight=Integer.parseInt(knpHeights.get(selectedKnp-1).trim());
        int directionUnits,elevationUnits;
        //Смотрим УМ1 - УМ2 для определения сколько градусов + минут
        if (um2.getText().toString().trim().length()==0)
            elevationUnits=0;
        else
         elevationUnits=Integer.parseInt(um2.getText().toString().trim());
        String tmpStr=um1.getText().toString().trim();
        // An empty first elevation field is written back as "0".
        if (tmpStr.isEmpty()){
            um1.setText("0");
            tmpStr="0";
        }

        int sign;
        if (tmpStr.startsWith(("-"))){
            tmpStr=tmpStr.replace("-","");
            if (tmpStr.isEmpty())
                tmpStr="0";
            sign=-1;
        }
        else
            sign=1;
        // The sign of the first field applies to both parts: "-1" and "05" give -(100+5) = -105,
        // and "-" alone with "07" gives -7.
        elevation = Integer.parseInt(tmpStr)*100*sign + elevationUnits*sign;

        //Обрабатываем учет градусов - минут
        if (ao1.getText().toString().trim().length()==0)
            Alfa=0;
        else {
            Alfa=Integer.parseInt(ao1.getText().toString().trim());
            // The first direction part must be below angleDivisions, so 63 is the largest value
            // with 64 divisions.
            if (Alfa>=angleDivisions){
                stateText.setText(getResources().getString(R.string.SelectAzimut));
                ao1.requestFocus();
                return false;
            }
        }
        if (ao2.getText().toString().trim().length()==0){
            // An empty second direction part is allowed only when the first part is non-zero; "12"
            // and "34" combine to 1234.
            if (Alfa==0){
                stateText.setText(getResources().getString(R.string.SelectAzimut));
                return false;
            }
            directionUnits=0;
        }
        else
            directionUnits=Integer.parseInt(ao2.getText().toString().trim());
        //Комбинируем метки (сотни - десятки)
        Alfa = (Alfa * 100 + directionUnits);
        ArcSolver calc=new ArcSolver(knpX,ZoneNom,knpY,knpHeight);
        //Заносим данные в поля
        calc.minRange=-1;
        calc.maxRange=-1;
        //Заносим азимут, дальность, число точек отсчета
        calc.distance=Dal;
        calc.angle=Alfa;
        calc.hint=elevation;
        calc.divisions=angleDivisions;
        calc.mode=coordSystem;
        calc.code=knpHemis.get(selectedKnp-1);
        //делаем расчет
        calc.compute();

        if (calc.isFound()){
            clearInputs();
            String xText;
            // With a zone, X is padded to 8 digits for systems 0 and 1 and 7 digits for UTM, and Y
            // to 6 digits; without a zone, both are padded to 5 digits and the zone text stays
            // empty.
            if (ZoneNom>0)
                if (coordSystem<2)
                    xText=String.format("%08d",calc.resultX);
                else
                    xText=String.format("%07d",calc.resultX);
            else
              xText=String.format("%05d",calc.resultX);
            String zoneText=ZoneNom>0?String.format("%02d",calc.resultZone):"";
            String yText;
            if (ZoneNom>0)
                yText=String.format("%06d",calc.resultY);
            else
                yText=String.format("%05d",calc.resultY);
            String heightText="";
            //Выводим поправки по дальности
            if (calc.score<9999)
                heightText=String.format("%d",calc.score);
            hemiSpinner.setSelection(calc.resultKind);
            fillInputs(0,xText,zoneText,yText,heightText);

        }
        return true;
    }
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        Spinner activSpinner= (Spinner)adapter;
        if (activSpinner.getId()==R.id.List_Localize) {
            if (position > 0) {
                selectedKnp = position;
                measureSpinner.setSelection(0);
                showMeasureDialog(position);
            }
        }
    }
    @Override public void onNothingSelected(AdapterView<?> arg0) {
   }
    /**
     * Loads the first checked point into the inputs and enters correction mode; with no checked
     * point, nothing changes.
     */
    public void onClickCorrect(View view) {
        //Заполняем поле из массивов
        int i;
        for (i = 0; i < pointNames.size(); i++) {
            if (pointAdapter.checkedStates.get(i)!=1)
                continue;
            nameEdit.setText(pointNames.get(i));
            codeEdit.setText(pointCodes.get(i));
            xEdit.setText(pointXs.get(i));
            yEdit.setText(pointYs.get(i));
            zoneEdit.setText(pointZones.get(i));
            heightEdit.setText(pointHeights.get(i));
            fEdit.setText(pointWidths.get(i));
            gEdit.setText(pointDepths.get(i));
            hemiSpinner.setSelection(pointHemis.get(i));
            imageSpinner.setSelection(pointImages.get(i));
            editingPoint=true;
            applyColorScheme();
            break;
        }
    }

    /**
     * Switches to the map page and moves the backend to the position. The Google map jumps to zoom
     * 15 and then animates to 12 over 2000 ms; lastLatLng takes the start position, not the shown
     * one.
     */
    public void showOnMap(LatLng position){
        flipper.setDisplayedChild(2);
        hintView.setText(getResources().getString(R.string.List_Plan));
        stateText.setText("");
        if (mapService!=3) {
            if (mapService!=4) {
                if (map != null && position!=null) {
                    lastLatLng = new LatLng(startLat, startLng);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
                    map.animateCamera(CameraUpdateFactory.zoomTo(12.0f), 2000, null);
                }
            }
            else {
                if (offlineMap!=null && position!=null) {
                    offlineMap.moveTo(position.latitude, position.longitude);
                }
            }
        }
        else {
            if (mapboxFragment!=null && position!=null ){
                mapboxFragment.scheduleCameraMove(position.latitude,position.longitude);
                mapboxFragment.setMapVisible(true);
            }
        }
    }
    /**
     * Draws a rectangle with the given side lengths in metres, centred on the point and turned to
     * the FP direction. Corners lie at half the diagonal from the centre; the first pair is offset
     * by ±alpha1 from the direction and the second pair from the opposite direction.
     */
    private void drawFireRectangle(int num){
        int a=0,b=0;
        if (pointWidths.get(num).trim().length()>0)
            a =Integer.parseInt(pointWidths.get(num).trim());
        if (pointDepths.get(num).trim().length()>0)
            b =Integer.parseInt(pointDepths.get(num).trim());
        // A missing or zero side draws nothing.
        if (a==0 || b==0) return;
        LatLng center = new LatLng(pointLats.get(num),pointLngs.get(num));
        //Расчитываем лучшую величину радиуса окружности
        int C = a*a+b*b;
        try {
            // For sides 60 and 80, C is 10000 and the radius 50; alpha1 is atan(60/80), about
            // 36.87 degrees.
            int radiusCircle = (int) Math.sqrt(C) / 2;
            double alpha1 = Math.atan(((float) a) / b) / (2 * Math.PI) * 360;
            LatLng corner1, corner2;
            // With fpOn 0, the corners fall at bearings 323.13, 36.87, 143.13 and 216.87; at 50 m,
            // the across offset is 30 and the along offset 40, so the first side runs across the
            // direction and the second along it.
            double bearing1 = fpOn * 360.0f / angleDivisions - alpha1;
            corner1 = SphericalUtil.computeOffset(center, radiusCircle, bearing1 < 0 ? bearing1 + 360 : bearing1);
            double bearing2 = fpOn * 360.0f / angleDivisions + alpha1;
            corner2 = SphericalUtil.computeOffset(center, radiusCircle, bearing2 >= 360 ? bearing2 - 360 : bearing2);

            LatLng corner3, corner4;

            double bearing3 = (float) ((fpOn - angleDivisions / 2) * 360) / angleDivisions - alpha1;
            corner3 = SphericalUtil.computeOffset(center, radiusCircle, bearing3 < 0 ? bearing3 + 360 : bearing3);
            double bearing4;
            bearing4 = (float) ((fpOn - angleDivisions / 2) * 360) / angleDivisions + alpha1;
            if (bearing4 > 360)
                bearing4 = bearing4 - 360;
            else if (bearing4 < 0)
                bearing4 = bearing4 + 360;
            corner4 = SphericalUtil.computeOffset(center, radiusCircle, bearing4);

            if (mapPref == 1 || mapPref == 2) {
                // The stroke is opaque white (-1); map types 1 and 2 get a lighter fill, with an
                // alpha of 0x40 instead of 0x64.
                map.addPolygon(new PolygonOptions().add(corner1, corner2, corner3, corner4, corner1).strokeColor(-1).strokeWidth(2).fillColor(0x40DCDCDC));
            } else
                map.addPolygon(new PolygonOptions().add(corner1, corner2, corner3, corner4, corner1).strokeColor(-1).strokeWidth(2).fillColor(0x64DCDCDC));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a tapped map position in the coordinate label and inputs, and replaces the previous
     * place marker. The previous marker is removed before the new one is stored.
     */
    private void updateCoordinateDisplay(LatLng position) {
        String curKrd="";
        double la,ln;
        if (coordSystem==0)
            curKrd= getResources().getString(R.string.WGS84);
        if (coordSystem==1)
            curKrd= getResources().getString(R.string.SK42_short);
        if (coordSystem==2)
            curKrd= getResources().getString(R.string.UTM);
        if (coordSystem<2) {
            boolean isWgs = coordSystem != 1;
            la = position.latitude;
            ln = position.longitude;
            // A negative longitude is moved into 0 to 360: -3 becomes 357.
            if (ln < 0) ln = 360 + ln;
            GaussKrugerPoint tempKrd = new GaussKrugerPoint(la, ln, isWgs, mapOffsetX, mapOffsetY);
            tempKrd.calculate();
            // Y is shown modulo 1000000 beside a separate zone, so a y of 7412345 appears as
            // "412345".
            coordText.setText(String.format("%s  X:%07d Y: %02d %06d", curKrd, tempKrd.x, tempKrd.zone, tempKrd.y % 1000000));
            xEdit.setText(String.format("%07d", tempKrd.x));
            zoneEdit.setText(String.format("%02d", tempKrd.zone));
            yEdit.setText(String.format("%06d", tempKrd.y % 1000000));
            resetColors();
            if (map == null) return;   // a tap on the offline atlas, no Google map
            if (currPlaceMarker != null)
                currPlaceMarker.remove();
            MarkerOptions infoMarker = new MarkerOptions();
            infoMarker.position(position);
            infoMarker.title(String.format("%s%07d  %s %02d %06d", this.getResources().getString(R.string.lab_X), tempKrd.x, this.getResources().getString(R.string.lab_Y), tempKrd.zone, (tempKrd.y % 1000000)));
            infoMarker.snippet(String.format("%s:%06f   %s:%06f", this.getResources().getString(R.string.Lat), tempKrd.lat, this.getResources().getString(R.string.Lng), tempKrd.lng));
            infoMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.curr_place));
            infoMarker.alpha(0.6f);
            currPlaceMarker = map.addMarker(infoMarker);
        }

        if (coordSystem == 2) {
            UtmConverter coordUTM = new UtmConverter(position.latitude, position.longitude);
            // If compute fails, the inputs are left unchanged, but the tap marker below is still
            // built from coordUTM.
            if (coordUTM.compute()) {
                // The label rounds to the nearest metre while the inputs truncate: a northing of
                // 5512345.7 shows 5512346 in the label and 5512345 in the field.
                coordText.setText(String.format("UTM  N:%07d  E:%06d  %02d%s  ", (int) (coordUTM.northing + 0.5), (int) (coordUTM.easting + 0.5), coordUTM.zone, coordUTM.band));
                xEdit.setText(String.format("%07d", (int)coordUTM.northing));
                zoneEdit.setText(String.format("%02d", coordUTM.zone));
                yEdit.setText(String.format("%06d", (int)coordUTM.easting));
                hemiSpinner.setSelection(coordUTM.hemisphere);
                resetColors();
            }
            if (map == null) return;
            if (currPlaceMarker != null)
                currPlaceMarker.remove();
            MarkerOptions infoMarker = new MarkerOptions();
            infoMarker.position(position);
            infoMarker.title(String.format("UTM  N:%07d    E:%06d  %02d%s  ", (int) (coordUTM.northing + 0.5), (int) (coordUTM.easting + 0.5), coordUTM.zone, coordUTM.band));
            infoMarker.snippet(String.format("%s:%06f   %s:%06f", this.getResources().getString(R.string.Lat), position.latitude, this.getResources().getString(R.string.Lng), position.longitude));
            infoMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.curr_place));
            infoMarker.alpha(0.6f);
            currPlaceMarker = map.addMarker(infoMarker);
        }
    }

    /**
     * Both this and onMapLongClick() show the coordinates of the given position.
     */
    @Override
    public void onMapClick(LatLng position) {
        updateCoordinateDisplay(position);
    }

    @Override
    public void onMapLongClick(LatLng position){
        updateCoordinateDisplay(position);
    }
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }

    /**
     * Stores the map, configures type, listeners and controls, draws all data, centres the camera,
     * and then adds the KNP markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null) {
            hintView.setText("ERROP : map loading");
        } else {
            // Without fine or coarse location permission the map is set up the same, only without
            // the user's own location.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
            // The values are GoogleMap map-type constants: 1 normal, 2 satellite, 3 terrain and 4
            // hybrid.
            map.setMapType(3);
            map.setOnMapClickListener(this);
            map.setOnMapLongClickListener(this);
            map.setBuildingsEnabled(true);
            map.setIndoorEnabled(true);
            UiSettings settings = map.getUiSettings();
            settings.setZoomControlsEnabled(true);
            settings.setCompassEnabled(true);
            settings.setMapToolbarEnabled(false);
            // mapPref 1, 2 and 3 replace the default value 3 passed to setMapType with 2, 4 and 1.
            if (mapPref == 1)
                map.setMapType(2);
            if (mapPref == 2)
                map.setMapType(4);
            if (mapPref == 3)
                map.setMapType(1);
            redrawMap();
            // With a drawn entry, the camera jumps to it at zoom 15 and animates to 12; otherwise
            // it starts at (30, 30) at zoom 10 and animates out to 3.
            if (selectedIndex >= 0) {
                lastLatLng = new LatLng(startLat, startLng);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15.0f));
                map.animateCamera(CameraUpdateFactory.zoomTo(12.0f), 2000, null);
            } else {
                lastLatLng = new LatLng(30, 30);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 10.0f));
                map.animateCamera(CameraUpdateFactory.zoomTo(3.0f), 2000, null);
            }
        }
        // Runs after redrawMap, whose map.clear would otherwise remove these markers.
        buildKnpMarkers();
    }

    /**
     * Writes every point under its index keys and then the point count. Keys left over from higher
     * indices after a deletion stay in the file, but loadPreferences reads only up to the stored
     * count.
     */
    void savePoints(){
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(this.getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs==null)
            return;
        editor = prefs.edit();
        if (editor!=null) {
            for (int i = 0; i < pointNames.size(); i++) {
                editor.putString(String.format("Name%d", i), pointNames.get(i));
                editor.commit();
                editor.putString(String.format("N%d", i), pointCodes.get(i));
                editor.commit();
                editor.putString(String.format("X%d", i), pointXs.get(i));
                editor.commit();
                editor.putString(String.format("Z%d", i), pointZones.get(i));
                editor.commit();
                editor.putString(String.format("Y%d", i), pointYs.get(i));
                editor.commit();
                editor.putString(String.format("H%d", i), pointHeights.get(i));
                editor.commit();
                editor.putString(String.format("F%d", i), pointWidths.get(i));
                editor.commit();
                editor.putString(String.format("G%d", i), pointDepths.get(i));
                editor.commit();
                editor.putFloat(String.format("Lat%d", i), pointLats.get(i));
                editor.commit();
                editor.putFloat(String.format("Lng%d", i), pointLngs.get(i));
                editor.commit();
                editor.putInt(String.format("Hemi%d", i), pointHemis.get(i));
                editor.commit();
                editor.putInt(String.format("Img%d", i), pointImages.get(i));
                editor.commit();
            }
        }
        // The count is written last; it is what bounds the next load.
        editor.putInt(getResources().getString(R.string.Points), pointNames.size());
        editor.commit();
    }

}
