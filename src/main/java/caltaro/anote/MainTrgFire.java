/*
 * Android activity that computes firing data for one target from a chosen fire position, then
 * keeps a growing list of follow-up corrections. onCreate builds a ViewFlipper with four pages:
 * the plan, the target form, a map page picked by the MapService preference, and a correction page
 * that showPage swaps. It then loads stored points, observation points and fire positions through
 * loadSavedData, restores the last task with loadSavedState, and sets up the map 1.5 seconds later
 * in loadSettingsAndMap. Fire_Calculate writes the first row into six parallel aim lists, and the
 * Pr1 to Pr4 handlers each append one correction row built from that first row; all rows appear
 * through one ResultListAdapter. saveState stores everything under keys prefixed with fireTitle,
 * so separate numbered tasks keep separate data.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import geometry.ArcSolver;
import gmap.MapLayer;
import ndk_gate.NDK_Gate;
import offline.TrackOverlay;
import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;
import proxy.mapbox.ProxyMapBox;
import tools.FieldAutoAdvance;
import tools.GeoConverter;
import tools.KrdCalculator;
import tools.MessageToast;
import tools.SightPanel;
import trbw.common.AimingCalculator;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.NoteWriter;
import trbw.common.ResultListAdapter;
import trbw.common.RouteCalculator;
import trbw.note_2b14.R;

/**
 * Serves as its own listener for touches on the swipe strip, every spinner selection, the action
 * bar tabs, view clicks and the preparation switch; each callback tells its sources apart by view
 * id or tab position. Most state lives in parallel ArrayLists that share one index, so any method
 * that adds to or removes from one list of a group must do the same to the others.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
		AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Target spinner. Position 0 is a heading that means a target typed by hand; position p
	 * selects entry p - 1 of pointNames, pointXs, zValues, pointYs, altNames and the other
	 * per-point lists that loadSavedData fills.
	 */
	Spinner pointSpinner;
	public String batteryFire;
	Button calculateBtn;
	LinearLayout folderBar;
	/**
	 * Target X field. With coordEdit, baseYInput and heightInput it forms the main target form
	 * that collectFireData, Fire_Calculate, Pr3_CorrCalculate and saveState read as text; empty
	 * text counts as 0 in collectFireData and as missing data in Fire_Calculate.
	 */
	EditXY baseXInput;
	Button addCorrBtn;
	EditText editNote1;
	Button helpBtn;
	EditText editNote2;
	EditXY baseYInput;
	public float latMapCenter;
	Button deleteBtn;
	EditText heightInput;
	public float lonMapCenter;
	Button addButton;
	public int firePointnSys;
	EditText trgNumberInput;
	Button editButton;
	public int excelMode;
	public int spotIndex;
	EditText frontInput;
	ActionBar actionBar;
	public int vsCode;
	public boolean flagRun;
	EditText depthInput;
	Button clearButton;
	public boolean prepearedToFire;
	TextView resultText;
	Button adjustFireDirBtn;
	TextView hintText;
	TextView labelText;
	TextView headerText;
	TextView eventText;
	String currNameFile;
	TextView atDistanceText;
	String fileNameBatteryFire;
	ImageView arrowView;
	/**
	 * Observation point spinner. Position 0 is the heading added first in loadSavedData, so
	 * position p maps to index p - 1 of knpXs, knpYs, knpZones, knpHeights and knpHemis; several
	 * methods return early or skip work at position 0.
	 */
	Spinner fromSpinner;
	String strReadFolderfName;
	ImageButton menuButton;
	Spinner aimSpinner;
	String setR2;
	public CheckBox markCheckBox;
	public TextView heightText;
	long ltm;
	public EditText azMinuteEdit;
	public EditText azSecondEdit;
	public EditText towerEdit;
	ImageView compassView;
	public EditText atHeightEdit;
	ImageView addCorrImg;
	AlertDialog.Builder dialogBuilder;
	public Spinner coordSpinner;
	boolean manualInput;
	Spinner typePointSpinner;
	Spinner correctionView;
	ArrayList<Integer> pointCodes;
	ArrayList<Integer> pointFlags;
	EditText atDistanceEdit;
	int indFolder;
	EditText atAngleEdit;
	EditText atOtherEdit;
	/**
	 * angularUnit, gridY and gridSize are set together by setUnits from artSys and are handed to
	 * pointsView and mapLayer; setUnits leaves all three unchanged for an index outside 0 to 2.
	 */
	public int angularUnit;
	EditText zoomLevelEdit;
	/**
	 * Offset that Fire_Calculate derives from firePointOn and cRef when mode is 1; -1 means none,
	 * and resetCorrections restores -1. It is saved under the AzOTN key and passed to every
	 * Fireposition.computeAimingIndex call.
	 */
	int azOffset;
	public int gridY;
	Context appContext;
	public int gridSize;
	public Spinner aimSecondSpinner;
	ImageView imgWrite;
	LayoutInflater inflater;
	public EditText atBearingEdit;
	ViewFlipper viewFlipper;
	public EditText angleEdit;
	Spinner fpSpinner;
	float scale;
	Spinner spinCorr;
	/**
	 * One label per saved fire position: the artilleryNames entry, a colon and a space, then the
	 * stored name. Index i here matches index i of fpXs, fpZones, firePointOns, fpArts and the
	 * other fire position lists. fpSpinner shows this list, so its position reads those lists
	 * directly, without the minus-one used for targets.
	 */
	ArrayList<String> firePointLabels;
	ArrayList<String> targetCoordinateNames;
	int indFireMode;
	Spinner spinConc;
	ArrayList<String> targetHeights;
	TextView surfaceText;
	Spinner directionSpinner;
	ArrayList<String> targetRadius;
	/**
	 * Number of large units in a full circle: 60 when the PrefBDU preference is 1, otherwise 64.
	 * Angles are whole numbers where 100 small units make one large unit, so a full circle is
	 * circleDivs * 100 (6000 when circleDivs is 60) and half a circle is circleDivs * 50.
	 */
	public int circleDivs;
	EditText bearingEdit;
	ArrayList<String> targetFuse;
	public int isfTypeProj;
	EditText distanceEdit;
	EditText mgEdit;
	ArrayList<Integer> placePointCodes;
	/**
	 * Reference direction of the selected fire position in large units, or -1 when its text is
	 * empty. It is multiplied by 100 before being compared with azimuths, so 15 stands for 1500.
	 */
	public int firePointOn;
	EditText heightEdit;
	EditText commentEdit;
	ArrayList<String> targetShell;
	public int pTypeProj;
	EditText notesEdit;
	/**
	 * Azimuth from the selected observation point to the target, computed at the end of
	 * Fire_Calculate. With baseOffset it anchors the corrections of Pr4_NZRCorrecture, and it is
	 * saved as Az_Knp_trg.
	 */
	int azimuthKnp;
	ArrayList<String> targetZRv;
	int firePointnNum;
	EditText prepDistEdit;
	/**
	 * Distance from the selected observation point to the target, set together with azimuthKnp.
	 * Fire_Calculate prints its extra block only when this is above 0, and Pr4_NZRCorrecture adds
	 * the reported range change to it.
	 */
	int baseOffset;
	ArrayList<String> targetTz;
	boolean isAdjustFireDir;
	EditText prepAngleEdit;
	Spinner snarSpinner;
	ArrayList<String> arrayBtrName;
	boolean sdCardMode;
	int fieldIndex;
	Spinner secondSpinner;
	ArrayList<String> atgmName;
	String toolsText;
	Spinner zarSpinner;
	public ArrayList<String> targetNumbers;
	int mapGridMode;
	/**
	 * Coordinates of the selected fire position as text, set to empty strings in onCreate. Several
	 * methods call equals or Integer.parseInt on fpX and fpY, so they must stay non-null, and an
	 * empty value is treated as no fire position.
	 */
	public String fpX;
	Spinner vsSpinner;
	public ArrayList<Integer> targetListFlag4;
	public String aimTextPoint;
	int fileIndex;
	ArrayList<Float> targetListX;
	ScrollView scrollView;
	public String fpY;
	ArrayList<Float> targetListY;
	LinearLayout bottomButtons;
	public String curContex;
	Button screenBtn;
	/**
	 * Names of the unit systems from R.array.ArtSys. loadSavedData indexes it with each FP_Sys
	 * value, and saveState strips entries 0, 1 and 2 from the front of a label, so the array needs
	 * at least three entries.
	 */
	String[] artilleryNames;
	LinearLayout extraNptMin;
	public String stepRes;
	Button btnFireAdj;
	Switch prepSwitch;
	SharedPreferences pref = null;
	ArrayList<String> listItemTitles = null;
	ArrayList<String> listItemParams = null;
	ArrayList<String> listItemDates = null;
	ArrayList<String> listViewHeights = null;
	ArrayList<String> listViewAzimuths = null;
	ArrayList<String> listViewElevations = null;
	ArrayList<String> listViewSpots = null;
	ArrayList<String> listViewSizes = null;
	ArrayList<Integer> listViewLineIcons = null;
	ArrayList<String> aimLbl = null;
	ArrayList<Integer> aimCodes = null;
	ArrayList<String> knpXs = null;
	ArrayList<String> folderItemAz = null;
	ArrayList<String> knpYs = null;
	ArrayList<String> folderItemDist = null;
	ArrayList<Integer> listViewItemNums = null;
	ArrayList<String> ptsA = null;
	ArrayList<String> folderItemAngle = null;
	ArrayList<String> ptsC = null;
	ArrayList<String> folderItemPoints = null;
	ArrayList<String> folderItemKp = null;
	ArrayList<String> placeFrames = null;
	ArrayList<String> folderItemLbl = null;
	ArrayList<String> folderItemTypes = null;
	public String emptyString = "";
	int noId = 25;
	ResultListAdapter adapter = null;
	ArrayList<String> airfName = null;
	ArrayList<String> mortName = null;
	ArrayList<String> gunName = null;
	String[] rangeLabels = {"02", "04", "08", "12", "16", "20", "24", "30", "40", "50", "60", "80", "10", "12", "14", "18", "22",
			"26", "30"};
	double[] rangeSteps = {0.0, 200.0, 400.0, 800.0, 1200.0, 1600.0, 2000.0, 2400.0, 3000.0, 4000.0, 5000.0, 6000.0, 8000.0,
			10000.0, 12000.0, 14000.0, 18000.0, 22000.0, 26000.0, 30000.0};
	ArrayList<String> blueNames = null;
	ArrayList<String> lineY = null;
	String setFireDir = "";
	ArrayList<String> placePointList = new ArrayList<>();
	int selectedPosition = -1;
	/**
	 * Reference value of the fire position, from FP_OTN or fpOtns; -1 means none. Fire_Calculate
	 * computes azOffset from it only when mode is 1 and this value is 0 or more.
	 */
	int cRef = -1;
	/**
	 * screenWidth and screenHeight come from readScreenSize in onCreate; InitDisplay refreshes
	 * screenWidth only. Layout code compares the two to choose between portrait and landscape
	 * widths.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * Map layer used when displayMode is neither 3 nor 4. Only loadSettingsAndMap creates it, and
	 * only when Play services report success, so every use checks it for null.
	 */
	public MapLayer mapLayer = null;

	/**
	 * The trg lists each hold the current target as a single entry, rebuilt by collectFireData;
	 * callers read index 0 or pass the whole lists to a map.
	 */
	public ArrayList<String> trgNames = null;
	public ArrayList<String> trgNumbers = null;
	public ArrayList<String> mlrsName = null;
	public ArrayList<String> placeNames = null;
	public ArrayList<String> placeCodes = null;
	public ArrayList<String> placeComments = null;
	public ArrayList<String> trgFronts = null;
	public ArrayList<String> trgDepths = null;
	public ArrayList<Float> trgLats = null;
	public ArrayList<Float> trgLngs = null;
	public ArrayList<Integer> masFlag5 = null;
	public ArrayList<Integer> trgImages = null;
	public ArrayList<Float> placePointAngle = null;
	public ArrayList<Float> pointY = null;

    /**
     * Index of the unit system for the selected fire position: 0, 1 or 2. It chooses the
     * ammunition list and enabled spinners in InitDisplay and the unit constants in setUnits and
     * SendFP_Data, and it is passed to Ballistics.
     */
    int artSys;

    boolean m_bIsBusy;
    /**
     * 0 gives tinted backgrounds and blue text in InitColor, 1 gives transparent backgrounds and
     * black text; pointsView receives the same value as its colorScheme.
     */
    int colorMode;

    ArrayList<String>HistoryArray=null;
    ArrayList<String>KNPArray=null;
    ArrayList<String>HemiArray=null;

    public ArrayList<Float>OneKP = null;

    Button gr1;
    /**
     * List on the current correction page. applyStepPanel points it at that page's list each time
     * a page is inflated, and every page uses the shared adapter.
     */
    ListView RezList;
    TextView tv_czUP;
    Spinner sp_NZR_dir,sp_NZR_dal;
    EditText tvNZR_dal,tvNZR_mbdu,tvNZR_bdu;
    Spinner spSelectP1, spSelectP2;
    Spinner spViewX3P1;
    EditText in_bdu,in_mdu,in_hl,in_hr;
    /**
     * in_xr, in_nzr, in_yr and in_hc point at the coordinate fields of the correction page that
     * applyStepPanel last wired; step 2 reassigns only the first three. fillTrgFields,
     * Pr1_Calculate and Pr2_CalculateCorrecture read and clear them.
     */
    public EditText in_xr,in_nzr,in_yr,in_hc;
    public Spinner spn_hemi1,sp_NS,sp_WE;
    public EditText in_otklNS,in_otklWE;
    Spinner spn_hemi2;

    CheckBox bt_FromFireDir;

    Spinner spinMaxDalm;
    Spinner spinMaxDalNZR;

    /**
     * Coordinate system from the SysKrd preference, default 1. Value 2 selects the second header
     * text, shows the hemisphere spinners and switches the label layouts; values below 2 take the
     * KrdCalculator path in collectFireData.
     */
    public int fireMode;
    //--- переключатель режима работы
    int displayMode;

	/**
	 * Titles for pointSpinner. Index 0 is a heading, so this list is one longer than pointNames
	 * and its sibling lists.
	 */
	ArrayList<String> entryTitles = null;
	ArrayList<String> pointNames = null;
	ArrayList<String> rangeNames = null;
	ArrayList<String> pointYs = null;
	ArrayList<String> altNames = null;
	ArrayList<Float> pointLats = null;
	ArrayList<Float> pointLngs = null;
	ArrayList<Integer> entryFlags = null;
	ArrayList<Integer> typeIds = null;

	/**
	 * Map shifts read from the dX and dY preferences. They go to KrdCalculator and, when fireMode
	 * is 1, to the Mapbox fragment.
	 */
	public int offsetX = 0;
	public int offsetY = 0;

	public int mapGrid;

	public int flightCount;
	public boolean showTrgSize;
	public boolean showTrgNum;

	public float centerLat;
	public float centerLng;

	TextView headerView ;
	/**
	 * Info label of the map page; onCreate sets it only for map modes 3 and 4.
	 */
	public TextView labelView ;
	Button applyButton;
	Button btnCorr1Cancel;
	Button btnCorr2Cancel;
	Button btnCorr3Cancel;
	Button btnCorr4Cancel;
	Button btnCalc2;
	Button btnCalc3;
	Button btnCalc4;

	/**
	 * Raw PrefBDU value; 1 gives circleDivs 60 and any other value gives 64.
	 */
	int bduMode;

	Spinner typeSpinner;
	/**
	 * Holds the X coordinate of the last ACTION_DOWN on buttonLayout; onTouch compares it with the
	 * ACTION_UP X to choose the flip direction.
	 */
	float scaleFactor;
	boolean isReady;
	boolean menuClick;
	boolean isModified;

	/**
	 * Page holder. onCreate adds four children in a fixed order: 0 plan, 1 target form, 2 map, 3
	 * correction page. showPage keeps the correction page at child 3, and updateTitle relies on
	 * these indexes.
	 */
	ViewFlipper flipper;

	LinearLayout buttonLayout;

    /**
     * Created in onCreate only when the MapService preference is 3; null for every other map mode.
     */
    ProxyMapBox mapFragment = null;
    /**
     * Created in loadSettingsAndMap only when displayMode is 4, so it is still null during the
     * 1.5-second delay after onCreate.
     */
    TrackOverlay offAtlasMap;

	public ArrayList<String> trgXs = null;
	public ArrayList<String> trgZones = null;
	public ArrayList<String> trgYs = null;
	public ArrayList<String> trgHeights = null;

	public ArrayList<Integer> trgHemis = null;

	/**
	 * Points read from the FL_Lat and FL_Lng keys in loadSettingsAndMap; they are appended to the
	 * lists that initSightLists created empty.
	 */
	public ArrayList<Float> frLats = null;
	public ArrayList<Float> frLngs = null;

    Spinner sp;
    public String fpGuns;
    EditText eText;
    public int fpHemi;
    String fpTz;
    String fpDv;
    ArrayList<Integer> fpOtns;
    ArrayList<Integer> fpArts;
    /**
     * Per fire position value from FP_Art or fpArts. When it is 1, the correction methods add each
     * offset to the last stored azimuth and show a goniometer reading; any other value uses plain
     * directions.
     */
    int mode;
    ArrayList<String> firePointOns;
    ArrayList<String> fpXs;
    ArrayList<String> fpZones;
    ArrayList<String> fpYs;
    EditText distInput;
    ArrayList<Integer> fpHemis;
    EditText dirBduInput;
    ArrayList<String> fpHeights;
    EditText dirMduInput;
    ArrayList<String> firePointGuns;
    EditText siteBduInput;
    ArrayList<String> fpFronts;
    boolean checked;
    EditText siteMduInput;
    ArrayList<String> fpTzs;
    ArrayList<String> fpDvs;
    public ArrayList<String> firePointDovs;
    int state;
    public ArrayList<Integer> firePointSys;
    public String fpZone;
    ArrayList<Float> fpLats;
    ArrayList<Float> fpLngs;
    LinearLayout lay1B;
    public String fpHeight;
    LinearLayout lay2B;
    public String fpFront;
    /**
     * Assigned in loadSavedData. loadPreferences, loadSavedState and the step page write handler
     * read it, so loadSavedData must run before any of them.
     */
    SharedPreferences prefs = null;
    ArrayList<String> pointXs = null;
    ArrayList<String> zValues = null;
    ArrayList<String> pointFronts = null;
    ArrayList<String> pointDepths = null;
    ArrayList<String> knpNames = null;
    ArrayList<String> knpZones = null;
    ArrayList<String> knpHeights = null;
    public String fpName = "";

	public int tabIndex;
	int selectedIndex;

	EditText coordEdit; // Nz

	ImageView compassImage;
	ImageView arrowImage;

	TextView infoText;

	/**
	 * True from onCreate until the first touch on buttonLayout. While it is true, selecting tab 0
	 * goes to showPage instead of opening the clear dialog.
	 */
	boolean busy = false;
	/**
	 * True only when the system locale string starts with ru. Fire_Calculate then shows arrowImage
	 * and keeps the ballistic asset text for showCorrectionDialog.
	 */
	boolean adjustFlag;

	/**
	 * Set to 1 by FireTask_pgz and to 2 by Pristr1_pgz before showDistanceDialog opens.
	 * saveFireRecord passes it on to resetFields and fillTrgFields, so 1 writes the result into
	 * the main target form and 2 into the fields of step page 1.
	 */
	int fireIndex;
	/**
	 * Result text assembled by Fire_Calculate; Pr2_CalculateKrd also uses it as a scratch string
	 * while parsing inputs and formatting results.
	 */
	String currentLabel;

	/**
	 * msrPPP and msrTTT come from loadPreferences and are passed, with ttList, yyList and ssList,
	 * to every Ballistics constructor.
	 */
	String msrPPP;
	String msrTTT;

	/**
	 * assetName text of the last ballistic result; showCorrectionDialog displays it and the main
	 * write icon saves it.
	 */
	String commentText = "";
	/**
	 * Three lists of 19 strings each, read from TT0 to TT18, YY0 to YY18 and SS0 to SS18 by
	 * loadPreferences.
	 */
	ArrayList<String> ttList = null;
	ArrayList<String> yyList = null;
	ArrayList<String> ssList = null;
	/**
	 * Empty, or the positive AddedFire intent extra as text. It prefixes every key that saveState
	 * writes and loadSavedState reads, so each numbered task keeps its own saved data, and it
	 * appears in the window title.
	 */
	String fireTitle = "";
	/**
	 * Number of rows that loadSavedState restores, read from the CorrNum key.
	 */
	int corrCount;

    int calcX;

    /**
     * Point lists read in Pr2_CalculateKrd. Each is indexed by spinner position minus one, because
     * position 0 of spSelectP1 and spSelectP2 means no point chosen. Entries of knpXs,
     * knpYs and knpZones are parsed as int.
     */
    ArrayList<Integer> knpHemis = null;
    ArrayList<String> itemList;

    /**
     * aimLabels, aimNames, aimX and aimZ hold the four text columns of each result row and are
     * what ResultListAdapter shows; aimDistances keeps one distance per row. Index 0 is the first
     * fire data. aimAzimuths gets two entries from Fire_Calculate, the plain and the corrected
     * azimuth, and then one per correction, so it stays one longer than the others.
     */
    ArrayList<String> aimLabels = null;
    ArrayList<Integer> aimDistances = null;
    ArrayList<Integer> aimAzimuths = null;

    /**
     * Last goniometer reading from Fireposition.computeAimingIndex. It starts at -1 and is set to
     * -10000 on reset; the texts show it only when it is 0 or more.
     */
    int goniometerValue = -1;

    LinearLayout contentLayout;

	Spinner mainSpinner;

	TextView hintView;

	/**
	 * Set by Fire_Calculate after success and by loadSavedState when distances were restored;
	 * cleared by resetCorrections. Every correction method returns at once while it is false,
	 * because they all read entry 0 of the aim lists.
	 */
	boolean ready;	//initialization flag

	int currentStep;

	/**
	 * -1 until the first showPage, then 1 to 4 for the page shown; a tab at position 0 can also
	 * store 0 here. fillTrgFields writes the step fields only when it is 1.
	 */
	public int currentIndex; 	//current correction type
	ArrayList<String> nameList;

	ArrayList<String> aimNames = null;			//List of shots: comment
	ArrayList<String> aimX = null,				/*direction texts*/
	aimZ = null;									/*summary corrections*/

	int deltaKnp;

	/**
	 * Exists only in map mode 4; onClick draws or hides the bearing depending on its state.
	 */
	public CheckBox distCheckBox;
	ImageView distanceIcon;

	LinearLayout extraPanel;

    public EditText extraInput;
    int pageNumber;
    int defaultSize = 25;
    /**
     * Time at which onCreate started. onItemSelected ignores target position 0 for 1200 ms and
     * skips the reset on fire position changes for 1000 ms, so selections made while state is
     * restored do not wipe the restored data.
     */
    long lastUpdateTime;
    Button calculateButton;
    Button helpButton;
    ImageButton deleteButton;
    DrawPlacePoints pointsView; //для отображения схемы выбранного ВП
    TextView dataText;
    /**
     * Three labels on the map page, found for the chosen map mode. onCreate writes default texts
     * and colours, and SendFP_Data replaces the texts with the values for artSys.
     */
    TextView dal1View, dalMinView, d2View;
    SharedPreferences preferences = null;
    ArrayList<Float> pointParams = null;
    ArrayList<Integer> pointTypes = null;
    ArrayList<String> pointNotes = null;
    ArrayList<String> pointLabels = null;
    /**
     * Entries of the send spinner: index 0 is a prompt and index i is the subscriber at index i -
     * 1, which onItemSelected relies on.
     */
    ArrayList<String> sendOptions = new ArrayList<>();

    ArrayList<String> ptsB = null;
    ArrayList<String> folderPaths = null;

	/**
	 * Rebuilds the folder lists that pointsView draws: the typed target (when X and Y are both
	 * filled), the selected observation point and the fire position. pointsView keeps references
	 * to these list objects, so clearFolderLists empties what it draws and this method refills the
	 * same instances before invalidate. Any exception, such as a null fpX, appears as a toast and
	 * the view keeps whatever lists it had.
	 */
	private void updatePlacePoints() {
		try {
			// draw point's

			pointsView.activity = this;
			pointsView.colorScheme = colorMode;
			pointsView.fpDirection = firePointOn;
			pointsView.divisions = circleDivs;
			pointsView.drawMode = 1;
			pointsView.angularUnit = angularUnit;
			pointsView.gridY = gridY;
			pointsView.gridSize = gridSize;
			clearFolderLists();

			// The target is drawn only when both X and Y hold text; its number field becomes the
			// label.
			if ((baseXInput.getText().toString().length() > 0)
					&& (baseYInput.getText().toString().length() > 0)) {
				folderItemPoints.add(trgNumberInput.getText().toString());

				ptsA.add(baseXInput.getText().toString());
				ptsC.add(baseYInput.getText().toString());
			}
			// Position p adds entry p - 1 of knpXs and knpYs, with the spinner text as its label.
			if (fromSpinner.getSelectedItemPosition() > 0) {
				folderItemKp.add(knpXs.get(fromSpinner
						.getSelectedItemPosition() - 1));
				folderItemLbl.add(knpYs.get(fromSpinner.getSelectedItemPosition() - 1));
				if (fromSpinner.getSelectedItemPosition() > 0)
					folderItemTypes.add(fromSpinner.getSelectedItem().toString());
				else
					folderItemTypes.add("");
			}
			// fpX and fpY must be non-null, since equals is called on them. A
			// NullPointerException here lands in the catch below.
			if (!fpX.equals("") && !fpY.equals("")) {
				folderItemKp.add(fpX);
				folderItemLbl.add(fpY);
				folderItemTypes.add(getResources().getString(trbw.note_2b14.R.string.FP_1));
			}

			// The lists are handed over by reference; the next clearFolderLists call empties the
			// drawing data as well.
			pointsView.pointCodes = folderItemPoints;
			pointsView.pointXs = ptsA;
			pointsView.pointYs = ptsC;

			pointsView.refNames = folderItemTypes;
			pointsView.refXs = folderItemKp;
			pointsView.refYs = folderItemLbl;
			pointsView.angularUnit = angularUnit;
			pointsView.lineXs = blueNames;
			pointsView.lineYs = lineY;
			pointsView.invalidate();
		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Redraws the current target on whichever map displayMode selects. onItemSelected calls it
	 * right after collectFireData, so each trg list holds exactly one entry here. Mode 4 clears
	 * the atlas overlay and moves to the target, mode 3 replaces the target marker, and any other
	 * mode redraws every marker of the Play services map layer.
	 */
	private void applyFireMode() {
		switch (displayMode) {
		case 4:
			if (offAtlasMap != null) {
				offAtlasMap.clear();
				// This case requires trgLats and trgLngs to hold at least one entry.
				offAtlasMap.moveTo(trgLats.get(0), trgLngs.get(0));
			}
			break;
		case 3:
			// Only trgNames is checked for emptiness. The other lists read at index 0 must be
			// at least as long. Before the map has its view, loadSettingsAndMap places the target.
			if (mapFragment != null && mapFragment.getView() != null && !trgNames.isEmpty()) {
				mapFragment.clearTargetMarkers();
				mapFragment.placeTarget(trgNames.get(0), trgNumbers.get(0),
						trgLats.get(0), trgLngs.get(0), trgImages.get(0),
						trgFronts.get(0), trgDepths.get(0));
			}
			break;
		default:
			// Markers are redrawn only when Play services are available (code 0) and a map layer exists.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && mapLayer != null) {
				mapLayer.clear();
				mapLayer.addMarkers();
				mapLayer.refresh();
			}
			break;
		}
	}

	/**
	 * Runs from the positive button of showDeleteDialog. The newest row is removed from memory
	 * only; saveState is not called here, so the shorter list reaches the preferences at the next
	 * reset or onDestroy.
	 */
	private void removeLastCorrection() {

			// At least one entry is always kept. All six aim lists change together, so they keep
			// their lengths; aimAzimuths holds one entry more than the others.
			if (aimLabels.size() > 1) {

				aimLabels.remove(aimLabels.size() - 1);
				aimNames.remove(aimNames.size() - 1);
				aimX.remove(aimX.size() - 1);
				aimZ.remove(aimZ.size() - 1);
				aimDistances.remove(aimDistances.size() - 1);
				aimAzimuths.remove(aimAzimuths.size() - 1);
				adapter.notifyDataSetChanged();
			}
			updateImageVisibility();
	}

	/**
	 * Empties the six aim lists in place, which keeps the adapter bound to the same list objects,
	 * and restores the sentinel values: goniometerValue -10000, azOffset -1, baseOffset and
	 * azimuthKnp 0. It then saves, so CorrNum becomes 0 and loadSavedState restores no rows even
	 * though older row keys stay in the file. ready becomes false, so the correction methods stop
	 * until Fire_Calculate succeeds again.
	 */
	private void resetCorrections() {
		aimLabels.clear();
		aimNames.clear();
		aimX.clear();
		aimZ.clear();
		aimDistances.clear();
		aimAzimuths.clear();
		resultText.setText("");
		goniometerValue = -10000;
		azOffset = -1;
		if (correctionView != null) {
			correctionView.setVisibility(View.GONE);
		}
		baseOffset = 0;
		azimuthKnp = 0;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		saveState();
		ready = false;
		if (imgWrite != null) {
			imgWrite.setVisibility(View.INVISIBLE);
		}
		// The title gets " (fireTitle)" appended only when fireTitle is not empty.
		this.setTitle(fireTitle.isEmpty() ?
			getString(trbw.note_2b14.R.string.lab_trg5) :
			getString(trbw.note_2b14.R.string.lab_trg5) + " (" + fireTitle + ")");
	}

	// Signed difference between two directions on a circle of scale * 100 units
	private int calcAzimuthDiff(int fromAz, int toAz, int scale) {
		// Returns the signed shortest turn from fromAz to toAz, positive when turning toward
		// larger values; the nested tests choose which wrap formula applies. Example with scale 60
		// (6000 units): 1000 to 1500 gives 500, 5800 to 200 crosses zero and gives 400, and 200 to
		// 5800 gives -400.
		if (fromAz == toAz) {
			return 0;
		}
		int diff;
		calc: {
			// When fromAz <= toAz, short-circuit skips the assignment on the left, so diff may
			// first be set by a later test; every path reaching the end assigns it. Trace for 1000
			// to 1500 with scale 60: the first two tests pass, the third sets diff to 500 and
			// fails, so diff stays 500.
			if (fromAz <= toAz || (diff = fromAz - toAz) > scale * 50) {
				if (toAz <= fromAz || toAz <= scale * 75 || fromAz >= scale * 25) {
					if (toAz <= fromAz || (diff = toAz - fromAz) > scale * 50) {
						int quarter = scale * 25;
						if ((fromAz > quarter || toAz <= scale * 75)
								&& (fromAz > quarter || toAz > scale * 75 || toAz <= scale * 50 + fromAz)) {
							int threeQuarters = scale * 75;
							if (fromAz < threeQuarters || toAz > quarter || toAz >= fromAz - scale * 50) {
								if (toAz <= quarter && fromAz > threeQuarters) {
									diff = scale * 100 + fromAz - toAz;
								} else if (fromAz < threeQuarters || toAz < quarter || toAz >= fromAz - scale * 50) {
									if (fromAz >= quarter) {
										int half = scale * 50;
										if (fromAz < half && toAz > half + fromAz) {
											diff = scale * 100 - toAz + fromAz;
											break calc;
										}
									}
									if (fromAz <= toAz) {
										diff = scale * 100 - toAz + fromAz;
									} else {
										diff = scale * 100 - fromAz + toAz;
									}
								} else {
									diff = scale * 100 - fromAz + toAz;
								}
							} else {
								diff = scale * 100 - fromAz + toAz;
							}
						} else {
							diff = scale * 100 + fromAz - toAz;
						}
					}
				} else {
					diff = scale * 100 - toAz + fromAz;
				}
			}
		}
		// The magnitude is folded once by a full circle. The final test sets the sign: plus when
		// toAz lies less than half a circle above fromAz, minus otherwise, except when fromAz is
		// in the last quarter and toAz in the first, which counts as plus.
		int abs = Math.abs(diff);
		int full = scale * 100;
		return Math.abs(abs >= full ? diff - full : diff)
				* (toAz >= fromAz || fromAz < scale * 75 || toAz > scale * 25
						? toAz > fromAz && toAz - fromAz < scale * 50 ? 1 : -1
						: 1);
	}

	/**
	 * Writes the task state into the shared preferences file, prefixing every key with fireTitle.
	 * Each put is followed by commit, except Sel_VS and the first TrgLocalized put, which the next
	 * commit on the same editor writes. Rows are saved as CorrMain, Corr1_, Corr2_, CorrSumm_,
	 * IntCorrDal_ and IntCorrAz_ with the row index, the layout loadSavedState reads back.
	 */
	private void saveState() {
		SharedPreferences prefs = getSharedPreferences(getResources()
				.getString(trbw.note_2b14.R.string.Pref_FileName), MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) return;
		// Every key is prefixed with fireTitle, so each title keeps its own set of saved values.
		ed.putString(fireTitle + "FireTrgText", resultText.getText().toString()).commit();
		ed.putInt(fireTitle + "CorrNum", aimLabels.size()).commit();
		ed.putInt(fireTitle + "AzOTN", azOffset).commit();
		for (int i = 0; i < aimLabels.size(); i++) {
			ed.putString(fireTitle + String.format("CorrMain%d", i), aimLabels.get(i)).commit();
			ed.putString(fireTitle + String.format("Corr1_%d", i), aimNames.get(i)).commit();
			ed.putString(fireTitle + String.format("Corr2_%d", i), aimX.get(i)).commit();
			ed.putString(fireTitle + String.format("CorrSumm_%d", i), aimZ.get(i)).commit();
			ed.putInt(fireTitle + String.format("IntCorrDal_%d", i), aimDistances.get(i)).commit();
			ed.putInt(fireTitle + String.format("IntCorrAz_%d", i), aimAzimuths.get(i)).commit();
		}
		// aimAzimuths holds one entry more: the target's azimuth first, then the laid direction.
		if (aimAzimuths.size() > aimLabels.size())
			ed.putInt(fireTitle + String.format("IntCorrAz_%d", aimLabels.size()), aimAzimuths.get(aimLabels.size())).commit();
		ed.putInt(fireTitle + "CurKNP", fromSpinner.getSelectedItemPosition()).commit();
		ed.putInt(fireTitle + "CurTrg", pointSpinner.getSelectedItemPosition()).commit();
		ed.putInt(fireTitle + "Az_Knp_trg", azimuthKnp).commit();
		ed.putInt(fireTitle + "D_Knp_trg", baseOffset).commit();
		ed.putInt(fireTitle + "Sel_Snar", this.snarSpinner.getSelectedItemPosition()).commit();
		ed.putInt(fireTitle + "Sel_Vzr", this.secondSpinner.getSelectedItemPosition()).commit();
		ed.putInt(fireTitle + "Sel_Zar", this.zarSpinner.getSelectedItemPosition()).commit();
		ed.putInt(fireTitle + "Sel_VS", this.vsSpinner.getSelectedItemPosition());

		// Saves the fire position's stored name without the unit system prefix, so loadSavedState
		// can compare it with the FP_Name keys. A label made of the first system name followed by
		// ': North' is saved as 'North'; a label with no known prefix is saved whole.
		if (firePointLabels.size() > 0 && fpSpinner.getSelectedItemPosition() < firePointLabels.size()) {
			final String fname = firePointLabels.get(fpSpinner.getSelectedItemPosition());
			if (fname.startsWith(artilleryNames[0] + ":"))
				ed.putString(fireTitle + "Sel_FPs_Name", fname.replace(artilleryNames[0] + ":", "").trim()).commit();

			else if (fname.startsWith(artilleryNames[1] + ":"))
				ed.putString(fireTitle + "Sel_FPs_Name", fname.replace(artilleryNames[1] + ":", "").trim()).commit();

			else if (fname.startsWith(artilleryNames[2] + ":"))
				ed.putString(fireTitle + "Sel_FPs_Name", fname.replace(artilleryNames[2] + ":", "").trim()).commit();

			else
				ed.putString(fireTitle + "Sel_FPs_Name", fname).commit();
		}

		// A typed target is saved only when target position 0 is selected and X is non-blank;
		// otherwise TrgLocalized 0 tells loadSavedState not to restore the typed fields.
		if (pointSpinner.getSelectedItemPosition() == 0 && baseXInput.getText().toString().trim().length() > 0) {
			ed.putInt(fireTitle + "TrgLocalized", 1);
			ed.commit();
			ed.putString(fireTitle + "Trg_X", baseXInput.getText().toString()).commit();
			ed.putString(fireTitle + "Trg_Y", baseYInput.getText().toString()).commit();
			ed.putString(fireTitle + "Trg_NZ", coordEdit.getText().toString()).commit();
			ed.putString(fireTitle + "Trg_H", heightInput.getText().toString()).commit();
			ed.putString(fireTitle + "Trg_F", frontInput.getText().toString()).commit();
			ed.putString(fireTitle + "Trg_G", depthInput.getText().toString()).commit();
		} else
			ed.putInt(fireTitle + "TrgLocalized", 0).commit();
		ed.putString(fireTitle + "PrPD", editNote1.getText().toString()).commit();
		ed.putString(fireTitle + "PrPN", editNote2.getText().toString()).commit();
		ed.putBoolean(fireTitle + "FirePrepMode", prepSwitch.isChecked()).commit();
	}

    /**
     * Wires the correction page that showPage has just inflated. showPage removes the old page
     * before calling this, so findViewById finds only the new page's widgets, and the in_ fields
     * and RezList are reassigned to them. Each step also colours its fields, links them with
     * FieldAutoAdvance and fills its spinners; layoutStepButtons then sizes the buttons and picks
     * the step's write icon.
     */
    private void applyStepPanel(int step)	{
        switch (step){
            case 1: {
                findViewById(R.id.pr1_ML).setBackgroundColor(Color.argb(120 ,180,180,120));

                in_xr = (EditText) findViewById(R.id.Pr1_X1);
                in_nzr = (EditText) findViewById(R.id.Pr1_NZ1);
                in_yr = (EditText) findViewById(R.id.Pr1_Y1);
                in_hc = (EditText) findViewById(R.id.Pr1_H1);

                in_xr.setBackgroundColor(Color.argb(120 ,230,230,230));
                in_yr.setBackgroundColor(Color.argb(120,230,230,230));
                in_nzr.setBackgroundColor(Color.argb(120 ,230,230,230));
                in_hc.setBackgroundColor(Color.argb(120,230,230,230));

                in_xr.setTextColor(Color.BLUE);
                in_yr.setTextColor(Color.BLUE);
                in_nzr.setTextColor(Color.BLUE);
                in_hc.setTextColor(Color.BLUE);


                // The three FieldAutoAdvance objects link X to zone, zone to Y and Y to height
                // with lengths 7, 2 and 6, the same values onCreate uses for the main form.
                FieldAutoAdvance	watcher1=new FieldAutoAdvance(in_xr,in_nzr,7);
                in_xr.addTextChangedListener(watcher1);

                FieldAutoAdvance	watcher2=new FieldAutoAdvance(in_nzr,in_yr,2);
                in_nzr.addTextChangedListener(watcher2);
                FieldAutoAdvance	watcher3=new FieldAutoAdvance(in_yr,in_hc,6);
                in_yr.addTextChangedListener(watcher3);

                RezList =  (ListView) findViewById(R.id.Pr1_CorrList);
                // The same adapter is set on the list of every step, so all panels show
                // one result list.
                RezList.setAdapter(adapter);
                gr1=(Button) findViewById(R.id.Pr1_pgz);
                gr1.setEnabled(true);
                ArrayAdapter<CharSequence> adapter_hemi1 = ArrayAdapter.createFromResource(this,
                        R.array.HemiS, android.R.layout.simple_spinner_item);
                adapter_hemi1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spn_hemi1 = (Spinner) findViewById(R.id.Pr1_hemi);
                spn_hemi1.setAdapter(adapter_hemi1);
                spn_hemi1.setSelection(0);
                // The hemisphere spinner is shown only from fireMode 2 up, and it always starts at
                // the first entry.
                if(fireMode>=2){
                    spn_hemi1.setVisibility(View.VISIBLE);
                }else{
                    spn_hemi1.setVisibility(View.GONE);
                }



                break;
            }
        		case 2: {

                //заполним ListView
                findViewById(R.id.Pr2_ML).setBackgroundColor(Color.argb(120 ,180,180,120));
                RezList =  (ListView) findViewById(R.id.Pr2_CorrList);
                RezList.setAdapter(adapter);

                // One adapter over knpNames feeds both point spinners. knpNames must be
                // filled before step 2, and a change to it shows in both spinners.
                ArrayAdapter<String> adapterFP = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, knpNames);
                spSelectP1 = (Spinner) findViewById(R.id.Pr2_SelectP1);
                spSelectP1.setAdapter(adapterFP);
                spSelectP2 = (Spinner) findViewById(R.id.Pr2_SelectP2);
                spSelectP2.setAdapter(adapterFP);
                ArrayAdapter<CharSequence> adapterMax_dv = ArrayAdapter.createFromResource(this,
                        R.array.ModeSN, android.R.layout.simple_spinner_item);
                adapterMax_dv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinMaxDalm = (Spinner) findViewById(R.id.Pr2_Left);
                spinMaxDalm.setAdapter(adapterMax_dv);

                spinMaxDalNZR = (Spinner) findViewById(R.id.Pr2_Right);
                spinMaxDalNZR.setAdapter(adapterMax_dv);

                // пусть сразу некий X,Y, Нц задаётся
                in_xr = (EditText) findViewById(R.id.Pr2_Xrez);
                in_nzr = (EditText) findViewById(R.id.Pr2_NZrez);
                in_yr = (EditText) findViewById(R.id.Pr2_Yrez);

                in_xr.setBackgroundColor(Color.argb(120 ,230,230,230));
                in_xr.setTextColor(Color.BLUE);
                in_yr.setBackgroundColor(Color.argb(120,230,230,230));
                in_yr.setTextColor(Color.BLUE);
                in_nzr.setBackgroundColor(Color.argb(120,230,230,230));
                in_nzr.setTextColor(Color.BLUE);

                FieldAutoAdvance	watcher1=new FieldAutoAdvance(in_xr,in_nzr,7);
                in_xr.addTextChangedListener(watcher1);
                FieldAutoAdvance	watcher2=new FieldAutoAdvance(in_nzr,in_yr,2);
                in_nzr.addTextChangedListener(watcher2);


                // in_bdu and in_mdu take the large and small parts of the first point's direction,
                // in_hl and in_hr those of the second; Pr2_CalculateKrd reads them in that order.
                in_bdu =(EditText) findViewById(R.id.Pr2_bduLeft);
                in_mdu =(EditText)  findViewById(R.id.Pr2_mduLeft);
                in_hl =  (EditText) findViewById(R.id.Pr2_bduRight);
                in_hr =  (EditText) findViewById(R.id.Pr2_mduRight);

                in_bdu.setBackgroundColor(Color.argb(120,230,230,230));
                in_mdu.setBackgroundColor(Color.argb(120,230,230,230));
                in_hl.setBackgroundColor(Color.argb(120,230,230,230));
                in_hr.setBackgroundColor(Color.argb(120,230,230,230));

                in_bdu.setTextColor(Color.BLUE);
                in_mdu.setTextColor(Color.BLUE);
                in_hl.setTextColor(Color.BLUE);
                in_hr.setTextColor(Color.BLUE);
                //Для быстрого перехода
                FieldAutoAdvance in_bdu_vv = new FieldAutoAdvance(in_bdu, in_mdu, 2);
                in_bdu.addTextChangedListener(in_bdu_vv);
                FieldAutoAdvance in_mdu_vv = new FieldAutoAdvance(in_mdu, in_hl, 2);
                in_mdu.addTextChangedListener(in_mdu_vv);

                FieldAutoAdvance in_xl_vv = new FieldAutoAdvance(in_hl, in_hr, 2);
                in_hl.addTextChangedListener(in_xl_vv);


                ArrayAdapter<CharSequence> adapter_hemi2 = ArrayAdapter.createFromResource(this,
                        R.array.HemiS, android.R.layout.simple_spinner_item);
                adapter_hemi2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spn_hemi2 = (Spinner) findViewById(R.id.Pr2_hemi);
                spn_hemi2.setAdapter(adapter_hemi2);

                spn_hemi2.setSelection(0);
                if(fireMode>=2){
                    spn_hemi2.setVisibility(View.VISIBLE);
                }else{
                    spn_hemi2.setVisibility(View.GONE);
                }


                break;
            }
            case 3:

                findViewById(R.id.pr3_ML).setBackgroundColor(Color.argb(120 ,180,180,120));
                RezList =  (ListView) findViewById(R.id.Pr3_CorrList);
                RezList.setAdapter(adapter);
                ArrayAdapter<CharSequence> adapterLineNS = ArrayAdapter.createFromResource(this,
                        R.array.LineNS, android.R.layout.simple_spinner_item);
                adapterLineNS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_NS = (Spinner) findViewById(R.id.Pr3_NS);
                sp_NS.setAdapter(adapterLineNS);

                ArrayAdapter<CharSequence> adapterLineWE = ArrayAdapter.createFromResource(this,
                        R.array.LineWE, android.R.layout.simple_spinner_item);
                adapterLineWE.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_WE = (Spinner) findViewById(R.id.Pr3_WE);
                sp_WE.setAdapter(adapterLineWE);

                // Observed deviations that Pr3_CorrCalculate reads; each side spinner is given a
                // third of the screen width and each field a fifth.
                in_otklNS =(EditText) findViewById(R.id.Pr3_otklNS);
                in_otklWE =(EditText) findViewById(R.id.Pr3_otklWE);

                in_otklNS.setBackgroundColor(Color.argb(120,230,230,230));
                in_otklNS.setTextColor(Color.BLUE);
                in_otklWE.setBackgroundColor(Color.argb(120,230,230,230));
                in_otklWE.setTextColor(Color.BLUE);

                sp_NS.getLayoutParams().width =(int) (screenWidth*0.33);
                in_otklNS.getLayoutParams().width =(int) (screenWidth*0.2);
                sp_WE.getLayoutParams().width =(int) (screenWidth*0.33);
                in_otklWE.getLayoutParams().width =(int) (screenWidth*0.2);
                in_otklNS.invalidate();
                sp_NS.invalidate();
                in_otklWE.invalidate();
                sp_WE.invalidate();

                FieldAutoAdvance in_otklNS_vv = new FieldAutoAdvance(in_otklNS, in_otklWE, 3);
                in_otklNS.addTextChangedListener(in_otklNS_vv);

                //Кнопка коррекция от ОР -> напр стрельбы
                bt_FromFireDir = (CheckBox) findViewById(R.id.Pr3_FromFireDir); // checkbox
                // Clicks reach onClick, which swaps the entries of sp_NS and sp_WE according to
                // the checkbox state.
                bt_FromFireDir.setOnClickListener(this);
                break;

       	    case 4:

                findViewById(R.id.Pr4_ML).setBackgroundColor(Color.argb(120 ,180,180,120));
                RezList =  (ListView) findViewById(R.id.Pr4_CorrList);
                RezList.setAdapter(adapter);

                ArrayAdapter<CharSequence> adapterNZR_dir = ArrayAdapter.createFromResource(this,
                        R.array.NZR_dir, android.R.layout.simple_spinner_item);
                adapterNZR_dir.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_NZR_dir = (Spinner) findViewById(R.id.Pr4_NZR_Dir);
                sp_NZR_dir.setAdapter(adapterNZR_dir);

                ArrayAdapter<CharSequence> adapterNZR_dal = ArrayAdapter.createFromResource(this,
                        R.array.NZR_dal, android.R.layout.simple_spinner_item);
                adapterNZR_dal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_NZR_dal = (Spinner) findViewById(R.id.Pr4_NZR_Dal);
                sp_NZR_dal.setAdapter(adapterNZR_dal);
                // tvNZR_bdu and tvNZR_mbdu take the large and small parts of the reported
                // direction change and tvNZR_dal the range change; Pr4_NZRCorrecture reads them.
                tvNZR_dal =(EditText) findViewById(R.id.Pr4_nzrdal);
                tvNZR_bdu =(EditText) findViewById(R.id.Pr4_nzrbdu);
                tvNZR_mbdu =(EditText) findViewById(R.id.Pr4_nzrmdu);

                tvNZR_dal.setBackgroundColor(Color.argb(120,230,230,230));
                tvNZR_dal.setTextColor(Color.BLUE);
                tvNZR_bdu.setBackgroundColor(Color.argb(120,230,230,230));
                tvNZR_bdu.setTextColor(Color.BLUE);
                tvNZR_mbdu.setBackgroundColor(Color.argb(120,230,230,230));
                tvNZR_mbdu.setTextColor(Color.BLUE);


                FieldAutoAdvance tvNZR_bdu_vv = new FieldAutoAdvance(tvNZR_bdu, tvNZR_mbdu, 2);
                tvNZR_bdu.addTextChangedListener(tvNZR_bdu_vv);
                FieldAutoAdvance et_dvm_vv = new FieldAutoAdvance(tvNZR_mbdu, tvNZR_dal, 2);
                tvNZR_mbdu.addTextChangedListener(et_dvm_vv);

        	    break;
        }
        layoutStepButtons(step);

        // offAtlasMap exists only in map mode 4, and only after loadSettingsAndMap has run.
        if((displayMode==4) && (offAtlasMap!=null)){
            offAtlasMap.currentStep=step;
        }
    }


    //--- Управляют цветами текстов.

    private void InitColor(){
        // Only colorMode 0 and 1 recolour the form; any other value leaves the fields as inflated
        // and only makes resultText red and passes the value to pointsView.
        if (colorMode==0){
            contentLayout.setBackgroundColor(Color.argb(120 ,180,180,120));
            scrollView.setBackgroundColor(Color.argb(120 ,180,180,120));
            baseXInput.setBackgroundColor(Color.argb(120,230,230,230));
            coordEdit.setBackgroundColor(Color.argb(120,230,230,230));
            baseYInput.setBackgroundColor(Color.argb(120,230,230,230));
            heightInput.setBackgroundColor(Color.argb(120,230,230,230));
            trgNumberInput.setBackgroundColor(Color.argb(120,230,230,230));
            depthInput.setBackgroundColor(Color.argb(120,230,230,230));
            frontInput.setBackgroundColor(Color.argb(120,230,230,230));

            baseXInput.setTextColor(Color.BLUE);
            baseYInput.setTextColor(Color.BLUE);
            heightInput.setTextColor(Color.BLUE);
            trgNumberInput.setTextColor(Color.BLUE);
            coordEdit.setTextColor(Color.BLUE);
            depthInput.setTextColor(Color.BLUE);
            frontInput.setTextColor(Color.BLUE);
            editNote1.setTextColor(Color.BLUE);
            editNote2.setTextColor(Color.BLUE);

            editNote1.setBackgroundColor(Color.argb(120,230,230,230));
            editNote2.setBackgroundColor(Color.argb(120,230,230,230));

        }
        if (colorMode==1){
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            baseXInput.setTextColor(Color.BLACK);
            baseYInput.setTextColor(Color.BLACK);
            heightInput.setTextColor(Color.BLACK);
            trgNumberInput.setTextColor(Color.BLACK);
            coordEdit.setTextColor(Color.BLACK);
            depthInput.setTextColor(Color.BLACK);
            frontInput.setTextColor(Color.BLACK);
            editNote1.setTextColor(Color.BLACK);
            editNote2.setTextColor(Color.BLACK);
        }
        resultText.setTextColor(Color.RED);
        pointsView.colorScheme = colorMode;
        pointsView.invalidate();
    }

    /**
     * Sets up the ammunition spinners for artSys, then the unit constants. onCreate calls it once
     * and onItemSelected calls it again after each fire position change, when artSys may differ.
     * It refreshes screenWidth but not screenHeight.
     */
    private void InitDisplay() {
        // Получаем размеры экрана
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // artSys 0 and 1 use the Snarad list and 2 uses SnaradMT12; any larger value keeps the
        // adapter already set.
        if(artSys<2)
        {
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                    R.array.Snarad, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            snarSpinner.setAdapter(adapter1);
            snarSpinner.setOnItemSelectedListener(this);
        }

        if (artSys==2){
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                    R.array.SnaradMT12, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            snarSpinner.setAdapter(adapter1);
            snarSpinner.setOnItemSelectedListener(this);
        }

        if (artSys==0){
            vsSpinner.setVisibility(View.INVISIBLE);
            zarSpinner.setVisibility(View.VISIBLE);
            secondSpinner.setVisibility(View.VISIBLE);

            zarSpinner.setEnabled(true);
            snarSpinner.setEnabled(true);
            secondSpinner.setEnabled(true);

            zarSpinner.setSelection(0);
        }else if (artSys==1){
            vsSpinner.setVisibility(View.VISIBLE); // Показываем фиктивный список выбора вида прицела
            zarSpinner.setVisibility(View.VISIBLE);
            secondSpinner.setVisibility(View.VISIBLE);

            // For artSys 1 the ammunition, charge and fuze selections are fixed to the positions
            // set here and the spinners are disabled, so they cannot be changed by hand.
            snarSpinner.setSelection(5);

            zarSpinner.setSelection(1);
            zarSpinner.setEnabled(false);
            snarSpinner.setEnabled(false);
            secondSpinner.setEnabled(false);
        }else if (artSys==2){
            vsSpinner.setVisibility(View.INVISIBLE);
            zarSpinner.setVisibility(View.INVISIBLE);
            snarSpinner.setEnabled(true);
            secondSpinner.setVisibility(View.INVISIBLE);
        }

        // setUnits must follow, since gridSize, angularUnit and gridY depend on artSys.
        setUnits(artSys);
    }

    /**
     * Pushes the values for the current artSys to the map page labels and to the active map. For
     * index 0, 1 and 2, DM and DAL equal the gridY and angularUnit that setUnits stores; N equals
     * gridSize for index 0 and 1 and is 27 for index 2. The Mapbox branch redraws only once its
     * fragment has a view.
     */
    private void SendFP_Data(){
        int DM=0;
        int DAL=0;
        int N=0;
        // artSys 1 has its own branch; the else branch covers 0 and every other value, and artSys
        // 2 then overwrites it. Example: artSys 2 ends with DM 6000, DAL 8200 and N 27.
        if (artSys==1) {DM=0; DAL=4273; N=60;}
        else {DM=3107; DAL=3922;  N=4;}

        if(artSys==2) {DM=6000; DAL=8200; N=27;}
        //-----------------
        dalMinView.setText(""+DM);
        dal1View.setText(""+DAL);
        d2View.setText("");

        // displayMode picks the map: 3 uses Mapbox, 4 the track overlay, and any other value the
        // Google map layer.
        switch (displayMode){
            case 3:

                if (mapFragment!=null) {
                    mapFragment.setFpData(
                            fpName,
                            firePointOn, N, DM, DAL,
                            centerLat, centerLng,
                            artSys
                    );
                    if (mapFragment.getView() != null) mapFragment.redrawFirePoint();
                }
                break;
            case 4:
                if(offAtlasMap !=null){
                    offAtlasMap.fireGroup = N;
                    offAtlasMap.redrawPoints();
                }
                break;
            default:
                if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {                                    //Сервисы Google Play доступны
                    if(mapLayer!=null) {
                        // The art system is not passed here, unlike in the Mapbox call.
                        mapLayer.setFpData(fpName, firePointOn, N, DM, DAL, centerLat, centerLng);
                        mapLayer.redrawFirePoint();
                    }
                }

                break;
        }
    }

    /**
     * Shows the selected observation point on the active map. The coordinates come from Lat_KNP
     * and Lng_KNP at the first index whose KNP_NAME equals the spinner text; with no match they
     * stay 0,0. onItemSelected calls it whenever fromSpinner reports a selection.
     */
    private	void	fp_LoadPoint(){
        String pnt_Name="";
        float Lat=0.0F;
        float Lng=0.0F;

        // Position 0 of fromSpinner means nothing is chosen. Coordinates are read only in view
        // modes 3 and 0. Mode 4 passes just the name, and other modes keep the empty name and 0,0.
        if(
                ((displayMode==3) || (displayMode==0))&&
                (!(fromSpinner.getSelectedItemPosition()<= 0))
        ){
            pnt_Name= fromSpinner.getSelectedItem().toString();

            SharedPreferences sPref = appContext.getSharedPreferences(
                    appContext.getResources().getString(R.string.Pref_FileName),
                    MODE_PRIVATE);

            //Ищем координаты выбранной точки среди сохранённых
            int iCount=sPref.getInt("Keep_KNP", 0);
            for (int idx = 0; idx < iCount; idx++) {
                if (pnt_Name.equals(sPref.getString(String.format("KNP_NAME%d", idx), ""))) {
                    Lat = sPref.getFloat(String.format("Lat_KNP%d", idx), 0.0F);
                    Lng = sPref.getFloat(String.format("Lng_KNP%d", idx), 0.0F);
                    break;
                }
            }
        }
        switch (displayMode){
            case 3:
                if(mapFragment!=null && mapFragment.getView()!=null) {
                    if((fromSpinner!=null)&&!(fromSpinner.getSelectedItemPosition()<= 0)) {
                        mapFragment.clearKnpMarkers();
                        mapFragment.placeNamedPoint(pnt_Name, Lat, Lng);
                    }
                }
                break;
            case 4:
                if(offAtlasMap !=null) {
                    if((fromSpinner!=null)&&!(fromSpinner.getSelectedItemPosition()<= 0)){
                        offAtlasMap.showPoint(fromSpinner.getSelectedItem().toString());
                    }

                }
                break;
            // Unlike modes 3 and 4, this branch places a point even with position 0 selected,
            // using the empty name and 0,0.
            default:
                if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {                                    //Сервисы Google Play доступны
                    if(mapLayer!=null) {
                        mapLayer.clearFpMarkers();
                        mapLayer.placeNamedPoint(pnt_Name, Lat, Lng);
                    }
                }
                break;
        }
    }

	// Difference between two angles on a circle of circle*100 units
	static int angleDiff(int circle, int angle1,int angle2) {
		int c = 0;
		
		// Returns the unsigned size of the turn between two angles within one circle, never more
		// than half a circle. Example with circle 60: 5900 and 100 reach the fourth case, 100 +
		// 6000 - 5900 = 200. Equal angles give 0, since a full circle produced by the third or
		// later case is reduced by the final test.
		if (angle1 > angle2 && (angle1 - angle2) <= 50*circle)
			c = angle1 - angle2;
		else if (angle1 < angle2 && (angle2 - angle1) <= 50*circle)
			c = angle2 - angle1;
		else if (angle1 <= circle*25)
			c = angle1 + circle*100 - angle2;
		else if (angle2 <= circle*25)
			c = angle2 + circle*100 - angle1;
		else
			c = circle*100 - Math.abs(angle1 - angle2);
		
		if (Math.abs(c) >=circle*100)
			c = c - circle*100;

		return c;
	}
	
	/**
	 * Rebuilds the single-entry trg lists from the target form and spinners, clearing each list
	 * before adding. For a typed target (position 0), latitude and longitude come from X, zone and
	 * Y: fireMode 0 or 1 goes through KrdCalculator, plus a GeoConverter step for 1, and fireMode
	 * 2 through NDK_Gate.c, whose array gives index 0 as latitude and index 1 as longitude. An
	 * empty zone or another fireMode gives 0,0, and non-numeric text makes Integer.parseInt throw
	 * out of this method.
	 */
	private void collectFireData() {

		trgNames.clear();
		trgNames.add(pointSpinner.getSelectedItemPosition() == 0
						 	? ""
						 	: pointSpinner.getSelectedItem().toString()
		);
		trgNumbers.clear();
		trgNumbers.add(trgNumberInput.getText().toString());
		trgXs.clear();
		trgXs.add(baseXInput.getText().toString());
		trgYs.clear();
		trgYs.add(baseYInput.getText().toString());
		
		trgZones.clear();
		trgZones.add(coordEdit.getText().toString());
		trgHeights.clear();
		trgHeights.add(heightInput.getText().toString());
		trgFronts.clear();
		trgFronts.add(frontInput.getText().toString());
		trgDepths.clear();
		trgDepths.add(depthInput.getText().toString());

		trgHemis.clear();
		trgHemis.add(typeSpinner.getSelectedItemPosition());

		trgLats.clear();
		trgLngs.clear();
		trgImages.clear();
		if (pointSpinner.getSelectedItemPosition() == 0) {
			float trgLat = 0;
			float trgLng = 0;
			
			if (!coordEdit.getText().toString().isEmpty() && fireMode < 2) {
				KrdCalculator krdCalculator = new KrdCalculator(
					baseXInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseXInput.getText().toString()),
					coordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(coordEdit.getText().toString()),
					baseYInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseYInput.getText().toString()),
					(fireMode == 1 ? true : false), offsetX, offsetY);

				krdCalculator.calculate();

				trgLat = (float) krdCalculator.lat;
				trgLng = (float) krdCalculator.lng;
				// Only fireMode 1 (SK-42) is shifted on to WGS-84.
				if (fireMode == 1) {
					GeoConverter geo = new GeoConverter(krdCalculator.lat, krdCalculator.lng);
					geo.convert();
					trgLat = (float) geo.lat;
					trgLng = (float) geo.lng;
				}

			} else if (!coordEdit.getText().toString().isEmpty() && fireMode == 2) {
				float[] a = NDK_Gate.c(
					baseXInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseXInput.getText().toString()),
					baseYInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseYInput.getText().toString()),
					coordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(coordEdit.getText().toString()),
					typeSpinner.getSelectedItemPosition()
				);
				
				trgLat = a[0];
				trgLng = a[1];
			}
			
			trgLats.add(trgLat); 
			trgLngs.add(trgLng);
			trgImages.add(0);	
		} else {
			// A stored target at position p takes entry p - 1 of pointLats, pointLngs and typeIds.
			trgLats.add(pointLats.get(pointSpinner.getSelectedItemPosition()-1)); 
			trgLngs.add(pointLngs.get(pointSpinner.getSelectedItemPosition()-1));
			trgImages.add(typeIds.get(pointSpinner.getSelectedItemPosition()-1));
		}
	}
	
    /**
     * imgWrite is the write icon of the current correction page, assigned by layoutStepButtons; it
     * is shown only while rows exist.
     */
    private void updateImageVisibility() {
		imgWrite.setVisibility((aimLabels == null || aimLabels.isEmpty()) ? View.INVISIBLE : View.VISIBLE);
    }
	
	/**
	 * Reads the map settings and sets up the map page. onCreate posts it 1.5 seconds after start;
	 * by then the spinners and restored fields that collectFireData reads are in place. Mode 3
	 * configures the Mapbox fragment, mode 4 creates the atlas overlay and opens the chosen atlas,
	 * and any other mode prepares the Play services map layer when those services are available.
	 */
	private void loadSettingsAndMap() {
		
		SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);

		mapGrid = pref.getInt("MapGrid", 0);
		showTrgSize =  pref.getBoolean("ShowTrgSize", false);
		showTrgNum =  pref.getBoolean("ShowTrgNum", false);
		
		displayMode = pref.getInt("MapService", 0);
		mapGrid = pref.getInt("MapGrid", 0);
		flightCount = pref.getInt(getResources().getString(R.string.MapPref), 0);
		this.offsetX = pref.getInt("dX", 0);
		this.offsetY = pref.getInt("dY", 0);
		
		collectFireData();
		
		// Line points are appended to frLats and frLngs, which initSightLists created empty.
		int frLinesNumber = pref.getInt("FrLine", 0);
		for (int i=0; i < frLinesNumber; i++) {
			frLats.add(pref.getFloat(String.format("FL_Lat%d", i), 0));
			frLngs.add(pref.getFloat(String.format("FL_Lng%d", i), 0));
		}

		switch (displayMode) {
		case 3: 
			if (fireMode == 1) 
				mapFragment.setOffsets(offsetX, offsetY);
				
			mapFragment.setMapParams(circleDivs, fireMode, MainActivity.isLargeScreen, labelView, showTrgNum, false, showTrgSize, mapGrid, flightCount);
					
			mapFragment.setTrgTable(
					trgNames, trgNumbers, trgXs,
					trgZones, trgYs, null,
					null, trgFronts, trgDepths, 
					trgLats, trgLngs, trgHemis, trgImages);
			
			mapFragment.setPathCoords(frLats, frLngs);
	        mapFragment.enterTargetMode(this);
			mapFragment.showData();

			if (trgNames != null && !trgNames.isEmpty())
				mapFragment.placeTarget(trgNames.get(0), trgNumbers.get(0), 
							trgLats.get(0), trgLngs.get(0), trgImages.get(0), 
							trgFronts.get(0), trgDepths.get(0));
			break;
		
		case 4:
			// The atlas overlay is built here rather than in onCreate; until then offAtlasMap is
			// null and every user checks for that.
			offAtlasMap = new TrackOverlay(appContext, 4);
			offAtlasMap.setMapView((MapView) findViewById(R.id.OffAtlasMapView));

			offAtlasMap.setInfoLabel(labelView, fireMode);
			
			if (fromSpinner != null && fromSpinner.getSelectedItemPosition() > 0)
				offAtlasMap.selectMap(fromSpinner.getSelectedItem().toString());
			offAtlasMap.dataView = (TextView) findViewById(R.id.OffAtlas_CurrData);

			// The atlas folder defaults to OffLineMaps under MainActivity.storagePath.
			// SelectedAtlasFolder replaces it only when the MapFolder preference is not '0' and
			// that folder name is non-empty.
			String f = MainActivity.storagePath + "/OffLineMaps";
			String mf = PreferenceManager.getDefaultSharedPreferences(this).getString("SelectedAtlasFolder", "");
			if (!PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0").equals("0") && !mf.isEmpty())
				f = mf;
			offAtlasMap.setAtlasFolder(f); 

			String path = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
			// An empty Atlas preference opens nothing; layers, routes, points, polygons, labels
			// and zones are added only when openAtlas returns true.
			if (!path.isEmpty())
				if (offAtlasMap.openAtlas(f + "/" + path)) {
					offAtlasMap.initLayers();
					offAtlasMap.addRoutes();
			        offAtlasMap.addPoints();
			        offAtlasMap.addPolygons();
					offAtlasMap.addLabels();
					offAtlasMap.addZones();
				}

			offAtlasMap.bindMapSpinner((Spinner) findViewById(R.id.OffAtlas_SelectMaps));
			break;
		
		default:
			// Without Play services, a recoverable error shows the library's dialog with request
			// code 9757 and mapLayer stays null; other errors show nothing.
			int intCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (intCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(intCode)) {
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(intCode, this, 9757);
					dialog.show();
				}
				
			} else {					
				mapLayer = new MapLayer(appContext, 4);
				SupportMapFragment supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
				mapLayer.init();
				mapLayer.setFirePoint(firePointOn);
				mapLayer.setGridSize(gridSize);
				mapLayer.setAngles(angularUnit, gridY);
				mapLayer.setPathCoords(frLats, frLngs);
				mapLayer.setTarget(fpName,
							firePointOn, gridSize, angularUnit, gridY, centerLat, centerLng);
				// The map loads asynchronously; mapLayer is passed as the callback that receives
				// it.
				supportMapFragment.getMapAsync(mapLayer);
			}
			break;
		}
	}

	/**
	 * Confirms removal of the newest correction row. The cancel handlers of the pages open it only
	 * when more than one row exists, so the first fire data row is kept.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.AreYouSure));
		builder.setMessage(getResources().getString(R.string.LastCorrWillRemove));

		String positiveText = getResources().getString(R.string.Delete);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeLastCorrection();
			}
		});

		String negativeText = getResources().getString(R.string.Cancel);
		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// removes the AlertDialog in the screen
				dialog.cancel();
			}
		});

		builder.show();
	}
	
	/**
	 * Confirms clearing the whole task: resetCorrections, then the two note fields and the
	 * preparation switch. It opens from tab 0 once busy is false.
	 */
	private void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.AreYouSure));
		builder.setMessage(getResources().getString(R.string.TaskDataWillBeRemoved));

		String positiveText = getResources().getString(R.string.Clear);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetCorrections();
				
				editNote1.setText("");
				editNote2.setText("");
				prepSwitch.setChecked(false);
			}
		});

		String negativeText = getResources().getString(R.string.Cancel);
		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// removes the AlertDialog in the screen
				dialog.cancel();
			}
		});

		builder.show();
	}
	
	/**
	 * Formats the turn between index1 and index2 as the right or left resource text plus large and
	 * small parts, such as right 02-00. Equal angles give 00-00, and a pair that fits none of the
	 * four cases gives an empty string. Example with circleDivs 60: (1200, 1000) is right 02-00,
	 * (100, 5900) crosses zero and is also right 02-00, and (2000, 5500) matches no case.
	 */
	private String getDirectionText(int index1, int index2) {
		String direction = "";
		
		if (index1 == index2)
			return "00-00";
		
		int diff = angularDistance(index1, index2);
		
		if (index1 >= index2 && Math.abs(index1 - index2) < circleDivs*50)
			direction = getResources().getString(R.string.right) + String.format(" %02d-%02d", diff/100, diff%100);
		else
		if (index1 <= index2 && Math.abs(index1 - index2) < circleDivs*50)
			direction = getResources().getString(R.string.left) + String.format(" %02d-%02d", diff/100, diff%100);
		else
		if (index1 <= circleDivs*25 && index2 >= circleDivs*75)
			direction = getResources().getString(R.string.right) + String.format(" %02d-%02d", diff/100, diff%100);
		else
		if (index2 <= circleDivs*25 && index1 >= circleDivs*75)
			direction = getResources().getString(R.string.left) + String.format(" %02d-%02d", diff/100, diff%100);
	
		return direction;
	}
	
	/**
	 * Static version of getDirectionText for callers outside this activity. It takes the context
	 * and circle size as arguments and uses angleDiff, so it gives the same text as
	 * getDirectionText when circle equals circleDivs.
	 */
	public static String getDirectionTextFor(Context context,int circle,int index1, int index2) {
		String direction = "";
		
		if (index1 == index2)
			return "00-00";
		
		int diff = angleDiff(circle, index1, index2);
		
		if (index1 >= index2 && Math.abs(index1 - index2) < circle*50)
			direction = context.getResources().getString(R.string.right) + String.format(" %02d-%02d", diff/100, diff%100);
		else
		if (index1 <= index2 && Math.abs(index1 - index2) < circle*50)
			direction = context.getResources().getString(R.string.left) + String.format(" %02d-%02d", diff/100, diff%100);
		else
		if (index1 <= circle*25 && index2 >= circle*75)
			direction = context.getResources().getString(R.string.right) + String.format(" %02d-%02d", diff/100, diff%100);
		else
		if (index2 <= circle*25 && index1 >= circle*75)
			direction = context.getResources().getString(R.string.left) + String.format(" %02d-%02d", diff/100, diff%100);
	
		return direction;
	}

	/**
	 * Signed form of getDirectionText: the right cases return the distance, the left cases its
	 * negative, and a pair matching no case returns 0. Example with circleDivs 60:
	 * getSignedOffset(1200, 1000) is 200 and getSignedOffset(1000, 1200) is -200. The correction
	 * methods pass the first azimuth as index1 and the new one as index2.
	 */
	private int getSignedOffset(int index1, int index2) {
		if (index1 == index2)
			return 0;
		
		int diff = angularDistance(index1, index2);
		
		if (index1 >= index2 && Math.abs(index1 - index2) < circleDivs*50)
			return diff;
		else
		if (index1 <= index2 && Math.abs(index1 - index2) < circleDivs*50)
			return -diff;
		else
		if (index1 <= circleDivs*25 && index2 >= circleDivs*75)
			return diff;
		else
		if (index2 <= circleDivs*25 && index1 >= circleDivs*75)
			return -diff;
		else
			return 0;
	}

	/**
	 * Sizes the cancel and calculate buttons of the step to 46 percent of the screen width each
	 * and picks that step's write icon into imgWrite. Steps 1 and 2 also size in_xr, in_yr and
	 * in_hc, so applyStepPanel must have assigned them first. Portrait here means a width no
	 * greater than the height.
	 */
	private void layoutStepButtons(int position) {
		boolean vertical = screenWidth <= screenHeight;
		switch (position) {
		case 1:
			btnCorr1Cancel = (Button) findViewById(R.id.Corr1Cancel);
			applyButton = (Button) findViewById(R.id.Pr1_CalculatCorr);
			btnCorr1Cancel.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			applyButton.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			
			imgWrite = (ImageView) findViewById(R.id.Pr1_img_Write);

			ViewGroup.LayoutParams params1 = in_xr.getLayoutParams();
			if (vertical) {
				params1.width = (int) (screenWidth*0.30);
				in_yr.getLayoutParams().width = (int) (screenWidth*0.30);
				in_hc.getLayoutParams().width = (int) (screenWidth*0.20);
				if (!MainActivity.isLargeScreen)
					gr1.getLayoutParams().width = (int) (screenWidth*0.45);
			}
			else {
				params1.width = (int) (screenWidth*0.225);
				in_yr.getLayoutParams().width = (int) (screenWidth*0.225);
				in_hc.getLayoutParams().width = (int) (screenWidth*0.15);
				gr1.getLayoutParams().width = (int) (screenWidth*0.30);
			}
			break;
		case 2:
			btnCorr2Cancel = (Button) findViewById(R.id.Corr2Cancel);
			btnCalc2 = (Button) findViewById(R.id.Pr2_CalculatCorr);
			btnCorr2Cancel.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			btnCalc2.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			
			ViewGroup.LayoutParams params = spSelectP1.getLayoutParams();
			if (vertical) {
				params.width = (int)(screenWidth*0.5);
				spSelectP2.getLayoutParams().width = (int) (screenWidth*0.5);
				spinMaxDalm.getLayoutParams().width = (int) (screenWidth*0.25);
				spinMaxDalNZR.getLayoutParams().width = (int) (screenWidth*0.25);
				in_xr.getLayoutParams().width = (int) (screenWidth*0.30);
				in_yr.getLayoutParams().width = (int) (screenWidth*0.30);
				in_hc.getLayoutParams().width = (int) (screenWidth*0.15);
				}
			else {
				params.width = (int)(screenWidth*0.4);
				spSelectP2.getLayoutParams().width = (int) (screenWidth*0.4);
				spinMaxDalm.getLayoutParams().width = (int) (screenWidth*0.3);
				spinMaxDalNZR.getLayoutParams().width = (int) (screenWidth*0.3);
				in_xr.getLayoutParams().width = (int) (screenWidth*0.20);
				in_yr.getLayoutParams().width = (int) (screenWidth*0.20);
				in_hc.getLayoutParams().width = (int) (screenWidth*0.10);
			}
			
			imgWrite = (ImageView) findViewById(R.id.Pr2_img_Write);
			break;
		case 3:
			btnCorr3Cancel = (Button) findViewById(R.id.Corr3Cancel);
			btnCalc3 = (Button) findViewById(R.id.Pr3_CalculatCorr);
			btnCorr3Cancel.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			btnCalc3.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			
			imgWrite = (ImageView) findViewById(R.id.Pr3_img_Write);
			break;
			
		case 4:
			btnCorr4Cancel = (Button) findViewById(R.id.Corr4Cancel);
			btnCalc4 = (Button) findViewById(R.id.Pr4_CalculatCorr);
			btnCorr4Cancel.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			btnCalc4.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			
			imgWrite = (ImageView) findViewById(R.id.Pr4_img_Write);
			break;
			
		default:
			break;
		}
		
		// The write icon's layout parameters must be margin parameters. Portrait uses a right
		// margin of 5 percent on large screens and 7.5 percent otherwise, and step 2 changes that
		// to 0 on small screens; landscape always uses 7.5 percent.
		ViewGroup.MarginLayoutParams v1params = (ViewGroup.MarginLayoutParams) imgWrite.getLayoutParams();
		if (vertical) {
			v1params.rightMargin = (int) (screenWidth*0.05);
			if (!MainActivity.isLargeScreen)
				v1params.rightMargin = (int) (screenWidth*0.075);
			if (position == 2 && !MainActivity.isLargeScreen)
				v1params.rightMargin = 0;
			if (position == 2 && MainActivity.isLargeScreen)
				v1params.rightMargin = (int) (screenWidth*0.05);
		} else {
			v1params.rightMargin = (int) (screenWidth*0.075);
		} 
		imgWrite.setLayoutParams(v1params);
		imgWrite.setOnClickListener(this);

		updateImageVisibility();
	}

	/**
	 * Reads the default display size into screenWidth and screenHeight; onCreate calls it before
	 * any layout code uses them.
	 */
	private void readScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
	}

    private int computeDeviation(int orientType) {
    	int ret = 0;
    	
		// Type 0 sums the first entry minus each later one; with fewer than two entries the result
		// is 0. Type 1 adds each later turn to the first entry, and an empty list gives 0. Any
		// orientType other than 0 or 1 also returns 0.
		if(orientType==0){
			// Example: aimDistances 3000, 3100, 2950 give (3000 - 3100) + (3000 - 2950) = -50.
			// Every caller in this class passes type 0.
			for (int i=1; i < aimDistances.size(); i++)
				ret+=aimDistances.get(0)-aimDistances.get(i);
		}
		
		// Example for type 1 with circleDivs 60 and aimAzimuths 1000, 1200, 900: calcAzimuthDiff
		// gives 200 and -100, and adding 1000 makes 1100, already inside the circle.
		if(orientType==1 && !aimAzimuths.isEmpty()) {
			for (int i=1; i < aimAzimuths.size(); i++)
				ret += 
					calcAzimuthDiff(aimAzimuths.get(0), aimAzimuths.get(i), circleDivs); 
			ret += aimAzimuths.get(0);
			// wrap the result into [0, circleDivs*100)
			if (ret>=circleDivs*100) 
				ret-=circleDivs*100;
			if (ret<0)
				ret+=circleDivs*100;
		}

		return ret;
    }

    /**
     * Creates new empty lists, so any earlier contents are dropped. frLngs is also assigned in
     * initSightLists, and whichever method runs later determines the instance used.
     */
    private void initPointLists() {
        entryTitles = new ArrayList<>();
        pointXs = new ArrayList<>();
        zValues = new ArrayList<>();
        pointYs = new ArrayList<>();
        altNames = new ArrayList<>();
        pointFronts = new ArrayList<>();
        pointDepths = new ArrayList<>();
        pointNames = new ArrayList<>();
        pointLngs = new ArrayList<>();
        pointLats = new ArrayList<>();
        entryFlags = new ArrayList<>();
        typeIds = new ArrayList<>();
        knpNames = new ArrayList<>();
        knpXs = new ArrayList<>();
        knpHeights = new ArrayList<>();
        knpZones = new ArrayList<>();
        knpYs = new ArrayList<>();
        knpHemis = new ArrayList<>();
        ptsA = new ArrayList<>();
        ptsB = new ArrayList<>();
        ptsC = new ArrayList<>();
        folderItemPoints = new ArrayList<>();
        folderItemKp = new ArrayList<>();
        folderPaths = new ArrayList<>();
        folderItemLbl = new ArrayList<>();
        folderItemTypes = new ArrayList<>();
        blueNames = new ArrayList<>();
        lineY = new ArrayList<>();
        blueNames.clear();
        lineY.clear();
        firePointLabels = new ArrayList<>();
        firePointOns = new ArrayList<>();
        fpXs = new ArrayList<>();
        fpZones = new ArrayList<>();
        fpYs = new ArrayList<>();
        fpHemis = new ArrayList<>();
        fpHeights = new ArrayList<>();
        firePointGuns = new ArrayList<>();
        fpFronts = new ArrayList<>();
        fpTzs = new ArrayList<>();
        fpDvs = new ArrayList<>();
        firePointDovs = new ArrayList<>();
        firePointSys = new ArrayList<>();
        fpLats = new ArrayList<>();
        fpLngs = new ArrayList<>();
        frLngs = new ArrayList<>();
        fpArts = new ArrayList<>();
        fpOtns = new ArrayList<>();
    }

    /**
     * Creates the six aim lists. onCreate calls it before building the adapter, which takes four
     * of them, and later methods clear or append rather than reassign, so the adapter keeps
     * showing these same objects.
     */
    private void initAimLists() {
        aimLabels = new ArrayList<>();
        aimNames = new ArrayList<>();
        aimX = new ArrayList<>();
        aimZ = new ArrayList<>();
        aimDistances = new ArrayList<>();
        aimAzimuths = new ArrayList<>();

        aimLabels.clear();
        aimNames.clear();
        aimX.clear();
        aimZ.clear();
        aimDistances.clear();
        aimAzimuths.clear();
    }

    /**
     * Creates the trg lists and the line lists that collectFireData and loadSettingsAndMap fill.
     */
    private void initSightLists() {
        trgNames = new ArrayList<>();
        trgNumbers = new ArrayList<>();
        trgXs = new ArrayList<>();
        trgZones = new ArrayList<>();
        trgYs = new ArrayList<>();
        trgHeights = new ArrayList<>();
        trgFronts = new ArrayList<>();
        trgDepths = new ArrayList<>();
        trgLats = new ArrayList<>();
        trgLngs = new ArrayList<>();
        trgHemis = new ArrayList<>();
        trgImages = new ArrayList<>();
        frLats = new ArrayList<>();
        frLngs = new ArrayList<>();
    }

    /**
     * Finds the four ammunition spinners and fills them from resource arrays. InitDisplay later
     * sets the snarSpinner adapter again for artSys.
     */
    private void bindSpinners() {
        snarSpinner = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Snar);
        secondSpinner = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Vzr);
        zarSpinner = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Zar);
        // Only snarSpinner gets a selection listener. Selections in the other three spinners are not
        // reported to this activity.
        vsSpinner = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Vid);

