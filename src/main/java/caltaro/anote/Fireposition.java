/*
 * Android activity for entering, storing and recalling fire positions and a separate list of focus
 * points, shown as the two pages of a ViewPager whose views are wired by MakeContentFPs and
 * MakeContentFocusPoints. The current fire position form is mirrored into SharedPreferences by
 * saveFpPrefs and read back by loadFpSettings. Saved positions live in parallel lists kept
 * index-aligned, and persistFpList and loadFpList write and read them under indexed preference
 * keys. Focus points go through the application database: inserts and deletes run on the database
 * write executor, and LoadFocusPointsTask reloads them sorted by name. An aiming direction is
 * derived from the fire position, its ON value and a chosen point via AimingCalculator and
 * computeAimingIndex, and is held in otnValue as whole units times 100 plus hundredths.
 */
package caltaro.anote;

import ForRoomDB.AppRoomDB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import model.FocusPoint;
import adapters.FocusPagerAdapter;

import tools.GeoConverter;
import tools.FocusPointAdapter;
import tools.CoordinateParser;
import tools.WgsPanel;
import tools.MessageToast;
import tools.KrdCalculator;
import tools.UtmConverter;
import tools.FieldAutoAdvance;

import trbw.common.EditXY;
import trbw.common.AimingCalculator;
import trbw.common.FieldHighlighter;
import trbw.note_2b14.R;

