package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import caltaro.anote.ColumnSetM;
import widgets.FieldAutoAdvance;

/**
 * Records loaded from preferences are held in parallel lists, where the same index refers to the
 * same saved record.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    Spinner sp;
    public String fireKind;
    EditText eText;
    public int fireCode;
    public float centerLat;
    public float centerLng;
    Spinner fromSpinner;
    String codeM;
    String codeN;
    ArrayList<Integer> cRefList;
    ArrayList<Integer> azimuthList;
    int mode;
    Context appContext;
    Spinner fpSpinner;
    ArrayList<String> firePointLabels;
    int colorMode;
    ArrayList<String> firePointOns;
    int bduMode;
    ArrayList<String> dates;
    TextView headerView;
    ArrayList<String> categories;
    public int circleDivs;
    ArrayList<String> descriptions;
    public int fireMode;
    EditText notesInput;
    ArrayList<Integer> codeValues2;
    public int firePointOn;
    EditText mgInput;
    ArrayList<String> bearingNames;
    EditText velocityInput2;
    ArrayList<String> firePointGuns;
    EditText dirInput;
    ArrayList<String> classes;
    boolean checked;
    EditText shutInput;
    Spinner p_bMG;
    ArrayList<String> altIds;
    Spinner v_bMG;
    ArrayList<String> altNames2;
    Spinner z_bMG;
    public ArrayList<String> firePointDovs;
    int state;
    public String fireName;
    Spinner vs_bMG;
    public ArrayList<Integer> firePointSys;
    public String fpCode2;
    int artSys;
    ArrayList<Float> distances;
    ScrollView scrollView;
    public String batteryNo;
    ArrayList<Float> angles;
    LinearLayout lay1B;
    public String fpCode4;
    String[] artilleryNames;
    LinearLayout lay2B;
    public String categoryName;
    SharedPreferences prefs = null;
    ArrayList<String> entryTitles = null;
    ArrayList<String> pointNames = null;
    ArrayList<String> entryDates = null;
    ArrayList<String> zValues = null;
    ArrayList<String> azNames = null;
    ArrayList<String> altNames = null;
    ArrayList<String> dataNames = null;
    ArrayList<String> altitudeNames = null;
    ArrayList<Float> distanceList = null;
    ArrayList<Float> angleList = null;
    ArrayList<Integer> entryFlags = null;
    ArrayList<String> entryIcons = null;
    ArrayList<Integer> typeIds = null;
    ArrayList<String> baseAtList = null;
    ArrayList<String> elevationList = null;
    ArrayList<String> entryPaths = null;
    ArrayList<String> entryLabels = null;
    ArrayList<Integer> codeValues = null;
    ArrayList<String> alt = null;
    ArrayList<String> dt = null;
    ArrayList<String> gt = null;
    ArrayList<String> lay1_H = null;
    ArrayList<String> lay1_F = null;
    ArrayList<String> lay1_G = null;
    ArrayList<String> lay1_Z = null;
    ArrayList<String> lineX = null;
    public String emptyText = "";
    ArrayList<String> mHeight = null;
    ArrayList<String> mAzimuth = null;
    ArrayList<String> mDistance = null;
    ArrayList<String> mName = null;
    ArrayList<Integer> mHemi = null;
    ArrayList<Integer> mImage = null;
    ArrayList<String> blueNames = null;
    ArrayList<String> lineY = null;
    int cRef = -1;
    public ArrayList<String> prv = null;
    public ArrayList<String> prv2 = null;
    public ArrayList<String> prv3 = null;
    public ArrayList<String> prv4 = null;
    public ArrayList<String> prv5 = null;
    public ArrayList<String> np = null;
    public ArrayList<String> nz = null;
    public ArrayList<String> nzp = null;
    public ArrayList<Float> azimuthsListSpinner = null;
    public ArrayList<Float> all = null;
    public ArrayList<Integer> sys = null;
    public ArrayList<Integer> yy5 = null;
    public ArrayList<Float> frLat = null;
    public ArrayList<Float> frLng = null;

    /**
     * Creates new empty lists, so any earlier contents are dropped. frLng is also assigned in
     * initSightLists, and whichever method runs later determines the instance used.
     */
    private void initPointLists() {
        entryTitles = new ArrayList<>();
        entryDates = new ArrayList<>();
        zValues = new ArrayList<>();
        azNames = new ArrayList<>();
        altNames = new ArrayList<>();
        dataNames = new ArrayList<>();
        altitudeNames = new ArrayList<>();
        pointNames = new ArrayList<>();
        angleList = new ArrayList<>();
        distanceList = new ArrayList<>();
        entryFlags = new ArrayList<>();
        typeIds = new ArrayList<>();
        entryIcons = new ArrayList<>();
        baseAtList = new ArrayList<>();
        entryPaths = new ArrayList<>();
        elevationList = new ArrayList<>();
        entryLabels = new ArrayList<>();
        codeValues = new ArrayList<>();
        alt = new ArrayList<>();
        dt = new ArrayList<>();
        gt = new ArrayList<>();
        lay1_H = new ArrayList<>();
        lay1_F = new ArrayList<>();
        lay1_G = new ArrayList<>();
        lay1_Z = new ArrayList<>();
        lineX = new ArrayList<>();
        blueNames = new ArrayList<>();
        lineY = new ArrayList<>();
        blueNames.clear();
        lineY.clear();
        firePointLabels = new ArrayList<>();
        firePointOns = new ArrayList<>();
        dates = new ArrayList<>();
        categories = new ArrayList<>();
        descriptions = new ArrayList<>();
        codeValues2 = new ArrayList<>();
        bearingNames = new ArrayList<>();
        firePointGuns = new ArrayList<>();
        classes = new ArrayList<>();
        altIds = new ArrayList<>();
        altNames2 = new ArrayList<>();
        firePointDovs = new ArrayList<>();
        firePointSys = new ArrayList<>();
        distances = new ArrayList<>();
        angles = new ArrayList<>();
        frLng = new ArrayList<>();
        azimuthList = new ArrayList<>();
        cRefList = new ArrayList<>();
    }

    private void initAimLists() {
        mHeight = new ArrayList<>();
        mAzimuth = new ArrayList<>();
        mDistance = new ArrayList<>();
        mName = new ArrayList<>();
        mHemi = new ArrayList<>();
        mImage = new ArrayList<>();

        mHeight.clear();
        mAzimuth.clear();
        mDistance.clear();
        mName.clear();
        mHemi.clear();
        mImage.clear();
    }

    private void initSightLists() {
        prv = new ArrayList<>();
        prv2 = new ArrayList<>();
        prv3 = new ArrayList<>();
        prv4 = new ArrayList<>();
        prv5 = new ArrayList<>();
        np = new ArrayList<>();
        nz = new ArrayList<>();
        nzp = new ArrayList<>();
        azimuthsListSpinner = new ArrayList<>();
        all = new ArrayList<>();
        sys = new ArrayList<>();
        yy5 = new ArrayList<>();
        frLat = new ArrayList<>();
        frLng = new ArrayList<>();
    }

    private void bindSpinners() {
        p_bMG = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Snar);
        v_bMG = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Vzr);
        z_bMG = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Zar);
        // Only p_bMG gets a selection listener. Selections in the other three spinners are not
        // reported to this activity.
        vs_bMG = (Spinner) findViewById(trbw.note_2b14.R.id.Sel_Vid);