//      Список боеприпасов принимаемых к расчету
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.Snarad, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snarSpinner.setAdapter(adapter);
        snarSpinner.setOnItemSelectedListener(this);
//      Список Взрывателей принимаемых к расчету
        ArrayAdapter<CharSequence> fuze = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.Fuze, android.R.layout.simple_spinner_item);
        fuze.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondSpinner.setAdapter(fuze);
//      Список зарядов принимаемых к расчету
        ArrayAdapter<CharSequence> zarmp = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.Zarad, android.R.layout.simple_spinner_item);
        zarmp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zarSpinner.setAdapter(zarmp);
//      Список видов стрельбы принимаемых к расчету
        ArrayAdapter<CharSequence> srb = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.VidStrel, android.R.layout.simple_spinner_item);
        srb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vsSpinner.setAdapter(srb);
    }

    /**
     * Builds a dialog with direction, site angle and distance rows for a measurement from the
     * selected observation point, whose name goes in the title, so callers return first at
     * position 0. The values go to saveFireRecord, which places the result according to fireIndex.
     */
    void showDistanceDialog(int mode) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(trbw.note_2b14.R.string.meas_from) + "  " + fromSpinner.getSelectedItem().toString());
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params;
        layout.setOrientation(LinearLayout.VERTICAL);
        Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y;

        // Строка направления
        LinearLayout directionRow = new LinearLayout(this);
        directionRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView txtMG = new TextView(this);
        txtMG.setText(getResources().getString(trbw.note_2b14.R.string.direction));

        txtMG.setWidth(width < height ? (int) (width * 0.4) : (int) (width * 0.2));
        txtMG.setGravity(Gravity.CENTER);

        TextView txtMm = new TextView(this);
        txtMm.setText(" - ");

        dirBduInput = new EditText(this);
        dirBduInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each direction part takes two digits, the site angle's large part may carry a minus
        // sign, and the distance takes up to five digits.
        dirBduInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        dirBduInput.setBackgroundColor(Color.rgb(245, 255, 255));
        dirBduInput.setWidth((int) (width * 0.15));
        dirBduInput.setGravity(Gravity.CENTER);

        dirMduInput = new EditText(this);
        dirMduInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        dirMduInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        dirMduInput.setBackgroundColor(Color.rgb(245, 255, 255));
        dirMduInput.setWidth((int) (width * 0.15));
        dirMduInput.setGravity(Gravity.CENTER);

        directionRow.addView(txtMG);
        directionRow.addView(dirBduInput);
        directionRow.addView(txtMm);
        directionRow.addView(dirMduInput);

        // Строка угла места
        LinearLayout angleRow = new LinearLayout(this);
        angleRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView m = new TextView(this);
        m.setText(" - ");

        TextView txtAlt = new TextView(this);
        txtAlt.setText(getResources().getString(trbw.note_2b14.R.string.lab_UM));
        txtAlt.setWidth(width < height ? (int) (width * 0.4) : (int) (width * 0.2));
        txtAlt.setGravity(Gravity.CENTER);

        siteBduInput = new EditText(this);
        siteBduInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        siteBduInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        siteBduInput.setBackgroundColor(Color.rgb(245, 255, 255));
        siteBduInput.setWidth((int) (width * 0.15));
        siteBduInput.setGravity(Gravity.CENTER);

        siteMduInput = new EditText(this);
        siteMduInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        siteMduInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        siteMduInput.setBackgroundColor(Color.rgb(245, 255, 255));
        siteMduInput.setWidth((int) (width * 0.15));
        siteMduInput.setGravity(Gravity.CENTER);

        angleRow.addView(txtAlt);
        angleRow.addView(siteBduInput);
        angleRow.addView(m);
        angleRow.addView(siteMduInput);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 3, 0, 0);
        angleRow.setLayoutParams(params);

        // Строка дальности и кнопка прицела
        LinearLayout distanceRow = new LinearLayout(this);
        distanceRow.setOrientation(LinearLayout.HORIZONTAL);
        distanceRow.setLayoutParams(params);

        TextView txtDst = new TextView(this);
        txtDst.setText(getResources().getString(trbw.note_2b14.R.string.distanse));
        txtDst.setWidth(width < height ? (int) (width * 0.4) : (int) (width * 0.2));
        txtDst.setGravity(Gravity.CENTER);

        distInput = new EditText(this);
        distInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        distInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        distInput.setBackgroundColor(Color.rgb(245, 255, 255));
        distInput.setWidth((int) (width * 0.25));
        distInput.setGravity(Gravity.CENTER);

        ImageView imgBtnSight = new ImageView(this);
        distanceRow.addView(txtDst);
        distanceRow.addView(distInput);
        distanceRow.addView(imgBtnSight);

        imgBtnSight.setBackground(getResources().getDrawable(trbw.note_2b14.R.drawable.dark_button));
        // The sight icon is the mipmap image scaled to 70 by 70 pixels; pressing it opens
        // SightPanel, which fills distInput.
        imgBtnSight.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), trbw.note_2b14.R.mipmap.sight), 70, 70, true));
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(50, 10, 0, 0);
        imgBtnSight.setLayoutParams(params);
        imgBtnSight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // circleDivs is 0 until loadSavedData has run. loadSavedData should run before
                // this button can be pressed, so SightPanel receives 60 or 64.
                new SightPanel(appContext, MainActivity.screenWidthPx, MainActivity.screenHeightPx, distInput, circleDivs).show();
            }
        });

        // Добавить строки в диалоговое окно
        layout.addView(directionRow);
        layout.addView(angleRow);
        layout.addView(distanceRow);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alertDialog.setView(layout);

        // These listeners link each field to the next in the order dirBduInput, dirMduInput,
        // siteBduInput, siteMduInput, distInput. The order of the lines here defines that chain.
        dirBduInput.addTextChangedListener(new FieldAutoAdvance(dirBduInput, dirMduInput));
        dirMduInput.addTextChangedListener(new FieldAutoAdvance(dirMduInput, siteBduInput));
        siteBduInput.addTextChangedListener(new FieldAutoAdvance(siteBduInput, siteMduInput));
        siteMduInput.addTextChangedListener(new FieldAutoAdvance(siteMduInput, distInput));
        layout.getLayoutParams().width = (int) (width * 0.9);

        // Настройка диалогового окна
        alertDialog.setNegativeButton(getResources().getString(trbw.note_2b14.R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // A positive button is declared here so the dialog creates it; the handler that does the
        // work is attached after show.
        alertDialog.setPositiveButton(getResources().getString(trbw.note_2b14.R.string.Calculate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog dialog = alertDialog.create();

        dialog.show();
        // Диалог закрывается только после успешной обработки введенных данных
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // dialog.getButton returns the button only after show has run, so this must stay after
        // dialog.show.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveFireRecord(distInput, dirBduInput, dirMduInput, siteBduInput, siteMduInput))
                    dialog.dismiss();
            }
        });
    }

    /**
     * Loads circleDivs, colorMode, the stored targets, observation points, fire positions and line
     * points from the shared preferences file, and binds them to the two spinners passed in and to
     * fpSpinner. clearEntryLists runs first, and initPointLists must already have created the
     * lists. It ends with loadPreferences and the ArtSys, Lat_FP and Lng_FP values, which
     * loadSavedState may later replace from the chosen fire position.
     */
    void loadSavedData(Spinner trgSpinner, Spinner postSpinner) {
        prefs = getSharedPreferences(getResources().getString(trbw.note_2b14.R.string.Pref_FileName), MODE_PRIVATE);
        fireMode = prefs.getInt("SysKrd", 1);

        String fireModeName = getResources().getString(trbw.note_2b14.R.string.SK42_short);
        if (fireMode == 2) fireModeName = getResources().getString(trbw.note_2b14.R.string.UTM);

        bduMode = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.PrefBDU), 1);
        if (bduMode == 1) {
            circleDivs = 60;
            headerView.setText(fireModeName + "  " + getResources().getString(trbw.note_2b14.R.string.Mil6000));
        } else {
            circleDivs = 64;
            headerView.setText(fireModeName + "  " + getResources().getString(trbw.note_2b14.R.string.Mil6400));
        }

        colorMode = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.PrefColor), 0);
        clearEntryLists();

        // Index 0 of entryTitles is a heading, not a point. Spinner position p therefore matches
        // index p - 1 in pointNames, pointXs and the other per-point lists filled in this loop.
        entryTitles.add(getString(trbw.note_2b14.R.string.lab_trg2));
        int n = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.Points), 0);
        for (int i = 0; i < n; i++) {
            pointNames.add(prefs.getString(String.format("N%d", i), ""));
            // Spinner titles join the stored number and name with one space.
            String s = prefs.getString(String.format("N%d", i), "") + " ";
            prefs.getString(String.format("Name%d", i), "");
            s += prefs.getString(String.format("Name%d", i), "");
            entryTitles.add(s);
            pointXs.add(prefs.getString(String.format("X%d", i), ""));
            zValues.add(prefs.getString(String.format("Z%d", i), ""));
            pointYs.add(prefs.getString(String.format("Y%d", i), ""));
            altNames.add(prefs.getString(String.format("H%d", i), ""));
            pointFronts.add(prefs.getString(String.format("F%d", i), ""));
            pointDepths.add(prefs.getString(String.format("G%d", i), ""));
            entryFlags.add(prefs.getInt(String.format("Hemi%d", i), 0));
            typeIds.add(prefs.getInt(String.format("Img%d", i), 0));
            pointLats.add(prefs.getFloat(String.format("Lat%d", i), 0.0f));
            pointLngs.add(prefs.getFloat(String.format("Lng%d", i), 0.0f));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, entryTitles);
        trgSpinner.setAdapter(adapter);
        trgSpinner.setOnItemSelectedListener(this);
        // With only the heading present, the spinner is disabled.
        if (entryTitles.size() == 1) trgSpinner.setEnabled(false);

        // The same heading-at-index-0 rule applies here. Position p in postSpinner matches
        // index p - 1 in knpXs, knpZones, knpHeights, knpYs and knpHemis.
        knpNames.add(getString(trbw.note_2b14.R.string.OCP));
        n = prefs.getInt("Keep_KNP", 0);
        for (int i = 0; i < n; i++) {
            knpNames.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
            knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
            knpZones.add(prefs.getString(String.format("KNP_Z%d", i), ""));
            knpYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
            knpHeights.add(prefs.getString(String.format("KNP_H%d", i), ""));
            knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, knpNames);
        postSpinner.setAdapter(adapter);
        postSpinner.setOnItemSelectedListener(this);
        if (knpNames.size() == 1) postSpinner.setEnabled(false);

        // This block runs only when FP_X is non-empty. Otherwise fpX, fpZone, fpY,
        // fpHeight, fpFront, fpGuns, fpHemi and fpName keep whatever values they
        // already had.
        if (prefs.getString("FP_X", "").length() > 0) {
            fpX = prefs.getString("FP_X", "");
            fpZone = prefs.getString("FP_NZ", "");
            fpY = prefs.getString("FP_Y", "");
            fpHeight = prefs.getString("FP_H", "");
            fpFront = prefs.getString("FP_F", "");
            fpGuns = prefs.getString("FP_CANONES", "");
            fpHemi = prefs.getInt("FP_Hemi", 0);
            fpName = prefs.getString("FP_NAME", "");
            prefs.getString("FP_DOV", "").trim().length();
        }

        firePointOn = -1;
        // FP_ON must be integer text when present; an empty value leaves -1.
        if (prefs.getString("FP_ON", "").length() > 0)
            firePointOn = Integer.parseInt(prefs.getString("FP_ON", ""));

        mode = prefs.getInt("FP_Art", 0);
        cRef = prefs.getInt("FP_OTN", -1);
        n = prefs.getInt("Keep_FP", 0);
        // Загружается не более 40 записей
        for (int i = 0; i < n && i < 40; i++) {
            fpXs.add(prefs.getString(String.format("FP_X%d", i), ""));
            fpZones.add(prefs.getString(String.format("FP_Z%d", i), ""));
            fpYs.add(prefs.getString(String.format("FP_Y%d", i), ""));
            fpHemis.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
            fpHeights.add(prefs.getString(String.format("FP_H%d", i), ""));
            fpFronts.add(prefs.getString(String.format("FP_F%d", i), ""));
            firePointOns.add(prefs.getString(String.format("FP_ON%d", i), ""));
            firePointGuns.add(prefs.getString(String.format("FP_Guns%d", i), ""));
            fpTzs.add(prefs.getString(String.format("FP_TZ%d", i), ""));
            fpDvs.add(prefs.getString(String.format("FP_dV%d", i), ""));
            firePointDovs.add(prefs.getString(String.format("FP_Dov%d", i), ""));
            fpLats.add(prefs.getFloat(String.format("FP_Lat%d", i), 0.0f));
            fpLngs.add(prefs.getFloat(String.format("FP_Lng%d", i), 0.0f));
            fpOtns.add(prefs.getInt(String.format("FP_OTN%d", i), -1));
            fpArts.add(prefs.getInt(String.format("FP_Art%d", i), 0));
            firePointSys.add(prefs.getInt(String.format("FP_Sys%d", i), 0));
            // The FP_Sys value indexes artilleryNames and must lie inside it; the label then reads
            // name, colon, space, stored name.
            String str = artilleryNames[prefs.getInt(String.format("FP_Sys%d", i), 0)] + ": " + prefs.getString(String.format("FP_Name%d", i), "");
            firePointLabels.add(str);
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, firePointLabels);
        fpSpinner.setAdapter(adapter2);

        // The loop bound is read from the preferences on every pass; these points are the lines
        // pointsView draws.
        for (int i = 0; i < prefs.getInt("FrLine", 0); i++) {
            blueNames.add(prefs.getString(String.format("FL_X%d", i), ""));
            lineY.add(prefs.getString(String.format("FL_Y%d", i), ""));
        }
        fpTz = prefs.getString("FP_TZ", "");
        fpDv = prefs.getString("FP_OTKLV", "");
        // loadPreferences reads prefs, which is assigned at the top of this method.
        loadPreferences();
        artSys = prefs.getInt("ArtSys", 0);

        centerLat = prefs.getFloat("Lat_FP", 0.0f);
        centerLng = prefs.getFloat("Lng_FP", 0.0f);
    }

    /**
     * Writes a solved point into one of two forms. mode2 1 fills the main target form, and 2 fills
     * the step 1 fields only while page 1 is shown. The second argument is the zone and the third
     * the Y value, the order in which saveFireRecord passes them.
     */
    void fillTrgFields(int mode2, String xs, String ys, String zs, String hs, int sel_Item)
    {
        if (mode2 == 1)
        {
            baseXInput.setText(xs);
            coordEdit.setText(ys);
            baseYInput.setText(zs);
            heightInput.setText(hs);
            typeSpinner.setSelection(sel_Item);
        }

        if ((mode2 == 2) && (currentIndex == 1))
        {
            in_xr.setText(xs);
            in_nzr.setText(ys);
            in_yr.setText(zs);
            in_hc.setText(hs);
            spn_hemi1.setSelection(sel_Item);
        }
    }

    public void FireTask_pgz(View v)  // ПГЗ
    {
        // With no observation point chosen nothing happens; fireIndex 1 routes the dialog result
        // to the main target form.
        if (fromSpinner.getSelectedItemPosition() == 0) return;

        fireIndex = 1;

        showDistanceDialog(1);
    }



    /**
     * Computes the first fire data. After input checks it runs AimingCalculator from the fire
     * position to the target, gives its distance, azimuth and conditions to Ballistics, and
     * assembles currentLabel and the first aim row. With an observation point selected it reruns
     * the calculator from that point to get azimuthKnp and baseOffset. Every step after the reset
     * is inside one try block, so an exception such as unparsable text only shows a toast.
     */
    public void Fire_Calculate(View view)//  Расчёт стрельбы
    {
		hideKeyboard();
		// resetCorrections also saves an empty task, so an input error below leaves no saved rows.
		resetCorrections();
		resultText.setText("");
		correctionView.setVisibility(View.GONE);
		goniometerValue = -10000;
		azOffset = -1;

		try
		{
			// Checks run in order and the first failure writes its message into resultText: no
			// fire position, no target X or Y, preparation mode without either note, then
			// preparation mode with charge position 0 unless artSys is 2.
			if (fpX.equals("") || fpY.equals(""))
			{
				resultText.setText(getResources().getString(R.string.noFP_data));
				return;
			}
			if (baseXInput.getText().toString().trim().length() == 0 || baseYInput.getText().toString().trim().length() == 0)
			{
				resultText.setText(getResources().getString(R.string.noTrg_data));
				return;
			}
			if (prepSwitch.isChecked() && editNote1.getText().toString().trim().isEmpty() && editNote2.getText().toString().trim().isEmpty())
			{
				resultText.setText(getResources().getString(R.string.NoTargetedAmendments));
				return;
			}
			if (artSys != 2 && prepSwitch.isChecked() && zarSpinner.getSelectedItemPosition() == 0)
			{
				resultText.setText(getResources().getString(R.string.SelectCharge));
				return;
			}

			currentLabel = "";
			AimingCalculator calculator = new AimingCalculator();
			calculator.circleDivs = circleDivs;
			calculator.fpX = fpX;
			calculator.fpZone = fpZone;
			calculator.fpY = fpY;
			calculator.fpHeight = fpHeight;
			calculator.targetX = baseXInput.getText().toString().trim();
			calculator.targetZone = coordEdit.getText().toString().trim();
			calculator.targetY = baseYInput.getText().toString().trim();
			calculator.targetHeight = heightInput.getText().toString().trim();
			calculator.fpHemi = fpHemi;
			currentLabel = "";

			calculator.hemisphere = typeSpinner.getSelectedItemPosition();
			calculator.fireMode = fireMode;

			// A non-zero result is a 1-based index into FaultCod; a value past the end of the
			// array returns with resultText left empty.
			int err = calculator.calculate();

			if (err != 0) // если ошибка в данных стреляющего  или цели
			{
				String[] sa = getResources().getStringArray(R.array.FaultCod);
				if (err <= sa.length) resultText.setText(sa[err - 1]);  // вывод ошибки ввода данных
				return;
			}

			aimLabels.clear();
			aimNames.clear();
			aimX.clear();
            aimZ.clear();
            aimDistances.clear();
            aimAzimuths.clear();
			resultText.setText("");
			correctionView.setVisibility(View.GONE);

			Ballistics ballistics = new Ballistics(this, ttList, yyList, ssList, msrPPP, msrTTT, fpTz, fpDv);

			ballistics.mode = snarSpinner.getSelectedItemPosition();
			ballistics.count = secondSpinner.getSelectedItemPosition();
			ballistics.chargeCode = zarSpinner.getSelectedItemPosition();
			ballistics.distance = calculator.distance;
            ballistics.angle = calculator.azimuth;
            ballistics.count2 = calculator.count2;
            ballistics.phase = calculator.phase;
            ballistics.humidity = calculator.humidity;
            ballistics.depth = artSys;
            ballistics.altitude = vsSpinner.getSelectedItemPosition();

			// In preparation mode the two notes are passed as integers; an empty note leaves that
			// Ballistics field as it was.
			ballistics.active = prepSwitch.isChecked();
			if (ballistics.active)
			{
				if (!editNote1.getText().toString().trim().isEmpty()) ballistics.baseCost = Integer.parseInt(editNote1.getText().toString().trim());
				if (!editNote2.getText().toString().trim().isEmpty()) ballistics.costStep = Integer.parseInt(editNote2.getText().toString().trim());
			}

			String[] sa = null;

			// A positive result stops here with its ErrRU text, except for errorCode 9 and codes
			// past the array end, which continue. sa is assigned only on this path, and the
			// errorCode 9 text further down reads it.
			if (ballistics.calculate() > 0)
			{
				sa = getResources().getStringArray(R.array.ErrRU);
				if (ballistics.errorCode <= sa.length && ballistics.errorCode != 9)
				{
					resultText.setText(sa[ballistics.errorCode - 1]);
					return;
				}
			}

			if (MainActivity.hasSmsSubscribers) // Показываем список
				correctionView.setVisibility(View.VISIBLE);

			if (fireTitle.isEmpty())
				this.setTitle(getString(R.string.lab_trg5) + ":  " + fpName);
			else
                this.setTitle(getString(R.string.lab_trg5) + " (" + fireTitle + "): " + fpName);

            compassImage.setVisibility(View.VISIBLE);
            if (adjustFlag)
            {
                arrowImage.setVisibility(View.VISIBLE);
                commentText = ballistics.assetName;
            }

			if (artSys < 2)
			{
				// The charge spinner is set to whatever chargeCode Ballistics holds after
				// calculate.
				zarSpinner.setSelection(ballistics.chargeCode);
                currentLabel += getResources().getString(R.string.Charge) + " " + ballistics.chargeName + " " + getResources().getString(R.string.Pric) + String.format(" %d", ballistics.bandIndexA);
			}
			if (artSys == 2)
                currentLabel += getResources().getString(R.string.Pric) + String.format(" %d", ballistics.bandIndexA);
			if (ballistics.bandIndexC > 0)
                currentLabel += String.format("   N: %d", ballistics.bandIndexC);

            currentLabel += System.getProperty("line.separator");

			// With a reference direction the output is relative to firePointOn * 100; without one
			// it is the plain azimuth including the correction.
			if (firePointOn >= 0)
			{
                currentLabel += getResources().getString(R.string.ON) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100);
				if (mode == 1)
				{
					if (this.cRef >= 0)
					{
                        // Example with circleDivs 60: firePointOn 10 and cRef 1500 give (10 + 30)
                        // * 100 - 1500 = 2500; firePointOn 50 and cRef 100 give 7900, wrapped to
                        // 1900. Only the upper end is wrapped.
                        azOffset = (firePointOn + circleDivs / 2) * 100 - this.cRef;
						if (azOffset >= circleDivs * 100) azOffset -= (circleDivs * 100);  // приводим к пределам круга
						goniometerValue = Fireposition.computeAimingIndex(calculator.azimuth + ballistics.azimuthCorrection, azOffset, circleDivs);
						if (goniometerValue >= 0)
                            currentLabel += "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100);
					}
				}
			} else
                currentLabel += getResources().getString(R.string.direction) + " " + String.format(" %d", calculator.azimuth + ballistics.azimuthCorrection);

			if (ballistics.rangePerMil > 0)
			{
                currentLabel += System.getProperty("line.separator") + getResources().getString(R.string.dXtys) + String.format("%d", ballistics.rangePerMil);
				if (depthInput.getText().toString().trim().length() > 0)
				{
					// Integer division: a target depth of 600 with rangePerMil 20 gives 600 / 60 =
					// 10.
					int price = Integer.parseInt(depthInput.getText().toString().trim()) / (ballistics.rangePerMil * 3);
                    currentLabel += "   " + getResources().getString(R.string.SkPric) + String.format("%d", price);
				}
			}
			if (ballistics.depth == 2)
                currentLabel += String.format(" T: %.1fc", ballistics.flightTime);

            currentLabel += System.getProperty("line.separator");

			// The spread line needs mode other than 1, a non-empty target front, fire position
			// guns and front, and ballistics.mode other than 4; the gun count must then exceed 1
			// and the distance be positive.
			if (mode != 1 && frontInput.getText().toString().trim().length() > 0 && fpGuns.length() > 0 && fpFront.length() > 0 && ballistics.mode != 4)
			{
				int h0 = Integer.parseInt(fpGuns.trim());
				int th = Integer.parseInt(fpFront.trim());
				int tn = Integer.parseInt(frontInput.getText().toString().trim());
				if (h0 > 1 && calculator.distance > 0)
				{
					// угол в делениях угломера
					int veer = (int) (Math.atan(Math.abs((double) (tn - th) / h0) / calculator.distance) / ((2 * Math.PI) / (circleDivs * 100)) + 0.5);
					if (tn > th)
					{
                        currentLabel += System.getProperty("line.separator");
                        currentLabel += getResources().getString(R.string.veer_plus) + " " + String.format("%02d-%02d", veer / 100, veer % 100);
					} else
					{
                        currentLabel += System.getProperty("line.separator");
                        currentLabel += getResources().getString(R.string.veer_minus) + " " + String.format("%02d-%02d", veer / 100, veer % 100);
					}
				}
			}

			// errorCode 9 does not stop the calculation; its message is appended as a note.
			if (ballistics.errorCode == 9)
			{
                currentLabel += System.getProperty("line.separator");
                currentLabel += sa[ballistics.errorCode - 1];
			}

            currentLabel += System.getProperty("line.separator");
			if (firePointOn >= 0)
                currentLabel += "---- " + getResources().getString(R.string.Trg_data) + " ----" + System.getProperty("line.separator") + getResources().getString(R.string.distanse) + calculator.distanceText + "  " + getResources().getString(R.string.direction) + calculator.directionText + " (" + getResources().getString(R.string.ON) + ", " + getDirectionText(calculator.azimuth, firePointOn * 100) + ")";
			else
                currentLabel += "---- " + getResources().getString(R.string.Trg_data) + " ----" + System.getProperty("line.separator") + getResources().getString(R.string.distanse) + calculator.distanceText + "  " + getResources().getString(R.string.direction) + calculator.directionText;

			if (calculator.siteAngleText.length() >= 0)
			{
                currentLabel += System.getProperty("line.separator") + getResources().getString(R.string.lab_UM) + " " + calculator.siteAngleText;
			}

			// From here the first row exists, so the correction methods may run.
			ready = true;
			aimLabels.add(getResources().getString(R.string.FireData));

			// The row text shows the distance, band index A, band index C when positive, and the
			// range and azimuth changes Ballistics applied.
			if (ballistics.bandIndexC > 0)
                aimNames.add(String.format("D: " + calculator.distanceText) + "  " + getResources().getString(R.string.Pric) + String.format(" %d", ballistics.bandIndexA) + String.format("  N:%d", ballistics.bandIndexC) + String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), ballistics.correctedRange - calculator.distance, getResources().getString(R.string.deltaAz), ballistics.azimuthCorrection));
			else
                aimNames.add(String.format("D: " + calculator.distanceText) + " " + getResources().getString(R.string.Pric) + String.format(" %d", ballistics.bandIndexA) + String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), ballistics.correctedRange - calculator.distance, getResources().getString(R.string.deltaAz), ballistics.azimuthCorrection));

			// The direction column follows the rules of the result text: relative to firePointOn,
			// with a goniometer reading in mode 1 when cRef is set, or otherwise the absolute
			// azimuth split into large and small parts.
			if (firePointOn >= 0)
			{
				if (mode != 1)
                    aimX.add(getResources().getString(R.string.ON_short) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100));
				else if (cRef >= 0)
				{
					if (goniometerValue >= 0)
                        aimX.add(getResources().getString(R.string.ON_short) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100) + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100));
				} else
                    aimX.add(getResources().getString(R.string.ON_short) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100));
			} else
                aimX.add(String.format("A: %d-%d", (calculator.azimuth + ballistics.azimuthCorrection) / 100, (calculator.azimuth + ballistics.azimuthCorrection) % 100));

            aimZ.add("");

			adapter.notifyDataSetChanged();

			// aimAzimuths receives two entries: the plain azimuth at index 0, from which later
			// corrections measure, and the corrected one, on which mode 1 corrections build.
			aimDistances.add(calculator.distance);
            aimAzimuths.add(calculator.azimuth);
			aimAzimuths.add(calculator.azimuth + ballistics.azimuthCorrection);

			// The same calculator object is reused with the observation point as origin, so its
			// distance and azimuth fields now describe the way from that point to the target.
			if (fromSpinner.getSelectedItemPosition() > 0)
			{
				// расчёт с координат выбранного КНП на цель

				calculator.fpX = knpXs.get(fromSpinner.getSelectedItemPosition() - 1);
				calculator.fpZone = knpZones.get(fromSpinner.getSelectedItemPosition() - 1);
				calculator.fpY = knpYs.get(fromSpinner.getSelectedItemPosition() - 1);
				calculator.fpHeight = knpHeights.get(fromSpinner.getSelectedItemPosition() - 1);
				calculator.fpHemi = knpHemis.get(fromSpinner.getSelectedItemPosition() - 1);

				err = calculator.calculate();

				if (err == 0)
				{
                    currentLabel += System.getProperty("line.separator") + "---- " + getResources().getString(R.string.FromOCP_data) + "---- " + System.getProperty("line.separator") + getResources().getString(R.string.distanse) + calculator.distanceText + "  " + getResources().getString(R.string.direction) + calculator.directionText;

					if (calculator.siteAngleText.length() >= 0)
                        currentLabel += System.getProperty("line.separator") + getResources().getString(R.string.lab_UM) + " " + calculator.siteAngleText;
				}

				// Only a successful run updates azimuthKnp and baseOffset; resetCorrections zeroed
				// them at the start, so a failure skips the block below.
				if (err == 0)
				{
					azimuthKnp = calculator.azimuth;
					baseOffset = calculator.distance;
				}

				if (baseOffset > 0)
				{
                    currentLabel += System.getProperty("line.separator");
					// Example with circleDivs 60: azimuthKnp 1000 and ballistics.angle 1300 give
					// 300, shown as 03-00; with baseOffset 2500 and ballistics.distance 3000 the
					// ratio is 0.833, and 300 / (3000 * 0.01) = 10 is shown as 00-10.
					int ep = angularDistance(azimuthKnp, ballistics.angle);

                    if (ep >= circleDivs * 50) ep -= (circleDivs * 50);  // Сравниваем с 180

                    currentLabel += String.format("%s = %02d-%02d  %s = %6.3f  ", getResources().getString(R.string.PS), ep / 100, ep % 100, getResources().getString(R.string.KU), (float) baseOffset / ballistics.distance);
					int shu = (int) ((float) ep / ((float) ballistics.distance * 0.01) + 0.5);
                    currentLabel += String.format("%s = %02d-%02d  ", getResources().getString(R.string.ShU), shu / 100, shu % 100);
				}
			}

			resultText.setText(currentLabel);
		} catch (Exception ex)
		{
			Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the target number, ammunition, fuze and result text to caddr through
	 * MainActivity.smsService. Both posted runnables run after this method returns, in posting
	 * order, so the send spinner is disabled and reset to its prompt and then enabled again.
	 * Nothing is sent when caddr or the result is empty or the service was not found; a
	 * RemoteException is only logged.
	 */
	public void sendToIadl(final String caddr)
	{
		try
		{
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					correctionView.setEnabled(false);
					correctionView.setSelection(0);

				}
			});

			String str;

			if ( !caddr.isEmpty() && resultText != null && !resultText.getText().toString().isEmpty() && MainActivity.aidlServiceFound && MainActivity.smsService != null)
			{
				str = appContext.getResources().getString(R.string.Number);
				if (!trgNumberInput.getText().toString().isEmpty())
					str += trgNumberInput.getText().toString() + "  ";
				else
					str += "-  ";

				MainActivity.smsService.sendMessage(caddr, str + " " + snarSpinner.getSelectedItem().toString() + ",  " + secondSpinner.getSelectedItem().toString() + "\n" + resultText.getText().toString());
			}
		} catch (RemoteException ex)
		{
			Log.e("SEND to IADL", ex.toString());
		}

		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				correctionView.setEnabled(true);
			}
		});

	}

	/**
	 * Restores the task saved under fireTitle; onCreate calls it once, after InitDisplay. It picks
	 * the fire position whose FP_Name matches the saved name, falling back to FP_NAME, reloads fpX
	 * through cRef, artSys and fpName from the lists and calls SendFP_Data; firePointOn and the
	 * map center are not changed here. Then it restores the result text, spinner positions,
	 * correction rows and typed target fields. Any exception is logged and the rest is skipped.
	 */
	void loadSavedState()
	{
		try
		{
			if (firePointLabels.size() != 0)
			{
				String defName = prefs.getString(fireTitle + "Sel_FPs_Name", "");

				if (defName.equals("")) defName = prefs.getString("FP_NAME", "");

				for (int i = 0; i < firePointLabels.size(); i++)
				{
					// Index i of firePointLabels is compared with the FP_Name key of the same
					// index; they match because loadSavedData filled the lists in key order.
					if (defName.equals(prefs.getString(String.format("FP_Name%d", i), "")))
					{
						fpSpinner.setSelection(i);

						fpX = fpXs.get(i);
						fpZone = fpZones.get(i);
						fpY = fpYs.get(i);
						fpHeight = fpHeights.get(i);
						fpFront = fpFronts.get(i);
						fpGuns = firePointGuns.get(i);

						fpHemi = fpHemis.get(i);
						fpTz = fpTzs.get(i);
						fpDv = fpDvs.get(i);
						artSys = firePointSys.get(i);
						fpName = firePointLabels.get(i);

						mode = fpArts.get(i);
						cRef = fpOtns.get(i);
						if (fireTitle.isEmpty())
							this.setTitle(getString(R.string.lab_trg5) + ": " + fpName);
						else
							this.setTitle(getString(R.string.lab_trg5) + " (" + fireTitle + "):  " + fpName);

                        SendFP_Data();
						break;
					}
				}
			}
			else
				fpSpinner.setEnabled(false);

			resultText.setText(prefs.getString(fireTitle + "FireTrgText", ""));
			corrCount = prefs.getInt(fireTitle + "CorrNum", 0);
			azimuthKnp = prefs.getInt(fireTitle + "Az_Knp_trg", 0);
			baseOffset = prefs.getInt(fireTitle + "D_Knp_trg", 0);
			azOffset = prefs.getInt(fireTitle + "AzOTN", -1);
			snarSpinner.setSelection(prefs.getInt(fireTitle + "Sel_Snar", 0));
			secondSpinner.setSelection(prefs.getInt(fireTitle + "Sel_Vzr", 0));
			zarSpinner.setSelection(prefs.getInt(fireTitle + "Sel_Zar", 0));
			vsSpinner.setSelection(prefs.getInt(fireTitle + "Sel_VS", 0));

			// Rows come back from the CorrMain, Corr1_, Corr2_, CorrSumm_, IntCorrDal_ and
			// IntCorrAz_ keys that saveState writes.
			for (int i = 0; i < corrCount; i++)
			{
				aimLabels.add(prefs.getString(fireTitle + String.format("CorrMain%d", i), ""));
				aimNames.add(prefs.getString(fireTitle + String.format("Corr1_%d", i), ""));
				aimX.add(prefs.getString(fireTitle + String.format("Corr2_%d", i), ""));
                aimZ.add(prefs.getString(fireTitle + String.format("CorrSumm_%d", i), ""));
                aimDistances.add(prefs.getInt(fireTitle + String.format("IntCorrDal_%d", i), 0));
                aimAzimuths.add(prefs.getInt(fireTitle + String.format("IntCorrAz_%d", i), 0));
			}
			// The extra azimuth sits at index corrCount; if its key is missing, the last loaded
			// azimuth is repeated.
			if (corrCount > 0) aimAzimuths.add(prefs.getInt(fireTitle + String.format("IntCorrAz_%d", corrCount), aimAzimuths.get(corrCount - 1)));
			if (!aimDistances.isEmpty()) ready = true;

			// Saved positions are applied only when they lie inside the current lists; a target
			// position of 0 restores the typed fields instead, when TrgLocalized is 1.
			if (prefs.getInt(fireTitle + "CurKNP", 0) < knpNames.size())
				fromSpinner.setSelection(prefs.getInt(fireTitle + "CurKNP", 0));

			int idx = prefs.getInt(fireTitle + "CurTrg", 0);
			if (idx < entryTitles.size() && idx > 0) pointSpinner.setSelection(idx);

			if (idx == 0)
			{
				if (prefs.getInt(fireTitle + "TrgLocalized", 0) == 1)
				{
					baseXInput.setText(prefs.getString(fireTitle + "Trg_X", ""));
					baseYInput.setText(prefs.getString(fireTitle + "Trg_Y", ""));
					coordEdit.setText(prefs.getString(fireTitle + "Trg_NZ", ""));
					heightInput.setText(prefs.getString(fireTitle + "Trg_H", ""));
					frontInput.setText(prefs.getString(fireTitle + "Trg_F", ""));
                    depthInput.setText(prefs.getString(fireTitle + "Trg_G", ""));
				}
			}

            prepSwitch.setChecked(prefs.getBoolean(fireTitle + "FirePrepMode", false));
            editNote1.setText(prefs.getString(fireTitle + "PrPD", ""));
            editNote2.setText(prefs.getString(fireTitle + "PrPN", ""));
		}
        catch (Exception ex)
        {
            Log.e("SetCurrFireTrgData", ex.toString());
        }
	}

    /**
     * Computes one correction from the typed target, taking the hemisphere from spn_hemi1. On any
     * failure a toast is shown and the lists and inputs stay unchanged.
     */
    public void Pr1_Calculate(View parentView) {
        // Функция расчета поправок из координат

        if (!ready) return;
        // Nothing happens until Fire_Calculate has produced the first row.
        int i;
        AimingCalculator calc;


        // X and the in_yr field are required; in_nzr and in_hc may be empty.
        if (in_xr.getText().toString().trim().length() < 1) {
            in_xr.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (in_yr.getText().toString().trim().length() < 1) {
            in_yr.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        calc = new AimingCalculator();

        // читаем гео данные
        calc.circleDivs = circleDivs;
        calc.fpX = fpX;
        calc.fpZone = fpZone;
        calc.fpY = fpY;
        calc.fpHeight = fpHeight;

        // читаем данные цели
        calc.targetX = in_xr.getText().toString().trim();
        calc.targetZone = in_nzr.getText().toString().trim();
        calc.targetY = in_yr.getText().toString().trim();
        // An empty step height falls back to the main form's target height.
        if (in_hc.getText().toString().trim().isEmpty())
            calc.targetHeight = heightInput.getText().toString().trim();
        else calc.targetHeight = in_hc.getText().toString().trim();

        calc.fpHemi = fpHemi;
        calc.hemisphere = spn_hemi1.getSelectedItemPosition();

        calc.fireMode = fireMode;

        i = calc.calculate();


        if (i != 0) {
            final String[] errorList = getResources().getStringArray(
                    R.array.FaultCod);
            Toast toast;
            if (calc.errorCode > 0 && calc.errorCode <= errorList.length)
                toast = Toast.makeText(getApplicationContext(), errorList[calc.errorCode - 1],
                        Toast.LENGTH_SHORT);
            else
                toast = Toast.makeText(getApplicationContext(), "Krd: Error",
                        Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        Ballistics pch = new Ballistics(this, ttList, yyList, ssList, msrPPP, msrTTT, fpTz, fpDv);

        pch.mode = snarSpinner.getSelectedItemPosition();

        pch.count = secondSpinner.getSelectedItemPosition();
        pch.chargeCode = zarSpinner.getSelectedItemPosition();


        // Ballistics gets a range mirrored around the first distance and shifted by the earlier
        // deviations. Example: with only the first row at 3000 and a new distance of 3200,
        // computeDeviation(0) is 0 and the range is 3000 + 0 + 3000 - 3200 = 2800.
        pch.distance = aimDistances.get(0) + computeDeviation(0) + aimDistances.get(0) - calc.distance;
        pch.count2 = calc.count2;
        pch.angle = calc.azimuth;
        pch.phase = calc.phase;
        pch.humidity = calc.humidity;
        pch.depth = artSys;
        pch.altitude = vsSpinner.getSelectedItemPosition();
        pch.enabled = true;

        i = pch.calculate();

        // Failures other than errorCode 9 show their ErrRU text and leave the lists untouched.
        if (i > 0 && pch.errorCode !=  9) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getStringArray(R.array.ErrRU)[pch.errorCode - 1],
                    Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        // The row number is aimDistances.size() before the new distance is added, so the first
        // correction reads 1. fireMode 2 puts Y before the zone and appends N or S for the
        // hemisphere.
        if (fireMode < 2) aimLabels.add(calc.targetX + "  "
                + calc.targetZone + " "
                + calc.targetY + "    "
                + getResources().getString(R.string.FireCorr) + String.format("%d", aimDistances.size()));

        if (fireMode == 2) {
            String q;
            if (calc.hemisphere == 0) q = "N";
            else q = "S";
            aimLabels.add(calc.targetX + "  "
                    + calc.targetY + " "
                    + calc.targetZone + q + "    "
                    + getResources().getString(R.string.FireCorr) + String.format("%d", aimDistances.size()));
        }

        String s =
                getResources().getString(R.string.deltaD)
                        + String.format(" %d", aimDistances.get(0) - calc.distance) +
                        " " + getResources().getString(R.string.Pric) + String.format("  %d", pch.bandIndexA);
        if (pch.bandIndexC > 0) s = s + String.format("  N: %d", pch.bandIndexC);
        aimNames.add(s);
        aimDistances.add(calc.distance);


        int tmpGoniometer;
        // Example with circleDivs 60, stored azimuths 1000 and 1050, new azimuth 1200:
        // getSignedOffset gives -200. Other modes store 1200 and use 1000 - 200 = 800; mode 1 adds
        // -200 to the last stored 1050, stores 850 and converts it with computeAimingIndex.
        if (mode != 1) {
            aimX.add(getDirectionText(aimAzimuths.get(0), calc.azimuth));
            aimAzimuths.add(calc.azimuth);
            tmpGoniometer = aimAzimuths.get(0) + getSignedOffset(aimAzimuths.get(0), calc.azimuth);

        } else {

            String s1 = (getDirectionText(aimAzimuths.get(0), calc.azimuth));
            int azDiff = getSignedOffset(aimAzimuths.get(0), calc.azimuth);
            tmpGoniometer = azDiff + aimAzimuths.get(aimAzimuths.size() - 1);
            if (tmpGoniometer >= 100 * circleDivs) tmpGoniometer -= 100 * circleDivs;
            if (tmpGoniometer < 0) tmpGoniometer += circleDivs * 100;
            aimAzimuths.add(tmpGoniometer);

            goniometerValue = Fireposition.computeAimingIndex(tmpGoniometer, azOffset, circleDivs);

            aimX.add(s1 + "\n" + getResources().getString(R.string.Goniometer)
                    + String.format("%02d-%02d",
                    goniometerValue / 100,
                    goniometerValue % 100));

        }

        // The summary shows the corrected range minus the first distance and tmpGoniometer minus
        // the first azimuth, -150 in the mode 1 example above.
        String s2 = getResources().getString(R.string.SummCorr) + "  "
                + String.format("%s %d   ",
                getResources().getString(R.string.deltaD),
                (pch.correctedRange - aimDistances.get(0))) + ",  "
                + getResources().getString(R.string.deltaAz)
                + " " + (tmpGoniometer - aimAzimuths.get(0));

        aimZ.add(s2);

        adapter.notifyDataSetChanged();

        // Inputs are cleared only after a successful correction.
        in_xr.setText("");
        in_yr.setText("");
        in_nzr.setText("");
        in_hc.setText("");
        updateImageVisibility();
        hideKeyboard();

        arrowImage.setVisibility(View.VISIBLE);

        commentText = pch.assetName;

    }

    /**
     * Asks before removing the newest row; with only the first row nothing happens.
     */
    public void Pr1_Cancel(View parentView) {
        if (aimLabels.size() > 1) {
            showDeleteDialog();

        }
        return;
    }

    /**
     * Same steps as Pr1_Calculate, except the hemisphere comes from spn_hemi2, which
     * Pr2_CalculateKrd sets from its result.
     */
    public void Pr2_CalculateCorrecture(View parentView) {
        // Функция расчета поправок из координат

        if (!ready) return;
        // Nothing happens until Fire_Calculate has produced the first row; the input checks and
        // row layout match Pr1_Calculate.
        int i;
        AimingCalculator calc;


        if (in_xr.getText().toString().trim().length() < 1) {
            in_xr.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (in_yr.getText().toString().trim().length() < 1) {
            in_yr.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        calc = new AimingCalculator();

        // читаем гео данные
        calc.circleDivs = circleDivs;
        calc.fpX = fpX;
        calc.fpZone = fpZone;
        calc.fpY = fpY;
        calc.fpHeight = fpHeight;

        // читаем данные цели
        calc.targetX = in_xr.getText().toString().trim();
        calc.targetZone = in_nzr.getText().toString().trim();
        calc.targetY = in_yr.getText().toString().trim();
        if (in_hc.getText().toString().trim().isEmpty())
            calc.targetHeight = heightInput.getText().toString().trim();
        else calc.targetHeight = in_hc.getText().toString().trim();

        calc.fpHemi = fpHemi;
        calc.hemisphere = spn_hemi2.getSelectedItemPosition();

        calc.fireMode = fireMode;

        i = calc.calculate();

        if (i != 0) {
            final String[] errorList = getResources().getStringArray(
                    R.array.FaultCod);
            Toast toast;
            if (calc.errorCode > 0 && calc.errorCode <= errorList.length)
                toast = Toast.makeText(getApplicationContext(), errorList[calc.errorCode - 1],
                        Toast.LENGTH_SHORT);
            else
                toast = Toast.makeText(getApplicationContext(), "Krd: Error",
                        Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        Ballistics pch = new Ballistics(this, ttList, yyList, ssList, msrPPP, msrTTT, fpTz, fpDv);

        pch.mode = snarSpinner.getSelectedItemPosition();

        pch.count = secondSpinner.getSelectedItemPosition();
        pch.chargeCode = zarSpinner.getSelectedItemPosition();


        // The same mirrored range as Pr1_Calculate: twice the first distance plus
        // computeDeviation(0) minus the new distance.
        pch.distance = aimDistances.get(0) + computeDeviation(0) + aimDistances.get(0) - calc.distance;
        pch.count2 = calc.count2;
        pch.angle = calc.azimuth;
        pch.phase = calc.phase;
        pch.humidity = calc.humidity;
        pch.depth = artSys;
        pch.altitude = vsSpinner.getSelectedItemPosition();
        pch.enabled = true;

        i = pch.calculate();

        if (i > 0 && pch.errorCode != 9) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getStringArray(R.array.ErrRU)[pch.errorCode - 1],
                    Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        if (fireMode < 2) aimLabels.add(calc.targetX + "  "
                + calc.targetZone + " "
                + calc.targetY + "    "
                + getResources().getString(R.string.FireCorr) + String.format("%d", aimDistances.size()));

        if (fireMode == 2) {
            String q;
            if (calc.hemisphere == 0) q = "N";
            else q = "S";
            aimLabels.add(calc.targetX + "  "
                    + calc.targetY + " "
                    + calc.targetZone + q + "    "
                    + getResources().getString(R.string.FireCorr) + String.format("%d", aimDistances.size()));
        }

        String s =
                getResources().getString(R.string.deltaD)
                        + String.format(" %d", aimDistances.get(0) - calc.distance) +
                        " " + getResources().getString(R.string.Pric) + String.format("  %d", pch.bandIndexA);
        if (pch.bandIndexC > 0) s = s + String.format("  N: %d", pch.bandIndexC);
        aimNames.add(s);
        aimDistances.add(calc.distance);


        int tmpGoniometer;
        if (mode != 1) {
            aimX.add(getDirectionText(aimAzimuths.get(0), calc.azimuth));
            aimAzimuths.add(calc.azimuth);
            tmpGoniometer = aimAzimuths.get(0) + getSignedOffset(aimAzimuths.get(0), calc.azimuth);

        } else {

            String s1 = (getDirectionText(aimAzimuths.get(0), calc.azimuth));
            int azDiff = getSignedOffset(aimAzimuths.get(0), calc.azimuth);
            tmpGoniometer = azDiff + aimAzimuths.get(aimAzimuths.size() - 1);
            if (tmpGoniometer >= 100 * circleDivs) tmpGoniometer -= 100 * circleDivs;
            if (tmpGoniometer < 0) tmpGoniometer += circleDivs * 100;
            aimAzimuths.add(tmpGoniometer);

            goniometerValue = Fireposition.computeAimingIndex(tmpGoniometer, azOffset, circleDivs);

            aimX.add(s1 + "\n" + getResources().getString(R.string.Goniometer)
                    + String.format("%02d-%02d",
                    goniometerValue / 100,
                    goniometerValue % 100));

        }

        String s2 = getResources().getString(R.string.SummCorr) + "  "
                + String.format("  %s %d   ",
                getResources().getString(R.string.deltaD),
                (pch.correctedRange - aimDistances.get(0))) + ", "
                + getResources().getString(R.string.deltaAz)
                + " " + (tmpGoniometer - aimAzimuths.get(0));

        aimZ.add(s2);

        adapter.notifyDataSetChanged();
        in_xr.setText("");
        in_yr.setText("");
        in_nzr.setText("");
        in_hc.setText("");
        updateImageVisibility();
        hideKeyboard();
        arrowImage.setVisibility(View.VISIBLE);
        commentText = pch.assetName;


    }

    /**
     * Intersects the directions from two chosen points. The result goes into in_xr, in_nzr and
     * in_yr for a following correction.
     */
    public void Pr2_CalculateKrd(View parentView) {
        // Расчет координат цели по направлениям с двух точек
        int a = 0;// X первой точки
        // a, c and e hold the first point's X, Y and zone, b, d and f the second's; they come from
        // the observation point lists at spinner position minus one.
        int b = 0;// X второй точки
        int c = 0;// Y первой точки
        int d = 0;// Y второй точки
        int e = 0;// номер зоны первой точки
        int f = 0;// номер зоны второй точки


        // leftDirection and rightDirection become whole directions in small units; leftMode and
        // rightMode are the positions of the two mode spinners.
        int leftDirection, leftMode, rightDirection, rightMode;

        // Checks in order: first point chosen, points different, second point chosen. With both
        // spinners at 0 the first message appears; with the same non-zero point, the second.
        if (spSelectP1.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectLeft), Toast.LENGTH_SHORT).show();
            return;
        }

        if (spSelectP2.getSelectedItemPosition() == spSelectP1.getSelectedItemPosition()) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectRight), Toast.LENGTH_SHORT).show();
            return;
        }

        if (spSelectP2.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectDiffOCP), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // берем координаты х и у обеих точек

        a = Integer.parseInt(knpXs.get(spSelectP1
                .getSelectedItemPosition() - 1));
        // Point X and Y must be integer text, otherwise parseInt throws out of this handler.
        c = Integer.parseInt(knpYs.get(spSelectP1
                .getSelectedItemPosition() - 1));
        b = Integer.parseInt(knpXs.get(spSelectP2
                .getSelectedItemPosition() - 1));
        d = Integer.parseInt(knpYs.get(spSelectP2
                .getSelectedItemPosition() - 1));

        // берем нз первой точки

        if (knpZones.get(spSelectP1.getSelectedItemPosition() - 1)
                .length() > 0)
            e = Integer.parseInt(knpZones.get(spSelectP1
                    .getSelectedItemPosition() - 1));
        else e = 0;

        // берем нз второй точки

        if (knpZones.get(
                spSelectP2.getSelectedItemPosition() - 1).length() > 0)
            f = Integer.parseInt(knpZones.get(spSelectP2
                    .getSelectedItemPosition() - 1));
        else f = 0;

        // проверка двух точек на совместимость

        if (f != e)
            if ((Math.abs(f - e) > 1 && e >= 2 && f >= 2)
                    || (e == 1 && f != 60 && f != 2)
                    || (f == 1 && e != 60 && e != 2)
                    || (e == 60 && f != 1 && f != 59)) {
                // Differing zones are rejected when they are more than one apart and both at least
                // 2, when zone 1 is paired with anything but 60 or 2, or when zone 60 is paired
                // with anything but 1 or 59. Examples: 5 and 6 pass, 5 and 7 fail, 60 and 1 pass,
                // 2 and 60 fail.
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectedWrongNZ),
                        Toast.LENGTH_SHORT).show();
                return;
            }

        // берем азимут первая точка

        currentLabel = in_bdu.getText()
                .toString().trim();
        // The large part must be below circleDivs. Example with circleDivs 60: 12 and 35 give
        // 1235; 12 with an empty small part gives 1200 and writes 00 into the field; an empty
        // large part with 35 gives 35; both empty are rejected.
        if (currentLabel.length() == 0) leftDirection = 0;
        else {
            leftDirection = Integer.parseInt(currentLabel);
            if (leftDirection >= circleDivs) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_Left),
                        Toast.LENGTH_SHORT).show();
                in_bdu.requestFocus();
                return;
            }
        }
