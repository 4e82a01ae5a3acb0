/*
 * Shows stored points on a map and measures distances by tapping, using one of three back ends
 * picked by the mapService preference. A value of 3 hands the loaded data to a ProxyMapBox
 * fragment, and 4 sets up an osmdroid MapView driven by TrackOverlay. Any other value inflates the
 * Google map layout, and only for 0 is the GoogleMap requested. onCreate calls initLists and then
 * loadPrefs, so the parallel lists exist before preferences fill them index by index; onMapReady
 * then draws targets, FP ranges, sectors, grid and stored markers. Taps go through onMapTapped,
 * which converts the point to the chosen coordinate system and either shows it or appends it to
 * the track lists that computeSegment, updateDistanceText and redrawTrack turn into a measured
 * line.
 */
package trbw.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.google.maps.android.SphericalUtil;
import proxy.mapbox.ProxyMapBox;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import offline.TrackOverlay;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import org.osmdroid.config.Configuration;
import tools.GaussKrugerPoint;
import tools.GeoConverter;
import tools.KrdCalculator;
import tools.MarkerIconWithText;
import tools.MessageToast;
import tools.UtmConverter;

import caltaro.anote.Fireposition;
import caltaro.anote.MainActivity;
import caltaro.anote.MainTrgFire;

import org.osmdroid.views.MapView;

import trbw.note_2b14.R;

/**
 * The activity is its own listener for map taps, long presses, button clicks, map readiness and
 * SDK setup. The many parallel lists are read together by index, so index i of pointNames,
 * pointLats, pointX and the others describes one stored point, and the same holds for the keepFp,
 * knp and track lists.
 */