public class Fireposition extends Activity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Set to this in onCreate before the pager adapter is attached, so the page builders, which
     * run later, can pass it as click listener for the save icons and as context for dialogs and
     * toasts.
     */
    Fireposition activityRef;

    TextView ringLabel, stateLabel, aimingLabel;
    EditXY fpXField, fpYField, focusXField, focusYField;
    EditText fpNzField, otnNzField, otnXField, otnYField, focusNzField, mduField, otnMduField, otnBduField, fpHField, fpOnField, canonesField, frontField, tzField, otklvField, fpNameField, focusNameField;
    Spinner hemiSpinner;
    ImageView focusSaveButton;
    int screenWidth, screenHeight;
    /**
     * sysKrd comes from the "SysKrd" preference: values below 2 hide the hemisphere spinners, and
     * 2 switches the ring label and the coordinate conversion in saveFpPrefs to the UTM path.
     * offsetX and offsetY come from "dX" and "dY" and are passed only to KrdCalculator.
     */
    int sysKrd, artSysIndex, offsetX = 0, offsetY=0;
    Spinner artSysSpinner, focusHemiSpinner;
    /**
     * Set in saveFpPrefs when the ArtSys spinner differs from artSysIndex loaded at startup; it is
     * reset to false only in MakeContentFPs, so once set every later saveFpPrefs call also resets
     * the fire target keys.
     */
    boolean artSysChanged, portrait;

    /**
     * Geographic position of the form's fire position, recomputed by saveFpPrefs from the typed
     * coordinates or copied from a list entry, and stored per entry in latValues and lngValues.
     */
    private float latValue, lngValue;
    SharedPreferences prefs=null;
    /**
     * 0 gives translucent tinted backgrounds with blue text, 1 gives transparent backgrounds with
     * black text; the colour methods treat any other value as leaving the fields as laid out.
     */
    int colorMode;
    Switch gunSwitch;
    FpListAdapter fpAdapter=null;
    FocusPointAdapter focusAdapter;
    /**
     * Units in a full circle, set by loadFpSettings to 60 or 64; directions kept in hundredths
     * therefore range over [0, maxMil*100), for example [0, 6000) with 60.
     */
    int maxMil;
    FocusPagerAdapter pagerAdapter;
    Button calcOtnButton;
    LinearLayout fpLayout, focusLayout;

    /**
     * Parallel lists: index i in each list describes the same saved fire position, so any add, set
     * or remove must be applied to all of them at the same index, as saveFpEntry and removeFpAt
     * do.
     */
    ArrayList<String> fpNames, xValues, zValues, yValues,hValues, frontValues, onValues, tzValues, dovValues, gunValues;
    ArrayList<String> xOtnValues, yOtnValues, zOtnValues;
    ArrayList<Float> latValues, lngValues;
    ArrayList<Integer> hemiValues, artValues, otnValues, sysValues;

    /**
     * Result of the name search in saveFpEntry and removeFpByName; true means the form name
     * matches an entry already in fpNames.
     */
    boolean duplicateFound;
    /**
     * otnValue is -1 when no aiming direction is set, otherwise whole units times 100 plus
     * hundredths. keepCount mirrors the stored "Keep_FP" count. artMode is 0 for the guns and
     * front row and 1 for the aiming row, following gunSwitch.
     */
    int otnValue =-1, keepCount, artMode;
    /**
     * Coordinates last typed into the aiming dialog; they prefill it on the next opening, are kept
     * in preferences and are saved with each list entry.
     */
    String lastOtnX, lastOtnY, lastOtnNz;
    ViewPager fpPager;
    TabLayout fpTabs;
    List<FocusPoint> focusPoints;
    ListView focusListView, fpListView;
    FocusPoint selectedFocusPoint;
    /**
     * View id given to the focus point spinner built in showOtnDialog, so onItemSelected can tell
     * it from the ArtSys spinner.
     */
    final int otnSpinnerId=146797654;
    /**
     * Both are set when a context menu opens and read when one of its items is chosen;
     * selectedIndex of -1 means no fire position entry is selected.
     */
    String selectedFocusName="";
    int selectedIndex=-1;
    public static int orangeColor= Color.argb(255,241,122,10);

    /**
     * Applies colorMode to the fire position page: 0 tints the tab bar, page, list and field
     * backgrounds and makes text blue, 1 makes the tab bar light grey, the page transparent and
     * the text black without touching field backgrounds. It reads every field of the page,
     * including the two OTN fields, so it must run after MakeContentFPs has found them and after
     * loadFpSettings has set colorMode.
     */
    private void applyFpColors() {
        if(colorMode==0) {
            fpTabs.setBackgroundColor(Color.argb(200, 180, 180, 120));
            fpLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
            fpXField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            fpNzField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            fpYField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            fpHField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            fpOnField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            mduField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            canonesField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tzField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            otklvField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            frontField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            fpXField.setTextColor(Color.BLUE);
            fpNzField.setTextColor(Color.BLUE);
            fpYField.setTextColor(Color.BLUE);
            fpHField.setTextColor(Color.BLUE);
            fpOnField.setTextColor(Color.BLUE);
            canonesField.setTextColor(Color.BLUE);
            tzField.setTextColor(Color.BLUE);
            otklvField.setTextColor(Color.BLUE);
            frontField.setTextColor(Color.BLUE);
            fpNameField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            fpNameField.setTextColor(Color.BLUE);
            fpListView.setBackgroundColor(Color.argb(120, 180, 180, 120));
            otnMduField.setTextColor(Color.BLUE);
            otnBduField.setTextColor(Color.BLUE);
            otnMduField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            otnBduField.setBackgroundColor(Color.argb(120, 230, 230, 230));
        }
        else if(colorMode==1){
            fpTabs.setBackgroundColor(Color.LTGRAY);
            fpLayout.setBackgroundColor(Color.TRANSPARENT);
            fpXField.setTextColor(Color.BLACK);
            fpNzField.setTextColor(Color.BLACK);
            fpYField.setTextColor(Color.BLACK);
            fpHField.setTextColor(Color.BLACK);
            fpOnField.setTextColor(Color.BLACK);
            canonesField.setTextColor(Color.BLACK);
            tzField.setTextColor(Color.BLACK);
            otklvField.setTextColor(Color.BLACK);
            frontField.setTextColor(Color.BLACK);
            fpNameField.setTextColor(Color.BLACK);
            otnMduField.setTextColor(Color.BLACK);
            otnBduField.setTextColor(Color.BLACK);
        }
        // These three colours are set for every colorMode, after the mode-specific block; mduField
        // stays grey because it is disabled.
        stateLabel.setTextColor(Color.RED);
        ringLabel.setTextColor(Color.GRAY);
        mduField.setTextColor(Color.GRAY);
    }

    /**
     * Same scheme as applyFpColors for the focus point page: mode 0 tints backgrounds, mode 1
     * leaves the page transparent, and both modes use blue text; other modes only set the three
     * shared labels.
     */
    private void applyFocusColors() {
        if (colorMode == 0 || colorMode == 1) {
            if (colorMode == 0) {
                focusLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                focusNameField.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusXField.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusNzField.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusYField.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusNzField.setBackgroundColor(Color.argb(120, 230, 230, 230));
            } else {
                focusLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            focusNameField.setTextColor(Color.BLUE);
            focusXField.setTextColor(Color.BLUE);
            focusNzField.setTextColor(Color.BLUE);
            focusYField.setTextColor(Color.BLUE);
            focusNzField.setTextColor(Color.BLUE);
        }
        stateLabel.setTextColor(Color.RED);
        ringLabel.setTextColor(Color.GRAY);
        mduField.setTextColor(Color.GRAY);
    }

    // Turns the direction to the aiming point by half a circle and subtracts the given direction, wrapping into [0, maxMil*100)
    public static int computeAimingIndex(int direction, int azimuth, int maxMil){
        // Example with maxMil 60 (halfCircle = 3000, full circle 6000): direction 4000 and azimuth 2500 give goniometer =
        // 7000, wrapped to 1000; since 2500 >= 1000 the result is 1000 + (6000 - 2500) = 4500. The
        // division by 2 happens before the multiplication by 100, which loses nothing for the two
        // values loadFpSettings sets (60 and 64).
        int halfCircle=maxMil/2*100;
        // For maxMil 64 the half circle is 3200, so a direction of 1000 becomes 4200 and a
        // direction of 5000 becomes 8200, which the next line wraps to 1800.
        int goniometer=(direction+halfCircle);
        if(goniometer>=maxMil*100) goniometer=goniometer-maxMil*100;

        // When azimuth equals goniometer this branch yields exactly maxMil*100, which the check below wraps
        // to 0. The result stays in [0, maxMil*100) as long as direction and azimuth are in that range.
        if (azimuth >= goniometer)
            goniometer= goniometer+(maxMil*100 - azimuth);
        else
            goniometer= goniometer-azimuth;
        if(goniometer >= maxMil * 100)
            goniometer = goniometer-maxMil * 100;
        return goniometer;
    }

    /**
     * Empties every fire position field, the status label and both OTN fields, then unchecks
     * gunSwitch; if it was checked, onCheckedChanged shows the guns and front row again and stores
     * FP_Art 0. The hemisphere and ArtSys spinners keep their selection.
     */
    private void clearFpFields() {
        fpXField.setText("");
        fpNzField.setText("");
        fpYField.setText("");
        fpHField.setText("");
        fpOnField.setText("");
        canonesField.setText("");
        frontField.setText("");
        tzField.setText("");
        otklvField.setText("");
        stateLabel.setText("");
        fpNameField.setText("");
        otnBduField.setText("");
        otnMduField.setText("");
        gunSwitch.setChecked(false);
    }

    /**
     * Wires the fire position page from the given view: finds its fields, loads stored settings
     * into them, builds the saved list and its adapter, sets up the switch, buttons and field
     * widths, and finally applies any coordinates passed in the launching intent. It sets sysKrd,
     * maxMil and colorMode through loadFpSettings, which MakeContentFocusPoints also reads, so
     * this page has to be built first.
     */
    public void MakeContentFPs(View view) {
        fpLayout = view.findViewById(R.id.fp_ML);
        fpXField =  view.findViewById(R.id.fp_X);
        fpNzField = view.findViewById(R.id.fp_NZ);
        fpYField =  view.findViewById(R.id.fp_Y);
        fpHField =  view.findViewById(R.id.fp_H);
        fpOnField =  view.findViewById(R.id.fp_ON);
        mduField =  view.findViewById(R.id.fp_mdu);
        canonesField =  view.findViewById(R.id.fp_Canones);
        frontField =  view.findViewById(R.id.fp_Front);
        tzField =  view.findViewById(R.id.fp_TZ);
        otklvField =  view.findViewById(R.id.fp_OtklV);
        stateLabel =  view.findViewById(R.id.fp_state);
        // Chains the coordinate fields X to NZ to Y to H, passing 7, 2 and 6 as the counts for
        // each step.
        fpXField.setNextField(7, this.fpNzField);
        fpNzField.addTextChangedListener(new FieldAutoAdvance(fpNzField, this.fpYField, 2));
        fpYField.setNextField(6, this.fpHField);
        ringLabel = view.findViewById(R.id.fp_Ring);
        ringLabel.setEnabled(false);
        // The hundredths part of the ring is shown as a fixed "00" and the field is disabled, so
        // the user cannot edit it.
        mduField.setText("00");
        mduField.setEnabled(false);
        stateLabel.setText("");
        artSysChanged = false;
        artSysSpinner = view.findViewById(R.id.ArtSys);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.HemiS, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hemiSpinner = view.findViewById(R.id.fp_hemi);
        hemiSpinner.setAdapter(adapter);
        hemiSpinner.setSelection(0);
        fpNameField = view.findViewById(R.id.fp_name);
        loadFpSettings(); // sets sysKrd and colorMode, used from here on; writes into the views found above
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Only sysKrd 2 needs a hemisphere, which UtmConverter receives in saveFpPrefs; values 0
        // and 1 hide the spinner.
        if (sysKrd < 2) {
            hemiSpinner.setVisibility(View.GONE);
        } else {
            hemiSpinner.setVisibility(View.VISIBLE);
        }
        // Replaces the lists made in onCreate with fresh empty ones just before the adapter is
        // built on them and loadFpList fills them; later changes to the lists are made in place
        // and followed by notifyDataSetChanged.
        initFpLists();
        fpListView =  view.findViewById(R.id.listFPs);
        // The 40 passed here is the same cap used by saveFpEntry, persistFpList and loadFpList for
        // the number of saved positions.
        fpAdapter = new FpListAdapter(this, fpNames, xValues, zValues, yValues, hemiValues, hValues, onValues, gunValues, frontValues, tzValues, dovValues, null, artValues, otnValues, sysValues, colorMode, 40, sysKrd);
        fpListView.setAdapter(fpAdapter);
        fpAdapter.colorScheme = colorMode;
        fpAdapter.coordSystem = sysKrd;
        fpAdapter.notifyDataSetChanged();
        duplicateFound = false;
        // The switch text is cleared so only the on and off labels on the thumb show which mode is
        // active.
        gunSwitch =  view.findViewById(R.id.switch_FP_Gun);
        gunSwitch.setShowText(true);
        gunSwitch.setTextOff(getResources().getText(R.string.Div_Batr));
        gunSwitch.setTextOn(getResources().getText(R.string.Div_Canone));
        gunSwitch.setText("");
        gunSwitch.setThumbDrawable(new ColorDrawable(Color.GRAY));
        gunSwitch.setOnCheckedChangeListener(this);
        gunSwitch.setChecked(false);

        otnBduField =  view.findViewById(R.id.fp_OTNbdu);
        otnMduField =  view.findViewById(R.id.fp_OTNmdu);

        otnBduField.addTextChangedListener(new FieldAutoAdvance(otnBduField, otnMduField, 2));
        otnMduField.addTextChangedListener(new FieldAutoAdvance(otnMduField, tzField, 2));
        ((LinearLayout) view.findViewById(R.id.Layot_GunsFront)).setVisibility(View.VISIBLE);
        ((LinearLayout) view.findViewById(R.id.Layot_OTN)).setVisibility(View.GONE);
        // The switch starts unchecked here, but the runnable posted by loadFpSettings runs after
        // this method returns and sets it from the stored artMode, filling the OTN fields found
        // just above when the stored otnValue is in range.
        gunSwitch.setChecked(false);
        calcOtnButton = view.findViewById(R.id.fp_btCalcOTN);
        calcOtnButton.setOnClickListener(this);

        // Widths are fractions of the screen width: on a 1080 px wide portrait screen X and Y get
        // 324 px and H, front and TZ get 162 px; landscape uses 20 and 10 percent.
        int orientationConf = screenWidth > screenHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        ViewGroup.LayoutParams params = fpXField.getLayoutParams();
        if (orientationConf == Configuration.ORIENTATION_PORTRAIT) {
            params.width = (int) (screenWidth * 0.3);
            fpYField.getLayoutParams().width = (int) (screenWidth * 0.3);
            fpHField.getLayoutParams().width =(int) (screenWidth * 0.15);
            frontField.getLayoutParams().width = (int) (screenWidth * 0.15);
            tzField.getLayoutParams().width = (int) (screenWidth * 0.15);
        }
        else {
            params.width = (int) (screenWidth * 0.2);
            fpYField.getLayoutParams().width = (int) (screenWidth * 0.2);
            fpHField.getLayoutParams().width =(int) (screenWidth * 0.1);
            frontField.getLayoutParams().width = (int) (screenWidth * 0.1);
            tzField.getLayoutParams().width = (int) (screenWidth * 0.1);
        }

        // Order matters here. loadFpList needs prefs, and applyFpColors needs colorMode, both
        // assigned by loadFpSettings above.
        loadFpList();
        applyFpColors();

        Button btWGS=view.findViewById(R.id.fp_WGS);
        btWGS.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showWgsDialog();
            }
        });

        ImageView fp_Clear =view.findViewById(R.id.fpClear);
        fp_Clear.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clearFpFields();
            }
        });
        // Icons are scaled to 75 percent of the size kept in MainActivity.iconSize.
        fp_Clear.getLayoutParams().width = ((int) (MainActivity.iconSize * 0.75));
        fp_Clear.getLayoutParams().height = ((int) (MainActivity.iconSize * 0.75));

        ImageView fp_Save =view.findViewById(R.id.fpSave);
        fp_Save.getLayoutParams().width = ((int) (MainActivity.iconSize * 0.75));
        fp_Save.getLayoutParams().height = ((int) (MainActivity.iconSize * 0.75));
        // The activity itself handles the click, and onClick tells this icon apart by its id.
        fp_Save.setOnClickListener(activityRef);

        // Long press on a saved entry opens the menu built in onCreateContextMenu for
        // R.id.listFPs.
        registerForContextMenu(fpListView);

        // Coordinates passed in the intent under the _gps keys are written into the form 800 ms
        // later, overwriting the stored values loaded above, and shown in red to mark where they
        // came from.
        if (getIntent().getStringExtra("X_gps") != null && !getIntent().getStringExtra("X_gps").isEmpty()) {

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    // Each extra is applied only if present, so a partial set leaves the other
                    // stored fields as loaded.
                    if (getIntent().getStringExtra("X_gps") != null) {
                        fpXField.setText(getIntent().getStringExtra("X_gps"));
                        fpXField.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("NZ_gps") != null) {
                        fpNzField.setText(getIntent().getStringExtra("NZ_gps"));
                        fpNzField.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("Y_gps") != null) {
                        fpYField.setText(getIntent().getStringExtra("Y_gps"));
                        fpYField.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("H_gps") != null) {
                        fpHField.setText(getIntent().getStringExtra("H_gps"));
                        fpHField.setTextColor(Color.RED);
                    }

                }

            }, 800);
        }
        // Coordinates passed under the _tn keys go to the focus point form and the pager then
        // switches to page 1; the runnable dereferences the focus fields, so it depends on
        // MakeContentFocusPoints having run within the 700 ms.
        if (getIntent().getStringExtra("X_tn") != null && !getIntent().getStringExtra("X_tn").isEmpty()) {

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    if (getIntent().getStringExtra("X_tn") != null) {
                        focusXField.setText(getIntent().getStringExtra("X_tn"));
                        focusXField.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("NZ_tn") != null) {
                        focusNzField.setText(getIntent().getStringExtra("NZ_tn"));
                        focusNzField.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("Y_tn") != null) {
                        focusYField.setText(getIntent().getStringExtra("Y_tn"));
                        focusYField.setTextColor(Color.RED);
                    }
                    fpPager.setCurrentItem(1);
                }

            }, 700);
        }

    }

    /**
     * Wires the focus point page: chains its coordinate fields, sizes them by orientation, sets
     * the hemisphere spinner, attaches an adapter over an empty focusPoints list and starts
     * LoadFocusPointsTask to fill it from the database. It reads sysKrd, colorMode, portrait and
     * screenWidth, which MakeContentFPs and onCreate set before.
     */
    public void MakeContentFocusPoints(View view) {
        focusLayout=(LinearLayout)view.findViewById(R.id.focus_ML);
        focusNameField =  view.findViewById(R.id.focus_name);
        focusHemiSpinner = view.findViewById(R.id.focus_hemi);
        focusXField =  view.findViewById(R.id.focus_X);
        focusNzField =  view.findViewById(R.id.focus_NZ);
        focusYField=  view.findViewById(R.id.focus_Y);
        focusXField.addTextChangedListener(new FieldAutoAdvance(focusXField, focusNzField, 7));
        focusNzField.addTextChangedListener(new FieldAutoAdvance(focusNzField, focusYField, 2));
        focusXField.setNextField(7, this.focusNzField);
        focusSaveButton= view.findViewById(R.id.focus_Save);
        focusSaveButton.getLayoutParams().width = ((int) (MainActivity.iconSize * 0.75));
        focusSaveButton.getLayoutParams().height = ((int) (MainActivity.iconSize * 0.75));
        focusSaveButton.setOnClickListener(activityRef);
        ViewGroup.LayoutParams params;
        // portrait is set in onCreate, where a square screen counts as portrait.
        if (portrait) {
            params = focusXField.getLayoutParams();
            params.width = ((int) (screenWidth * 0.3));
            focusYField.getLayoutParams().width = ((int) (screenWidth * 0.3));
        } else {
            params = focusXField.getLayoutParams();
            params.width = ((int) (screenWidth * 0.2));
            focusYField.getLayoutParams().width = ((int) (screenWidth * 0.2));
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        focusHemiSpinner.setAdapter(adapter);
        focusHemiSpinner.setSelection(0);
        if (sysKrd < 2)
            focusHemiSpinner.setVisibility(View.GONE);
        else
            focusHemiSpinner.setVisibility(View.VISIBLE);
        applyFocusColors();

        // focusPoints is created once here and handed to the adapter; LoadFocusPointsTask clears
        // and refills this same list instead of replacing it.
        focusPoints = new ArrayList<>();
        focusListView = view.findViewById(R.id.focus_FocusList);
        focusAdapter = new FocusPointAdapter(this, sysKrd,  colorMode, focusPoints);
        // The header is added before setAdapter, so the ListView wraps the adapter in a
        // HeaderViewListAdapter, which refreshFocusHeader casts to, and every item position in the
        // list is one higher than its index in focusPoints.
        TextView txt=new TextView(this);
        focusListView.addHeaderView(txt);
        focusListView.setAdapter(focusAdapter);
        focusAdapter.notifyDataSetChanged();
        refreshFocusHeader();
        registerForContextMenu(focusListView);
        // The load runs on the shared thread pool, so the list is empty until onPostExecute fills
        // it.
        LoadFocusPointsTask task=new LoadFocusPointsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the guns and front row when the switch is off and the aiming row when it is on, and
     * writes the resulting artMode to FP_Art at once. The layouts are looked up through the
     * activity, so the fire position page must already be attached.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        if(!gunSwitch.isChecked()){
            ((LinearLayout) findViewById(R.id.Layot_GunsFront)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.Layot_OTN)).setVisibility(View.GONE);
            artMode=0;
            }
        else
        {
            ((LinearLayout) findViewById(R.id.Layot_GunsFront)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.Layot_OTN)).setVisibility(View.VISIBLE);
            artMode=1;
        }
        editor.putInt("FP_Art", artMode).commit();
    }

    /**
     * Shared handler for the two save icons and the aiming calculation button, told apart by view
     * id.
     */
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.fpSave)
            saveFpEntry();
        else if(view.getId()==R.id.focus_Save)
            saveFocusPointForm();
        else if(view.getId()==R.id.fp_btCalcOTN){
            // X, Y and ON must all be filled before the dialog opens; calculateOtn later parses ON
            // as an integer and depends on this check.
            if(fpXField.getText().toString().isEmpty()||fpYField.getText().toString().isEmpty()||fpOnField.getText().toString().isEmpty()) {
                MessageToast mt = new MessageToast(Fireposition.this,(ViewGroup)findViewById(R.id.ImgToast),
                                getResources().getString(R.string.SpecifyAllDataForCalculation), 3);
                mt.show();
            }
            else{
                showOtnDialog();
            }
        }
    }

    /**
     * Sets up a full screen window without title, measures the screen and creates the pager; the
     * pager adapter, which builds the two pages, is attached 100 ms later, so the page fields are
     * still null when onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // requestWindowFeature has to be called before setContentView, which is why it precedes it
        // here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.activity_fps);

        Point size=new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
        // A screen with equal width and height counts as portrait.
        this.portrait = this.screenWidth <= this.screenHeight;
        // Gives the list fields non-null values before any page is built; MakeContentFPs replaces
        // them again.
        initFpLists();
        activityRef = this;
        fpPager = findViewById(R.id.fp_viewpager);
        // Keeps both pages alive, so the fields of the page not shown stay attached while the user
        // swipes.
        fpPager.setOffscreenPageLimit(2);
        pagerAdapter = new FocusPagerAdapter(getApplicationContext(), 2, this);
        fpTabs = findViewById(R.id.fp_tabs);
        new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    fpPager.setAdapter(pagerAdapter);
                    fpTabs.setupWithViewPager(fpPager);
                }

            }, 100);
    }

    /**
     * Builds the same three items, ids 0 delete, 1 correct or load, 2 cancel, for both lists;
     * onContextItemSelected then tells the lists apart by the pager's current page, not by the
     * view.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        if (v.getId()==R.id.focus_FocusList){
            // Position 0 is the list header
            if(this.focusPoints!=null && info.position>0 && this.focusPoints.size()>info.position-1) {
                // Position 3 in the list maps to focusPoints index 2. A long press on the header
                // leaves the previous name and point in place.
                selectedFocusName = this.focusPoints.get(info.position - 1).name;
                selectedFocusPoint = focusAdapter.getItem(info.position - 1);
            }
            menu.setHeaderTitle(Html.fromHtml(String.format("<font color='#0000ff'>%s</font>",selectedFocusName)));
            menu.add(0, 0, 0, activityRef.getResources().getString(R.string.Delete));
            menu.add(0, 1, 0, activityRef.getResources().getString(R.string.Correct));
            menu.add(0, 2, 0,  activityRef.getResources().getString(R.string.Cancel));
        }
        // For the fire position list, positions map directly to fpNames indexes because that list
        // has no header.
        if (v.getId()==R.id.listFPs) {
            if(fpNames!=null && fpNames.size()>info.position)
                selectedIndex=info.position;
            menu.setHeaderTitle(Html.fromHtml(String.format("<font color='#0000ff'>%s</font>",fpNames.get(selectedIndex))));
            menu.add(0, 0, 0, activityRef.getResources().getString(R.string.Delete));
            menu.add(0, 1, 0, activityRef.getResources().getString(R.string.FP_1)+" / "+activityRef.getResources().getString(R.string.Correct));
            menu.add(0, 2, 0, activityRef.getResources().getString(R.string.Cancel));
        }

    }
    /**
     * Acts on the item chosen from the menu built in onCreateContextMenu, reading selectedIndex on
     * page 0 and selectedFocusPoint on page 1; it returns true in every case to mark the selection
     * as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (fpPager.getCurrentItem() == 0) {
            if (item.getItemId() == 0) {
                if (selectedIndex>=0 && selectedIndex<fpNames.size()) {
                    // If the entry to delete is the one shown in the form, the form is cleared too
                    // through requestClearFp; otherwise only the list entry is removed after
                    // confirmation.
                    if (fpNameField.getText().toString().trim().equals(fpNames.get(selectedIndex))) {
                        requestClearFp();
                    } else {
                        confirmDeleteFpDialog();
                    }
                }
            }
            if (item.getItemId() == 1) {
                if (selectedIndex>=0 && selectedIndex<fpNames.size()) {
                    // Loads every stored value of the entry into the form, including the
                    // hemisphere index, then clears the fire target keys and saves the form to
                    // preferences.
                    fpNameField.setText(fpNames.get(selectedIndex));
                    fpXField.setText(xValues.get(selectedIndex));
                    fpYField.setText(yValues.get(selectedIndex));
                    fpNzField.setText((zValues.get(selectedIndex)));
                    fpHField.setText(hValues.get(selectedIndex));
                    frontField.setText(frontValues.get(selectedIndex));
                    fpOnField.setText(onValues.get(selectedIndex));
                    canonesField.setText(gunValues.get(selectedIndex));
                    tzField.setText(tzValues.get(selectedIndex));
                    otklvField.setText(dovValues.get(selectedIndex));
                    hemiSpinner.setSelection(hemiValues.get(selectedIndex));
                    latValue = latValues.get(selectedIndex);
                    lngValue = lngValues.get(selectedIndex);
                    // saveFpPrefs runs before lastOtn, otnValue and artMode are taken from the
                    // entry, so it stores the previous values of those; it also recomputes
                    // latValue and lngValue from the loaded coordinates, replacing the stored ones
                    // copied just above, and sets them to 0 when X is empty or the parse fails.
                    resetFireTargetPrefs();
                    saveFpPrefs();
                    stateLabel.setText("");
                    lastOtnX=xOtnValues.get(selectedIndex);
                    lastOtnY=yOtnValues.get(selectedIndex);
                    lastOtnNz=zOtnValues.get(selectedIndex);
                    otnValue = otnValues.get(selectedIndex);
                    artMode = artValues.get(selectedIndex);
                    if(artMode==0) gunSwitch.setChecked(false);
                    else {
                        gunSwitch.setChecked(true);
                        otnValue = otnValues.get(selectedIndex);
                        // The aiming direction is shown only when it lies in [0, maxMil*100); for
                        // otnValue 705 the fields read "7" and "05", and -1 leaves them as they
                        // were.
                        if(otnValue>=0 && otnValue < (maxMil * 100))
                            if(otnBduField!=null && otnMduField!=null){
                            otnBduField.setText("" + otnValue/100);
                            otnMduField.setText(String.format("%02d", otnValue%100 ));
                        }
                    }
                    // Changing the ArtSys selection fires onItemSelected, which calls saveFpPrefs
                    // again, this time with the entry's aiming values already set.
                    artSysSpinner.setSelection(sysValues.get(selectedIndex));
                    duplicateFound = false;
                }
            }
            if (item.getItemId() == 2) {
                selectedIndex=-1;
            }
        }
        // On the focus point page, item 0 deletes and item 1 copies the point into the form; both
        // do nothing useful when no point was selected.
        if (fpPager.getCurrentItem() == 1) {
            if (item.getItemId() == 0) {
                deleteFocusPoint(this.selectedFocusPoint);
            }
            if (item.getItemId() == 1) {
                fillFocusForm(this.selectedFocusPoint);
            }
            if (item.getItemId() == 2) {
                this.selectedFocusName="";
                this.selectedFocusPoint=null;
            }
        }
        return true;
    }

    /**
     * Resets duplicateFound before the dialog so the search in removeFpByName starts from false.
     */
    public void requestClearFp() {
        duplicateFound = false;
        confirmClearFormDialog();
    }

    /**
     * Asks before clearing; only the positive button goes on to removeFpByName, which clears the
     * form and drops the matching entry.
     */
    private void confirmClearFormDialog()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.AreYouSure));
        adb.setMessage(getResources().getString(R.string.DataWillBeRemoved));
        adb.setIcon(R.drawable.my_error);
        adb.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i){
                dialog.cancel();
            }
        });
        adb.setPositiveButton(getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i){
                removeFpByName();
            }
        });
        adb.show();
    }

    /**
     * Shows the name of the entry at selectedIndex and, on confirmation, removes it from every
     * list and rewrites the stored list; the form is left as it is.
     */
    private void confirmDeleteFpDialog()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.AreYouSure));
        adb.setMessage(fpNames.get(selectedIndex)+"\n"+getResources().getString(R.string.DataWillBeRemoved));
        adb.setIcon(R.drawable.my_error);
        adb.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i){
                dialog.cancel();
            }
        });
        adb.setPositiveButton(getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i){
                // selectedIndex is read when the button is pressed, so it must not change while
                // the dialog is open.
                removeFpAt(selectedIndex);
                persistFpList();
            }
        });
        adb.show();
    }

      /**
       * Rebuilds otnValue from the two OTN fields as whole units times 100 plus hundredths: "23"
       * and "5" give 2305. Both fields empty sets -1. Out of range input clears the offending
       * field and returns with otnValue unchanged, for example "61" with maxMil 60.
       */
      private void updateOtnFromFields() {
        String bduStr = otnBduField.getText().toString();
        String mduStr = otnMduField.getText().toString();
        // getText().toString() does not return null, so only the emptiness checks decide this
        // branch.
        if ((bduStr == null || bduStr.trim().isEmpty()) && (mduStr == null || mduStr.trim().isEmpty())) {
            otnValue =-1;
            return;
        }
        // The empty field is filled with "0" or "00" for display, but the local strings keep the
        // old text, so that part is still counted as 0 below.
        if (bduStr.trim().isEmpty() && !mduStr.trim().isEmpty())
            otnBduField.setText("0");
        if (!bduStr.trim().isEmpty() && mduStr.trim().isEmpty())
            otnMduField.setText("00");
        int bdu=0, mdu=0;
        if(!bduStr.trim().isEmpty()) bdu=Integer.parseInt(bduStr);
        if(!mduStr.trim().isEmpty()) mdu=Integer.parseInt(mduStr);
        // Whole units must be below maxMil, so with 60 the largest accepted value is 59 and the
        // largest otnValue 5999.
        if(bdu>=maxMil){
            otnBduField.setText("");
            return;
        }
        if(mdu>99 || mdu<0){
            otnMduField.setText("");
            return;
        }
        otnValue = bdu * 100 + mdu;
    }

    /**
     * Zeroes the fire target keys, with a synchronous commit after each put. Called from
     * saveFpEntry, the load item of the fire position context menu and removeFpByName; deleting a
     * list entry through confirmDeleteFpDialog leaves them as they are.
     */
    private void resetFireTargetPrefs() {
        SharedPreferences ps=getSharedPreferences(getResources().getString(R.string.Pref_FileName),MODE_PRIVATE);
        SharedPreferences.Editor ed=ps.edit();
        if(ed==null) return;
        ed.putString("FireTrgText", "");ed.commit();
        ed.putInt("CorrNum", 0);ed.commit();
        ed.putInt("CurKNP", 0);ed.commit();
        ed.putInt("CurTrg", 0);ed.commit();
        ed.putInt("TrgLocalized", 0);ed.commit();

    }
    /**
     * Copies a focus point into the form for editing; a null point leaves the form unchanged.
     */
    private void fillFocusForm(FocusPoint fp){
      if(fp!=null){
          focusNameField.setText(fp.name);
          focusXField.setText(""+fp.x);
          focusYField.setText(""+fp.y);
          // An nz of 0 or below is shown as an empty field, matching saveFocusPointForm, which
          // sets nz only when the field has text.
          focusNzField.setText(fp.nz>0?""+fp.nz:"");
      }
    }
    /**
     * The delete runs on the database executor, and the reload is not chained to it. The reload
     * relies only on the 750 ms delay to see the change.
     */
    private void deleteFocusPoint(FocusPoint fp){
        App_Application ap = (App_Application) activityRef.getApplicationContext();
        App_Application.getDatabase();
        // The lambda captures fp, so the delete uses the point chosen when the menu item was
        // picked even if selectedFocusPoint changes later.
        AppRoomDB.databaseWriteExecutor.execute(() -> deleteFocusPointInDb(fp));
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadFocusPointsTask loadTask = new LoadFocusPointsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 750);
    }
    /**
     * Runs on the database write executor thread, never on the main thread, as do both database
     * calls below.
     */
    private void deleteFocusPointInDb(FocusPoint fp){
        App_Application ap = (App_Application) activityRef.getApplicationContext();
        App_Application.getDatabase().focusPointDao().delete(fp);
    }
    private void insertFocusPointInDb(FocusPoint fp){
        App_Application ap = (App_Application) activityRef.getApplicationContext();
        App_Application.getDatabase().focusPointDao().insert(fp);
    }
    /**
     * Computes the aiming direction from the fire position to the typed point and writes it into
     * the OTN fields. Returns false to keep the dialog open when coordinates are missing, when
     * both points match or when the calculator reports an error code that has an entry in
     * FaultCod; returns true otherwise. Both heights are passed as "0".
     */
    private boolean calculateOtn(String otnX, String otnY, String otnNz, String fireX, String fireY, String fireNz, String fireOn){
        if(otnX==null || otnX.isEmpty() || otnY==null || otnY.isEmpty() ||fireX==null ||fireX.isEmpty() ||fireY==null ||fireY.isEmpty() )
            return false;
        AimingCalculator ac = new AimingCalculator();
        ac.circleDivs=maxMil;
        ac.fpX=fireX;
        ac.fpZone=fireNz;
        ac.fpY=fireY;
        ac.fpHeight="0";
        ac.targetX=otnX;
        ac.targetZone=otnNz;
        ac.targetY=otnY;
        ac.targetHeight="0";
        // Points are compared as trimmed strings, so "12345" and "012345" count as different.
        if(otnX.equals(fireX) && otnY.equals(fireY)) {
            MessageToast mt = new MessageToast(activityRef, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.CoordinatesMatch), 3);
            mt.show();
            return false;
        }
        // The calculator is told the coordinate system in use, the same value that selects the
        // conversion in saveFpPrefs.
        ac.fireMode=sysKrd;
        int r = ac.calculate();
        if(r==0){
            // A distance outside 300 to 2500 only shows a toast; the direction is still computed
            // and the method returns true.
            if(ac.distance<300||ac.distance>2500){
                MessageToast mt = new MessageToast(activityRef,(ViewGroup)findViewById(R.id.ImgToast), getResources().getString(R.string.AimingDistance)+" "+ ac.distance, 3);
                mt.show();
            }
            otnBduField.setText("");
            otnMduField.setText("");
            // fireOn is in whole units and is scaled by 100 to match ac.azimuth. For example,
            // "15" becomes 1500. onClick makes sure the ON field is not empty before the dialog
            // opens.
            int goniometer = computeAimingIndex(Integer.parseInt(fireOn) * 100, ac.azimuth, maxMil);
            if(goniometer>=0) {
                otnBduField.setText("" + goniometer / 100);
                otnMduField.setText(String.format("%02d", goniometer % 100));
                otnValue = goniometer;
                saveLastOtnPrefs();
            }
            else{
                new MessageToast(activityRef, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.AimingDistance), 3).show();
            }
        }
        else {
            String[] tab=getResources().getStringArray(R.array.FaultCod);
            // Error codes are 1-based indexes into FaultCod: code 1 shows the first entry. A code
            // above the array length shows nothing and reaches the final return true.
            if(ac.errorCode <=tab.length) {
                new MessageToast(Fireposition.this, (ViewGroup) findViewById(R.id.ImgToast), tab[ac.errorCode -1], 3).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the dialog coordinates and the current otnValue, each put followed by its own commit,
     * so the next loadFpSettings restores them.
     */
    private void saveLastOtnPrefs(){
        SharedPreferences ps=getSharedPreferences(getResources().getString(R.string.Pref_FileName),MODE_PRIVATE);
        SharedPreferences.Editor ed;
        if(ps==null) return;
        ed=ps.edit();
        ed.putString("LastOTN_X",lastOtnX).commit();
        ed.putString("LastOTN_Y",lastOtnY).commit();
        ed.putString("LastOTN_NZ",lastOtnNz).commit();
        ed.putInt("FP_OTN", otnValue).commit();
    }

    /**
     * Reads all focus points on a pool thread and sorts them by name with String.compareTo, which
     * is case sensitive, so "B" sorts before "a". onPostExecute then runs on the main thread and
     * swaps the result into focusPoints. Exceptions in either step are logged and otherwise
     * ignored, leaving the list as it was.
     */
    private class LoadFocusPointsTask extends AsyncTask<Void, Integer, Void> {
        List<FocusPoint> points;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                App_Application ap = (App_Application) activityRef.getApplication();
                points = App_Application.getDatabase().focusPointDao().getAll();
                // points is assigned before the sort, so if sorting throws, the list read from the
                // database is still shown as read.
                if (points != null && focusPoints!=null)
                    Collections.sort(points, new Comparator<FocusPoint>() {
                        @Override
                        public int compare(FocusPoint point1, FocusPoint point2) {
                            return point1.name.compareTo(point2.name);
                        }
                    });
            } catch (Exception e) {
                Log.e("M1", e.toString());
            }
            return null;
        }

        /**
         * A null result or a page that has not been built yet leaves the list unchanged.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (this.points != null && focusPoints!=null && focusAdapter!=null) {
                    // Clearing and refilling the same list keeps the object the adapter was given,
                    // so notifyDataSetChanged is enough to redraw it.
                    focusPoints.clear();
                    focusPoints.addAll(this.points);
                    focusAdapter.notifyDataSetChanged();
                    // The header count is refreshed 750 ms later on the main thread, after the
                    // list has been redrawn.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshFocusHeader();
                        }
                    }, 750);
                }
            } catch (Exception e) {
                Log.e("Err", e.toString());
            }

        }

    }
    /**
     * Writes the number of focus points into the header row, for example "  FocusPoints - 3" with
     * the localised label; the font asset is loaded again on every call.
     */
    private void refreshFocusHeader(){
        if(focusListView==null) return;
        // The cast holds because MakeContentFocusPoints adds the header before setAdapter;
        // getView(0) returns the header view itself, so changing its text changes the row shown.
        HeaderViewListAdapter adapter=(HeaderViewListAdapter)focusListView.getAdapter();
        TextView txt=(TextView)adapter.getView(0, null, null);
        txt.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-BoldItalic.ttf"));
        if(focusPoints!=null && !focusPoints.isEmpty())
            txt.setText(String.format("  %s - %d",  getResources().getString(R.string.FocusPoints), focusPoints.size()));
        else txt.setText(String.format("  %s - 0",  getResources().getString(R.string.FocusPoints)));
    }
    private void saveFocusPointForm(){
        // Checks run in a fixed order and only the first failing field is highlighted: name, NZ
        // above 60, X missing, Y missing, then both missing. X and Y must both be filled or the
        // save stops.
        if(focusNameField.getText().toString().trim().isEmpty()){
            FieldHighlighter.highlight(focusNameField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
        }
        else if(!focusNzField.getText().toString().isEmpty() && Integer.parseInt(focusNzField.getText().toString())>60){
            FieldHighlighter.highlight(focusNzField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
        }
        else if(focusXField.getText().toString().isEmpty() && !focusYField.getText().toString().isEmpty()){
            FieldHighlighter.highlight(focusXField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
        }
        else if(focusYField.getText().toString().isEmpty() && !focusXField.getText().toString().isEmpty()){
            FieldHighlighter.highlight(focusYField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
        }
        else if(focusYField.getText().toString().isEmpty() && focusXField.getText().toString().isEmpty()){
            FieldHighlighter.highlight(focusXField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            FieldHighlighter.highlight(focusYField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
        }
        else{
            // The name is trimmed, X and Y are parsed as integers, and nz is set only when its
            // field has text.
            final FocusPoint fp=new FocusPoint(focusNameField.getText().toString().trim());
            fp.x=Integer.parseInt(focusXField.getText().toString());
            fp.y=Integer.parseInt(focusYField.getText().toString());
            if(!focusNzField.getText().toString().isEmpty())
                fp.nz=Integer.parseInt(focusNzField.getText().toString());
            App_Application ap = (App_Application) activityRef.getApplicationContext();
            App_Application.getDatabase();
            // The insert runs on the database executor and the "Saved" toast below shows without
            // waiting for it.
            AppRoomDB.databaseWriteExecutor.execute(() -> insertFocusPointInDb(fp));
            MessageToast mt = new MessageToast(Fireposition.this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.Saved), 6);
            mt.show();
            View v = this.getCurrentFocus();
            if(v!=null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // Two reloads are started: one at once, which may run before the insert has finished,
            // and one after 750 ms.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadFocusPointsTask loadTask = new LoadFocusPointsTask();
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, 750);
            LoadFocusPointsTask loadTask = new LoadFocusPointsTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Looks for the form's trimmed name in fpNames, the last match winning, and removes that entry
     * if found. In every case it then clears the form, the coordinates and the fire target keys
     * and rewrites both the stored list and the form preferences.
     */
    private void removeFpByName(){
        int position=0;
        for(int i=0; i<fpNames.size(); i++) {
            if (fpNames.get(i).equals(fpNameField.getText().toString().trim())) {
                duplicateFound=true;
                position=i;
            }
        }
        // position stays 0 when nothing matches, but it is used only when a match set
        // duplicateFound.
        if(duplicateFound){
            removeFpAt(position);
        }
        lngValue=0;latValue=0;
        clearFpFields();
        resetFireTargetPrefs();
        persistFpList();
        saveFpPrefs();
    }
    /**
     * Removes index position from every parallel list and redraws the adapter; it does not
     * persist, so callers follow it with persistFpList.
     */
    private void removeFpAt(int position){
        // position is a primitive int, so on the Integer and Float lists remove(int) removes by
        // index rather than by value.
        fpNames.remove(position);
        xValues.remove(position);
        zValues.remove(position);
        yValues.remove(position);
        hemiValues.remove(position);
        hValues.remove(position);
        frontValues.remove(position);
        onValues.remove(position);
        gunValues.remove(position);
        tzValues.remove(position);
        dovValues.remove(position);
        latValues.remove(position);
        lngValues.remove(position);
        artValues.remove(position);
        otnValues.remove(position);
        xOtnValues.remove(position);
        zOtnValues.remove(position);
        yOtnValues.remove(position);
        sysValues.remove(position);
        fpAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the aiming state on the way out: updateOtnFromFields reads the current OTN fields into
     * otnValue before both values are written.
     */
    @Override
    protected void onDestroy() {
      super.onDestroy();
        persistOtnState();
    }
    /**
     * Reads the OTN fields, so the fire position page must have been built; the two keys are the
     * ones loadFpSettings reads back.
     */
    private void persistOtnState() {
        SharedPreferences ps = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (ps == null)
            return;
        updateOtnFromFields();
        SharedPreferences.Editor ed = ps.edit();
        ed.putInt("FP_OTN", otnValue).commit();
        ed.putInt("FP_Art", artMode).commit();
    }

    /**
     * Writes the whole list under indexed keys, each put followed by its own commit. "Keep_FP"
     * gets the full size while at most 40 entries are written, and the name key just past the end
     * is set to null, which SharedPreferences treats as removing it. Deleting from 5 to 4 entries
     * rewrites indexes 0 to 3 and drops FP_Name4; the other keys at index 4 stay but are not read,
     * since "Keep_FP" is 4.
     */
    void persistFpList() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("Keep_FP", fpNames.size()).commit();
        keepCount = fpNames.size();
        for (int i = 0; i < fpNames.size() && i < 40; i++) {
            editor.putString(String.format("FP_Name%d", i), fpNames.get(i));editor.commit();
            editor.putString(String.format("FP_X%d", i), xValues.get(i));editor.commit();
            editor.putString(String.format("FP_Z%d", i), zValues.get(i));editor.commit();
            editor.putString(String.format("FP_Y%d", i), yValues.get(i));editor.commit();
            editor.putString(String.format("FP_H%d", i), hValues.get(i));editor.commit();
            editor.putString(String.format("FP_F%d", i), frontValues.get(i));editor.commit();
            editor.putString(String.format("FP_ON%d", i), onValues.get(i));editor.commit();
            editor.putString(String.format("FP_Guns%d", i), gunValues.get(i));editor.commit();
            editor.putString(String.format("FP_TZ%d", i), tzValues.get(i));editor.commit();
            editor.putString(String.format("FP_dV%d", i), dovValues.get(i));editor.commit();
            editor.putInt(String.format("FP_Hemi%d", i), hemiValues.get(i));editor.commit();
            editor.putFloat(String.format("FP_Lat%d", i), latValues.get(i));editor.commit();
            editor.putFloat(String.format("FP_Lng%d", i), lngValues.get(i));editor.commit();
            editor.putInt(String.format("FP_Art%d", i), artValues.get(i));editor.commit();
            editor.putInt(String.format("FP_OTN%d", i), otnValues.get(i));editor.commit();
            editor.putString(String.format("FP_X_OTN%d", i), xOtnValues.get(i));editor.commit();
            editor.putString(String.format("FP_Z_OTN%d", i), zOtnValues.get(i));editor.commit();
            editor.putString(String.format("FP_Y_OTN%d", i), yOtnValues.get(i));editor.commit();
            editor.putInt(String.format("FP_Sys%d", i), sysValues.get(i)).commit();
            editor.putString(String.format("FP_Dov%d", i), sysValues.get(i)==0?"4":"60").commit(); // same rule as FP_DOV in saveFpPrefs
        }
        // Marks the end of the stored list
        editor.putString(String.format("FP_Name%d", keepCount), null).commit();
    }

    /**
     * Returns true without inflating anything, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Builds the aiming dialog in code: an optional spinner of focus point names with a prompt row
     * at position 0, X, Y and NZ fields limited to 8, 6 and 2 characters, and a label for the
     * distance. Fields are prefilled from the last typed coordinates. The positive button is
     * replaced after show so that a failed calculation keeps the dialog open.
     */
    void showOtnDialog(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.KrdOfFocusPoint));
        LinearLayout ll=new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        Point size=new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int widthScreen=size.x;

        Spinner focusSpinner=new Spinner(this);
        // The spinner is added, and given otnSpinnerId, only when there is at least one focus
        // point; position 0 holds the prompt, so names start at 1.
        if(focusPoints!=null && focusPoints.size()>0){
            ArrayList<String> list = new ArrayList<>();
            list.add(activityRef.getResources().getString(R.string.FocusPoints));
            for(int i=0; i<this.focusPoints.size(); i++){
                list.add(this.focusPoints.get(i).name);
            }
            focusSpinner.setId(otnSpinnerId);
            focusSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list));
            focusSpinner.setSelection(0);
            ll.addView(focusSpinner);
            focusSpinner.setOnItemSelectedListener(activityRef);
        }
        LinearLayout xRow=new LinearLayout(this);
        xRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView xTV=new TextView(this);xTV.setText(getResources().getString(R.string.lab_X));
        xTV.setWidth((int)(widthScreen*0.15));xTV.setGravity(Gravity.CENTER);
        otnXField=new EditText(this);
        otnXField.setInputType(InputType.TYPE_CLASS_NUMBER);
        otnXField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
        otnXField.setBackgroundColor(0xFFF5FFFF);
        otnXField.setWidth((int)(widthScreen*0.6));
        otnXField.setGravity(Gravity.CENTER);
        xRow.addView(xTV);
        xRow.addView(otnXField);

        LinearLayout yRow=new LinearLayout(this);
        yRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView yTV=new TextView(this);yTV.setText(getResources().getString(R.string.lab_Y));
        yTV.setWidth((int)(widthScreen*0.15));yTV.setGravity(Gravity.CENTER);
        otnYField=new EditText(this);
        otnYField.setInputType(InputType.TYPE_CLASS_NUMBER);
        otnYField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        otnYField.setBackgroundColor(0xFFF5FFFF);
        otnYField.setWidth((int)(widthScreen*0.6));
        otnYField.setGravity(Gravity.CENTER);
        yRow.addView(yTV);
        yRow.addView(otnYField);

        LinearLayout nzRow=new LinearLayout(this);
        nzRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView zTV=new TextView(this);zTV.setText(getResources().getString(R.string.lab_NZ));
        zTV.setWidth((int)(widthScreen*0.15));zTV.setGravity(Gravity.CENTER);
        otnNzField=new EditText(this);
        otnNzField.setInputType(InputType.TYPE_CLASS_NUMBER);
        otnNzField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        otnNzField.setBackgroundColor(0xFFF5FFFF);
        otnNzField.setWidth((int)(widthScreen*0.15));
        otnNzField.setGravity(Gravity.CENTER);
        nzRow.addView(zTV);
        nzRow.addView(otnNzField);

        // X advances to Y and Y to NZ with the same counts as their length filters, 8 and 6.
        otnXField.addTextChangedListener(new FieldAutoAdvance(otnXField, otnYField, 8));
        otnYField.addTextChangedListener(new FieldAutoAdvance(otnYField, otnNzField, 6));

        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,4,0,4);
        ll.addView(xRow);
        ll.addView(yRow, layoutParams);
        ll.addView(nzRow);
        aimingLabel=new TextView(this);
        ll.addView(aimingLabel, layoutParams);
        aimingLabel.setText("");
        aimingLabel.setTextColor(Color.DKGRAY);
        aimingLabel.setGravity(Gravity.CENTER);
        adb.setView(ll);
        // Empty stored values are skipped, so the fields stay blank rather than showing an empty
        // string.
        if(lastOtnX!=null &&!lastOtnX.isEmpty()) otnXField.setText(lastOtnX);
        if(lastOtnY!=null &&!lastOtnY.isEmpty()) otnYField.setText(lastOtnY);
        if(lastOtnNz!=null &&!lastOtnNz.isEmpty()) otnNzField.setText(lastOtnNz);

        adb.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i){
                dialog.cancel();
            }
        });
        adb.setPositiveButton(getResources().getString(R.string.Calculate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }
        });
        // The dialog has to be created and shown before getButton returns the positive button, so
        // the listener is attached afterwards.
        final AlertDialog dialog=adb.create();
        dialog.show();
        // Overridden so that the dialog stays open when the calculation fails
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed coordinates are kept even when the calculation fails, so reopening the
                // dialog shows them again.
                lastOtnX=otnXField.getText().toString().trim();
                lastOtnY=otnYField.getText().toString().trim();
                lastOtnNz=otnNzField.getText().toString().trim();
                // The form's ON value goes in as a whole number; onClick checked that it is not
                // empty before opening the dialog.
                if(calculateOtn(otnXField.getText().toString().trim(),otnYField.getText().toString().trim(),otnNzField.getText().toString().trim(), fpXField.getText().toString().trim(), fpYField.getText().toString().trim(), fpNzField.getText().toString().trim(), fpOnField.getText().toString().trim())){
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Handles both spinners: an ArtSys change saves the form at once, and a focus point chosen in
     * the aiming dialog fills its coordinate fields and shows the distance to it. Position 0 of
     * the dialog spinner is the prompt and is ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (parent.getId() == R.id.ArtSys) {
            saveFpPrefs();
            return;
        }
        // pos 3 means focusPoints index 2; the bound check keeps pos - 1 inside the list.
        if (parent.getId() == otnSpinnerId && pos > 0) {
            if (focusPoints != null && pos <= focusPoints.size()) {
                if(otnXField!=null) otnXField.setText(""+focusPoints.get(pos-1).x);
                if(otnYField!=null) otnYField.setText(""+focusPoints.get(pos-1).y);
                // An nz of 0 is written as "0" here, unlike fillFocusForm, which leaves it empty.
                if(otnNzField!=null) otnNzField.setText(""+focusPoints.get(pos-1).nz);
                AimingCalculator ac = new AimingCalculator();
                ac.circleDivs=maxMil;
                ac.fpX=fpXField.getText().toString().trim();
                ac.fpY=fpYField.getText().toString().trim();
                ac.fpZone=fpNzField.getText().toString().trim();
                ac.fpHeight="0";
                ac.targetX=otnXField.getText().toString();
                ac.targetZone=otnNzField.getText().toString();
                ac.targetY=otnYField.getText().toString();
                ac.targetHeight="0";
                ac.fireMode=sysKrd;
                int r=ac.calculate();
                // Only the distance is shown here, in metres; red marks a distance above 2000. The
                // direction is computed when the dialog's Calculate button is pressed.
                if(r==0){
                    aimingLabel.setText(activityRef.getResources().getString(R.string.AimingDistance)+" "+ ac.distance+" m");
                    aimingLabel.setTextColor(ac.distance<=2000?Color.DKGRAY:Color.RED);
                }
                else aimingLabel.setText("");
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Validates the fire position form, then adds it to the saved list or updates the entry with
     * the same name, and persists the list. Checks run in a fixed order and only the first failure
     * is reported, with status text, a highlighted field and a toast: X missing or "-", Y missing,
     * NZ above 60, ON above maxMil, zero guns, name missing.
     */
    public void saveFpEntry() {
        stateLabel.setText("");
        MessageToast mt;
        // ON is in whole units, so with maxMil 60 the value 60 passes and 61 is rejected.
        if (fpXField.getText().toString().trim().length() < 1) {
            stateLabel.setText(getResources().getString(R.string.SelectX));
            FieldHighlighter.highlight(fpXField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.SelectX), 3);
        } else if (fpXField.getText().toString().equals("-")) {
            stateLabel.setText(getResources().getString(R.string.SelectX));
            FieldHighlighter.highlight(fpXField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.SelectX), 3);
        } else if (fpYField.getText().toString().trim().length() < 1) {
            stateLabel.setText(getResources().getString(R.string.SelectY));
            FieldHighlighter.highlight(fpYField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.SelectY), 3);
        } else if (fpNzField.getText().toString().trim().length() > 0 && Integer.parseInt(fpNzField.getText().toString().trim()) > 60) {
            stateLabel.setText(getResources().getString(R.string.SelectNZ));
            FieldHighlighter.highlight(fpNzField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.SelectNZ), 3);
        } else if (fpOnField.getText().toString().trim().length() > 0 && Integer.parseInt(fpOnField.getText().toString().trim()) > maxMil) {
            stateLabel.setText(getResources().getString(R.string.SelectON));
            FieldHighlighter.highlight(fpOnField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.SelectON), 3);
        } else if (canonesField.getText().toString().trim().length() > 0 && Integer.parseInt(canonesField.getText().toString().trim()) == 0) {
            stateLabel.setText(getResources().getString(R.string.SelectPositivNum));
            FieldHighlighter.highlight(canonesField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.SelectPositivNum), 3);
        } else if (fpNameField.getText().toString().trim().length() < 1) {
            stateLabel.setText(getResources().getString(R.string.SelectName));
            FieldHighlighter.highlight(fpNameField, colorMode==0?Color.argb(120, 230, 230, 230):Color.TRANSPARENT);
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.SelectName), 3);
        } else {
            // Spaces in the name become underscores, so "Fire pos 1" is saved as "Fire_pos_1"; the
            // form shows the changed name too.
            String name = fpNameField.getText().toString().trim().replace(" ", "_");
            fpNameField.setText(name);
            saveFpPrefs();
            // At 40 entries the method returns without a toast, and even an existing name is not
            // updated, though saveFpPrefs above has already stored the form.
            if (fpListView.getCount() >= 40) {
                return;
            }
            duplicateFound = false;
            int position = 0;
            // The last entry with a matching name is the one updated; names are compared after
            // trimming and underscore replacement.
            for (int i = 0; i < fpNames.size(); i++) {
                if (fpNames.get(i).equals(fpNameField.getText().toString().trim())) {
                    duplicateFound = true;
                    position = i;
                }
            }
            // The entry keeps its place in the list; only its values are replaced, and the switch
            // state and ArtSys selection are stored as they are now.
            if (duplicateFound) {
                fpNames.set(position, fpNameField.getText().toString().trim());
                xValues.set(position, fpXField.getText().toString().trim());
                zValues.set(position, fpNzField.getText().toString().trim());
                yValues.set(position, fpYField.getText().toString().trim());
                hemiValues.set(position, hemiSpinner.getSelectedItemPosition());
                hValues.set(position, fpHField.getText().toString().trim());
                frontValues.set(position, frontField.getText().toString().trim());
                onValues.set(position, fpOnField.getText().toString().trim());
                gunValues.set(position, canonesField.getText().toString().trim());
                tzValues.set(position, tzField.getText().toString().trim());
                dovValues.set(position, otklvField.getText().toString().trim());
                latValues.set(position, latValue);
                lngValues.set(position, lngValue);
                xOtnValues.set(position, lastOtnX);
                yOtnValues.set(position, lastOtnY);
                zOtnValues.set(position, lastOtnNz);
                artValues.set(position, gunSwitch.isChecked() ? 1 : 0);
                sysValues.set(position, artSysSpinner.getSelectedItemPosition());
                // updateOtnFromFields runs just before otnValue is stored, so the entry gets what
                // the OTN fields show, or -1 when both are empty.
                updateOtnFromFields();
                otnValues.set(position, otnValue);
            }
            if (!duplicateFound) {
                fpNames.add(fpNameField.getText().toString().trim());
                xValues.add(fpXField.getText().toString().trim());
                zValues.add(fpNzField.getText().toString().trim());
                yValues.add(fpYField.getText().toString().trim());
                hemiValues.add(hemiSpinner.getSelectedItemPosition());
                hValues.add(fpHField.getText().toString().trim());
                frontValues.add(frontField.getText().toString().trim());
                onValues.add(fpOnField.getText().toString().trim());
                gunValues.add(canonesField.getText().toString().trim());
                tzValues.add(tzField.getText().toString().trim());
                dovValues.add(otklvField.getText().toString().trim());
                latValues.add(latValue);
                lngValues.add(lngValue);
                xOtnValues.add(lastOtnX);
                yOtnValues.add(lastOtnY);
                zOtnValues.add(lastOtnNz);
                artValues.add(gunSwitch.isChecked() ? 1 : 0);
                sysValues.add(artSysSpinner.getSelectedItemPosition());
                updateOtnFromFields();
                otnValues.add(otnValue);
            }
            // The list is persisted after the lists change and before the adapter is told to
            // redraw.
            persistFpList();
            fpAdapter.resetChecks();
            fpAdapter.notifyDataSetChanged();
            // getChildAt reaches only the rows currently on screen, so only the visible check
            // boxes are cleared here; resetChecks covers the adapter's own state.
            for (int i = 0; i < fpListView.getChildCount(); i++) {
                CheckBox checkBox = fpListView.getChildAt(i).findViewById(R.id.fp_chBox);
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                }
            }
            stateLabel.setText("");
            resetFireTargetPrefs();
            mt = new MessageToast(this, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.Saved), 6);
        }
        mt.show();
    }

    /**
     * Opens the WGS panel with the form's coordinate fields and hemisphere spinner; it is built as
     * portrait when width is less than height, so a square screen counts as landscape here.
     */
    void showWgsDialog(){
        if (screenWidth<screenHeight){
            new WgsPanel(activityRef,true, screenWidth)
                    .setFields(fpXField,fpNzField ,fpYField , hemiSpinner).show();
        }else {
            new WgsPanel(activityRef, false, screenWidth)
            .setFields(fpXField,fpNzField ,fpYField , hemiSpinner).show();
        }
    }

    /**
     * Reads the stored settings and form values into the fire position page: coordinate system,
     * offsets, circle size, colour mode, field texts, hemisphere, ArtSys, switch mode and aiming
     * values. It also sets prefs, which loadFpList needs. It writes into ringLabel, the form
     * fields and both spinners, so it must run after MakeContentFPs has found them.
     */
    void loadFpSettings(){
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        sysKrd = prefs.getInt("SysKrd", 0);
        offsetX = prefs.getInt("dX",0);
        offsetY = prefs.getInt("dY",0);

        String sysKrdString =getResources().getString(R.string.SK42);
        if(sysKrd==2) sysKrdString =getResources().getString(R.string.UTM);
        // A PrefBDU of 1, also the default when unset, gives a 60 unit circle; any other value
        // gives 64, and the ring label shows the matching circle name.
        if (prefs.getInt(getResources().getString(R.string.PrefBDU), 1)==1) {
            maxMil=60;
            ringLabel.setText(sysKrdString+"  "+getResources().getString(R.string.Mil6000));
        } else {
            maxMil=64;
            ringLabel.setText(sysKrdString+"  "+getResources().getString(R.string.Mil6400));
        }
        colorMode=prefs.getInt(getResources().getString(R.string.PrefColor), 0);
        // Stored form texts default to empty strings, so a first run leaves every field blank.
        fpNameField.setText(prefs.getString("FP_NAME", ""));
        fpXField.setText(prefs.getString("FP_X", ""));
        fpNzField.setText(prefs.getString("FP_NZ", ""));
        fpYField.setText(prefs.getString("FP_Y", ""));
        fpHField.setText(prefs.getString("FP_H", ""));
        fpOnField.setText(prefs.getString("FP_ON", ""));
        canonesField.setText(prefs.getString("FP_CANONES", ""));
        frontField.setText(prefs.getString("FP_F", ""));
        tzField.setText(prefs.getString("FP_TZ", ""));
        otklvField.setText(prefs.getString("FP_OTKLV", ""));

        // Stored hemisphere indexes above 1 are ignored and the spinner keeps its first entry.
        if (prefs.getInt("FP_Hemi", 0)<=1) hemiSpinner.setSelection(prefs.getInt("FP_Hemi", 0));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ArtSys, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        artSysSpinner.setAdapter(adapter);
        artSysSpinner.setOnItemSelectedListener(this);

        // artSysIndex is read only here; saveFpPrefs compares later selections against it to
        // decide whether the ArtSys choice changed.
        artSysIndex = prefs.getInt("ArtSys", 0);
        artMode= prefs.getInt("FP_Art", 0);
        otnValue= prefs.getInt("FP_OTN", -1);

        lastOtnX=prefs.getString("LastOTN_X", "");
        lastOtnY =prefs.getString("LastOTN_Y", "");
        lastOtnNz =prefs.getString("LastOTN_NZ", "");
        // Posted to run after the current main-thread work, which is after MakeContentFPs has
        // found the OTN fields; the switch change also triggers onCheckedChanged, which shows the
        // matching row.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run(){
                // The stored index is applied only if the ArtSys array still has that many
                // entries.
                if (artSysIndex < getResources().getStringArray(R.array.ArtSys).length)
                    artSysSpinner.setSelection(artSysIndex);

                if (artMode==0)gunSwitch.setChecked(false);
                else {
                    gunSwitch.setChecked(true);
                    // Stored directions outside [0, maxMil*100), including -1, leave the OTN
                    // fields unchanged.
                    if(otnValue>=0 && otnValue < (maxMil * 100)) {
                        if(otnBduField!=null&& otnMduField!=null) {
                            otnBduField.setText("" + otnValue / 100);
                            otnMduField.setText(String.format("%02d", otnValue % 100));
                        }
                    }
                }

            }
        });
    }

    /**
     * Writes the form to preferences, each put followed by its own commit, then recomputes
     * latValue and lngValue from the typed coordinates and stores them with the aiming values.
     * When the ArtSys selection differs from the one loaded at startup, the fire target and
     * selection keys are reset as well.
     */
    void saveFpPrefs(){
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs==null) return;
        SharedPreferences.Editor editor=prefs.edit();
        if(editor!=null) {
            editor.putString("FP_X", fpXField.getText().toString().trim());editor.commit();
            editor.putString("FP_NZ", fpNzField.getText().toString().trim());editor.commit();
            editor.putString("FP_Y", fpYField.getText().toString().trim());editor.commit();
            editor.putString("FP_H", fpHField.getText().toString().trim());editor.commit();
            editor.putString("FP_ON", fpOnField.getText().toString().trim());editor.commit();
            editor.putString("FP_CANONES", canonesField.getText().toString().trim());editor.commit();
            editor.putString("FP_F", frontField.getText().toString().trim());editor.commit();
            editor.putString("FP_TZ", tzField.getText().toString().trim());editor.commit();
            editor.putString("FP_OTKLV", otklvField.getText().toString().trim());editor.commit();
            editor.putInt("FP_Hemi", hemiSpinner.getSelectedItemPosition());editor.commit();
            editor.putString("FP_NAME", fpNameField.getText().toString());editor.commit();
            // artSysChanged is only ever set here, never cleared, so after one change every later
            // save also resets the fire target keys.
            if (artSysIndex!= artSysSpinner.getSelectedItemPosition()) { artSysChanged=true;}
            editor.putInt("ArtSys", artSysSpinner.getSelectedItemPosition());editor.commit();
            // FP_DOV is "4" for ArtSys index 0 and "60" for any other index.
            editor.putString("FP_DOV", artSysSpinner.getSelectedItemPosition()==0?"4":"60").commit();
        }
        // Both values start at 0 and stay there when X is empty, the parse fails, the zone is not
        // above 0 or the UTM conversion fails.
        latValue=0;  lngValue =0;
        if (fpXField.getText().toString().length()>0) {
            CoordinateParser cp = new CoordinateParser(this,fpXField.getText().toString().trim(), fpNzField.getText().toString().trim(), fpYField.getText().toString().trim(), "");
            if (cp.parse()) {
                // sysKrd 0 uses the KrdCalculator result directly, 1 passes it through
                // GeoConverter; the boolean argument is true only for 1.
                if (cp.zone > 0 && sysKrd < 2) {
                    KrdCalculator krd = new KrdCalculator(cp.x, cp.zone, cp.y, sysKrd == 1, offsetX, offsetY);
                    krd.calculate();
                    if (sysKrd == 0) {
                        latValue = (float) krd.lat;
                        lngValue = (float) krd.lng;
                    } else {
                        GeoConverter geo = new GeoConverter(krd.lat, krd.lng);
                        geo.convert();
                        latValue = (float)geo.lat;
                        lngValue = (float)geo.lng;
                    }
                }
                // For sysKrd 2 the hemisphere index from the spinner is passed to the conversion,
                // and the result is used only if toGeo returns true.
                if (cp.zone > 0 && sysKrd==2) {
                    UtmConverter utm = new UtmConverter(cp.x, cp.y, cp.zone, hemiSpinner.getSelectedItemPosition());
                    if (utm.toGeo()) {
                        latValue = (float)utm.lat;
                        lngValue = (float)utm.lng;
                    }
                }
            }
        }
        // editor is used here outside the null check above, and the values written are those just
        // computed.
        editor.putFloat("Lat_FP", latValue); editor.commit();
        editor.putFloat("Lng_FP", lngValue); editor.commit();
        // These keys are cleared together with CorrNum and FireTrgText, the same as in
        // resetFireTargetPrefs, plus the three selection keys.
        if (artSysChanged) {
            editor.putString("FireTrgText","");editor.commit();
            editor.putInt("CorrNum", 0);editor.commit();
            editor.putInt("Sel_Snar", 0);editor.commit();
            editor.putInt("Sel_Vzr", 0);editor.commit();
            editor.putInt("Sel_Zar", 0);editor.commit();
        }
            // These writes run on every save, so the stored aiming values always follow the
            // current fields, including -1 for no direction.
            editor.putInt("FP_OTN", otnValue).commit();
            editor.putInt("FP_Art", artMode).commit();
            editor.putString("LastOTN_X",lastOtnX).commit();
            editor.putString("LastOTN_Y",lastOtnY).commit();
            editor.putString("LastOTN_NZ",lastOtnNz).commit();

    }

    /**
     * Creates a new empty list for every field of a saved entry; the clear calls that follow act
     * on the lists just created.
     */
    void initFpLists(){
        fpNames = new ArrayList<>();
        xValues = new ArrayList<>();
        zValues = new ArrayList<>();
        yValues = new ArrayList<>();
        hValues = new ArrayList<>();
        frontValues = new ArrayList<>();
        onValues = new ArrayList<>();
        tzValues = new ArrayList<>();
        dovValues = new ArrayList<>();
        gunValues = new ArrayList<>();
        hemiValues = new ArrayList<>();
        latValues = new ArrayList<>();
        lngValues = new ArrayList<>();
        xOtnValues = new ArrayList<>();
        zOtnValues = new ArrayList<>();
        yOtnValues = new ArrayList<>();
        artValues=new ArrayList<>();
        otnValues=new ArrayList<>();
        sysValues=new ArrayList<>();
        fpNames.clear();
        xValues.clear();
        zValues.clear();
        yValues.clear();
        hValues.clear();
        frontValues.clear();
        onValues.clear();
        tzValues.clear();
        dovValues.clear();
        gunValues.clear();
        hemiValues.clear();
        latValues.clear();
        lngValues.clear();

    }
    /**
     * Appends the stored entries to the lists, so it expects them to be empty, as initFpLists
     * leaves them. It returns at once when prefs is null, so loadFpSettings must run first.
     */
    void loadFpList(){
        if (prefs==null) return;
        String name;
        keepCount = prefs.getInt("Keep_FP", 0);
        // At most 40 entries are read even if "Keep_FP" is larger, matching the limit in
        // persistFpList.
        for(int i=0; i<keepCount && i<40; i++) {

            name = prefs.getString(String.format("FP_Name%d", i), "");

            // Entries with a missing or empty name are skipped, so later entries move down one
            // index in the lists; the next persistFpList writes them back without the gap. Missing
            // OTN, Art and Sys values default to -1, 0 and 0.
            if (!name.isEmpty()){
                fpNames.add(prefs.getString(String.format("FP_Name%d", i), ""));
                xValues.add(prefs.getString(String.format("FP_X%d", i), ""));
                zValues.add(prefs.getString(String.format("FP_Z%d", i), ""));
                yValues.add(prefs.getString(String.format("FP_Y%d", i), ""));
                hemiValues.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
                hValues.add(prefs.getString(String.format("FP_H%d", i), ""));
                frontValues.add(prefs.getString(String.format("FP_F%d", i), ""));
                onValues.add(prefs.getString(String.format("FP_ON%d", i), ""));
                gunValues.add(prefs.getString(String.format("FP_Guns%d", i), ""));
                tzValues.add(prefs.getString(String.format("FP_TZ%d", i), ""));
                dovValues.add(prefs.getString(String.format("FP_dV%d", i), ""));
                latValues.add(prefs.getFloat(String.format("FP_Lat%d", i), 0));
                lngValues.add(prefs.getFloat(String.format("FP_Lng%d", i), 0));
                xOtnValues.add(prefs.getString(String.format("FP_X_OTN%d", i), ""));
                zOtnValues.add(prefs.getString(String.format("FP_Z_OTN%d", i), ""));
                yOtnValues.add(prefs.getString(String.format("FP_Y_OTN%d", i), ""));
                artValues.add(prefs.getInt(String.format("FP_Art%d", i), 0));
                otnValues.add(prefs.getInt(String.format("FP_OTN%d", i), -1));
                sysValues.add(prefs.getInt(String.format("FP_Sys%d", i), 0));
            }
        }
    }

}