// проверка минут
        currentLabel = in_mdu.getText()
                .toString().trim();
        if (currentLabel.length() == 0) {
            if (leftDirection != 0) {
                in_mdu.setText("00");
                leftDirection = 100 * leftDirection;
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_Left),
                        Toast.LENGTH_SHORT).show();
                in_mdu.requestFocus();
                return;
            }
        } else leftDirection = 100 * leftDirection + Integer.parseInt(currentLabel);
        // берем тип снаряда первая точка

        leftMode = spinMaxDalm.getSelectedItemPosition();

        // берем азимут вторая точка

        currentLabel = in_hl.getText()
                .toString().trim();
        if (currentLabel.length() == 0) rightDirection = 0;
        else {
            rightDirection = Integer.parseInt(currentLabel);
            if (rightDirection >= circleDivs) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_R),
                        Toast.LENGTH_SHORT).show();
                in_hl.requestFocus();
                return;
            }
        }
        currentLabel = in_hr.getText()
                .toString().trim();
        if (currentLabel.length() == 0) {
            if (rightDirection != 0) {
                in_hr.setText("00");
                rightDirection = 100 * rightDirection;
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_R),
                        Toast.LENGTH_SHORT).show();
                in_hr.requestFocus();
                return;
            }
        } else rightDirection = 100 * rightDirection + Integer.parseInt(currentLabel);
        // берем тип снаряда вторая точка

        rightMode = spinMaxDalNZR.getSelectedItemPosition();
        // Each point passes X, zone, Y, two zeros, direction and mode spinner position; calc.mode
        // is 1 only for fireMode 2.
        RouteCalculator calc = new RouteCalculator(a, e, c, 0, 0, leftDirection, leftMode, b, f, d, 0, 0, rightDirection, rightMode);
        calc.divisions = circleDivs;
        calc.mode = fireMode == 2 ? 1 : 0;
        // hemisphereA and hemisphereB come from knpHemis with the same minus-one index as the point
        // coordinates.
        calc.hemisphereA = knpHemis.get(spSelectP1.getSelectedItemPosition() - 1);
        calc.hemisphereB = knpHemis.get(spSelectP2
                .getSelectedItemPosition() - 1);
        calc.compute();

        if (calc.isFound()) {

            // With a zone in the result, X is written with 8 digits (7 when fireMode is 2) and Y
            // with 6. Without one, both use 5 digits and the zone field is emptied. Example:
            // resultX 5432100 in fireMode 0 becomes 05432100.
            currentLabel = calc.resultZone > 0 ?
                    (fireMode < 2 ? String.format("%08d", calc.resultX) :
                            String.format("%07d", calc.resultX)) : String.format("%05d", calc.resultX);

            in_xr.setText(currentLabel);


            currentLabel = calc.resultZone > 0 ? String.format("%02d",
                    calc.resultZone) : "";

            in_nzr.setText(currentLabel);

            currentLabel = calc.resultZone > 0 ? String.format("%06d",
                    calc.resultY) : String.format("%05d", calc.resultY);

            in_yr.setText(currentLabel);

            // spn_hemi2 has two positions; larger values leave its selection as it was.
            if (calc.flipped <= 1) spn_hemi2.setSelection(calc.flipped);


            hideKeyboard();
            return;
        } else {

            final String[] errorList = getResources().getStringArray(
                    R.array.FaultCod);
            Toast toast;
            // status is a 1-based index into FaultCod; other values show the solver's own message.
            if (calc.status > 0 && calc.status <= errorList.length) toast = Toast.makeText(getApplicationContext(), errorList[calc.status - 1],
                    Toast.LENGTH_SHORT);
            else
                toast = Toast.makeText(getApplicationContext(), calc.getErrorMessage(),
                        Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Pr2_Cancel and Pr3_Cancel behave like Pr1_Cancel; each page's cancel button calls its own
     * method.
     */
    public void Pr2_Cancel(View parentView) {
        if (aimLabels.size() > 1) {
            showDeleteDialog();
        }
        return;
    }

    public void Pr3_Cancel(View parentView) {
        if (aimLabels.size() > 1) {
            showDeleteDialog();
        }
        return;
    }

	/*Correction by the observed deviations*/
	public void Pr3_CorrCalculate(View view){
		// Nothing happens before the first fire data row exists.
		if(!ready) {
			return;
		}

		// Sides become signs: NS position 1 gives -1 and any other +1; WE position 0 gives -1 and
		// any other +1. Example: NS position 1 with 50 gives -50, WE position 2 with 30 gives +30.
		int mSideA = (sp_NS.getSelectedItemPosition() == 1)? -1 :1;
		int mSideB = (sp_WE.getSelectedItemPosition() != 0)? 1 :-1;

		int aValue = (in_otklNS.getText().toString().trim().length()>0) ? Integer.parseInt(in_otklNS.getText().toString().trim()) : 0;
		int bValue = (in_otklWE.getText().toString().trim().length()>0)? Integer.parseInt(in_otklWE.getText().toString().trim()) : 0;
		aValue *= mSideA;
		bValue *= mSideB;
		// Deviations are applied to the main target X and Y, not to the previous correction; empty
		// fields count as 0.
		int xPos = (baseXInput.getText().toString().trim().length()>0) ? Integer.parseInt(baseXInput.getText().toString().trim()) : 0;
		int yPos = (baseYInput.getText().toString().trim().length()>0)? Integer.parseInt(baseYInput.getText().toString().trim()) : 0;
		if(coordEdit.getText().toString().trim().length()>0)
			Integer.parseInt(coordEdit.getText().toString().trim());	//only the number format is checked here
		xPos += aValue;
		yPos += bValue;
		AimingCalculator calculator = new AimingCalculator(); 	//processing output data - data on correction
		calculator.circleDivs = circleDivs;
		calculator.fpX = fpX;
		calculator.fpZone = fpZone;
		calculator.fpY = fpY;
		calculator.fpHeight = fpHeight;

		// Unchecked, the shifted coordinates are used directly. Checked, the deviations are taken
		// along and across the first direction and turned into a point at that distance and
		// direction from the fire position.
		if(!bt_FromFireDir.isChecked()) {
			calculator.targetX = String.format("%d", xPos);
			calculator.targetY = String.format("%d", yPos);
		}
		else{		/*or auto shooting*/
			// Entry 0 of aimDistances is the base distance; without it, or with it at zero, no auto
			// shot is computed. This also keeps the atan division away from zero.
			if(aimDistances.isEmpty())	return;
			if(aimDistances.get(0)==0)	return;
			// Example with circleDivs 60, first distance 3000, range deviation +100 and lateral
			// -60: distance 3100; atan(60 / 3000), about 0.02 rad, over 2π/6000 is 19.1, rounded
			// to 19 and made -19, then added to the first azimuth and wrapped into the circle.
			int distance = aimDistances.get(0) + aValue;
			double deg = 2*Math.PI/(circleDivs*100);
			int partAngle = (int)(Math.atan(Math.abs((float)bValue) / aimDistances.get(0)) / deg + 0.5);
			partAngle *= mSideB;
			int aimAngle = aimAzimuths.get(0) + partAngle;
			if(aimAngle>= circleDivs*100) aimAngle -= circleDivs*100;
			if (aimAngle < 0) aimAngle += circleDivs*100;

			// fpX and fpY must hold integer text, otherwise parseInt throws.
			ArcSolver arcSolver = new ArcSolver(Integer.parseInt(this.fpX), 0,	Integer.parseInt(fpY), 0);
			arcSolver.minRange=-1;
			arcSolver.maxRange=-1;	//no restrictions
			arcSolver.distance=distance;		/*Distance*/
			arcSolver.angle=aimAngle;		/*azimuth*/
			arcSolver.hint=0;		/*height*/
			arcSolver.divisions=circleDivs;
			arcSolver.compute();
			calculator.targetX = String.format("%d", arcSolver.resultX);
			calculator.targetY = String.format("%d", arcSolver.resultY);
		}
		// Zone, height and hemisphere always come from the main target form.
		calculator.targetZone = coordEdit.getText().toString().trim();
		if(!heightInput.getText().toString().trim().isEmpty())
			calculator.targetHeight = heightInput.getText().toString().trim();
		else
			calculator.targetHeight = "";
		calculator.fpHemi = fpHemi;
		calculator.hemisphere = typeSpinner.getSelectedItemPosition();
		calculator.fireMode = fireMode;

		int validateIndex = calculator.calculate();
		if(validateIndex!=0){
			String[] mistakes = getResources().getStringArray(R.array.FaultCod);
			// errorCode is 1-based into FaultCod; any value outside that range falls back to the
			// generic text.
			Toast toast = (calculator.errorCode>0 && calculator.errorCode<=mistakes.length)? Toast.makeText(getApplicationContext(),mistakes[calculator.errorCode-1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(),"Krd: Error", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		Ballistics ballistics = new Ballistics(MainTrgFire.this, ttList, yyList, ssList, msrPPP, msrTTT, fpTz, fpDv);
		ballistics.mode = snarSpinner.getSelectedItemPosition();
		ballistics.count = secondSpinner.getSelectedItemPosition();
		ballistics.chargeCode = zarSpinner.getSelectedItemPosition();
		ballistics.distance = aimDistances.get(0)+computeDeviation(0)+aimDistances.get(0)-calculator.distance;
		ballistics.angle = calculator.azimuth;
		ballistics.phase=calculator.phase;
		ballistics.count2=calculator.count2;
		ballistics.humidity=calculator.humidity;
		ballistics.depth = artSys;
		ballistics.altitude=vsSpinner.getSelectedItemPosition();
		ballistics.enabled=true;
		// Unlike Pr1, Pr2 and Pr4, this correction passes the preparation switch and notes to
		// Ballistics.
		ballistics.active=prepSwitch.isChecked();
		if(ballistics.active){
			if (!editNote1.getText().toString().trim().isEmpty())
				ballistics.baseCost=Integer.parseInt(editNote1.getText().toString().trim());
			if (!editNote2.getText().toString().trim().isEmpty())
				ballistics.costStep=Integer.parseInt(editNote2.getText().toString().trim());
		}
		int ballErroe = ballistics.calculate();
		if (ballErroe > 0 &&  ballistics.errorCode!=9) {
			String[] errorStrings = getResources().getStringArray(R.array.ErrRU);
			Toast toast = Toast.makeText(getApplicationContext(),errorStrings[ballistics.errorCode-1], Toast.LENGTH_SHORT);
			toast.show();
			return; /*if the solution failed, then print the error message and return*/
		}

		/*setting a shot*/
		if(fireMode<2)
			aimLabels.add((calculator.targetX)+"  "+calculator.targetZone+" "+calculator.targetY+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimDistances.size()));
		if(fireMode==2) {
			String forward = (calculator.hemisphere == 0) ? "N" : "S";
			aimLabels.add((calculator.targetX)+"  "+calculator.targetY+" "+calculator.targetZone+forward+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimDistances.size()));
		}
		// Row texts follow the layout of Pr1_Calculate, including the numbering and the mode 1
		// azimuth rule.
		String sDeltaMiss = String.format("%d", aimDistances.get(0)-calculator.distance);		/*offset distance*/
		String mComment1 = getResources().getString(R.string.deltaD)+" "+sDeltaMiss+" "+getResources().getString(R.string.Pric)+String.format("  %d", ballistics.bandIndexA);
		if(ballistics.bandIndexC>0)
			mComment1=mComment1+String.format("  N: %d", ballistics.bandIndexC);
		aimNames.add(mComment1);
		aimDistances.add(calculator.distance);
		int aimAngle=0;
		if(mode!=1) {
			aimX.add(getDirectionText(aimAzimuths.get(0), calculator.azimuth));
			aimAzimuths.add(calculator.azimuth);
			aimAngle = aimAzimuths.get(0) + getSignedOffset(aimAzimuths.get(0), calculator.azimuth);
		}
		else {
			String label = getDirectionText(aimAzimuths.get(0), calculator.azimuth);
			int offset = getSignedOffset(aimAzimuths.get(0), calculator.azimuth);
			aimAngle = aimAzimuths.get(aimAzimuths.size() - 1) + offset;		/*offset Azimuth*/
			if (aimAngle >= circleDivs * 100) aimAngle -= circleDivs * 100;
			if (aimAngle < 0) aimAngle += circleDivs * 100;
			aimAzimuths.add(aimAngle);
			int goniometer = Fireposition.computeAimingIndex(aimAngle, azOffset, circleDivs);
			goniometerValue = goniometer;
			aimX.add(label + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometer / 100, goniometer % 100));

		}
		aimZ.add(getResources().getString(R.string.SummCorr)+"  "+String.format("%s %d   ",getResources().getString(R.string.deltaD),ballistics.correctedRange-aimDistances.get(0))+",  "+getResources().getString(R.string.deltaAz)+" "+(aimAngle-aimAzimuths.get(0)));

		adapter.notifyDataSetChanged();		//redraw the list

		// Inputs and side spinners are reset only after a successful correction.
		in_otklNS.setText(""); in_otklWE.setText("");
		sp_NS.setSelection(0);
		sp_WE.setSelection(0);
		updateImageVisibility();
		hideKeyboard();
		arrowImage.setVisibility(View.VISIBLE);		//image of the arrow
		commentText = ballistics.assetName;

	}

	/*Asks about removing a correction when there is more than one entry*/
	public void Pr4_Cancel(View view){
		if(aimLabels.size()>1){
			showDeleteDialog();
		}

	}

	/*Correction reported by the selected observation post*/
	public void Pr4_NZRCorrecture(View view){
		// Nothing happens before the first fire data row exists.
		if (!ready) return;

		if(fromSpinner.getSelectedItemPosition()==0){		/*an observation post has to be selected*/
			Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.SelectOCP), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// Direction position 0 makes the direction change negative; range position 2 makes the
		// range change negative.
		int side1 = (sp_NZR_dir.getSelectedItemPosition()==0)? -1 :1;
		int side2 = (sp_NZR_dal.getSelectedItemPosition()==2)? -1 :1;
		int distance=0;
		if(tvNZR_dal.getText().toString().trim().length()>0){
			distance = Integer.parseInt(tvNZR_dal.getText().toString().trim());
		}
		String azDeltaStr = tvNZR_bdu.getText().toString().trim();
		int azDelta = 0;
		if(azDeltaStr.length()==0)
			azDelta = 0;
		else {
			azDelta = Integer.parseInt(azDeltaStr);
			// The large part must stay below a quarter of circleDivs: 15 when circleDivs is 60, so
			// at most 14.
			if(azDelta>=circleDivs/4) {
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT);
				toast.show();
				tvNZR_bdu.requestFocus();
				return;
			}
		}
		String bearingStr = tvNZR_mbdu.getText().toString().trim();
		int lines = 0;
		// An empty small part is allowed unless the large part is 0 and no range sense is chosen.
		if(bearingStr.length()==0) {		/*the bearing is empty*/
			if((azDelta==0) && (sp_NZR_dal.getSelectedItemPosition()==0)) {	/*if nothing is selected, it is not clear what changes*/
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT);		/*select a deviation from the azimuth*/
				toast.show();
				tvNZR_mbdu.requestFocus();
				return;
			}
		}
		else
			lines = Integer.parseInt(bearingStr);
		// Example: large part 2, small part 35 and direction position 0 give -(35 + 200) = -235.
		lines += azDelta * 100;
		lines *= side1;

		// With no direction or range value but a range sense chosen, a fixed 200 is used: position
		// 1 gives +200 and position 2 gives -200.
		if ((lines==0)&&(distance==0)&&(sp_NZR_dal.getSelectedItemPosition()>0))	/*for adjustment in range*/
			distance=200;	//virtual correction

		distance *= side2;
		// The change is applied to the observation point's own distance and azimuth to the target
		// from Fire_Calculate. Example with circleDivs 60: baseOffset 2500 and range +200 give
		// 2700; azimuthKnp 5900 and -235 give 5665, while +235 would give 6135, wrapped to 135.
		distance=distance+baseOffset;

		lines=lines+azimuthKnp;
		if(lines >= circleDivs*100) lines-= circleDivs*100;
		if(lines < 0) lines = circleDivs*100 + lines;

		// An empty X or Y, or a zone above 60, ends the method without a message.
		String knpXText = knpXs.get(fromSpinner.getSelectedItemPosition()-1);
		if(knpXText.length()==0) return;
		int knpX = Integer.parseInt(knpXText);
		String knpValue = knpYs.get(fromSpinner.getSelectedItemPosition()-1);
		if(knpValue.length()==0) return;
		int knpY = Integer.parseInt(knpValue);
		int knpZone=0;
		knpValue = knpZones.get(fromSpinner.getSelectedItemPosition()-1);
		if(knpValue.length()==0) knpZone = 0;
		else {
			knpZone = Integer.parseInt(knpValue);
			// A zone number above 60 also ends the step without a message.
			if (knpZone > 60) return;
		}
		ArcSolver arcSolver = new ArcSolver(knpX, knpZone,	knpY, 0);
		arcSolver.minRange=-1;
		arcSolver.maxRange=-1;	//no restrictions
		arcSolver.distance=distance;
		arcSolver.angle=lines;
		arcSolver.hint=0;
		arcSolver.divisions=circleDivs;
		arcSolver.mode=fireMode;
		arcSolver.code = knpHemis.get(fromSpinner.getSelectedItemPosition()-1);	//sector code
		arcSolver.compute();
		if (!arcSolver.isFound())return;		//check the decision

		AimingCalculator calculator = new AimingCalculator();		/*processing output data - data on correction*/
		calculator.circleDivs = circleDivs;
		calculator.fpX = fpX;
		calculator.fpZone = fpZone;
		calculator.fpY = fpY;
		calculator.fpHeight = fpHeight;
		calculator.targetX = String.format("%d", arcSolver.resultX);
		// The zone text comes from the observation point and the hemisphere from the solver's
		// resultKind.
		calculator.targetZone = knpZones.get(fromSpinner.getSelectedItemPosition()-1);
		calculator.targetY = String.format("%d", arcSolver.resultY);
		if(!heightInput.getText().toString().trim().isEmpty())
			calculator.targetHeight = heightInput.getText().toString().trim();
		else
			calculator.targetHeight = "";
		calculator.fpHemi = fpHemi;
		calculator.hemisphere = arcSolver.resultKind;
		calculator.fireMode = fireMode;
		int validateIndex = calculator.calculate();

		if(validateIndex!=0){

			String[] mistakes = getResources().getStringArray(R.array.FaultCod);
			Toast toast = (calculator.errorCode>0 && calculator.errorCode<=mistakes.length)? Toast.makeText(getApplicationContext(),mistakes[calculator.errorCode-1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(),"Krd: Error", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		Ballistics ballistics = new Ballistics(MainTrgFire.this, ttList, yyList, ssList, msrPPP, msrTTT, fpTz, fpDv);
		ballistics.mode = snarSpinner.getSelectedItemPosition();
		ballistics.count = secondSpinner.getSelectedItemPosition();
		ballistics.chargeCode = zarSpinner.getSelectedItemPosition();
		ballistics.distance = aimDistances.get(0)+computeDeviation(0)+aimDistances.get(0)-calculator.distance;
		ballistics.angle = calculator.azimuth;
		ballistics.count2=calculator.count2;
		ballistics.phase=calculator.phase;
		ballistics.humidity=calculator.humidity;
		ballistics.depth = artSys;
		ballistics.altitude=vsSpinner.getSelectedItemPosition();
		ballistics.enabled=true;
		int ballErroe = ballistics.calculate();
		if (ballErroe > 0 &&  ballistics.errorCode!=9) {
			String[] errorStrings = getResources().getStringArray(R.array.ErrRU);
			Toast toast = Toast.makeText(getApplicationContext(),errorStrings[ballistics.errorCode-1], Toast.LENGTH_SHORT);
			toast.show();
			return; /*if the solution failed, then print the error message and return*/
		}

		if(fireMode<2)
			aimLabels.add((calculator.targetX)+"  "+calculator.targetZone+" "+calculator.targetY+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimDistances.size()));
		if(fireMode==2) {
			String forward = (calculator.hemisphere == 0) ? "N" : "S";
			aimLabels.add((calculator.targetX)+"  "+calculator.targetY+" "+calculator.targetZone+forward+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimDistances.size()));
		}
		String sDeltaMiss = String.format("%d", aimDistances.get(0)-calculator.distance);
		String mComment1 = getResources().getString(R.string.deltaD)+" "+sDeltaMiss+" "+getResources().getString(R.string.Pric)+String.format("  %d", ballistics.bandIndexA);
		if(ballistics.bandIndexC>0)
			mComment1=mComment1+String.format("  N: %d", ballistics.bandIndexC);
		aimNames.add(mComment1);
		aimDistances.add(calculator.distance);
		int aimAngle=0;
		if(mode!=1) {
			aimX.add(getDirectionText(aimAzimuths.get(0), calculator.azimuth));
			aimAzimuths.add(calculator.azimuth);
			aimAngle = aimAzimuths.get(0) + getSignedOffset(aimAzimuths.get(0), calculator.azimuth);
		}
		else {
			String label = getDirectionText(aimAzimuths.get(0), calculator.azimuth);
			int offset = getSignedOffset(aimAzimuths.get(0), calculator.azimuth);
			aimAngle = aimAzimuths.get(aimAzimuths.size() - 1) + offset;
			if (aimAngle >= circleDivs * 100) aimAngle -= circleDivs * 100;
			if (aimAngle < 0) aimAngle += circleDivs * 100;
			aimAzimuths.add(aimAngle);
			int goniometer = Fireposition.computeAimingIndex(aimAngle, azOffset, circleDivs);
			goniometerValue = goniometer;
			aimX.add(label + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometer / 100, goniometer % 100));
		}
		aimZ.add(getResources().getString(R.string.SummCorr)+"  "+String.format("%s %d   ",getResources().getString(R.string.deltaD),ballistics.correctedRange-aimDistances.get(0))+",  "+getResources().getString(R.string.deltaAz)+" "+(aimAngle-aimAzimuths.get(0)));
		adapter.notifyDataSetChanged();

		// Inputs and spinners are reset only after a successful correction.
		tvNZR_bdu.setText(""); tvNZR_mbdu.setText(""); sp_NZR_dal.setSelection(0); sp_NZR_dir.setSelection(0);
		tvNZR_dal.setText("");
		hideKeyboard();
		arrowImage.setVisibility(View.VISIBLE);		//image of the arrow
		commentText = ballistics.assetName;
	}

	/**
	 * Works only with an observation point chosen and page 1 shown; fireIndex 2 routes the dialog
	 * result into that page's coordinate fields.
	 */
	public void Pristr1_pgz(View view){
		if(fromSpinner.getSelectedItemPosition()==0) return;
		if(currentIndex!=1) return;
		fireIndex=2;
		 showDistanceDialog(2);
	}

	/*Sets gridSize, angularUnit and gridY for the given unit system index*/
	void setUnits(int index){
		// Any index other than 0, 1 or 2 leaves the values as they were.
		if(index==0){
			gridSize=4;
			angularUnit=3922;
			gridY=3107;
		}
		else if(index==1){
			gridSize=60;
			angularUnit=4273;
			gridY=0;
		}
		if(index==2){
			gridSize=6000;
			angularUnit=8200;
			gridY=6000;
		}
	}

	/*Updates the title, the action bar and the map state for the page shown*/
	void updateTitle(){
		// Child indexes follow the order in which onCreate added the pages. Only child 3, the
		// correction page, shows the tab bar, and only child 2 shows the Mapbox map; child 0 also
		// redraws pointsView.
		if(flipper.getDisplayedChild()==0){
			headerView.setText(getResources().getString(R.string.Pristr_Fire));
			actionBar.hide();
			updatePlacePoints();
			if(displayMode==3 && mapFragment!=null)
				mapFragment.setMapVisible(false);
		}
		if(flipper.getDisplayedChild()==1){
			headerView.setText(getResources().getString(R.string.Plan_Map));
			actionBar.hide();
			if(displayMode==3 && mapFragment!=null)
				mapFragment.setMapVisible(false);
		}
		if(flipper.getDisplayedChild()==2){
			headerView.setText(getResources().getString(R.string.Fire_Pristr));
			actionBar.hide();
			if(displayMode==3 && mapFragment!=null)
				mapFragment.setMapVisible(true);
		}
		if(flipper.getDisplayedChild()==3){
			headerView.setText(getResources().getString(R.string.Fire_Plan));
			actionBar.show();
			if(displayMode==3 && mapFragment!=null)
				mapFragment.setMapVisible(false);
		}
		// Selecting the tab for currentIndex reaches showPage with the same index, which returns
		// at once.
		if(currentIndex>0)
			actionBar.setSelectedNavigationItem(currentIndex);
	}

	/*Shows the details text of the last correction*/
	public void showCorrectionDialog(){
		// The text view is 80 percent of the screen width inside a scroll view, so long texts
		// scroll; the font loads from the fonts/libertine_it.ttf asset, which must exist.
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.PoprUSL));
		ScrollView scroll = new ScrollView(this);
		dialogBuilder.setView(scroll);
		TextView text = new TextView(this);
		text.setWidth((int)(screenWidth*0.8));
		text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/libertine_it.ttf"));
		text.setText(commentText);
		text.setTextColor(Color.BLACK);
		text.setGravity(Gravity.LEFT);
		text.setPadding(15, 20, 0, 0);
		text.setTextSize(17.0f);
		scroll.addView(text);
		dialogBuilder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialogBuilder.show();
	}

	/*Replaces the correction page with the layout of the given type*/
	void showPage(int index){
		// currentIndex is set before the switch, so index 0 or a value above 4 is stored even
		// though no page changes.
		if (index==currentIndex) return;
		currentIndex=index;
		int layoutId;
		switch (index){
			case 1:
				layoutId=R.layout.pristrelka_dlnmr; break;
			case 2:
				layoutId=R.layout.pristrelka_sopr;	break;
			case 3:
				layoutId=R.layout.pristrelka_strsveta;	break;
			case 4:
				layoutId=R.layout.pristrelka_nzr; break;
			default: return;
		}
		// The new page is added as child 4 and the old child 3 is then removed, so the correction
		// page stays at index 3 where updateTitle expects it; applyStepPanel must come after the
		// removal.
		flipper.addView(inflater.inflate(layoutId, null));
		flipper.removeViewAt(3);
		// Shown again for hosts whose ViewFlipper keeps the displayed child apart from removeViewAt.
		flipper.setDisplayedChild(flipper.getDisplayedChild());
		applyStepPanel(index);
	}

	/*Difference of two angles, taking the wrap of the circle into account*/
	int angularDistance(int a, int b){
		// Same computation as angleDiff with circleDivs as the circle size: an unsigned turn of at
		// most half a circle. Example with circleDivs 60: 5900 and 100 give 200; 2000 and 5500
		// give 6000 - 3500 = 2500.
		int r;
		if((a>b)&&(a-b<=circleDivs*50)) r = a-b;
		else if((a<b)&&(b-a<=circleDivs*50)) r = b-a;
		else if(a<=circleDivs*25)
			r = a+circleDivs*100-b;
		else if(b<=circleDivs*25)
			r = b+circleDivs*100-a;
		else r = circleDivs*100-Math.abs(a-b);
		if(Math.abs(r)>=circleDivs*100)
			r = r - circleDivs*100;
		return r;
	}
	/**
	 * Hides the soft keyboard only when a focused view with a window token exists.
	 */
	void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Empties the main target form except the notes and resets the hemisphere spinner;
	 * onItemSelected calls it for target position 0.
	 */
	void clearFields() {
		baseXInput.setText("");
		coordEdit.setText("");
		baseYInput.setText("");
		heightInput.setText("");

		trgNumberInput.setText("");
		frontInput.setText("");

		depthInput.setText("");
		typeSpinner.setSelection(0);
	}

	/**
	 * Turns a measured distance, direction and site angle from the selected observation point into
	 * coordinates with ArcSolver and hands them to fillTrgFields. It returns false, keeping the
	 * dialog open, on a missing distance, a zone above 60 or a bad direction, and true even when
	 * the solver finds nothing. Non-numeric distance, direction or site text makes
	 * Integer.parseInt throw out of this method.
	 */
	final boolean saveFireRecord(EditText distEdit, EditText degEdit, EditText minEdit, EditText deltaEdit, EditText otkEdit) {

		if (distEdit.getText().toString().trim().length() == 0) {
			resultText.setText(getResources().getString(R.string.SelectD));
			return false;
		}

		int distance = Integer.parseInt(distEdit.getText().toString().trim());

		int knpX = 0;
		int knpZone = 0;
		int knpY = 0;

		// Spinner position 0 has no list entry, so position - 1 is out of range there; the empty
		// catch then leaves knpX, knpY and knpZone at 0. A parse failure midway keeps the values
		// read before it.
		try {
			knpX = Integer.parseInt(knpXs.get(fromSpinner.getSelectedItemPosition() - 1).trim());
			knpY = Integer.parseInt(knpYs.get(fromSpinner.getSelectedItemPosition() - 1).trim());
			if (knpZones.get(fromSpinner.getSelectedItemPosition() - 1).trim().length() == 0) {
				knpZone = 0;
			} else {
				knpZone = Integer.parseInt(knpZones.get(fromSpinner.getSelectedItemPosition() - 1).trim());
				// A zone number above 60 is rejected here; the return happens inside the try.
				if (knpZone > 60) {
					resultText.setText(getResources().getString(R.string.SelectNZ));
					return false;
				}
			}
		} catch (Exception e) {
		}

		// Kept when position 0 is selected, when the height is empty, or when it does not parse as
		// an integer.
		int knpHeight = 9999999;
		if (fromSpinner.getSelectedItemPosition() != 0 && !knpHeights.get(fromSpinner.getSelectedItemPosition() - 1).isEmpty()) {
			try {
				knpHeight = Integer.parseInt(knpHeights.get(fromSpinner.getSelectedItemPosition() - 1).trim());
			} catch (Exception e) {
			}
		}


		// The site angle comes from two fields: deltaEdit holds the large part with an optional
		// minus sign, otkEdit the small part. Example: '-1' and '25' give sign -1, large -100 and
		// small -25, so -125. An empty large part is written back as 0.
		int otkl;
		if (otkEdit.getText().toString().trim().length() == 0)
			otkl = 0;
		else
			otkl = Integer.parseInt(otkEdit.getText().toString().trim());

		String delta = deltaEdit.getText().toString().trim();
		if (delta.isEmpty()) {
			deltaEdit.setText("0");
			delta = "0";
		}

		int otkl2;
		int otkl3 = Integer.parseInt("0");

		int sign = 1;
		if (delta.startsWith("-")) {
			delta = delta.replace("-", "");
			if (!delta.isEmpty()) {
				otkl3 = Integer.parseInt(delta);
			}
			sign = -1;
		} else {
			otkl3 = Integer.parseInt(delta);
		}
		otkl2 = otkl3 * 100 * sign;
		otkl = otkl * sign + otkl2;
		int azimuth;
		// Example with circleDivs 60: 12 and 35 give 1235; an empty large part with a small part
		// is accepted, and both empty are rejected.
		if (degEdit.getText().toString().trim().length() == 0) {
			azimuth = 0;
		} else {
			azimuth = Integer.parseInt(degEdit.getText().toString().trim());
			if (azimuth >= circleDivs) {
				resultText.setText(getResources().getString(R.string.SelectAzimut));
				degEdit.requestFocus();
				return false;
			}
		}

		int minutes;
		if (minEdit.getText().toString().trim().length() == 0) {
			if (azimuth == 0) {
				resultText.setText(getResources().getString(R.string.SelectAzimut));
				return false;
			}
			minutes = 0;
		} else
			minutes = Integer.parseInt(minEdit.getText().toString().trim());

		azimuth = azimuth * 100 + minutes;

		//class for solving task !
		ArcSolver arcSolver = new ArcSolver(knpX, knpZone, knpY, knpHeight);
		arcSolver.minRange = -1;
		arcSolver.maxRange = -1;
		arcSolver.distance = distance;
		arcSolver.angle = azimuth; //azimuth + minutes

		// hint receives the signed site angle; code is set from knpHemis only when a point is
		// chosen.
		arcSolver.hint = otkl;
		arcSolver.divisions = circleDivs;
		arcSolver.mode = fireMode;

		if (fromSpinner.getSelectedItemPosition() > 0)
			arcSolver.code = knpHemis.get(fromSpinner.getSelectedItemPosition() - 1);

		arcSolver.compute();

		if (arcSolver.isFound()) {
			// fireIndex 1 clears the main form before it is refilled; other values leave it as it
			// is.
			resetFields(fireIndex);

			String xText;
			// X is padded to 8 digits for fireMode 0 or 1 and to 7 otherwise when knpZone > 0, and
			// to 5 digits when knpZone is 0.
			if (knpZone > 0) {
				if (fireMode < 2)
					xText = String.format("%08d", arcSolver.resultX);
				else
					xText = String.format("%07d", arcSolver.resultX);
			} else
				xText = String.format("%05d", arcSolver.resultX);

			String zoneText = knpZone > 0 ? String.format("%02d", arcSolver.resultZone) : "";
			String yText = knpZone > 0 ? String.format("%06d", arcSolver.resultY) : String.format("%05d", arcSolver.resultY);
			// A height of 9999 or more is shown as an empty string.
			String heightStr = arcSolver.score < 9999 ? String.format("%d", arcSolver.score) : "";

			fillTrgFields(fireIndex, xText, zoneText, yText, heightStr, arcSolver.resultKind);
		}

		return true;
	}

	/**
	 * Finishes directly instead of the default back handling, so the back stack entry added with
	 * the Mapbox fragment is not popped first.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}


	/**
	 * Only prepSwitch registers this listener; its state shows or hides the notes panel.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		extraPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	/**
	 * One click handler for every view that registered this activity, told apart by id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.OffAtlasOnDist:

				// The bearing is drawn only when the target has non-zero coordinates; unchecking
				// hides it.
				if (distCheckBox.isChecked()) {
					if (trgLats != null && !trgLats.isEmpty())
						distanceIcon.setVisibility(View.VISIBLE);

					// trgLngs must have at least as many entries as trgLats. The bearing is
					// drawn only when both first values are non-zero.
					if (trgLats != null && !trgLats.isEmpty() && (trgLats.get(0) != 0 && trgLngs.get(0) != 0))
						offAtlasMap.drawBearing(trgLats.get(0), trgLngs.get(0), currentIndex);
				} else {
					distanceIcon.setVisibility(View.INVISIBLE);
					offAtlasMap.hide();
				}

				break;
			case R.id.Pr3_FromFireDir:

				// Checked, the deviation spinners offer the Otkl_dal and NZR_dir entries;
				// unchecked, the LineNS and LineWE entries. Pr3_CorrCalculate reads only their
				// positions.
				if (!bt_FromFireDir.isChecked()) {

					ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.LineNS, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp_NS.setAdapter(adapter);

					ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.LineWE, android.R.layout.simple_spinner_item);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp_WE.setAdapter(adapter2);
				}

				if (bt_FromFireDir.isChecked()) {

				    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.Otkl_dal, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp_NS.setAdapter(adapter);

					ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.NZR_dir, android.R.layout.simple_spinner_item);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp_WE.setAdapter(adapter2);
				}

				break;

			case R.id.img_ShowPopr:
				showCorrectionDialog();
				break;

			// Saves the main result text with a note built from the target number and the fire
			// position label, and hides this icon.
			case R.id.fire_trg_img_Write: {

				compassImage.setVisibility(View.INVISIBLE);

				new MessageToast(appContext, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.DataSaved), 2).show();

				String fireNote = appContext.getResources().getString(R.string.Number)
						+ (!trgNumberInput.getText().toString().isEmpty() ? trgNumberInput.getText().toString() + "  " : "-  ")
						+ fpSpinner.getSelectedItem().toString();

				new NoteWriter(appContext).write(resultText.getText().toString(), fireNote,
						snarSpinner.getSelectedItem().toString(), "", commentText);
				break;
			}

			// The step write icons save the rows: the first row's label, text and direction as the
			// main entry, and every later row with its four texts as the extra text. The note
			// takes the FP_NAME preference, not the spinner label. Nothing is written while the
			// list is empty.
			case R.id.Pr1_img_Write:
			case R.id.Pr2_img_Write:
			case R.id.Pr3_img_Write:
			case R.id.Pr4_img_Write: {

				String note = appContext.getResources().getString(R.string.Number)
						+ (!trgNumberInput.getText().toString().isEmpty() ? trgNumberInput.getText().toString() + "  " : "-  ")
						+ prefs.getString("FP_NAME", "");

				if (aimLabels != null && !aimLabels.isEmpty()) {
					String aimInfo = aimLabels.get(0) + "\n" + aimNames.get(0) + "  " + aimX.get(0);
					// the remaining aims are collected separately from the first one
					String otherAims = "";
					if (aimLabels.size() > 1) {
						for (int i = 1; i < aimLabels.size(); i++) {
							otherAims += aimLabels.get(i) + "\n" + aimNames.get(i) + "\n"
									+ aimX.get(i) + "\n" + aimZ.get(i) + "\n\n";

						}
					}

					NoteWriter noteFile = new NoteWriter(this);

					noteFile.write(aimInfo, note,
							snarSpinner.getSelectedItem().toString(),
							secondSpinner.getSelectedItem().toString(), otherAims);

					new MessageToast(appContext, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.DataSaved), 2).show();
				}
				break;
			}

			default:

		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true still lets the menu display.
        return true;
    }

    @Override
    protected void onDestroy() {
        // saveState runs after super.onDestroy and still reads the views and lists, which this
        // object keeps referenced.
        super.onDestroy();
        saveState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_trg_fire);
        // The keyboard starts hidden and the screen stays in portrait.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle(getString(R.string.lab_trg5));
        this.artilleryNames = getResources().getStringArray(R.array.ArtSys);
        appContext = this;
        lastUpdateTime = System.currentTimeMillis();
        readScreenSize();
        // A positive AddedFire extra becomes fireTitle; 0, a negative value or a missing extra
        // gives an empty title.
        int t = getIntent().getIntExtra("AddedFire", -1);
        if (t > 0) this.fireTitle = String.format("%d", t);
        else this.fireTitle = "";
        if (!this.fireTitle.isEmpty()) {
            setTitle(getString(R.string.lab_trg5) + " (" + fireTitle + ")");
        }

        fpGuns = "";  // Характеристика Типа орудия обрабатываемой строки
        // The fire position strings start empty, so the equals calls in updatePlacePoints and
        // Fire_Calculate see no fire position instead of null.
        fpFront = "";
        fpHeight = "";
        fpY = "";
        fpZone = "";
        fpX = "";

        // busy stays true until the first touch on buttonLayout; ready stays false until
        // Fire_Calculate or loadSavedState sets it.
        busy = true;
        isReady = true;
        ready = false;
        deltaKnp = -1;

        SharedPreferences sharedPref = getSharedPreferences(getResources()
                .getString(R.string.Pref_FileName), MODE_PRIVATE);
        // The same key and file as loadSettingsAndMap. 4 selects the offline atlas, 3 selects MapBox
        // and any other number selects Google maps.
        int mapService = sharedPref.getInt(
                "MapService", 0);
        displayMode = mapService;
        flipper = (ViewFlipper) findViewById(R.id.trg_fire_flipper);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children 0 and 1 are the plan and the target form; the map page added next is child 2.
        flipper.addView(inflater.inflate(R.layout.trg_fire_plan, null));

        flipper.addView(inflater.inflate(R.layout.trg_fire, null));

        switch (mapService) {
            case 4:   // Off line Atlas
                // The osmdroid base path is set before the atlas layout with its MapView is
                // inflated.
                Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.storagePath + "/OffLineMaps"));
                flipper.addView(inflater.inflate(R.layout.content_offline_atlas, null));
                dal1View = (TextView) findViewById(R.id.OffAtlas_Dal1);
                dalMinView = (TextView) findViewById(R.id.OffAtlas_DalMin);
                d2View = (TextView) findViewById(R.id.OffAtlas_D2);
                labelView = (TextView) findViewById(R.id.OffAtlas_lab);
                distCheckBox = (CheckBox) findViewById(R.id.OffAtlasOnDist);
                distCheckBox.setOnClickListener(this);
                distCheckBox.setVisibility(View.VISIBLE);
                distCheckBox.setText(getResources().getString(R.string.OtklRazr));
                distCheckBox.setBackgroundColor(Color.argb(200, 200, 200, 200));
                deleteButton = (ImageButton) findViewById(R.id.OffAtlasBtDelete);
                deleteButton.setVisibility(View.INVISIBLE);
                distanceIcon = (ImageView) findViewById(R.id.OffAtlas_TrgLoc);
                break;
            case 3:   // mapBox 2-ое поколение

                flipper.addView(inflater.inflate(R.layout.content_mapbox_2, null));
                labelView = (TextView) findViewById(R.id.mapMB2_lab);
                hintView = (TextView) findViewById(R.id.mapMB2_lab);
                dal1View = (TextView) findViewById(R.id.mapMB2_Dal1);
                dalMinView = (TextView) findViewById(R.id.mapMB2_DalMin);
                d2View = (TextView) findViewById(R.id.mapMB2_D2);
                mapFragment = new ProxyMapBox();
                // The fragment transaction commits asynchronously, so the fragment's view can be
                // missing at first; the map methods check getView before drawing.
                getSupportFragmentManager().beginTransaction().add(R.id.fr_MapBox2, mapFragment).addToBackStack(null).commit();
                break;
            default:  // Google maps
                flipper.addView(inflater.inflate(R.layout.g_map_main, null));
                hintView = (TextView) findViewById(R.id.map_lab);
                dal1View = (TextView) findViewById(R.id.map_Dal1);
                d2View = (TextView) findViewById(R.id.map_D2);
                dalMinView = (TextView) findViewById(R.id.map_DalMin);
                break;
        }

        // Placeholder correction page at child 3; showPage(1) below inflates a fresh copy and
        // removes this one.
        flipper.addView(inflater.inflate(R.layout.pristrelka_dlnmr, null));

        // hintView is reassigned to the form's hint, replacing the map page view set above.
        hintView = (TextView) findViewById(R.id.trg_fire_hint);
        resultText = (TextView) findViewById(R.id.fire_trg_state);
        dataText = (TextView) findViewById(R.id.Main_trg_fire_state);
        headerView = (TextView) findViewById(R.id.fire_trg_Ring);
        contentLayout = (LinearLayout) findViewById(R.id.trg_fire_main_layout);

        buttonLayout = (LinearLayout) findViewById(R.id.trg_fireLayoutImg);
        buttonLayout.setOnTouchListener(this);

        ImageView imgToRight0 = (ImageView) findViewById(R.id.trg_fireImgToRght);
        imgToRight0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(appContext, R.anim.go_next_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(appContext, R.anim.go_next_out));
                flipper.showNext();
                updateTitle();
            }
        });

        ImageView imgToLeft0 = (ImageView) findViewById(R.id.trg_fireimageImgToLeft);
        imgToLeft0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(appContext, R.anim.go_prev_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(appContext, R.anim.go_prev_out));
                flipper.showPrevious();
                updateTitle();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.fire_trg_sw);

        baseXInput = (EditXY) findViewById(R.id.fire_trg_X);
        coordEdit = (EditText) findViewById(R.id.fire_trg_NZ);
        baseYInput = (EditXY) findViewById(R.id.fire_trg_Y);
        heightInput = (EditText) findViewById(R.id.fire_trg_H);

        trgNumberInput = (EditText) findViewById(R.id.fire_trg_N);

        frontInput = (EditText) findViewById(R.id.fire_trg_F);


        depthInput = (EditText) findViewById(R.id.fire_trg_G);

        helpButton = (Button) findViewById(R.id.fire_trg_pgz);

        // The main form fields are linked X to zone to Y to height with lengths 7, 2 and 6.
        baseXInput.setNextField(7, coordEdit);
        coordEdit.addTextChangedListener(new FieldAutoAdvance(coordEdit, baseYInput, 2));
        baseYInput.setNextField(6, heightInput);

        calculateButton = (Button) findViewById(R.id.fire_trg_BtCalculate);

        // The lists must exist before loadSavedData fills them and before the adapter is built.
        initPointLists();
        initAimLists();
        initSightLists();
        bindSpinners();

        pointSpinner = findViewById(R.id.fire_trg_Selectpoint);
        fromSpinner = findViewById(R.id.fire_trg_SelectKNP);
        fpSpinner = findViewById(R.id.fire_fp);
        // appContext is this activity, so the cast gives the activity's own listener.
        fpSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) appContext);


        loadSavedData(pointSpinner, fromSpinner);

        // Each of the four controls gets half the screen width minus 18 pixels, for example 531 on
        // a screen 1080 pixels wide.
        pointSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        helpButton.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        fpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        fromSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;

        hintView.setText(getResources().getString(R.string.scheme));
        pointsView = (DrawPlacePoints) findViewById(R.id.fire_trg_img);

        dataText.setText("");

        fireIndex = 0;
        // Tab positions 0 to 4 are the clear task tab and then the four correction pages, matching
        // showPage indexes 1 to 4.
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        ActionBar.Tab tab1 = actionBar.newTab();
        tab1.setText(getResources().getString(R.string.ClearFireTask));
        tab1.setTabListener(this);
        actionBar.addTab(tab1);
        ActionBar.Tab tab4 = actionBar.newTab();
        tab4.setText(getResources().getString(R.string.PristrDalnmr));
        tab4.setTabListener(this);
        actionBar.addTab(tab4);
        ActionBar.Tab tab5 = actionBar.newTab();
        tab5.setText(getResources().getString(R.string.PristrSopr));
        tab5.setTabListener(this);
        actionBar.addTab(tab5);
        ActionBar.Tab tab6 = actionBar.newTab();
        tab6.setText(getResources().getString(R.string.PristrOtkl));
        tab6.setTabListener(this);
        actionBar.addTab(tab6);
        ActionBar.Tab tab7 = actionBar.newTab();
        tab7.setText(getResources().getString(R.string.PristrNZR));
        tab7.setTabListener(this);
        actionBar.addTab(tab7);
        actionBar.hide();
//---------------------------------------------------------------------------

        hintView.setText(getResources().getString(R.string.Plan_Map));

        // The adapter wraps the four text aim lists; it must exist before showPage, because
        // applyStepPanel sets it on the page's list.
        adapter = new ResultListAdapter(this,  // текущий контекст
                aimLabels,
                aimNames,
                aimX,
                aimZ,
                defaultSize);
        adapter.highlightRows = true;

        // currentIndex -1 keeps showPage(1) from returning early.
        currentIndex = -1;
        showPage(1);
        flipper.setDisplayedChild(1);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                this, R.array.HemiS,
                android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner = (Spinner) findViewById(R.id.fire_trg_hemi2);
        typeSpinner.setAdapter(adapter2);
        typeSpinner.setSelection(0);
        // The hemisphere spinner is shown only for fireMode 2.
        if (fireMode < 2) {
            typeSpinner.setVisibility(View.GONE);
        } else {
            typeSpinner.setVisibility(View.VISIBLE);
        }

        arrowImage = (ImageView) findViewById(R.id.img_ShowPopr);
        arrowImage.setOnClickListener(this);
        arrowImage.getLayoutParams().width = (int) (screenWidth * 0.08);
        arrowImage.getLayoutParams().height = (int) (screenWidth * 0.08);
        arrowImage.setVisibility(View.INVISIBLE);

        compassImage = (ImageView) findViewById(R.id.fire_trg_img_Write);
        compassImage.setOnClickListener(this);
        compassImage.getLayoutParams().width = (int) (screenWidth * 0.08);
        compassImage.getLayoutParams().height = (int) (screenWidth * 0.08);
        compassImage.setVisibility(View.INVISIBLE);

        calculateButton.getLayoutParams().width = (int) (screenWidth * 0.75);
        // adjustFlag depends on the first two characters of the system locale string.
        Locale SystLoc = Resources.getSystem().getConfiguration().locale;

        String Lang = SystLoc.toString();
        Lang = Lang.substring(0, 2);
        if (Lang.equals("ru")) adjustFlag = true;

        // Portrait and landscape field widths as fractions of the screen width.
        if (screenWidth <= screenHeight) {
            baseXInput.getLayoutParams().width = (int) (screenWidth * 0.3);
            baseYInput.getLayoutParams().width = (int) (screenWidth * 0.3);
            heightInput.getLayoutParams().width = (int) (screenWidth * 0.15);
            if (!MainActivity.isLargeScreen)
                calculateButton.getLayoutParams().width = (int) (screenWidth * 0.45);
        } else {
            baseXInput.getLayoutParams().width = (int) (screenWidth * 0.2);
            baseYInput.getLayoutParams().width = (int) (screenWidth * 0.2);
            heightInput.getLayoutParams().width = (int) (screenWidth * 0.1);
        }

//---------------Блок SMS -------------------------------------

        correctionView = (Spinner) findViewById(R.id.btSendSms);
        correctionView.setVisibility(View.GONE);
        sendOptions.add(getResources().getString(R.string.SendingData));

        // subscriberNames must be at least as long as subscriberPhones.
        if (MainActivity.subscriberPhones != null && !MainActivity.subscriberPhones.isEmpty())
            for (int i = 0; i < MainActivity.subscriberPhones.size(); i++) {
                sendOptions.add(MainActivity.subscriberPhones.get(i) + "  " + MainActivity.subscriberNames.get(i));
            }


        ArrayAdapter<String> sendAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, sendOptions);

        correctionView.setAdapter(sendAdapter);
        correctionView.setOnItemSelectedListener(this);

        extraPanel = (LinearLayout) findViewById(R.id.fire_trg_PntPrPopr);
        prepSwitch =  (Switch) findViewById(R.id.fire_trg_FirePrepMode);
        prepSwitch.setTextOff(getResources().getText(R.string.FullFiringPreparation));
        prepSwitch.setTextOn(getResources().getText(R.string.TargetedAmendments));
        prepSwitch.setText("");
        prepSwitch.setTextColor(Color.WHITE);
        prepSwitch.setThumbDrawable(new ColorDrawable(Color.GRAY));
        prepSwitch.getLayoutParams().height=MainActivity.controlHeight;
        prepSwitch.setOnCheckedChangeListener(this);


        // The panel is hidden directly, since setChecked with an unchanged state does not call the
        // listener.
        prepSwitch.setChecked(false);
        extraPanel.setVisibility(View.GONE);

        editNote1 = (EditText) findViewById(R.id.fire_trg_PD);
        editNote2 = (EditText) findViewById(R.id.fire_trg_PN);
        if((screenHeight > screenWidth)&&(!MainActivity.isLargeScreen)) prepSwitch.setTextSize(12);

        // The TRG extra selects the stored target whose number matches; each match resets the
        // corrections and selects it, so the last match wins.
        String sr = getIntent().getStringExtra("TRG");
        if (pointNames != null && !pointNames.isEmpty() && sr != null) {
            for (int i = 0; i < pointNames.size(); i++)
                if (pointNames.get(i).equals(sr)) {
                    resetCorrections();
                    pointSpinner.setSelection(i + 1);
                }
        }
        // NOT_PLAN_TRG fills the typed target from the X, NZ and Y extras; HS sets the hemisphere
        // only when it is 0 or 1.
        boolean ustTRG = getIntent().getBooleanExtra("NOT_PLAN_TRG", false);
        if (ustTRG) {
            resetCorrections();
            pointSpinner.setSelection(0);
            baseXInput.setText(getIntent().getStringExtra("X"));
            coordEdit.setText(getIntent().getStringExtra("NZ"));
            baseYInput.setText(getIntent().getStringExtra("Y"));
            if (getIntent().getIntExtra("HS", -1) >= 0 && getIntent().getIntExtra("HS", -1) <= 1) {

                typeSpinner.setSelection(getIntent().getIntExtra("HS", -1));
            }
        }

        // Default label texts and colours; SendFP_Data replaces the texts once a fire position is
        // loaded.
        dal1View.setText("3922");
        dalMinView.setText("3107");
        d2View.setText("4273");

        dalMinView.setTextColor(Color.RED);
        dal1View.setTextColor(Color.rgb(255, 0, 255));
        d2View.setTextColor(Fireposition.orangeColor);
        InitDisplay();
        // Runs after InitDisplay, so any value it assigns wins over the default.
        loadSavedState();



        // InitColor needs pointsView, which was found earlier in onCreate.
        InitColor();
        Handler handler = new Handler();
        // The map is set up 1.5 seconds after onCreate; until then offAtlasMap and mapLayer are
        // null.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        loadSettingsAndMap();
                    }
                }, 1500);


    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // One handler for every spinner that registered this activity, told apart by id.
        Spinner sp = (Spinner) adapterView;
        if (sp.getId() == R.id.fire_trg_Selectpoint) {

            // Position 0 clears the typed target only after 1200 ms from onCreate, so the first
            // automatic callback keeps the restored fields.
            if (pos == 0) {
                if (baseXInput != null && System.currentTimeMillis() - lastUpdateTime > 1200) {
                    clearFields();
                }
            } else {
                // Position p copies entry p - 1 of the stored target lists into the form, then
                // rebuilds the trg lists and redraws the target.
                baseXInput.setText(pointXs.get(pos - 1));
                coordEdit.setText(zValues.get(pos - 1));
                baseYInput.setText(pointYs.get(pos - 1));
                heightInput.setText(altNames.get(pos - 1));
                typeSpinner.setSelection(entryFlags.get(pos - 1));
                trgNumberInput.setText(pointNames.get(pos - 1));
                frontInput.setText(pointFronts.get(pos - 1));
                depthInput.setText(pointDepths.get(pos - 1));
                deltaKnp = pos;
                collectFireData();
                applyFireMode();
            }
            arrowImage.setVisibility(View.INVISIBLE);
            compassImage.setVisibility(View.INVISIBLE);
        } else if (sp.getId() == R.id.fire_trg_SelectKNP) {
            if (pos == 0) {
                helpButton.setEnabled(false);
            } else {
                helpButton.setEnabled(true);
            }
            helpButton.invalidate();
            fp_LoadPoint();
        } else if (sp.getId() == R.id.Sel_Snar) {
            arrowImage.setVisibility(View.INVISIBLE);
            compassImage.setVisibility(View.INVISIBLE);
            // Ammunition positions 1, 2, 3 and 5 select fuze position 1 and position 4 selects
            // fuze position 2; any selection also turns off preparation mode.
            if (pos == 1 || pos == 2 || pos == 3 || pos == 5) {
                secondSpinner.setSelection(1);
            }
            if (pos == 4) {
                secondSpinner.setSelection(2);
            }
            prepSwitch.setChecked(false);

        } else if (sp.getId() == R.id.Sel_Vzr || sp.getId() == R.id.Sel_Zar) {
            arrowImage.setVisibility(View.INVISIBLE);
            compassImage.setVisibility(View.INVISIBLE);
        }
        // A fire position is read at its spinner position directly, since firePointLabels has no
        // heading.
        if ((sp.getId() == R.id.fire_fp)) {

            arrowImage.setVisibility(View.INVISIBLE);
            compassImage.setVisibility(View.INVISIBLE);
            fpX = fpXs.get(pos);
            fpZone = fpZones.get(pos);
            fpY = fpYs.get(pos);
            fpHeight = fpHeights.get(pos);
            fpFront = fpFronts.get(pos);
            fpGuns = firePointGuns.get(pos);
            fpHemi = fpHemis.get(pos);
            fpTz = fpTzs.get(pos);
            fpDv = fpDvs.get(pos);

            // Empty FP_ON text gives -1.
            firePointOn = firePointOns.get(pos).trim().length() > 0 ?
                    Integer.parseInt(firePointOns.get(pos).trim()) : -1;
            mode = fpArts.get(pos);
            cRef = fpOtns.get(pos);

            artSys = firePointSys.get(pos);
            fpName = firePointLabels.get(pos);
            centerLat = fpLats.get(pos);
            centerLng = fpLngs.get(pos);

            // InitDisplay refreshes the spinners and units for the new artSys; the reset is
            // skipped within 1000 ms of onCreate, so a restored task keeps its rows.
            InitDisplay();
            if (System.currentTimeMillis() - lastUpdateTime > 1000) resetCorrections();
            editNote1.setText("");
            editNote2.setText("");
            prepSwitch.setChecked(false);
            SendFP_Data();

        } else if (sp.getId() == R.id.btSendSms) {

            // Position 0 is the prompt; position p sends to phone p - 1.
            if (MainActivity.subscriberPhones != null && pos <= MainActivity.subscriberPhones.size() && pos > 0){
                String phone = MainActivity.subscriberPhones.get(pos - 1);
                sendToIadl(phone);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab 0 opens the clear dialog once busy is false. While busy, and for every other tab,
        // the position goes to showPage, where 0 stores currentIndex 0 without changing the page.
        if (tab.getPosition() == 0 && !busy)
            showClearDialog();
        else showPage(tab.getPosition());
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // Same dispatch as onTabReselected, so a first selection and a repeated one behave alike.
        if (tab.getPosition() == 0 && !busy)
            showClearDialog();
        else showPage(tab.getPosition());

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    // Horizontal swipe flips between pages
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // scaleFactor holds the X of the last ACTION_DOWN. On ACTION_UP a leftward move shows the
        // next page, a rightward move the previous one, and an equal X flips nothing. updateTitle
        // runs for every action, and any touch clears busy.
        try {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    scaleFactor = motionEvent.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    float currentTouchPoint = motionEvent.getX();
                    if (scaleFactor > currentTouchPoint) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_next_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_next_out));
                        flipper.showNext();


                    } else if (scaleFactor < currentTouchPoint) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_prev_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_prev_out));
                        flipper.showPrevious();
                    }
                    break;
            }
            updateTitle();
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        busy = false;
        return true;
    }


    /**
     * Empties the stored target, observation point and fire position lists before loadSavedData
     * refills them.
     */
    void clearEntryLists() {
        pointNames.clear();
        entryTitles.clear();
        pointXs.clear();
        zValues.clear();
        pointYs.clear();
        altNames.clear();

        pointFronts.clear();
        pointDepths.clear();
        entryFlags.clear();
        typeIds.clear();

        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHeights.clear();

        knpZones.clear();
        knpHemis.clear();

        firePointLabels.clear();
        firePointOns.clear();
        fpXs.clear();
        fpZones.clear();
        fpYs.clear();
        fpHemis.clear();
        fpHeights.clear();
        firePointGuns.clear();
        fpFronts.clear();
        fpTzs.clear();
        fpDvs.clear();
        firePointDovs.clear();
        fpLats.clear();
        fpLngs.clear();
    }

    /**
     * Empties the lists that pointsView draws; updatePlacePoints refills them at once.
     */
    void clearFolderLists() {
        folderItemPoints.clear();
        ptsA.clear();
        ptsC.clear();
        ptsB.clear();
        folderItemTypes.clear();
        folderItemKp.clear();
        folderItemLbl.clear();
        folderPaths.clear();

    }

    /**
     * Only type 1 clears the main target form; saveFireRecord calls it with fireIndex.
     */
    void resetFields(int type) {
        if (type == 1) {
            baseXInput.setText("");
            coordEdit.setText("");
            baseYInput.setText("");
            heightInput.setText("");
        }
    }

    /**
     * Creates ttList, yyList and ssList and fills each with 19 entries, then reads MSR_TTT,
     * MSR_PPP and the fire position center. Adding at index i into a list of size i appends, so
     * list indexes match the key numbers.
     */
    void loadPreferences() {
        ttList = new ArrayList<>();
        yyList = new ArrayList<>();
        ssList = new ArrayList<>();
        ttList.clear();
        yyList.clear();
        ssList.clear();
        String s1, s2, s3;
        for (int i = 0; i < 19; i++) {
            s1 = "TT" + String.format("%d", i);
            s2 = "YY" + String.format("%d", i);
            s3 = "SS" + String.format("%d", i);

            ttList.add(i, prefs.getString(s1, ""));
            yyList.add(i, prefs.getString(s2, ""));
            ssList.add(i, prefs.getString(s3, ""));
        }
        msrTTT = prefs.getString("MSR_TTT", "");
        msrPPP = prefs.getString("MSR_PPP", "");
        centerLat = prefs.getFloat("Lat_FP", 0);
        centerLng = prefs.getFloat("Lng_FP", 0);

    }

}