@SuppressWarnings("deprecation")
public class MapMainActivity extends FragmentActivity implements GoogleMap.OnMapClickListener,GoogleMap.OnMapLongClickListener,
        android.view.View.OnClickListener,OnMapReadyCallback,OnMapsSdkInitializedCallback
{
    //---FIELDS---

    private GoogleMap mapController;  // Map object
    /**
     * dal1Text ends up with the maximum range in red and dalMinText with the minimum in magenta;
     * d2Text is set in onCreate and then emptied at its end.
     */
    TextView dal1Text;
    TextView dalMinText;
    TextView d2Text;

     /**
      * Bearing opposite to the last measured segment, in units where angleDivisions*100 is a full
      * turn; computeSegment sets it and updateDistanceText prints it as two two-digit groups.
      */
     int reverseBearing;

    /**
     * Status line shared by all back ends; tapped coordinates, distance totals and error texts are
     * written here.
     */
    public TextView labText;
    /**
     * When checked, taps on the Google map add track points instead of showing coordinates. It is
     * assigned only on the mapService 4 and 0 paths.
     */
    public CheckBox distToggle;
    /**
     * When checked, the measured polyline stays on the Google map after measuring is switched off,
     * and the label keeps the last total.
     */
    public CheckBox keepLineBox;
    /**
     * Removes the newest track point; it stays hidden until measuring is switched on.
     */
    ImageButton deleteButton;

    /**
     * Shifts read from preferences dX and dY and passed to every Gauss-Kruger conversion;
     * ProxyMapBox gets them only when coordSystem is 1.
     */
    public int offsetX;
    public int offsetY;
    /**
     * 0 and 1 go through GaussKrugerPoint and KrdCalculator, with 1 adding a GeoConverter step on
     * the way back to latitude and longitude; 2 goes through UtmConverter.
     */
    public int coordSystem; // Krd or WGS84
    /**
     * 60 when PrefBDU is 1, otherwise 64. Directions such as fpOn count angleDivisions per full
     * turn, while the displayed bearing counts angleDivisions*100.
     */
    public int angleDivisions; // DU

    /**
     * Static reference to the running activity, set in onCreate and used to build intents and read
     * default preferences.
     */
    static Context appContext;
    public boolean showTrgSize; // Show Rectangle of Trg
    public boolean showTrgNum;  // Show TrgNumber Icon
    public boolean showAllFp;   // Show all FPs

    /**
     * Grid step in kilometres for drawGrid; 0 or any value above 2 draws no grid.
     */
    public int gridMode;


    /**
     * Offline map helper, created only when mapService is 4.
     */
    TrackOverlay trackOverlay;
    /**
     * Names from R.array.ArtSys, indexed by artSys and keepFpSys to prefix FP labels; an index
     * past the end leaves the prefix out.
     */
    String[] artSysNames;

    /**
     * Number of stored points loadPrefs reads, one set of suffixed keys per index.
     */
    int pointCount;
    /**
     * Position of the first marker drawn, used by onMapReady to place the camera; firstIndex is -1
     * when no marker had nonzero coordinates.
     */
    float firstLat;
    float firstLng;
    int firstIndex;
    /**
     * Selects the back end: 3 and 4 have their own layouts, anything else the Google layout;
     * several handlers act only for 0 or 4.
     */
    int mapService;
    /**
     * Stored map style. onMapReady maps 0, 1, 2 and 3 to the GoogleMap terrain, satellite, hybrid
     * and normal types, and 1 or 2 also switch overlays to light colours.
     */
    public int mapType;

    /**
     * Target markers keyed by trimmed title; only the first marker for a title is kept, and the
     * info-window handler opens MainTrgFire for markers found here.
     */
    private HashMap<String, Marker> markersByName;
    /**
     * Parallel point lists filled by loadPrefs from keys such as Name%d, Lat%d, Lng%d and N%d;
     * pointTitles supplies marker titles and pointNames their snippets.
     */
    public ArrayList<String> pointNames;
    public ArrayList<String> pointTitles;
    public ArrayList<Float> pointLats;
    public ArrayList<Float> pointLngs;
    /**
     * Sizes from keys F%d and G%d, 0 when the stored text is empty; both must be positive for a
     * size snippet or rectangle.
     */
    public ArrayList<Integer> pointDimX;
    public ArrayList<Integer> pointDimY;

    /**
     * Coordinate strings as stored, handed unchanged to ProxyMapBox.
     */
    public ArrayList<String> pointX;
    public ArrayList<String> pointZ;
    public ArrayList<String> pointY;
    public ArrayList<Integer> pointHemi;
    /**
     * Icon choice per point: 1 to 7 select marker1 to marker7, any other value redmarker; with
     * numbered icons it goes to MarkerIconWithText instead.
     */
    public ArrayList<Integer> pointImg;

    /**
     * Holds at most one entry, added by loadPrefs when Lat_FP is not -1; drawAllPoints draws it as
     * marker type 1.
     */
    public ArrayList<String> fpLabels;
    public ArrayList<Float> fpLats;
    public ArrayList<Float> fpLngs;

    /**
     * Direction of the FP in units where angleDivisions is a full turn; -1 when FP_ON is empty,
     * which blocks the rectangles.
     */
    public int fpOn;
    public int fpHemi;
    /**
     * Parsed from FP_DOV, 0 when it is empty or blank; passed on only to ProxyMapBox.
     */
    public int fpDov;
    public String fpName;
    /**
     * FP coordinate strings, empty unless an FP was read; drawGrid parses them as integers.
     */
    public String fpX;

    public String fpY;
    String fpH;
    public String fpNz;
    /**
     * Boxed so that null means no FP was read; onCreate then passes 0 for both values to
     * ProxyMapBox.
     */
    Float fpLat;
    Float fpLng;
    /**
     * Index into artSysNames; 1 and 2 select the alternate and long range constants, any other
     * value the standard ones.
     */
    public int artSys;

    /**
     * Other stored FPs, read only when showAllFp is set and skipping any whose FP_X%d and FP_Y%d
     * equal the current FP, so that one is not drawn twice.
     */
    public ArrayList<String> keepFpNames;
    public ArrayList<Float> keepFpLats;
    public ArrayList<Float> keepFpLngs;
    /**
     * Holds 1000 for an entry whose FP_ON%d text was empty; keepFpDov holds -1 for an empty
     * FP_Dov%d.
     */
    public ArrayList<Integer> keepFpOn;
    public ArrayList<Integer> keepFpDov;
    public ArrayList<Integer> keepFpSys;


    /**
     * Stored marker data from the KNP_ and _KNP keys; here only knpNames is read, as marker
     * snippets, and every list is passed to ProxyMapBox.
     */
    ArrayList<String> knpXs;
    ArrayList<String> knpYs;
    ArrayList<String> knpZs;
    ArrayList<String> knpHs;
    ArrayList<Float> knpLats;
    ArrayList<Float> knpLngs;
    ArrayList<Integer> knpHemis;
    ArrayList<String> knpNames;
    /**
     * Count of markers drawn, reset in onCreate and at the start of drawAllPoints.
     */
    public int markerCount;
    /**
     * Markers added by drawKnpMarkers, in stored order.
     */
    ArrayList<Marker> knpMarkers;

    /**
     * Points of a line read from FL_Lat%d and FL_Lng%d; drawAllPoints draws them as one polyline
     * when there are at least two.
     */
    public ArrayList<Float> frLatsF;
    public ArrayList<Float> frLngsF;

    /**
     * Measured track, one entry per tapped point in every list; trackX and trackY hold the
     * converted values and trackZ the zone.
     */
    ArrayList<Integer> trackX;
    ArrayList<Integer> trackZ;
    ArrayList<Integer> trackY;
    ArrayList<Float> trackLats;
    ArrayList<Float> trackLngs;
    ArrayList<Integer> trackHemis;
    /**
     * One entry per point: 0 for the first, then the length of the segment ending at that point,
     * or the negated solver status when that segment failed.
     */
    ArrayList<Integer> trackDists;

    /**
     * Polyline of the current track on the Google map; redrawTrack replaces it on each change.
     */
    Polyline lineOverlay;
    /**
     * Marker at the last tapped point; each tap removes and replaces it, and the info-window
     * handler treats it differently from target markers.
     */
    Marker currentMarker;

    /**
     * Display size in pixels from onCreate; limits of 1300 and 2000 select thinner lines and
     * smaller icons.
     */
    public int screenHeight;
    public int screenWidth;

    /**
     * Circle radii in metres, as CircleOptions.radius takes them; artSys 1 uses altMaxRange with
     * no inner circle, 2 the long pair, and other values the standard pair.
     */
    public final int stdMaxRange = 3922;     // Red
    public final int stdMinRange = 3107; // Magenta
    /**
     * Sector width for artSys 1; drawAngleSector adds it to the bearing in degrees.
     */
    public final int altSector=60;
    public final int altMaxRange = 4273;
    public final int longMinRange = 6000;  // Magenta
    public final int longMaxRange = 8200;      // Red

    /**
     * Posted by onMapTapped to close the info window of the tapped-point marker after a delay; it
     * does nothing once that marker is null.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentMarker!=null)currentMarker.hideInfoWindow();
        }
    };

    /**
     * Created with the activity and bound to the looper of the thread that constructs it, where
     * hideRunnable then runs.
     */
    Handler hideHandler = new Handler();
    /**
     * Preference file named by R.string.Pref_FileName; loadPrefs and drawKnpMarkers both reassign
     * it.
     */
    SharedPreferences prefs = null;

    /**
     * Camera start point set in onMapReady; 30,30 is used when no marker was drawn.
     */
    LatLng centerLatLng;
    /**
     * Set back to 0 by resetTracking.
     */
    float trackedAngle;
    /**
     * Fragment used when mapService is 3; onCreate passes it the loaded lists and settings before
     * adding it.
     */
    ProxyMapBox proxyMap;
    public int spareCount;

    /**
     * Container behind the Google map labels, given a translucent grey background in onCreate.
     */
    LinearLayout messageLayout;
    //Methods

    //Re compute length of track
    private void computeSegment() {
        // Solves the segment from the newest point back to the one before it, passing 0 as both
        // heights. Each call appends exactly one entry to trackDists, so it must run once for each
        // added point to keep trackDists in step with the other track lists.
        if(trackLats.size()>1) {
            SegmentSolver krd = new SegmentSolver(
                    trackX.get(trackLats.size() - 1),trackZ.get(trackLats.size() - 1), trackY.get(trackLats.size() - 1),
                    Integer.valueOf(0),
                    trackX.get(trackLats.size() - 2),trackZ.get(trackLats.size() - 2), trackY.get(trackLats.size() - 2),
                    Integer.valueOf(0));
            krd.divisions=angleDivisions;
            krd.compute();
            if(krd.isFound()) {
            trackDists.add(krd.distance);

                if (trackLats.size() > 1) {
                    // Opposite direction of the last segment
                    reverseBearing = angleDivisions * 50 + krd.angle;
                    // Adds half a turn and wraps. With angleDivisions 60 and krd.angle 1200,
                    // 3000+1200 = 4200 stays; with krd.angle 3500, 6500 is at least 6000, so the
                    // result becomes 3500-3000 = 500.
                    if (reverseBearing >= angleDivisions * 100) reverseBearing = krd.angle - angleDivisions * 50;
                }
            } else {//Error calculating
                // A failure is stored as the negated status, so status 2 becomes -2;
                // updateDistanceText later spots the sign and shows FaultCod entry 2-1 = 1.
                trackDists.add(krd.status * -1);
                String[] fault = getResources().getStringArray(R.array.FaultCod);
                // Shows the FaultCod text for this status as a toast when the status fits the
                // array; status 1 shows element 0.
                if (krd.status <= fault.length) {
                    MessageToast msg = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), fault[krd.status - 1], 3);
                    msg.show();
                }
            }
        }
        else trackDists.add(Integer.valueOf(0));
    }

    /**
     * Sums the segment distances and shows the total with reverseBearing. At
     * the first negative entry it shows that fault text instead and stops.
     */
    private void updateDistanceText() {
        //Calculate all track distanse
        Integer distance=0;
        if(trackLats.size()>1) {
            for (int i = 0; i < trackLats.size(); i++) {
                // Any negative entry ends the loop and shows its error text, so no total is shown
                // while a failed segment remains in the track.
                if (trackDists.get(i) < 0) { // Error of calculation
                    String[] fault = getResources().getStringArray(R.array.FaultCod);
                    int err = trackDists.get(i) * -1;
                    // Codes outside 1 to fault.length fall back to a generic text.
                    if (err > 0 && err <= fault.length) {
                        labText.setText(fault[err - 1]);
                    } else {
                        labText.setText("Map Error");
                    }
                    return;
                }
                distance += trackDists.get(i);
            }
        }
        // Testing trackDists rather than trackLats keeps the label unchanged when the track has a
        // single point.
        if(trackDists.size()>1) {
            // A total of 12345 is shown as 12.345km, and reverseBearing 4250 as 42-50. Nothing is
            // written until there are at least two points.
            labText.setText(String.format("%s %.3fkm, %s %02d-%02d",
                            this.getString(R.string.distanse), distance / 1000f,
                            this.getString(R.string.DU), reverseBearing / 100, reverseBearing % 100
                    )
            );
        }
    }

    /**
     * Drops the newest point from every track list plus the last two distances, then recomputes
     * the segment now ending the track. With points A, B, C and distances [0, ab, bc], removing C
     * leaves [0], and computeSegment appends ab and resets reverseBearing. ArrayList.remove(int)
     * removes by index here, not by value. Nothing happens with one point or none.
     */
    private void removeLastPoint() { if(trackLats.size()>1) {
        int last = trackLats.size() - 1;
        trackX.remove(last);
        trackZ.remove(last);
        trackY.remove(last);
        trackLats.remove(last);
        trackLngs.remove(last);
        trackHemis.remove(last);
        trackDists.remove(last);
        trackDists.remove(last - 1);
        computeSegment();
        // Clears the label before updateDistanceText, which writes nothing when fewer than two
        // distances remain.
        labText.setText("");
        refreshTrack();
        updateDistanceText();
    }
    }

    /**
     * Replaces every track list with a new empty one, dropping all points and distances of the
     * current track.
     */
    private void initTrackLists(){
        trackX=new ArrayList<>();
        trackZ=new ArrayList<>();
        trackY=new ArrayList<>();
        trackLats =new ArrayList<>();
        trackLngs =new ArrayList<>();
        trackHemis=new ArrayList<>();
        trackDists=new ArrayList<>();
        trackX.clear();
        trackZ.clear();
        trackY.clear();
        trackLats.clear();
        trackLngs.clear();
        trackHemis.clear();
        trackDists.clear();

    }

    //Draw all necesary grid on the map
    private void drawGrid(int direction, int halfSize, String x,String nz, String y,
                          int hemi,int coordSyst, final int grStep, int mapType, GoogleMap gmap)
    {
        // Only steps of 1 or 2 km are drawn; gridMode 0 turns the grid off.
        if(grStep==0||grStep>2) return;
        final int step = 1000*grStep;
        // With halfSize 20000 and grStep 1 this gives 40 steps, so 41 lines are drawn each way. With
        // grStep 2 it gives 20 steps.
        int stepCount = 2*halfSize / step; //Sum steps
        // Each row holds the two ends of one line in each direction: slots 0 and 1, and slots 2
        // and 3.
        final LatLng[][] grLines=new LatLng[stepCount+1][4];

        // Any parse or conversion failure, such as an empty FP coordinate string, ends in a toast
        // and no grid lines.
        try {
            int originX;  // Fixed km for quadrat (only km for switch point)
            int originY;  // Fixed km for quadrat
            int iCoordX = Integer.parseInt(x);
            int iCoordNZ = Integer.parseInt(nz);
            int iCoordY = Integer.parseInt(y);

            // Rounds to the nearest kilometre: 5432600+500 = 5433100, divided by 1000 gives 5433.
            int xKm = (iCoordX + 500) / 1000;// Rounded x quadrat to km
            int yKm = (iCoordY + 500) / 1000;// Rounded y quadrat to km

            // For 2 km lines an odd kilometre moves down to an even one, so 5433 becomes 5432 and
            // lines fall on even kilometres.
            if (grStep == 2) { // Even numbers for 2000m lines
                if (xKm % 2 == 1) xKm--;  // even mumber of fixed quadrat
                if (yKm % 2 == 1) yKm--;  // even mumber of fixed quadrat

            }

            originX = xKm * 1000;
            originY = yKm * 1000;

            //Make grid for uglodir (rumbake)
            if ((direction > 53 || direction < 8)) {
                // direction is split into four ranges. Here, below 8 or above 53, lines run from
                // the origin toward increasing x and are centred across y: with 40 steps of 1000,
                // ySt is originY-20000.
                int ySt = originY - (step) * (stepCount / 2);

                for (int i = 0; i < stepCount + 1; i++) {
                    // Row i holds a line of constant y running the full x span (slots 0 and 1) and
                    // a line of constant x running the full y span (slots 2 and 3).
                    grLines[i][0] = toLatLng(coordSystem,originX,iCoordNZ, ySt + i * (step), hemi);             //XB
                    grLines[i][1] = toLatLng(coordSystem,originX + stepCount * (step),iCoordNZ, ySt + i * (step), hemi);  // XE
                    grLines[i][2] = toLatLng(coordSystem,originX + i * (step),iCoordNZ, ySt, hemi);              // YB
                    grLines[i][3] = toLatLng(coordSystem,originX + i * (step),iCoordNZ, ySt + stepCount * (step), hemi);   // YE
                }
            }

            //Make grid for uglodir (rumbake)
            if ((direction < 23 && direction >= 8)) {
              // From 8 to 22 the grid runs toward increasing y, starting one step behind the
              // origin, and is centred across x.
              originX = originX + (step) * (stepCount / 2);
              originY = originY - step;
              for (int i = 0; i < stepCount + 1; i++) {
                  grLines[i][0] = toLatLng(coordSystem,originX - (step * i),iCoordNZ, originY, hemi);      // XB
                  grLines[i][1] = toLatLng(coordSystem,originX - (step * i),iCoordNZ, originY + stepCount * (step), hemi);  // XE
                  grLines[i][2] = toLatLng(coordSystem,originX,iCoordNZ, originY + (step * i), hemi);      // YB
                  grLines[i][3] = toLatLng(coordSystem,originX - stepCount * (step),iCoordNZ, originY + (step * i), hemi);   // YE
              }
          }


          if ((direction >= 23 && direction < 38)) {
              // From 23 to 37 the grid runs toward decreasing x, starting one step past the
              // origin, and is centred across y.
              originX = originX + step ;
              originY = originY + (step) * (stepCount / 2);
              for (int i = 0; i < stepCount + 1; i++) {

                  grLines[i][0] = toLatLng(coordSystem,originX,iCoordNZ, originY - i * (step), hemi); // XB
                  grLines[i][1] = toLatLng(coordSystem,originX - stepCount * (step),iCoordNZ, originY - i * (step), hemi); // XE
                  grLines[i][2] = toLatLng(coordSystem,originX - i * (step),iCoordNZ, originY, hemi);   // YB
                  grLines[i][3] = toLatLng(coordSystem,originX - i * (step),iCoordNZ, originY - stepCount * (step), hemi);   // YE
              }
          }


          if ((direction >= 38 && direction <= 53)) {
              // From 38 to 53 the grid runs toward decreasing y, starting one step past the
              // origin, and is centred across x.
              originX = originX - (step) * (stepCount / 2);
              originY = originY + step;
              for (int i = 0; i < stepCount + 1; i++) {
                  grLines[i][0] = toLatLng(coordSystem,originX + i * (step),iCoordNZ, originY, hemi);//XE
                  grLines[i][1] = toLatLng(coordSystem,originX + i * (step),iCoordNZ, originY - stepCount * (step), hemi);
                  grLines[i][2] = toLatLng(coordSystem,originX,iCoordNZ, (originY - i * (step)), hemi);   // YB
                  grLines[i][3] = toLatLng(coordSystem,originX + stepCount * (step),iCoordNZ, (originY - i * (step)), hemi);// YE
                }
            }

            // Lines are 2 px wide, or 1 px when both screen sides are at most 2000 px.
            int lineWidth=2;//line width
            if(screenWidth<=2000&&screenHeight<=2000){
                lineWidth=1;
            }
            for (int i = 0; i <=stepCount ; i++) {
                // Dark lines on map types 0 and 3, light ones on types 1 and 2.
                if(mapType==0||mapType==3) {
                    gmap.addPolyline(new PolylineOptions().add(grLines[i][0], grLines[i][1]).width(lineWidth).color(Color.argb(160, 0, 0, 0)));
                    gmap.addPolyline(new PolylineOptions().add(grLines[i][2], grLines[i][3]).width(lineWidth).color(Color.argb(160, 0, 0, 0)));
                }
                else {
                    gmap.addPolyline(new PolylineOptions().add(grLines[i][0], grLines[i][1]).width(lineWidth).color(Color.argb(120, 240, 240, 240)));
                    gmap.addPolyline(new PolylineOptions().add(grLines[i][2], grLines[i][3]).width(lineWidth).color(Color.argb(160, 240, 240, 240)));
                }
            }
        } catch (Exception e) {
            Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
        }
        return;
    }

    //Calculate and draw angle sector
    public static void drawAngleSector(GoogleMap gmap,  int divisions, int radius, int deltaDu, int mainADU, LatLng fireCenter, float width,boolean main)
    {
       // Secondary sectors are drawn more transparent and 10% thinner than the main one.
       int alpha=220;
       if(!main){
           alpha=200;
           width*=0.9;
       }
        double vertexAngle=0;

//        Initial angle
        vertexAngle = (double)mainADU/divisions*360;
        // The centre line points along mainADU converted to degrees: with 64 divisions, 16 gives
        // 16/64*360 = 90, east. Lines are 1.4 times the radius long, so they reach past the outer
        // circle.
        LatLng pnt=SphericalUtil.computeOffset(fireCenter,1.4f*radius, vertexAngle);

        gmap.addPolyline(new PolylineOptions().add(fireCenter, pnt).width(width).color(Color.argb(alpha, 0, 0, 255)));
//        Left site sector
        vertexAngle= (double)mainADU/divisions*360 + deltaDu;
        // deltaDu is added in degrees, not divisions: mainADU 62 of 64 gives 348.75, and 4 more
        // gives 352.75; a result of 360 or more is brought back below 360.
        if(vertexAngle>=360)vertexAngle=vertexAngle-360;
        else if(vertexAngle<0) vertexAngle=360+vertexAngle;
        pnt=SphericalUtil.computeOffset(fireCenter,radius*1.4f, vertexAngle );

        gmap.addPolyline(
                new PolylineOptions().add(fireCenter,pnt )
                        .width(width)
                        .color(Color.argb(alpha, 255,255, 0  )));
//        Right site sector
        vertexAngle= (double)mainADU/divisions*360 - deltaDu;
        if(vertexAngle>=360)vertexAngle=vertexAngle-360;
        else if(vertexAngle<0) vertexAngle=360+vertexAngle;
        // The other edge subtracts the same amount, 348.75-4 = 344.75; a negative result gets 360
        // added.
        pnt=SphericalUtil.computeOffset(fireCenter, radius*1.4f, vertexAngle );
        gmap.addPolyline(
                new PolylineOptions()
                        .add(fireCenter,pnt )
                        .width(width)
                        .color(Color.argb(alpha, 255, 255, 0  )));
    }

    //Draw rectangle of targer
    private void drawFireRectangle(int i )
    {
        // Both sizes must be nonzero; one is used across the direction and one along it through
        // the corner angle below.
        int dimX= pointDimX.get(i);   // North-Sout
        int dimY= pointDimY.get(i);


        if(dimX==0||dimY==0) return;
        try{
            LatLng fire= new LatLng(pointLats.get(i),pointLngs.get(i));
            // Calculate linear size
            // Coordinates corner
            int halfDiagonal=(int)Math.sqrt(dimX*dimX+dimY*dimY)/2;
            // Angle in degrees between a diagonal and the direction line: atan(200/100) = 63.43.
            double angleOffset=Math.atan((float)dimX/(float)dimY)/(2*Math.PI)*360;

            // Two corners straddle the fpOn direction at plus and minus that angle, and two
            // straddle the opposite direction, fpOn minus half a turn (32 of 64 divisions), giving
            // a rectangle turned to fpOn.
            double virtualAngle =((float)fpOn)*360/angleDivisions - angleOffset;
            if(virtualAngle<0) virtualAngle+=360;
            LatLng pnt1=SphericalUtil.computeOffset(fire,halfDiagonal, virtualAngle ); //1 corner
            virtualAngle = ((float)fpOn)*360/angleDivisions + angleOffset;
            if(virtualAngle>=360) virtualAngle-=360;

            LatLng pnt2=SphericalUtil.computeOffset(fire,halfDiagonal, virtualAngle );//2 corner
            virtualAngle = (float)(fpOn - angleDivisions/2)*360/angleDivisions - angleOffset;
            if(virtualAngle<0) virtualAngle+=360;
            LatLng pnt3=SphericalUtil.computeOffset(fire,halfDiagonal, virtualAngle );
            virtualAngle = (float)(fpOn - angleDivisions/2)*360/angleDivisions + angleOffset;
            if(virtualAngle>360) virtualAngle-=360;
            else if(virtualAngle<0) virtualAngle+=360;

            LatLng pnt4=SphericalUtil.computeOffset(fire,halfDiagonal, virtualAngle );
            // Fill is more transparent on map types 1 and 2 than on the others.
            if(mapType==1||mapType==2)
                mapController.addPolygon(new PolygonOptions().add(pnt1,pnt2,pnt3,pnt4,pnt1)
                            .strokeColor(Color.WHITE)
                            .strokeWidth(2)
                            .fillColor(Color.argb(0x40,0xDC,0xDC,0xDC)));
            else
                mapController.addPolygon(new PolygonOptions().add(pnt1,pnt2,pnt3,pnt4,pnt1)
                            .strokeColor(Color.WHITE)
                            .strokeWidth(2)
                            .fillColor(Color.argb(0x64,0xDC,0xDC,0xDC)));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }
    }


    //Override Methods
    @Override
    public void onMapReady(GoogleMap gmap) {
        mapController = gmap;
        if (mapController == null) {labText.setText("ERROP : map loading");}
        else {
            // The my-location layer is switched on only when either location permission is already
            // granted; none is requested here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                mapController.setMyLocationEnabled(true);
            }

            // Starts from type 3, terrain, which stays for mapType 0; the lines below override it
            // for 1, 2 and 3.
            mapController.setMapType(3);
            mapController.setOnMapClickListener(this);
            mapController.setOnMapLongClickListener(this);
            mapController.setBuildingsEnabled(true);
            mapController.setIndoorEnabled(true);

            UiSettings mapSettings = mapController.getUiSettings();
            mapSettings.setZoomControlsEnabled(true);
            mapSettings.setCompassEnabled(true);
            mapSettings.setMapToolbarEnabled(false);

            if (mapType == 1) mapController.setMapType(2);
            if (mapType == 2) mapController.setMapType(4);
            if (mapType == 3) mapController.setMapType(1);

            // Markers are drawn first because drawAllPoints sets firstIndex, firstLat and
            // firstLng, which choose the camera target below.
            drawAllPoints();
            // Move camera to first point
            if (!(firstIndex < 0)) {
                // Jumps to zoom 15 on the first marker, then animates out to 12 over 2 seconds.
                centerLatLng=new LatLng(firstLat,firstLng);
                mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 15));
                mapController.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
            }
            else{
                     // With no marker, the camera starts at 30,30 and animates out to zoom 3.
                     centerLatLng=new LatLng(30,30);
                    mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 10));
                    mapController.animateCamera(CameraUpdateFactory.zoomTo(3), 2000, null);
            }
        } //End if(mapController == null)
        // Stored markers are added after the camera move, reading their positions from
        // preferences.
        drawKnpMarkers();

          // Two kinds of info window open MainTrgFire: a stored target marker passes its trimmed
          // title as TRG, and the tapped-point marker passes NOT_PLAN_TRG with its position
          // converted for coordSystem. Other markers do nothing.
          mapController.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
              @Override
              public void onInfoWindowClick(Marker marker) {
                  try{
                      if(mapController != null) {
                          if (markersByName!=null&&markersByName.containsValue(marker)) {
                              Intent fi = new Intent(appContext, MainTrgFire.class);
                              fi.putExtra("TRG", marker.getTitle().trim());
                              MapMainActivity.this.startActivity(fi);
                          }
                          if(mapController != null) {
                              if (currentMarker!=null&&marker.equals(currentMarker)) {
                                  Intent fi = new Intent(appContext, MainTrgFire.class);
                                  fi.putExtra("NOT_PLAN_TRG", true);
                                  LatLng position=marker.getPosition();

                                  double latW=position.latitude,lngW=position.longitude;
                                  // Negative longitudes move into 0 to 360 before
                                  // GaussKrugerPoint, so -10 becomes 350, as in onMapTapped.
                                  if(lngW<0)lngW=360+lngW;
                                  if (coordSystem<2){

                                      GaussKrugerPoint km = new GaussKrugerPoint(latW, lngW, coordSystem != 1 ,offsetX, offsetY);
                                      km.calculate();
                                      fi.putExtra("X", String.format("%d", km.x));
                                      // y goes out modulo 1000000 with the zone sent separately as
                                      // NZ, so y 7412345 is sent as 412345.
                                      fi.putExtra("Y", String.format("%d", km.y%1000000));
                                      fi.putExtra("NZ", String.format("%d", km.zone));
                                      MapMainActivity.this.startActivity(fi);
                                  }

                                  if(coordSystem==2){
                                      UtmConverter utm=new UtmConverter(position.latitude,position.longitude);
                                      if(utm.compute()){
                                          // UTM values are rounded to whole metres by adding 0.5
                                          // and truncating; the screen starts only when the
                                          // conversion succeeded.
                                          fi.putExtra("X", String.format("%d", (int)(utm.northing+0.5) ));
                                          fi.putExtra("Y", String.format("%d", (int)(utm.easting+0.5)  ));
                                          fi.putExtra("NZ", String.format("%d", utm.zone));
                                          fi.putExtra("HS", utm.hemisphere);
                                          MapMainActivity.this.startActivity(fi);
                                      }
                                  }

                              }
                          }
                      }
                  } catch (Exception ex) {
                      Log.e("add Marker Tag", ex.toString());
                  }
              }});

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Switching Google measuring shows or hides the delete and keep-line controls;
            // resetTracking then empties the track lists in both cases.
            case R.id.OnDistGoogle:
                if (distToggle.isChecked()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    keepLineBox.setVisibility(View.VISIBLE);
                    labText.setText("");

                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
                    keepLineBox.setVisibility(View.INVISIBLE);
                    // The label keeps the last total only when keep-line is checked.
                    if (!keepLineBox.isChecked()) labText.setText("");
                    // The tapped-point marker is removed when measuring stops.
                    if (currentMarker != null) {
                        currentMarker.remove();
                    }
                }
                resetTracking();

                break;
            case R.id.OffAtlasOnDist://Turn ON/OFF measure distance  OffLine
                if (distToggle.isChecked()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    keepLineBox.setVisibility(View.VISIBLE);
                    // Offline measuring is handled inside TrackOverlay; the track lists of this
                    // class are not touched.
                    trackOverlay.startMeasure();
                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
                    keepLineBox.setVisibility(View.INVISIBLE);
                    trackOverlay.stopMeasure();
                }

                break;

            case R.id.GoogleMapBtDelete: // Remove last point in track
                removeLastPoint();
                break;

            case R.id.OffAtlasBtDelete: // Remove last point in track
                // Acts only on the offline map and only when the overlay exists.
                if(mapService==4&&trackOverlay!=null)trackOverlay.removeLastPoint();
                break;

            default:break;
        }
    }

    //Removes the measured line when needed and restarts the track
    private void resetTracking(){
        // When Google measuring stops, the line is removed unless keep-line is checked; when it
        // starts, any old line is removed so the new track begins without one.
        if ( !distToggle.isChecked()) {
            if(mapService==0) {
                if (lineOverlay != null && !keepLineBox.isChecked()) {
                    lineOverlay.remove();
                    lineOverlay = null;
                }
            }
        }
        else {//Start measure distance
            if(mapService==0 && lineOverlay!=null){
                lineOverlay.remove();
                lineOverlay=null;
            }
        }
        // Both directions end by emptying the track lists, so a kept line stays drawn without
        // points behind it until measuring starts again.
        trackedAngle=0;
        initTrackLists();
    }

    /**
     * Creates every point, FP, line and stored-marker list empty, plus a new markersByName;
     * loadPrefs appends to these lists, so this must run first.
     */
    void initLists() {
        //# of targets
        pointNames = new ArrayList<String>();
        pointTitles= new ArrayList<String>();
        pointLats=new ArrayList<Float>();
        pointLngs=new ArrayList<Float>();
        pointLats.clear();
        pointLngs.clear();

        pointNames.clear();
        pointTitles.clear();
        markersByName = new HashMap<String, Marker>(); //# of targets
        // FP

        fpLabels =new ArrayList<String>();
        fpLats=new ArrayList<Float>();
        fpLngs=new ArrayList<Float>();
        fpLats.clear();
        fpLngs.clear();
        fpLabels.clear();

        pointX=new ArrayList<String>();
        pointZ=new ArrayList<String>();
        pointY=new ArrayList<String>();
        pointDimX=new ArrayList<Integer>();
        pointDimY=new ArrayList<Integer>();
        pointX.clear();
        pointZ.clear();
        pointY.clear();
        pointDimX.clear();
        pointDimY.clear();

        pointHemi=new ArrayList<Integer>();
        pointHemi.clear();

        pointImg=new ArrayList<Integer>();
        pointImg.clear();
        frLatsF=new ArrayList<Float>();
        frLngsF=new ArrayList<Float>();
        frLatsF.clear();
        frLngsF.clear();

        knpMarkers= new ArrayList<Marker>();

        knpNames=new ArrayList<String>();
        knpXs=new ArrayList<String>();
        knpYs=new ArrayList<String>();
        knpHs=new ArrayList<String>();
        knpZs=new ArrayList<String>();
        knpLngs=new ArrayList<Float>();
        knpLats=new ArrayList<Float>();
        knpHemis=new ArrayList<Integer>();

        knpMarkers.clear();
        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHs.clear();
        knpZs.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();
    }

    void loadPrefs(){
        // Reads everything from the private preference file. A parse failure, such as non-numeric
        // text in F%d, jumps to the toast and leaves the lists filled only up to that point.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        try {
            // Absent keys give 0, except coordSystem, which defaults to 1.
            mapService = prefs.getInt("MapService", 0);
            mapType = prefs.getInt(getResources().getString(R.string.MapPref), 0);
            pointCount = prefs.getInt(getResources().getString(R.string.Points), 0);
            coordSystem = prefs.getInt("SysKrd", 1);
            gridMode = prefs.getInt("MapGrid", 0);
            // PrefBDU equal to 1 selects 60 divisions; any other value, or no value, gives 64.
            if (prefs.getInt(getResources().getString(R.string.PrefBDU), 0) == 1) {
                angleDivisions = 60;
            } else {
                angleDivisions = 64;
            }

            // Keys carry the index as suffix, so point 3 is read from Name3, Lat3, Lng3, N3, X3,
            // Z3 and Y3.
            for (int i = 0; i < pointCount; i++) {
                pointNames.add(prefs.getString(String.format("Name%d", i), ""));
                pointLats.add(prefs.getFloat(String.format("Lat%d", i), 0));       // North
                pointLngs.add(prefs.getFloat(String.format("Lng%d", i), 0));       // East
                pointTitles.add(prefs.getString(String.format("N%d", i), ""));
                pointX.add(prefs.getString(String.format("X%d", i), ""));
                pointZ.add(prefs.getString(String.format("Z%d", i), ""));          // Zone  for Krd
                pointY.add(prefs.getString(String.format("Y%d", i), ""));

                // Sizes are stored as text; an empty string gives 0, which turns the rectangle
                // off.
                String strF = prefs.getString(String.format("F%d", i), "");
                if (strF.length() > 0) pointDimX.add(Integer.parseInt(strF));  // North-Sout
                else pointDimX.add(0);

                strF = prefs.getString(String.format("G%d", i), "");
                if (strF.length() > 0) pointDimY.add(Integer.parseInt(strF));  // East-West
                else pointDimY.add(0);


                pointHemi.add(prefs.getInt(String.format("Hemi%d", i), 0));
                pointImg.add(prefs.getInt(String.format("Img%d", i), 0));
            }

            // FP strings start empty so the coordinate comparison below never meets null.
            fpY =
            fpX =
            fpNz =
            fpH = "";
            artSys = 0;

            // Lat_FP equal to -1 means no FP. An absent key reads as 0 and still adds an entry,
            // which drawAllPoints then skips because of its zero coordinates.
            if (prefs.getFloat("Lat_FP", 0.0f) != -1) {
                fpX = prefs.getString("FP_X", "");
                fpNz = prefs.getString("FP_NZ", "");
                fpY = prefs.getString("FP_Y", "");
                fpH = prefs.getString("FP_H", "");
                fpLabels.add(getResources().getString(R.string.FP_1));
                fpLats.add(prefs.getFloat("Lat_FP", 0.0f));
                fpLngs.add(prefs.getFloat("Lng_FP", 0.0f));

                fpLat = prefs.getFloat("Lat_FP", 0.0f);
                fpLng = prefs.getFloat("Lng_FP", 0.0f);
                fpOn = -1;
                // An empty FP_ON keeps fpOn at -1, which fails the fpOn>=0 test before rectangles
                // are drawn.
                if (prefs.getString("FP_ON", "").length() > 0) fpOn = Integer.parseInt(prefs.getString("FP_ON", ""));
                fpHemi = prefs.getInt("FP_Hemi", 0);
                fpName = prefs.getString("FP_NAME", "");
                artSys = prefs.getInt("ArtSys", 0);
            }
            fpDov = 0;
            String dovText = prefs.getString("FP_DOV", "");
            if (dovText.trim().length() > 0) {
                fpDov = Integer.parseInt(dovText);
            }
            showTrgSize = prefs.getBoolean("ShowTrgSize", true);
            showAllFp = prefs.getBoolean("bShowAllFP", false);
            //
            keepFpNames = new ArrayList<String>();      //# of targets
            keepFpLats = new ArrayList<Float>();
            keepFpLngs = new ArrayList<Float>();
            keepFpOn = new ArrayList<Integer>();
            keepFpDov = new ArrayList<Integer>();
            keepFpSys = new ArrayList<Integer>();
            keepFpNames.clear();
            keepFpLats.clear();
            keepFpLngs.clear();

            boolean koordMatch;
            // Stored FPs are read only when showAllFp is set; otherwise the keep lists stay empty.
            if (showAllFp) {
                int keepFP = prefs.getInt("Keep_FP", 0);
                for (int i = 0; i < keepFP; i++) {
                    // Both coordinates must match for an entry to count as the current FP and be
                    // skipped.
                    koordMatch = (fpX.equals(prefs.getString(String.format("FP_X%d", i), "")) &&
                            fpY.equals(prefs.getString(String.format("FP_Y%d", i), "")));


                    if (!koordMatch) {

                        keepFpNames.add(prefs.getString(String.format("FP_Name%d", i), ""));
                        keepFpLats.add(prefs.getFloat(String.format("FP_Lat%d", i), 0));       // North
                        keepFpLngs.add(prefs.getFloat(String.format("FP_Lng%d", i), 0));       // East

                        String on = prefs.getString(String.format("FP_ON%d", i), "");
                        // Missing texts become 1000 for the direction and -1 for FP_Dov%d, so all
                        // six keep lists grow by one on every entry kept.
                        if (!on.isEmpty()) keepFpOn.add(Integer.parseInt(on));
                        else keepFpOn.add(1000);

                        keepFpSys.add(prefs.getInt(String.format("FP_Sys%d", i), 0));
                        String dov=prefs.getString(String.format("FP_Dov%d", i), "");

                        if(!dov.isEmpty())keepFpDov.add(Integer.parseInt(dov));
                        else keepFpDov.add(-1);
                    }
                }
            }

            offsetX = prefs.getInt("dX", 0);
            offsetY = prefs.getInt("dY", 0);
            // FrLine is the number of line points stored.
            int pathLen = prefs.getInt("FrLine", 0);
            for (int i = 0; i < pathLen; i++) {
                frLatsF.add(prefs.getFloat(String.format("FL_Lat%d", i), 0));
                frLngsF.add(prefs.getFloat(String.format("FL_Lng%d", i), 0));
            }
            showTrgNum = prefs.getBoolean("ShowTrgNum", false);

            int keepKNP = prefs.getInt("Keep_KNP", 0);
            // Each index adds one entry to each of the eight knp lists; drawKnpMarkers reads the
            // same Keep_KNP count again.
            for (int i = 0; i < keepKNP; i++) {
                knpNames.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
                knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
                knpZs.add(prefs.getString(String.format("KNP_Z%d", i), ""));
                knpYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
                knpHs.add(prefs.getString(String.format("KNP_H%d", i), ""));
                knpLats.add(prefs.getFloat(String.format("Lat_KNP%d", i), 0));       // North
                knpLngs.add(prefs.getFloat(String.format("Lng_KNP%d", i), 0));       // East
                knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
            }
        } catch(Exception e){
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws the line, targets, the FP and, when showAllFp is set, stored FPs. Entries with zero
     * latitude or longitude are skipped throughout, so values read with the default 0 are not
     * drawn.
     */
    void drawAllPoints(){

        markerCount = 0;  // count of markers
        firstIndex = -1;
        firstLng = 0;
        firstLat = 0;
        GoogleMap map=mapController;
        // Friendly border line
        if(frLatsF.size()>1) {
            // Points with a zero coordinate are left out and the array is cut to k, so 5 points
            // with one zero give a 4-point line.
            LatLng[] poly=new LatLng[frLatsF.size()];
            int k=0;
            for (int i = 0; i < frLatsF.size(); i++) {
                if(frLatsF.get(i)==0||frLngsF.get(i)==0) continue;
                poly[k]=new LatLng(frLatsF.get(i),frLngsF.get(i));
                k++;
            }
            poly=Arrays.copyOf(poly,k);
            if(mapType==1||mapType==2)
                map.addPolyline(new PolylineOptions()
                    .add(poly)
                    .width(6)
                    .color(Color.argb(140, 250,250,250)));
            else
                map.addPolyline(new PolylineOptions()
                    .add(poly)
                    .width(6)
                    .color(Color.argb(100, 20,20,20)));

        }
        // Targets
        for (int i = 0; i < pointTitles.size(); i++) {
            if(pointLats.get(i)==0||pointLngs.get(i)==0)continue;
            markerCount++;
            // firstIndex records the list index of the first drawn marker but is read only as a
            // flag against -1, since the FP and stored FP loops store their own index.
            if (firstIndex == -1) {
                firstIndex = i;
                firstLat = pointLats.get(i);
                firstLng = pointLngs.get(i);
            }
            addPlaceMarker(new LatLng(pointLats.get(i),pointLngs.get(i)),pointTitles.get(i), pointNames.get(i),0, i);
        }

        // FP
        int lf=fpLabels.size();
        for (int i = 0; i < lf; i++){

            if(fpLats.get(i)==0||fpLngs.get(i)==0)continue;

            markerCount++;
            if (firstIndex == -1) {
                firstIndex = i;
                firstLat = fpLats.get(i);
                firstLng = fpLngs.get(i);
            }
            // The FP is recognised by its label text and gets marker type 1, which also draws
            // ranges, sector and grid; any other label gets type 2.
            if(fpLabels.get(i).equals(getResources().getString( R.string.FP_1)) ) {
                String artLabel="";
                // artSys outside the name array leaves only fpName in the snippet.
                if(artSys<artSysNames.length) artLabel=artSysNames[artSys]+": "+fpName;
                else artLabel=fpName;

                addPlaceMarker(new LatLng(fpLats.get(i),fpLngs.get(i)),fpLabels.get(i), artLabel,1, 0);

            }
            else  {
                addPlaceMarker(new LatLng(fpLats.get(i),fpLngs.get(i)),fpLabels.get(i),"",2, 0);

            }
        }
        // Kept FP coordinates (if exist)
        if(showAllFp) {
            // Stored FPs use marker type 3 and pass their own index, so addPlaceMarker reads
            // keepFpSys and keepFpOn for that entry.
            for (int i = 0; i < keepFpNames.size(); i++) {
                if(keepFpLats.get(i)==0||keepFpLngs.get(i)==0)continue;
                markerCount++;
                if (firstIndex == -1) {
                    firstIndex = i;
                    firstLat = keepFpLats.get(i);
                    firstLng = keepFpLngs.get(i);
                }
                if(keepFpSys.get(i)<artSysNames.length) {
                    addPlaceMarker(new LatLng(keepFpLats.get(i),keepFpLngs.get(i)),
                    artSysNames[keepFpSys.get(i)]+": "+keepFpNames.get(i),"",3, i);
                }
                else  addPlaceMarker(new LatLng(keepFpLats.get(i),keepFpLngs.get(i)),keepFpNames.get(i),"",3, i);

            }
        }
    } // End

    void drawKnpMarkers(){
        // Positions come from preferences again, while snippets come from knpNames; both rely on
        // the same Keep_KNP count.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        int keepKnp = prefs.getInt("Keep_KNP", 0);
        for (int i = 0; i < keepKnp; i++) {
            LatLng position=new LatLng(
                    prefs.getFloat(String.format("Lat_KNP%d", i), 0.0f),
                    prefs.getFloat(String.format("Lng_KNP%d", i), 0.0f));
            // Titles count from 1, so the first stored marker shows 1.
            MarkerOptions knpMark = new MarkerOptions()
                    .position(position)
                    .title(String.format("%d", i+1))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker))
                    .snippet(knpNames.get(i))
                    .alpha(0.8f);
            Marker knMK=mapController.addMarker(knpMark);
            knpMarkers.add(knMK);

        }
    }

    //Draw marker in Google map
    // idx - index of the point in its list
    private void addPlaceMarker(final LatLng position,String title,String snippet, int markerType, int idx) {
        //-- Determine border edge thickness
        float outlineWidth;
        // Outlines are 2 px when both screen sides are at most 1300 px, else 3.
        if(screenWidth<=1300&&screenHeight<=1300){
            outlineWidth=2;
        }
        else outlineWidth=3;


        LatLng startPoint=position;
        MarkerOptions indMark = new MarkerOptions()
                .position(position)
                .title( title);

        // The first switch sets the snippet and the second the icon and extra drawings. Type 0 is
        // a target, 1 the FP, 2 another FP label and 3 a stored FP.
        switch (markerType){
            case 0:     //Target marker
                // A target with both sizes positive gets them appended to its snippet, such as two
                // spaces and 200x100, and its rectangle when showTrgSize is on and fpOn lies in 0
                // to angleDivisions-1.
                if(pointDimX.get(idx)>0&&pointDimY.get(idx)>0){
                    indMark.snippet( snippet+"  "+String.format("%d",pointDimX.get(idx))+"x"+String.format("%d",pointDimY.get(idx)));
                    //
                    if(showTrgSize&&fpOn<angleDivisions&&fpOn>=0) {
                        drawFireRectangle(idx);
                    }
                }
                else indMark.snippet( snippet);
                if(!showTrgNum) indMark.alpha(0.45f);
                break;
            default:
                indMark.snippet( snippet);
                break;
        }
        switch (markerType){
            case 0:     //Target marker
                if (showTrgNum) {
                    // Numbered icons are built by MarkerIconWithText from the title and image
                    // choice and scaled to 60%; a null bitmap falls back to marker1.
                    MarkerIconWithText mtt = new MarkerIconWithText(this, pointTitles.get(idx), pointImg.get(idx));
                    Bitmap icon = mtt.createBitmap();
                    if (icon != null) {
                        icon = Bitmap.createScaledBitmap(icon, (int) (icon.getWidth() * 0.6), (int) (icon.getHeight() * 0.6), true);
                        indMark.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    } else indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                }
                else {
                    switch (pointImg.get(idx)) {
                        case 1:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                            break;
                        case 2:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker2));
                            break;
                        case 3:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker3));
                            break;
                        case 4:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker4));
                            break;
                        case 5:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker5));
                            break;
                        case 6:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker6));
                            break;
                        case 7:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker7));
                            break;
                        default:
                            indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.redmarker));
                            break;
                    }
                    indMark.alpha(0.75f);
                }
                break;
            case 1:
                int sectorAngle,outerRadius,innerRadius;
                if(screenWidth<=1300&&this.screenHeight<=1300)
                    indMark.icon(BitmapDescriptorFactory.fromResource( R.drawable.fp_marker));
                else
                    indMark.icon(BitmapDescriptorFactory.fromResource( R.drawable.fp_marker2));
                // The FP icon is turned to fpOn in degrees, so 16 of 64 turns it 90 degrees.
                indMark.rotation((int)(((float)fpOn/angleDivisions)*360));
                // artSys 1 uses the wide sector with no inner circle, 2 the long pair with a
                // 27-degree sector, and any other value the standard pair with 4.
                if(artSys==1){
                    sectorAngle=altSector;
                    outerRadius=altMaxRange;
                    innerRadius=0;
                }
                else  {
                    sectorAngle=4;
                    outerRadius=stdMaxRange;
                    innerRadius=stdMinRange;
                }
                if (artSys==2){
                    sectorAngle=27;
                    outerRadius=longMaxRange;
                    innerRadius=longMinRange;
                }

                // Red circle at the outer radius, magenta at the inner; with an inner radius of 0
                // the second circle has no size.
                mapController.addCircle(new CircleOptions().center(new LatLng(startPoint.latitude,startPoint.longitude) )
                        .radius(outerRadius)//Sector Border
                        .strokeColor(Color.argb(200, 255, 0,0))
                        .strokeWidth(outlineWidth));
                mapController.addCircle(new CircleOptions().center(new LatLng(startPoint.latitude,startPoint.longitude) )
                        .radius(innerRadius)//Sector Border
                        .strokeColor(Color.argb(200, 255, 0,255))
                        .strokeWidth(outlineWidth));

                drawAngleSector(mapController, angleDivisions,outerRadius, sectorAngle,
                        fpOn, startPoint, outlineWidth, true);
                // The grid is built around the FP coordinates with a half size of 20000 and
                // oriented by fpOn.
                drawGrid( fpOn, 20000 ,fpX,fpNz,fpY,fpHemi,coordSystem, gridMode,mapType, mapController);

                break;
            case 2:
                if(screenWidth<=1300&&this.screenHeight<=1300)
                    indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
                else
                    indMark.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker2));

                break;

            case 3: //duplicat FP (independ from KeepFP or BookMark)
                // Stored FP ranges appear only when ShowRangeAllFP is set in the default
                // preferences; otherwise the marker keeps the default icon and no rotation.
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                if(!prefs.getBoolean("ShowRangeAllFP", false)) break;

                indMark.icon(BitmapDescriptorFactory.fromResource( R.drawable.fp_marker_add));
                int dSector=altSector;
                int dRedA=altMaxRange;
                int dMagentaA;

                // Same range choice as for the FP, but taken from this entry's keepFpSys.
                if(keepFpSys.get(idx)==1){
                    dMagentaA=0;
                }else   {
                    dSector=4;
                    dRedA=stdMaxRange;
                    dMagentaA=stdMinRange;
                }
                if(keepFpSys.get(idx)==2){
                    dSector=27;
                    dRedA=longMaxRange;
                    dMagentaA=longMinRange;
                }
                //                    Red
                mapController.addCircle(new CircleOptions().center(new LatLng(startPoint.latitude,startPoint.longitude) )
                        .radius(dRedA)//Sector Border
                        .strokeColor(Color.argb(160, 255, 0,0))
                        .strokeWidth(outlineWidth));
                //                    Magenta
                mapController.addCircle(new CircleOptions().center(new LatLng(startPoint.latitude,startPoint.longitude) )
                        .radius(dMagentaA)//Sector Border
                        .strokeColor(Color.argb(160, 255, 0,255))
                        .strokeWidth(outlineWidth));

  //______________ Sector sector
                SharedPreferences prefsOnS = PreferenceManager
                        .getDefaultSharedPreferences(this);

                // Sector lines are a separate option, ShowSectorAllFP, and use the secondary
                // style.
                if(prefsOnS.getBoolean("ShowSectorAllFP", false))
                    drawAngleSector(mapController, angleDivisions,dRedA, dSector, keepFpOn.get(idx),
                            startPoint, outlineWidth, false );

                // Rotation uses this entry's stored direction, converted to degrees as for the FP.
                indMark.rotation((int)(((float)keepFpOn.get(idx)/angleDivisions)*360));
                break;

        }
        // Only target markers are kept for lookup; a failure to add one is logged rather than
        // shown.
        if(markerType==0){//Collect only traget marers
            try{
                Marker marker = mapController.addMarker(indMark);
                if(markersByName != null) {
                    // A repeated title keeps the first marker.
                    if (!markersByName.containsKey(title.trim())) {
                        markersByName.put(title.trim(), marker);
                    }
                }
            }catch (Exception ex) {
                Log.e("add Marker Tag",ex.toString());
            }
        }
        else {
            mapController.addMarker(indMark);
        }
        return ;
    }//addPlase

    @Override
    public void onMapClick(LatLng point) {
        // Short and long taps are handled the same way.
        onMapTapped(point);

    }

    /**
     * Converts grid values back to a LatLng, with point selecting the system as coordSystem does.
     * A zone of 0 or less, point above 2 or a failed UTM conversion returns 0,0.
     */
    private LatLng toLatLng(int point, int x, int zone, int y, int hemi){
        float latC=0,lngC=0;
        if (zone > 0&&point<2) {
            // The fourth argument is true for system 1; system 0 uses the calculator's lat and lng
            // directly, while 1 passes them through GeoConverter.
            KrdCalculator krd = new KrdCalculator(x, zone, y, point == 1,offsetX,offsetY);
            krd.calculate();
            if(point==0) {  //calculate for WGS84
                latC = (float)krd.lat;
                lngC = (float)krd.lng;
            }
            else {//calculate from GaussKrueger for WGS84
                GeoConverter conv=new GeoConverter(krd.lat,krd.lng);
                conv.convert();
                latC=(float)conv.lat;
                lngC=(float)conv.lng;
            }
        }

        //***************************************************
        //* Calculate UTM --> WGS84 *
        //***************************************************
        if (zone > 0 && point == 2) {  //from UTM -> WGS84
            // x is taken as northing and y as easting, matching how onMapTapped stores UTM points.
            UtmConverter utm = new UtmConverter(x, y, zone, hemi);
            if (utm.toGeo()) {
                latC = (float)utm.lat;
                lngC = (float)utm.lng;
            }
        }
        return  new LatLng(latC, lngC);
    }

    @Override
    public void onMapLongClick(LatLng position) {
        onMapTapped( position);
    }

    //Resubmission tracking
    private void redrawTrack(){
        // The old line is removed first, so each call leaves at most one track polyline; with
        // fewer than two points none is drawn again.
        if(lineOverlay!=null)lineOverlay.remove();
        GoogleMap map=mapController;
        int lineWidth=6; //line width
        if(trackLats.size()>1) {
            LatLng[] poly=new LatLng[trackLats.size()];
            int k=0;
            for (int i = 0; i < trackLats.size(); i++) {
                if(trackLats.get(i)==0||trackLngs.get(i)==0)continue;
                poly[k]=new LatLng(trackLats.get(i),trackLngs.get(i));
                k++;
            }
            // Light line on map types 1 and 2, dark otherwise, matching the line drawn by
            // drawAllPoints.
            if(mapType==1||mapType==2)
                    lineOverlay = map.addPolyline(new PolylineOptions()
                        .add(poly)
                        .width(lineWidth)
                        .color(Color.argb(140, 250, 250, 250)));
            else
                    lineOverlay = map.addPolyline(new PolylineOptions()
                        .add(poly)
                        .width(lineWidth)
                        .color(Color.argb(100, 20, 20, 20)));

        }
    }

    //calculate  all need data & action
    private void onMapTapped(LatLng point) {

        // sysName labels the coordinates in the status line; it stays empty for any other
        // coordSystem.
        String sysName="";
        if(coordSystem==0)
            sysName=getResources().getString(R.string.WGS84);
        if(coordSystem==1)
            sysName=getResources().getString(R.string.SK42_short);
        if(coordSystem==2)
            sysName=getResources().getString(R.string.UTM);

        //Calculate for Krd Systems
        if (coordSystem < 2) { //for Krugews systems
            // isWgs is true for 0 and false for 1; negative longitudes are moved into 0 to 360
            // first.
            boolean isWgs = coordSystem != 1;
                GaussKrugerPoint km = new GaussKrugerPoint(point.latitude,
                        point.longitude<0?360+point.longitude:point.longitude,
                        isWgs,offsetX,offsetY);
                km.calculate();

                // Only one tapped-point marker exists at a time.
                if(currentMarker!=null) currentMarker.remove();
                // The title pads x to 7 digits, the zone to 2 and y modulo 1000000 to 6, so x
                // 5432100, zone 7 and y 7412345 read 5432100, 07 and 412345 after their labels.
                MarkerOptions currMarker=new MarkerOptions()
                        .position(point)
                        .title(
                            String.format("%s%07d  %s %02d %06d"  ,
                                 getResources().getString(R.string.lab_X)
                                ,km.x
                                ,getResources().getString(R.string.lab_Y)
                                ,km.zone
                                ,km.y%1000000
                        ))
                        .snippet(
                                String.format("%s:%06f   %s:%06f",
                                        getResources().getString(R.string.Lat)
                                        ,km.lat
                                        ,getResources().getString(R.string.Lng)
                                        ,km.lng
                        ));

                // The icon is enlarged by 25% when the drawable decodes; otherwise the default
                // marker icon stays.
                Bitmap c = BitmapFactory.decodeResource(getResources(), R.drawable.curr_place);
                if (c != null) {
                    c= Bitmap.createScaledBitmap(c, (int)(c.getWidth()*1.25), (int)(c.getHeight()*1.25), true);
                    currMarker.icon(BitmapDescriptorFactory.fromBitmap(c));
                }
                currMarker.alpha(0.6f);
                currentMarker=mapController.addMarker(currMarker);

                // Without measuring, the tap fills the label and shows the info window; with
                // measuring, the point is appended to every track list, with 0 for trackHemis.
                if (!distToggle.isChecked()) {
                    labText.setText(String.format("%s X:%07d Y: %02d %06d", sysName,km.x, km.zone,km.y%1000000) +
                            System.getProperty("line.separator") +
                            String.format("%s:%06f   %s:%06f",
                                    getResources().getString(R.string.Lat), km.lat,
                                    getResources().getString(R.string.Lng), km.lng));

                    // The info window closes 2 seconds later through hideRunnable. Each tap drops
                    // the pending call and posts a new one.
                    currentMarker.showInfoWindow();
                    // The info window closes 2 seconds later through hideRunnable; each tap drops
                    // the pending call and posts a new one.
                    hideHandler.removeCallbacks(hideRunnable);
                    hideHandler.postDelayed(hideRunnable, 2000);
                } else { //Start mrasure distanse
                    // Stores y modulo 1000000, the same value as in the title. Order matters:
                    // computeSegment must append this point's distance before updateDistanceText
                    // sums the list.
                    trackX.add(km.x);      //x
                    trackZ.add(km.zone); //Zona
                    trackY.add(km.y%1000000); //y
                    trackLats.add((float) point.latitude); //latitude
                    trackLngs.add((float) point.longitude); //longitude
                    trackHemis.add(0);
                    refreshTrack();
                    computeSegment();
                    updateDistanceText();
                }
            } //ENd if (coordSystem < 2)

                //UTM Syste
        if (coordSystem == 2) {
            // If the conversion fails nothing is written or tracked, yet the marker below is still
            // placed using the converter's values.
            UtmConverter utm = new UtmConverter(point.latitude, point.longitude);//latitude, longitude
                if (utm.compute()) { // Return true if it was possible to calculate X,Y
                    if (!distToggle.isChecked()) {
                        labText.setText(String.format("UTM  N:%07d  E:%06d  %02d%s",
                                (int) (utm.northing + 0.5), (int) (utm.easting + 0.5), utm.zone, utm.band) +
                                System.getProperty("line.separator") +
                                String.format("%s:%06f   %s:%06f",
                                        getResources().getString(R.string.Lat), point.latitude,
                                        getResources().getString(R.string.Lng), point.longitude));
                    } //End if (!toggleButton.isChecke
                    else {
                        // Northing goes into trackX and easting into trackY, both rounded to
                        // metres, with the hemisphere kept per point.
                        trackX.add((int) (utm.northing + 0.5));      //N
                        trackZ.add(utm.zone); //Zona
                        trackY.add((int) (utm.easting + 0.5)); //E
                        trackLats.add((float) point.latitude); //latitude
                        trackLngs.add((float) point.longitude); //longitude
                        trackHemis.add(utm.hemisphere);
                        refreshTrack();
                        computeSegment();
                        updateDistanceText();
                    }
                } //End if (utm.toUtm())
                //DISPLAY MARKER
                if (currentMarker != null) {currentMarker.remove();}
                MarkerOptions currMark=new MarkerOptions()
                        .position(point)
                        .title(String.format("UTM  N:%07d    E:%06d  %02d%s  ",
                                (int)(utm.northing+0.5), (int)(utm.easting+0.5), utm.zone, utm.band))
                        .snippet(String.format("%s:%06f   %s:%06f",
                                getResources().getString( R.string.Lat), point.latitude,
                                getResources().getString(R.string.Lng), point.longitude));

                Bitmap c = BitmapFactory.decodeResource(getResources(), R.drawable.curr_place);
                if (c != null) {
                    c= Bitmap.createScaledBitmap(c, (int)(c.getWidth()*1.25), (int)(c.getHeight()*1.25), true);
                    currMark.icon(BitmapDescriptorFactory.fromBitmap(c));

                }
                currMark.alpha(0.6f);
                currentMarker = mapController.addMarker(currMark);
                // Same auto-hide of the info window as in the Gauss-Kruger branch, only when not
                // measuring.
                if (!distToggle.isChecked()) {
                    currentMarker.showInfoWindow();
                    hideHandler.removeCallbacks(hideRunnable);
                    hideHandler.postDelayed(hideRunnable, 2000);                }
            } //End if (coordSystem == 2)
    }

    /**
     * The renderer choice is ignored by this screen.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }

    @Override
    public void onBackPressed() {
        // Closes the screen at once, so the ProxyMapBox entry added to the back stack is not
        // popped first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, which each branch calls later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
//____________ Define Display Size __________________
        Point size = new Point();
        // Display size in pixels drives line widths and icon choices.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth=size.x;
        screenHeight=size.y;
        //*************   ALL ARTILERY SYSTEMS  *****
        artSysNames= getResources().getStringArray(R.array.ArtSys);

        appContext=this;
        // initLists must run before loadPrefs, which appends to the lists it creates.
        initLists(); //Init arrays
        loadPrefs();
        markerCount = 0;
        // drawAllPoints sets firstIndex again before onMapReady reads it.
        firstIndex = 0;

        try {
                // For mapService 3 every loaded list and setting goes to ProxyMapBox, and the
                // fragment is added to R.id.fr_MapBox2.
                if (mapService == 3) {
                    setContentView(R.layout.content_mapbox_2);

                    labText = (TextView) findViewById(R.id.mapMB2_lab);

                    dal1Text = (TextView) findViewById(R.id.mapMB2_Dal1);
                    dalMinText = (TextView) findViewById(R.id.mapMB2_DalMin);
                    d2Text = (TextView) findViewById(R.id.mapMB2_D2);
                    proxyMap=new ProxyMapBox();
                    // Offsets are passed only for coordSystem 1.
                    if(coordSystem==1) proxyMap.setOffsets(offsetX,offsetY);
                    proxyMap.setMapParams(angleDivisions, coordSystem,MainActivity.isLargeScreen, labText,showTrgNum,showAllFp,showTrgSize,gridMode,mapType);
                    // When no FP was read, fpLat is null and 0 is passed for both position values.
                    proxyMap.setTrgData(fpName,
                            (fpLat!=null? (double)fpLat:0),
                            (fpLat!=null? (double)fpLng:0),
                            fpOn,
                            fpDov,
                            artSys,
                            stdMaxRange, stdMinRange,altMaxRange,
                            keepFpNames, keepFpLats, keepFpLngs, keepFpOn,keepFpDov,keepFpSys);

                    proxyMap.setKnpData(knpNames,knpXs,knpYs,knpZs,knpHemis,knpLats,knpLngs);
                    proxyMap.setPathCoords(frLatsF,frLngsF);
                    proxyMap.setTrgTable(pointNames, pointTitles, pointX, pointZ, pointY,
                            pointDimX,pointDimY,null,null,
                            pointLats,pointLngs,pointHemi,pointImg );
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fr_MapBox2, proxyMap)
                            .addToBackStack(null)
                            .commit();

                }
            else

                if(mapService == 4){//OFFLINE
					// Sets the osmdroid base path to OffLineMaps under the storage path before the
					// layout creates the MapView.
					if(mapService == 4) Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.storagePath+ "/OffLineMaps"));
                    setContentView(R.layout.content_offline_atlas);
                    deleteButton=(ImageButton)findViewById(R.id.OffAtlasBtDelete);

                    deleteButton.setOnClickListener(this);
                    deleteButton.setVisibility(View.INVISIBLE);
                    distToggle=(CheckBox)findViewById(R.id.OffAtlasOnDist);
                    distToggle.setOnClickListener(this);
                    keepLineBox = (CheckBox) findViewById(R.id.OffAtlas_KeepLine);
                    keepLineBox.setVisibility(View.INVISIBLE);
                    //invisible
                    dal1Text = (TextView) findViewById(R.id.OffAtlas_Dal1);
                    dalMinText = (TextView) findViewById(R.id.OffAtlas_DalMin);
                    d2Text = (TextView) findViewById(R.id.OffAtlas_D2);
                    labText = (TextView) findViewById(R.id.OffAtlas_lab);
                    MapView offLineMapControl = (MapView) findViewById(R.id.OffAtlasMapView);
                    trackOverlay = new TrackOverlay(this, 2);
                    trackOverlay.setMapView(offLineMapControl);
                    trackOverlay.setInfoLabel(labText,coordSystem);

                    String atlasPath=MainActivity.storagePath+ "/OffLineMaps";
                    String atlasFolder= PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("SelectedAtlasFolder","");

                    // A custom atlas folder is used only when MapFolder is not "0" and
                    // SelectedAtlasFolder is not empty; otherwise OffLineMaps is used.
                    if(!PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("MapFolder","0").equals("0")&&!atlasFolder.isEmpty())
                        atlasPath=atlasFolder;
                    trackOverlay.setAtlasFolder(atlasPath);
                    SharedPreferences prf= PreferenceManager.getDefaultSharedPreferences(appContext);
                    String atlasSel=prf.getString("Atlas","");
                    // The saved atlas is opened from that folder; layers, centring and refresh
                    // follow only when it opens.
                    if(!atlasSel.isEmpty()) {
                        if(trackOverlay.openAtlas(atlasPath+"/"+atlasSel)) {
                            trackOverlay.initLayers();
                            trackOverlay.centerOnAtlas();
                            trackOverlay.refreshMap();
                        }
                    }
                   Spinner atlasSelector=(Spinner)findViewById(R.id.OffAtlas_SelectMaps);
                    trackOverlay.bindMapSpinner(atlasSelector);
                }
            else { // Google map
                // Any other mapService inflates the Google layout; the map itself is requested
                // only for 0 below.
                setContentView(R.layout.g_map_main);
                labText = (TextView) findViewById(R.id.map_lab);
                dal1Text = (TextView) findViewById(R.id.map_Dal1);
                dalMinText = (TextView) findViewById(R.id.map_DalMin);
                d2Text = (TextView) findViewById(R.id.map_D2);

                keepLineBox = (CheckBox) findViewById(R.id.GoogleMap_KeepLine);
                keepLineBox.setVisibility(View.INVISIBLE);
                keepLineBox.setBackgroundColor(Color.argb(100, 200,200,200));
                keepLineBox.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/libertine_it.ttf" ));
            }
            // Shared label setup for all layouts; the range numbers written here are replaced
            // after the try block.
            labText.setText("");
            labText.setTextSize(11);
            dal1Text.setTextColor(Color.RED);
            d2Text.setTextColor(Fireposition.orangeColor);
            dalMinText.setTextColor(Color.rgb(255,0,255));
            dal1Text.setText("3922");
            dalMinText.setText("3107");
            d2Text.setText("4273");
            this.setTitle(this.getString(R.string.Map));

            //********************************************* GOOGLE MAP
            if(mapService == 0) {
                // Getting status
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                // A nonzero status means the services cannot be used; a recoverable one gets the
                // library's error dialog, and the map is not requested.
                if (status != 0) {  // Google Play Services are not available
                    if(GooglePlayServicesUtil.isUserRecoverableError(status))
                        GooglePlayServicesUtil.getErrorDialog(status, this, 9757).show();
                } else {
                    SupportMapFragment smf=(SupportMapFragment)getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    // onMapReady is called later with the map; until then mapController is null.
                    smf.getMapAsync(this); //call to onMapReady
                }
                deleteButton = (ImageButton) findViewById(R.id.GoogleMapBtDelete);
                deleteButton.setVisibility(View.INVISIBLE);
                deleteButton.setOnClickListener(this);
                distToggle = (CheckBox) findViewById(R.id.OnDistGoogle);
                messageLayout=(LinearLayout)findViewById(R.id.mapG_LMes);

                messageLayout.setBackgroundColor(Color.argb(100,200,200,200));
                distToggle.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/libertine_it.ttf" ));
                distToggle.setOnClickListener(this);
            }


        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
        }
        // Range labels follow artSys: 1 gives 0 to 4273, 2 gives 6000 to 8200, and any other value
        // 3107 to 3922.
        int minRange = (artSys==1)? 0:stdMinRange;
        int maxRange= (artSys==1)? altMaxRange:stdMaxRange;
        if(artSys==2){
            minRange=longMinRange;
            maxRange=longMaxRange;
        }
        dal1Text.setText(""+maxRange);
        dalMinText.setText(""+minRange);
        d2Text.setText("");

    }

    //*******************   GOOGLE MAP  ***************
    public  void refreshTrack(){
        // Public entry point that redraws the Google map track.
        redrawTrack();
    }

    //------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true keeps the options menu enabled.
        return true;
    }

}
