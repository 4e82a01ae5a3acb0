package caltaro.anote;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import atlas.OfflineAtlas;
import proxy.mapbox.ProxyMapBox;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.FieldHighlighter;
import trbw.common.ResultListAdapter;
import trbw.note_2b14.R;

/**
 * Screen for one fire task. Its pages are views in a ViewFlipper, in the order they are added in
 * onCreate: plan 0, form 1, map 2 and the last page 3. Spinners, tabs, clicks, touches and the
 * switch all report back to this activity.
 */
public class MainTrgFire extends FragmentActivity implements
        View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        ActionBar.TabListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    public int currentIndex;
    public int circleDivs;
    public int gridSize;
    public EditText extraInput;
    public CheckBox distCheckBox;
    public String emptyText = "";
    public int firePointOn;
    public TextView labelView;
    public String categoryName;
    public String fpCode4;
    public String batteryNo;
    public String fpCode2;
    public String fireName;
    public int fireCode;
    public String fireKind;
    public ArrayList<Integer> firePointSys;
    public int fireMode;
    public float centerLat;
    public float centerLng;
    public int screenWidth, screenHeight;
    EditXY baseXInput;
    EditText coordEdit;
    EditXY baseYInput;
    EditText heightInput;
    EditText editF, editH;
    EditText commentInput;
    ArrayList<Integer> azimuthList;
    ArrayList<Integer> cRefList;
    int fireIndex;
    int deltaKnp;
    int displayMode;
    int mode;
    int artSys;
    int cRef = -1;
    int pageNumber;
    int defaultSize = 25;
    boolean busy;
    boolean isReady;
    boolean ready;
    boolean adjustFlag;
    long lastUpdateTime;
    String codeM;
    String codeN;
    String fireTitle = "";
    String[] artilleryNames;
    Button calculateButton;
    TextView hintView;
    Spinner fromSpinner;
    Button helpButton;
    Spinner secondSpinner;
    ImageButton deleteButton;
    LinearLayout contentLayout;
    ScrollView scrollView;
    EditText editNote1, editNote2;
    ImageView distanceIcon;
    DrawPlacePoints pointsView; //для отображения схемы выбранного ВП
    Switch prepSwitch;
    ViewFlipper flipper;
    Spinner fpSpinner;
    LayoutInflater inflater;
    ActionBar actionBar;
    TextView resultText;
    TextView dataText;
    TextView headerView;
    LinearLayout extraPanel;
    Spinner pointSpinner;
    Spinner typeSpinner;
    LinearLayout buttonLayout;
    ImageView arrowImage;
    float scaleFactor;
    TextView dal1View, dalMinView, d2View;
    ImageView compassImage;
    ResultListAdapter adapter = null;
    Spinner correctionView;
    Context appContext;
    SharedPreferences preferences = null;
    ArrayList<String> entryTitles = null;
    ArrayList<String> pointNames = null;
    ArrayList<String> entryDates = null;
    ArrayList<String> coordList = null;
    ArrayList<String> azNames = null;
    ArrayList<String> altNames = null;
    ArrayList<String> dataNames = null;
    ArrayList<String> altitudeNames = null;
    ArrayList<Float> pointParams = null;
    ArrayList<Integer> entryFlags = null;
    ArrayList<Integer> pointTypes = null;
    ArrayList<String> pointNotes = null;
    ArrayList<String> pointLabels = null;
    ArrayList<String> aimLabels = null;
    ArrayList<String> aimNames = null;
    ArrayList<String> aimX = null;
    ArrayList<String> aimZ = null;
    ArrayList<String> sendOptions = new ArrayList<>();
    ArrayList<String> firePointLabels;
    ArrayList<String> firePointOns;
    ArrayList<String> dates;
    ArrayList<String> categories;
    ArrayList<String> descriptions;
    ArrayList<Integer> codeValues2;
    ArrayList<String> bearingNames;
    ArrayList<String> firePointGuns;
    ArrayList<String> classes;
    ArrayList<String> altIds;
    ArrayList<String> altNames2;
    ArrayList<Float> distances;
    ArrayList<Float> angles;
    ProxyMapBox mapFragment = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, after the superclass call. Field values are still held here, so
        // the state written is the last one the user saw.
        saveState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_trg_fire);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle(getString(R.string.lab_trg5));
        this.artilleryNames = getResources().getStringArray(R.array.ArtSys);
        appContext = this;
        lastUpdateTime = System.currentTimeMillis();
        readScreenSize();
        // A missing extra gives -1 and 0 gives no suffix. Only a positive number is shown as "(n)"
        // in the title.
        int t = getIntent().getIntExtra("AddedFire", -1);
        if (t > 0) this.fireTitle = String.format("%d", t);
        else this.fireTitle = "";
        if (!this.fireTitle.isEmpty()) {
            setTitle(getString(R.string.lab_trg5) + " (" + fireTitle + ")");
        }

        fireKind = "";  // Характеристика Типа орудия обрабатываемой строки
        categoryName = "";
        fpCode4 = "";
        batteryNo = "";
        fpCode2 = "";
        fireName = "";

        // busy must stay true through onCreate. Adding the first tab below selects it at once, and
        // with busy false that callback would open the clear dialog instead of showing a page.
        busy = true;
        isReady = true;
        ready = false;
        deltaKnp = -1;

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The preference is stored as a string. 4 selects the offline atlas, 3 selects MapBox and
        // any other number selects Google maps. A non-numeric value throws NumberFormatException.
        int m0 = Integer.parseInt(sharedPref.getString(
                "MapsService", "0"));
        displayMode = m0;
        // Every page is added to the flipper before its views are looked up. findViewById on the
        // activity only finds views already attached to the content view.
        flipper = (ViewFlipper) findViewById(R.id.trg_fire_flipper);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view1 = inflater.inflate(R.layout.trg_fire_plan, null);
        flipper.addView(view1);

        View view2 = inflater.inflate(R.layout.trg_fire, null);
        flipper.addView(view2);

        switch (m0) {
            case 4:   // Off line Atlas
                // The base path is set before the atlas layout is inflated and added.
                OfflineAtlas.getInstance().setBasePath(new File(MainActivity.storagePath + "/OffLineMaps"));
                View viewOfflineMap1 = inflater.inflate(R.layout.content_offline_atlas, null);
                flipper.addView(viewOfflineMap1);
                dal1View = (TextView) findViewById(R.id.OffAtlas_Dal1);
                dalMinView = (TextView) findViewById(R.id.OffAtlas_DalMin);
                d2View = (TextView) findViewById(R.id.OffAtlas_D2);
                labelView = (TextView) findViewById(R.id.OffAtlas_lab);
                // distCheckBox, deleteButton and distanceIcon are assigned only in this branch and
                // stay null under the other map services. labelView is also null under Google
                // maps.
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

                View viewOfflineMap3 = inflater.inflate(R.layout.content_mapbox_2, null);
                flipper.addView(viewOfflineMap3);
                labelView = (TextView) findViewById(R.id.mapMB2_lab);
                hintView = (TextView) findViewById(R.id.mapMB2_lab);
                dal1View = (TextView) findViewById(R.id.mapMB2_Dal1);
                dalMinView = (TextView) findViewById(R.id.mapMB2_DalMin);
                d2View = (TextView) findViewById(R.id.mapMB2_D2);
                mapFragment = new ProxyMapBox();
                // Because of addToBackStack, the first Back press pops this map fragment rather
                // than leaving the activity.
                getSupportFragmentManager().beginTransaction().add(R.id.fr_MapBox2, mapFragment).addToBackStack(null).commit();
                break;
            default:  // Google maps
                View view3 = inflater.inflate(R.layout.g_map_main, null);
                flipper.addView(view3);
                hintView = (TextView) findViewById(R.id.map_lab);
                dal1View = (TextView) findViewById(R.id.map_Dal1);
                d2View = (TextView) findViewById(R.id.map_D2);
                dalMinView = (TextView) findViewById(R.id.map_DalMin);
                break;
        }

        View view0 = inflater.inflate(R.layout.pristrelka_dlnmr, null);
        flipper.addView(view0);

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
                updatePageTitle();
            }
        });

        ImageView imgToLeft0 = (ImageView) findViewById(R.id.trg_fireimageImgToLeft);
        imgToLeft0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(appContext, R.anim.go_prev_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(appContext, R.anim.go_prev_out));
                flipper.showPrevious();
                updatePageTitle();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.fire_trg_sw);

        baseXInput = (EditXY) findViewById(R.id.fire_trg_X);
        coordEdit = (EditText) findViewById(R.id.fire_trg_NZ);
        baseYInput = (EditXY) findViewById(R.id.fire_trg_Y);
        heightInput = (EditText) findViewById(R.id.fire_trg_H);

        editF = (EditText) findViewById(R.id.fire_trg_N);

        commentInput = (EditText) findViewById(R.id.fire_trg_F);


        editH = (EditText) findViewById(R.id.fire_trg_G);

        helpButton = (Button) findViewById(R.id.fire_trg_pgz);

        // Focus chain is X, coordEdit, Y, height. Moving a field means changing both the field
        // before it and its own target.
        baseXInput.setNextField(7, coordEdit);
        coordEdit.addTextChangedListener(new FieldHighlighter.FieldChainWatcher(coordEdit, baseYInput, 2));
        baseYInput.setNextField(6, heightInput);

        calculateButton = (Button) findViewById(R.id.fire_trg_BtCalculate);

        initPointLists();
        initAimLists();
        bindSpinners();

        pointSpinner = findViewById(R.id.fire_trg_Selectpoint);
        fromSpinner = findViewById(R.id.fire_trg_SelectKNP);
        fpSpinner = findViewById(R.id.fire_fp);
        // appContext is this activity, so the cast always succeeds.
        fpSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) appContext);


        loadSavedData(pointSpinner, fromSpinner);

        // Two controls share each row after 18 px are reserved for margins. For example, on a 1080
        // px wide screen each gets (1080 - 18) / 2 = 531 px. readScreenSize must have run first.
        pointSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        helpButton.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        fpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        fromSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;

        hintView.setText(getResources().getString(R.string.scheme));
        pointsView = (DrawPlacePoints) findViewById(R.id.fire_trg_img);

        dataText.setText("");

        fireIndex = 0;
        actionBar = getActionBar();
        // Tabs still deliver onTabSelected while the bar is hidden, and their position is passed
        // to showPage as the page index.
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

        // aimLabels, aimNames, aimX and aimZ are null until initAimLists runs, so the adapter must
        // be built after that call.
        adapter = new ResultListAdapter(this,  // текущий контекст
                aimLabels,
                aimNames,
                aimX,
                aimZ,
                defaultSize);
        adapter.active = true;

        // -1 means no entry is current.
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
        // A fireMode below 2 hides typeSpinner.
        if (fireMode < 2) {
            typeSpinner.setVisibility(View.GONE);
        } else {
            typeSpinner.setVisibility(View.VISIBLE);
        }

        arrowImage = (ImageView) findViewById(R.id.img_ShowPopr);
        arrowImage.setOnClickListener(this);
        // Square icons at 8% of the screen width, for example 86 px on a 1080 px screen.
        arrowImage.getLayoutParams().width = (int) (screenWidth * 0.08);
        arrowImage.getLayoutParams().height = (int) (screenWidth * 0.08);
        arrowImage.setVisibility(View.INVISIBLE);

        compassImage = (ImageView) findViewById(R.id.fire_trg_img_Write);
        compassImage.setOnClickListener(this);
        compassImage.getLayoutParams().width = (int) (screenWidth * 0.08);
        compassImage.getLayoutParams().height = (int) (screenWidth * 0.08);
        compassImage.setVisibility(View.INVISIBLE);

        calculateButton.getLayoutParams().width = (int) (screenWidth * 0.75);
        Locale SystLoc = Resources.getSystem().getConfiguration().locale;

        String Lang = SystLoc.toString();
        Lang = Lang.substring(0, 2);
        // adjustFlag only turns on for a Russian system locale and is never reset to false here.
        if (Lang.equals("ru")) adjustFlag = true;

        // Portrait gets wider coordinate fields than landscape: 30% against 20% for X and Y, and
        // 15% against 10% for height.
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
        // Entry 0 is the prompt. Entry i+1 holds subscriberPhones[i], which is why onItemSelected
        // subtracts one. subscriberNames must be at least as long as subscriberPhones.
        sendOptions.add(getResources().getString(R.string.SendingData));

        if (MainActivity.subscriberPhones != null && !MainActivity.subscriberPhones.isEmpty())
            for (int i = 0; i < MainActivity.subscriberPhones.size(); i++) {
                sendOptions.add(MainActivity.subscriberPhones.get(i) + "  " + MainActivity.subscriberNames.get(i));
            }


        ArrayAdapter<String> sendAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, sendOptions);

        correctionView.setAdapter(sendAdapter);
        // The spinner reports its initial position 0 to the listener. Position 0 never sends
        // anything.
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


        // setChecked(false) gives no callback when the switch is already off, so the panel is
        // hidden explicitly on the next line.
        prepSwitch.setChecked(false);
        extraPanel.setVisibility(View.GONE);

        editNote1 = (EditText) findViewById(R.id.fire_trg_PD);
        editNote2 = (EditText) findViewById(R.id.fire_trg_PN);
        if((screenHeight > screenWidth)&&(!MainActivity.isLargeScreen)) prepSwitch.setTextSize(12);

        String sr = getIntent().getStringExtra("TRG");
        // Spinner position 0 means no point, so list index i maps to position i+1. If several
        // names match, the last one stays selected.
        if (pointNames != null && !pointNames.isEmpty() && sr != null) {
            for (int i = 0; i < pointNames.size(); i++)
                if (pointNames.get(i).equals(sr)) {
                    resetCorrections();
                    pointSpinner.setSelection(i + 1);
                }
        }
        boolean ustTRG = getIntent().getBooleanExtra("NOT_PLAN_TRG", false);
        if (ustTRG) {
            resetCorrections();
            pointSpinner.setSelection(0);
            baseXInput.setText(getIntent().getStringExtra("X"));
            coordEdit.setText(getIntent().getStringExtra("NZ"));
            baseYInput.setText(getIntent().getStringExtra("Y"));
            // Only 0 or 1 from "HS" is applied. A missing extra reads as -1 and is ignored.
            if (getIntent().getIntExtra("HS", -1) >= 0 && getIntent().getIntExtra("HS", -1) <= 1) {

                typeSpinner.setSelection(getIntent().getIntExtra("HS", -1));
            }
        }

        dal1View.setText("3922");
        dalMinView.setText("3107");
        d2View.setText("4273");

        // Colours tell the three ranges apart: red for dalMinView, magenta for dal1View and orange
        // for d2View.
        dalMinView.setTextColor(Color.RED);
        dal1View.setTextColor(Color.rgb(255, 0, 255));
        d2View.setTextColor(Fireposition.orangeColor);
        initDefaultValues();
        // Runs after initDefaultValues, so any value it assigns wins over the default.
        loadSavedState();



        initFireFields();
        initSightLists();
        // The Handler is created on the UI thread, so the delayed call also runs on the UI thread,
        // 1.5 s after onCreate.
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        callLoadSettingsAndMap(MainTrgFire.this);
                    }
                }, 1500);


    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        Spinner sp = (Spinner) adapterView;
        if (sp.getId() == R.id.fire_trg_Selectpoint) {

            if (pos == 0) {
                // lastUpdateTime is set in onCreate. The initial position-0 callback arrives
                // within 1200 ms and so does not clear fields that were filled from the intent or
                // saved data.
                if (baseXInput != null && System.currentTimeMillis() - lastUpdateTime > 1200) {
                    clearTargetFields();
                }
            } else {
                // Every point list shares this index, pos - 1. All of them must have one entry per
                // spinner position after 0.
                baseXInput.setText(entryDates.get(pos - 1));
                coordEdit.setText(coordList.get(pos - 1));
                baseYInput.setText(azNames.get(pos - 1));
                heightInput.setText(altNames.get(pos - 1));
                typeSpinner.setSelection(entryFlags.get(pos - 1));
                editF.setText(pointNames.get(pos - 1));
                commentInput.setText(dataNames.get(pos - 1));
                editH.setText(altitudeNames.get(pos - 1));
                // Stores the spinner position, which is 1-based, not the list index. -1 means
                // nothing has been chosen yet.
                deltaKnp = pos;
                updateTargetFields();
                applyFireMode();
            }
            arrowImage.setVisibility(View.INVISIBLE);
            compassImage.setVisibility(View.INVISIBLE);
        } else if (sp.getId() == R.id.fire_trg_SelectKNP) {
            if (pos == 0) {
                // helpButton can only be used once an entry other than position 0 is chosen.
                helpButton.setEnabled(false);
            } else {
                helpButton.setEnabled(true);
            }
            helpButton.invalidate();
            updateKnpPoints();
        } else if (sp.getId() == R.id.Sel_Snar) {
            arrowImage.setVisibility(View.INVISIBLE);
            compassImage.setVisibility(View.INVISIBLE);
            // Positions 1, 2, 3 and 5 set secondSpinner to 1, position 4 sets it to 2, and other
            // positions leave it unchanged.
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
        // The fire-point lists are indexed by pos directly, with no prompt entry at 0. Every list
        // must be as long as the spinner's entry list.
        if ((sp.getId() == R.id.fire_fp)) {

            arrowImage.setVisibility(View.INVISIBLE);
            compassImage.setVisibility(View.INVISIBLE);
            fireName = dates.get(pos);
            fpCode2 = categories.get(pos);
            batteryNo = descriptions.get(pos);
            fpCode4 = bearingNames.get(pos);
            categoryName = classes.get(pos);
            fireKind = firePointGuns.get(pos);
            fireCode = codeValues2.get(pos);
            codeM = altIds.get(pos);
            codeN = altNames2.get(pos);

            // A blank entry gives -1. Any other non-numeric text throws NumberFormatException.
            firePointOn = firePointOns.get(pos).trim().length() > 0 ?
                    Integer.parseInt(firePointOns.get(pos).trim()) : -1;
            mode = azimuthList.get(pos);
            cRef = cRefList.get(pos);

            artSys = firePointSys.get(pos);
            emptyText = firePointLabels.get(pos);
            centerLat = (float) distances.get(pos);
            centerLng = (float) angles.get(pos);

            initDefaultValues();
            // Within a second of lastUpdateTime, that is during startup, corrections are kept.
            // This lets restored corrections survive the first selection callback.
            if (System.currentTimeMillis() - lastUpdateTime > 1000) resetCorrections();
            editNote1.setText("");
            editNote2.setText("");
            prepSwitch.setChecked(false);
            refreshFireData();

        } else if (sp.getId() == R.id.btSendSms) {

            // Valid positions are 1 to the number of phones. Position 0 is the prompt.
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
        // Reselecting a tab acts like selecting it, so tapping tab 0 again still offers the clear
        // dialog.
        if (tab.getPosition() == 0 && !busy)
            showClearDialog();
        else showPage(tab.getPosition());
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        if (tab.getPosition() == 0 && !busy)
            showClearDialog();
        else showPage(tab.getPosition());

    }


}