//      Список боеприпасов принимаемых к расчету
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.Snarad, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        p_bMG.setAdapter(adapter);
        p_bMG.setOnItemSelectedListener(this);
//      Список Взрывателей принимаемых к расчету
        ArrayAdapter<CharSequence> fuze = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.Fuze, android.R.layout.simple_spinner_item);
        fuze.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        v_bMG.setAdapter(fuze);
//      Список зарядов принимаемых к расчету
        ArrayAdapter<CharSequence> zarmp = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.Zarad, android.R.layout.simple_spinner_item);
        zarmp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        z_bMG.setAdapter(zarmp);
//      Список видов стрельбы принимаемых к расчету
        ArrayAdapter<CharSequence> srb = ArrayAdapter.createFromResource(this, trbw.note_2b14.R.array.VidStrel, android.R.layout.simple_spinner_item);
        srb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vs_bMG.setAdapter(srb);
    }

    /**
     * Builds and shows a three-row entry dialog for direction, elevation angle and distance. The
     * dialog closes only when saveFireRecord accepts the five fields.
     */
    void showDistanceDialog(int mode) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // fromSpinner must already have an adapter and a selected item when the dialog is opened.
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

        // Labels take 40% of the width in portrait and 20% in landscape. On a 1080 x 1920 portrait
        // screen that is 432 px, and the two-digit inputs are 162 px each.
        txtMG.setWidth(width < height ? (int) (width * 0.4) : (int) (width * 0.2));
        txtMG.setGravity(Gravity.CENTER);

        TextView txtMm = new TextView(this);
        txtMm.setText(" - ");

        mgInput = new EditText(this);
        mgInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        mgInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        mgInput.setBackgroundColor(Color.rgb(245, 255, 255));
        mgInput.setWidth((int) (width * 0.15));
        mgInput.setGravity(Gravity.CENTER);

        velocityInput2 = new EditText(this);
        velocityInput2.setInputType(InputType.TYPE_CLASS_NUMBER);
        velocityInput2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        velocityInput2.setBackgroundColor(Color.rgb(245, 255, 255));
        velocityInput2.setWidth((int) (width * 0.15));
        velocityInput2.setGravity(Gravity.CENTER);

        directionRow.addView(txtMG);
        directionRow.addView(mgInput);
        directionRow.addView(txtMm);
        directionRow.addView(velocityInput2);

        // Строка угла места
        LinearLayout angleRow = new LinearLayout(this);
        angleRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView m = new TextView(this);
        m.setText(" - ");

        TextView txtAlt = new TextView(this);
        txtAlt.setText(getResources().getString(trbw.note_2b14.R.string.lab_UM));
        txtAlt.setWidth(width < height ? (int) (width * 0.4) : (int) (width * 0.2));
        txtAlt.setGravity(Gravity.CENTER);

        dirInput = new EditText(this);
        // Only this field accepts a sign. The two-character limit counts the minus, so "-5" fills
        // the field and "-15" cannot be entered.
        dirInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        dirInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        dirInput.setBackgroundColor(Color.rgb(245, 255, 255));
        dirInput.setWidth((int) (width * 0.15));
        dirInput.setGravity(Gravity.CENTER);

        shutInput = new EditText(this);
        shutInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        shutInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        shutInput.setBackgroundColor(Color.rgb(245, 255, 255));
        shutInput.setWidth((int) (width * 0.15));
        shutInput.setGravity(Gravity.CENTER);

        angleRow.addView(txtAlt);
        angleRow.addView(dirInput);
        angleRow.addView(m);
        angleRow.addView(shutInput);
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

        notesInput = new EditText(this);
        notesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The distance field takes up to five digits, i.e. values 0 to 99999.
        notesInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        notesInput.setBackgroundColor(Color.rgb(245, 255, 255));
        notesInput.setWidth((int) (width * 0.25));
        notesInput.setGravity(Gravity.CENTER);

        ImageView imgBtnSight = new ImageView(this);
        distanceRow.addView(txtDst);
        distanceRow.addView(notesInput);
        distanceRow.addView(imgBtnSight);

        imgBtnSight.setBackground(getResources().getDrawable(trbw.note_2b14.R.drawable.dark_button));
        // The icon is scaled to a fixed 70 x 70 pixels, regardless of screen density.
        imgBtnSight.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), trbw.note_2b14.R.mipmap.sight), 70, 70, true));
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(50, 10, 0, 0);
        imgBtnSight.setLayoutParams(params);
        imgBtnSight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // circleDivs is 0 until loadSavedData has run. loadSavedData should run before
                // this button can be pressed, so ColumnSetM receives 60 or 64.
                new ColumnSetM(appContext, MainActivity.MaxRa, MainActivity.MaxAz, notesInput, circleDivs).show();
            }
        });

        // Добавить строки в диалоговое окно
        layout.addView(directionRow);
        layout.addView(angleRow);
        layout.addView(distanceRow);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alertDialog.setView(layout);

        // These listeners link each field to the next in the order mgInput, velocityInput2,
        // dirInput, shutInput, notesInput. The order of the lines here defines that chain.
        mgInput.addTextChangedListener(new FieldAutoAdvance(mgInput, velocityInput2));
        velocityInput2.addTextChangedListener(new FieldAutoAdvance(velocityInput2, dirInput));
        dirInput.addTextChangedListener(new FieldAutoAdvance(dirInput, shutInput));
        shutInput.addTextChangedListener(new FieldAutoAdvance(shutInput, notesInput));
        // This must come after layout.setLayoutParams, because getLayoutParams returns null before
        // then. For a 1080 px wide screen the width becomes 972 px.
        layout.getLayoutParams().width = (int) (width * 0.9);

        // Настройка диалогового окна
        alertDialog.setNegativeButton(getResources().getString(trbw.note_2b14.R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The empty handler is still needed so the positive button gets created. Its real
        // behaviour is attached after dialog.show().
        alertDialog.setPositiveButton(getResources().getString(trbw.note_2b14.R.string.Calculate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog dialog = alertDialog.create();

        // The dialog must be shown before getButton is called, because the button does not exist
        // until then. Replacing its listener afterwards keeps the dialog open whenever
        // saveFireRecord returns false.
        dialog.show();
        // Диалог закрывается только после успешной обработки введенных данных
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveFireRecord(notesInput, mgInput, velocityInput2, dirInput, shutInput))
                    dialog.dismiss();
            }
        });
    }

    /**
     * Reloads settings, saved points, observation posts, fire positions and line points from the
     * preferences file. It also fills the two given spinners and fpSpinner.
     */
    void loadSavedData(Spinner firePointSpinner_1, Spinner firePointSpinner__2) {
        prefs = getSharedPreferences(getResources().getString(trbw.note_2b14.R.string.Pref_FileName), 0);
        // Only the value 2 selects the UTM label. Any other value, including the default 1, shows
        // the SK42 label.
        fireMode = prefs.getInt("SysKrd", 1);

        String fireModeName = getResources().getString(trbw.note_2b14.R.string.SK42_short);
        if (fireMode == 2) fireModeName = getResources().getString(trbw.note_2b14.R.string.UTM);

        bduMode = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.PrefBDU), 1);
        // Only PrefBDU = 1 gives circleDivs 60 with the Mil6000 header. Every other value gives 64
        // with Mil6400. headerView must be bound before this method is called.
        if (bduMode == 1) {
            circleDivs = 60;
            headerView.setText(fireModeName + "  " + getResources().getString(trbw.note_2b14.R.string.Mil6000));
        } else {
            circleDivs = 64;
            headerView.setText(fireModeName + "  " + getResources().getString(trbw.note_2b14.R.string.Mil6400));
        }

        colorMode = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.PrefColor), 0);
        // The loops below only append, so every list must exist and be empty at this point.
        // Otherwise entries from an earlier load would shift the indices.
        clearEntryLists();

        // Index 0 of entryTitles is a heading, not a point. Spinner position p therefore matches
        // index p - 1 in pointNames, entryDates and the other per-point lists filled in this loop.
        entryTitles.add(getString(trbw.note_2b14.R.string.lab_trg2));
        int n = prefs.getInt(getResources().getString(trbw.note_2b14.R.string.Points), 0);
        // Missing keys fall back to "" or 0 rather than being skipped. This keeps all per-point
        // lists the same length n.
        for (int i = 0; i < n; i++) {
            pointNames.add(prefs.getString(String.format("N%d", i), ""));
            String s = prefs.getString(String.format("N%d", i), "") + " ";
            prefs.getString(String.format("Name%d", i), "");
            s += prefs.getString(String.format("Name%d", i), "");
            entryTitles.add(s);
            entryDates.add(prefs.getString(String.format("X%d", i), ""));
            zValues.add(prefs.getString(String.format("Z%d", i), ""));
            azNames.add(prefs.getString(String.format("Y%d", i), ""));
            altNames.add(prefs.getString(String.format("H%d", i), ""));
            dataNames.add(prefs.getString(String.format("F%d", i), ""));
            altitudeNames.add(prefs.getString(String.format("G%d", i), ""));
            entryFlags.add(prefs.getInt(String.format("Hemi%d", i), 0));
            typeIds.add(prefs.getInt(String.format("Img%d", i), 0));
            // The Lat value is stored in distanceList and the Lng value in angleList.
            distanceList.add(prefs.getFloat(String.format("Lat%d", i), 0.0f));
            angleList.add(prefs.getFloat(String.format("Lng%d", i), 0.0f));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, entryTitles);
        firePointSpinner_1.setAdapter(adapter);
        firePointSpinner_1.setOnItemSelectedListener(this);
        // A size of 1 means only the heading is present (no saved points), so the spinner is
        // disabled.
        if (entryTitles.size() == 1) firePointSpinner_1.setEnabled(false);

        // The same heading-at-index-0 rule applies here. Position p in firePointSpinner__2 matches
        // index p - 1 in baseAtList, elevationList, entryPaths, entryLabels and codeValues.
        entryIcons.add(getString(trbw.note_2b14.R.string.OCP));
        n = prefs.getInt("Keep_KNP", 0);
        for (int i = 0; i < n; i++) {
            entryIcons.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
            baseAtList.add(prefs.getString(String.format("KNP_X%d", i), ""));
            elevationList.add(prefs.getString(String.format("KNP_Z%d", i), ""));
            entryPaths.add(prefs.getString(String.format("KNP_Y%d", i), ""));
            entryLabels.add(prefs.getString(String.format("KNP_H%d", i), ""));
            codeValues.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, entryIcons);
        firePointSpinner__2.setAdapter(adapter);
        firePointSpinner__2.setOnItemSelectedListener(this);
        if (entryIcons.size() == 1) firePointSpinner__2.setEnabled(false);

        // This block runs only when FP_X is non-empty. Otherwise fireName, fpCode2, batteryNo,
        // fpCode4, categoryName, fireKind, fireCode and emptyText keep whatever values they
        // already had.
        if (prefs.getString("FP_X", "").length() > 0) {
            fireName = prefs.getString("FP_X", "");
            fpCode2 = prefs.getString("FP_NZ", "");
            batteryNo = prefs.getString("FP_Y", "");
            fpCode4 = prefs.getString("FP_H", "");
            categoryName = prefs.getString("FP_F", "");
            fireKind = prefs.getString("FP_CANONES", "");
            fireCode = prefs.getInt("FP_Hemi", 0);
            emptyText = prefs.getString("FP_Name", "");
            prefs.getString("FP_DOV", "").trim().length();
        }

        firePointOn = -1;
        if (prefs.getString("FP_ON", "").length() > 0)
            firePointOn = Integer.parseInt(prefs.getString("FP_ON", ""));

        mode = prefs.getInt("FP_Art", 0);
        // -1 is the default both for cRef and for each FP_OTN%d entry, so a missing key reads as
        // -1 rather than 0.
        cRef = prefs.getInt("FP_OTN", -1);
        n = prefs.getInt("Keep_FP", 0);
        // Загружается не более 40 записей
        for (int i = 0; i < n && i < 40; i++) {
            dates.add(prefs.getString(String.format("FP_X%d", i), ""));
            categories.add(prefs.getString(String.format("FP_Z%d", i), ""));
            descriptions.add(prefs.getString(String.format("FP_Y%d", i), ""));
            codeValues2.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
            bearingNames.add(prefs.getString(String.format("FP_H%d", i), ""));
            classes.add(prefs.getString(String.format("FP_F%d", i), ""));
            firePointOns.add(prefs.getString(String.format("FP_ON%d", i), ""));
            firePointGuns.add(prefs.getString(String.format("FP_Guns%d", i), ""));
            altIds.add(prefs.getString(String.format("FP_TZ%d", i), ""));
            altNames2.add(prefs.getString(String.format("FP_dV%d", i), ""));
            firePointDovs.add(prefs.getString(String.format("FP_Dov%d", i), ""));
            distances.add(prefs.getFloat(String.format("FP_Lat%d", i), 0.0f));
            angles.add(prefs.getFloat(String.format("FP_Lng%d", i), 0.0f));
            cRefList.add(prefs.getInt(String.format("FP_OTN%d", i), -1));
            azimuthList.add(prefs.getInt(String.format("FP_Art%d", i), 0));
            firePointSys.add(prefs.getInt(String.format("FP_Sys%d", i), 0));
            // The stored FP_Sys value is used directly as an index into artilleryNames, so it must
            // lie between 0 and artilleryNames.length - 1. artilleryNames must also be filled
            // before this method runs.
            String str = artilleryNames[prefs.getInt(String.format("FP_Sys%d", i), 0)] + ": " + prefs.getString(String.format("FP_Name%d", i), "");
            firePointLabels.add(str);
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, firePointLabels);
        fpSpinner.setAdapter(adapter2);

        // FL_X%d and FL_Y%d are read in pairs, so blueNames and lineY always grow together and
        // stay index-aligned.
        for (int i = 0; i < prefs.getInt("FrLine", 0); i++) {
            blueNames.add(prefs.getString(String.format("FL_X%d", i), ""));
            lineY.add(prefs.getString(String.format("FL_Y%d", i), ""));
        }
        codeM = prefs.getString("FP_TZ", "");
        codeN = prefs.getString("FP_OTKLV", "");
        loadPreferences();
        artSys = prefs.getInt("ArtSys", 0);

        centerLat = prefs.getFloat("Lat_FP", 0.0f);
        centerLng = prefs.getFloat("Lng_FP", 0.0f);
    }

}
