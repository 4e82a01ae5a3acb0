package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.l_2;
import java.util.ArrayList;
import inputs.FieldAutoAdvance;

import proxy.mapbox.ProxyMapBox;
import offmap.OfflineMap;
import overlay.TrackOverlay;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.FieldHighlighter;
import trbw.common.ResultListAdapter;
import trbw.note_2b14.R;

/**
 * This activity is its own listener for touch, spinner selection, tab, click and check events.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener{
    /**
     * Values 0, 1 and 2 select the lists, visible spinners and fixed values in InitDisplay and
     * SendFP_Data.
     */
    int fp_artSystem;
    public int fp_index;
    Context ctx;
    public float fLatCenter;
    public float fLngCenter;
    EditXY in_xy;
    EditText in_f, inpt, inpw, inhv, et_dall;
    EditText et_r0, et_r1;
    Spinner sp_ShowPoint;
    EditXY in_dm;

    boolean m_bIsBusy;
    LinearLayout mainLayout;
    /**
     * 0 and 1 are the color schemes handled in InitColor. The value is also handed to the points
     * view.
     */
    int cec;
    ScrollView RezPage;

    ArrayList<String>HistoryArray=null;
    ArrayList<String>KNPArray=null;
    ArrayList<String>HemiArray=null;
    ArrayList<String>TypeFPArray=null;
    public String fireName="";

    ResultListAdapter RezArray =null;

    ProxyMapBox MapBox=null;

    public OfflineMap OffMapBox=null;
    TrackOverlay tatMap;
    public ArrayList<Float>OneKP = null;

    public int screenWidth;
    Button gr1;
    ListView RezList;
    TextView resultView, tv_czUP, tvDvPr;
    DrawPlacePoints pointsView;
    Spinner sp_NZR_dir,sp_NZR_dal;
    EditText tvNZR_dal,tvNZR_mbdu,tvNZR_bdu;
    Spinner spSelectP1, spSelectP2;
    Spinner spViewX3P1;
    EditText in_bdu,in_mdu,in_hl,in_hr;
    public EditText in_xr,in_nzr,in_yr,in_hc;
    public Spinner spn_hemi1,sp_NS,sp_WE;
    public EditText in_otklNS,in_otklWE;
    Spinner spn_hemi2;
    TextView tvR1,tvDalMin;

    CheckBox bt_FromFireDir;

    Spinner spinMaxDalm;
    Spinner spinMaxDalNZR;
    Spinner snarSpinner, sp_gun, zarSpinner, vsSpinner;

    /**
     * From 2 up, the hemisphere spinners on steps 1 and 2 are shown.
     */
    public int iFP_Mode;
    //--- переключатель режима работы
    int view_mode;

    /**
     * Binds the widgets of step panel 1 to 4 into shared fields. in_xr, in_nzr, in_yr and RezList
     * always point at the panel applied last. Each call creates new text watchers and attaches
     * them to the views it finds. Any other step value binds nothing but still lays out the step
     * buttons.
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


                FieldHighlighter.FieldChainWatcher	watcher1=new FieldHighlighter.FieldChainWatcher(in_xr,in_nzr,7);
                in_xr.addTextChangedListener(watcher1);

                FieldHighlighter.FieldChainWatcher	watcher2=new FieldHighlighter.FieldChainWatcher(in_nzr,in_yr,2);
                in_nzr.addTextChangedListener(watcher2);
                FieldHighlighter.FieldChainWatcher	watcher3=new FieldHighlighter.FieldChainWatcher(in_yr,in_hc,6);
                in_yr.addTextChangedListener(watcher3);

                RezList =  (ListView) findViewById(R.id.Pr1_CorrList);
                // The same RezArray adapter is set on the list of every step, so all panels show
                // one result list.
                RezList.setAdapter(RezArray);
                gr1=(Button) findViewById(R.id.Pr1_pgz);
                gr1.setEnabled(true);
                ArrayAdapter<CharSequence> adapter_hemi1 = ArrayAdapter.createFromResource(this,
                        R.array.HemiS, android.R.layout.simple_spinner_item);
                adapter_hemi1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spn_hemi1 = (Spinner) findViewById(R.id.Pr1_hemi);
                spn_hemi1.setAdapter(adapter_hemi1);
                spn_hemi1.setSelection(0);
                // The hemisphere spinner is shown only from iFP_Mode 2 up, and it always starts at
                // the first entry.
                if(iFP_Mode>=2){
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
                RezList.setAdapter(RezArray);

                // One adapter over TypeFPArray feeds both point spinners. TypeFPArray must be
                // filled before step 2, and a change to it shows in both spinners.
                ArrayAdapter<String> adapterFP = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, TypeFPArray);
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

                FieldHighlighter.FieldChainWatcher	watcher1=new FieldHighlighter.FieldChainWatcher(in_xr,in_nzr,7);
                in_xr.addTextChangedListener(watcher1);
                FieldHighlighter.FieldChainWatcher	watcher2=new FieldHighlighter.FieldChainWatcher(in_nzr,in_yr,2);
                in_nzr.addTextChangedListener(watcher2);
                FieldHighlighter.FieldChainWatcher	watcher3=new FieldHighlighter.FieldChainWatcher(in_yr,in_hc,6);
                in_yr.addTextChangedListener(watcher3);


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
                if(iFP_Mode>=2){
                    spn_hemi2.setVisibility(View.VISIBLE);
                }else{
                    spn_hemi2.setVisibility(View.GONE);
                }


                break;
            }
            case 3:

                findViewById(R.id.pr3_ML).setBackgroundColor(Color.argb(120 ,180,180,120));
                RezList =  (ListView) findViewById(R.id.Pr3_CorrList);
                RezList.setAdapter(RezArray);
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

                in_otklNS =(EditText) findViewById(R.id.Pr3_otklNS);
                in_otklWE =(EditText) findViewById(R.id.Pr3_otklWE);

                in_otklNS.setBackgroundColor(Color.argb(120,230,230,230));
                in_otklNS.setTextColor(Color.BLUE);
                in_otklWE.setBackgroundColor(Color.argb(120,230,230,230));
                in_otklWE.setTextColor(Color.BLUE);

                // These widths are fractions of screenWidth, which InitDisplay fills, so
                // InitDisplay must run before step 3. With screenWidth 1080 the spinners get 356
                // px and the fields 216 px. While screenWidth is still 0, all four views get width
                // 0.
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
                // The checkbox reports through the onClick of this activity, not through
                // onCheckedChanged.
                bt_FromFireDir.setOnClickListener(this);
                break;

       	    case 4:

                findViewById(R.id.Pr4_ML).setBackgroundColor(Color.argb(120 ,180,180,120));
                RezList =  (ListView) findViewById(R.id.Pr4_CorrList);
                RezList.setAdapter(RezArray);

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
        // This runs for every step value, after the widgets of that step are bound.
        layoutStepButtons(step);

        if((view_mode==4) && (tatMap!=null)){
            // Only view mode 4 passes the current step on to the track overlay.
            tatMap.currentStep=step;
        }
    }


    //--- Управляют цветами текстов.

    private void InitColor(){
        // Scheme 0 tints the page and the fields. Scheme 1 clears the page backgrounds and turns
        // the field text black. Any other value changes only the result text and the points view
        // scheme. Alpha 120 of 255 gives these tints about 47% opacity.
        if (cec==0){
            mainLayout.setBackgroundColor(Color.argb(120 ,180,180,120));
            RezPage.setBackgroundColor(Color.argb(120 ,180,180,120));
            in_xy.setBackgroundColor(Color.argb(120,230,230,230));
            in_f.setBackgroundColor(Color.argb(120,230,230,230));
            in_dm.setBackgroundColor(Color.argb(120,230,230,230));
            inpt.setBackgroundColor(Color.argb(120,230,230,230));
            inpw.setBackgroundColor(Color.argb(120,230,230,230));
            inhv.setBackgroundColor(Color.argb(120,230,230,230));
            et_dall.setBackgroundColor(Color.argb(120,230,230,230));

            in_xy.setTextColor(Color.BLUE);
            in_dm.setTextColor(Color.BLUE);
            inpt.setTextColor(Color.BLUE);
            inpw.setTextColor(Color.BLUE);
            in_f.setTextColor(Color.BLUE);
            inhv.setTextColor(Color.BLUE);
            et_dall.setTextColor(Color.BLUE);
            et_r0.setTextColor(Color.BLUE);
            et_r1.setTextColor(Color.BLUE);

            et_r0.setBackgroundColor(Color.argb(120,230,230,230));
            et_r1.setBackgroundColor(Color.argb(120,230,230,230));

        }
        if (cec==1){
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
            RezPage.setBackgroundColor(Color.TRANSPARENT);
            in_xy.setTextColor(Color.BLACK);
            in_dm.setTextColor(Color.BLACK);
            inpt.setTextColor(Color.BLACK);
            inpw.setTextColor(Color.BLACK);
            in_f.setTextColor(Color.BLACK);
            inhv.setTextColor(Color.BLACK);
            et_dall.setTextColor(Color.BLACK);
            et_r0.setTextColor(Color.BLACK);
            et_r1.setTextColor(Color.BLACK);
        }
        // The result text is red in every scheme.
        resultView.setTextColor(Color.RED);
        pointsView.colorScheme = cec;
        pointsView.invalidate();
    }

    private void InitDisplay() {
        // Получаем размеры экрана
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // This is the full display width in pixels, and step 3 sizes its fields from it.
        screenWidth = size.x;

        // Systems 0 and 1 share the Snarad list, and system 2 uses SnaradMT12. A value above 2
        // gets no new adapter and keeps whatever the spinner already had.
        if(fp_artSystem<2)
        {
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                    R.array.Snarad, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            snarSpinner.setAdapter(adapter1);
            snarSpinner.setOnItemSelectedListener(this);
        }

        if (fp_artSystem==2){
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                    R.array.SnaradMT12, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            snarSpinner.setAdapter(adapter1);
            snarSpinner.setOnItemSelectedListener(this);
        }

        if (fp_artSystem==0){
            vsSpinner.setVisibility(View.INVISIBLE);
            zarSpinner.setVisibility(View.VISIBLE);
            sp_gun.setVisibility(View.VISIBLE);

            zarSpinner.setEnabled(true);
            snarSpinner.setEnabled(true);
            sp_gun.setEnabled(true);

            // System 0 keeps all three spinners enabled and resets the charge choice to the first
            // entry.
            zarSpinner.setSelection(0);
        }else if (fp_artSystem==1){
            vsSpinner.setVisibility(View.VISIBLE); // Показываем фиктивный список выбора вида прицела
            zarSpinner.setVisibility(View.VISIBLE);
            sp_gun.setVisibility(View.VISIBLE);

            // System 1 fixes the choice. The Snarad list set above must hold at least six items
            // for index 5 to exist. The three spinners are then disabled, so the user cannot
            // change these values.
            snarSpinner.setSelection(5);

            zarSpinner.setSelection(1);
            zarSpinner.setEnabled(false);
            snarSpinner.setEnabled(false);
            sp_gun.setEnabled(false);
        }else if (fp_artSystem==2){
            vsSpinner.setVisibility(View.INVISIBLE);
            zarSpinner.setVisibility(View.INVISIBLE);
            snarSpinner.setEnabled(true);
            sp_gun.setVisibility(View.INVISIBLE);
        }

        applyScale(fp_artSystem);
    }

    private void SendFP_Data(){
        int DM=0;
        int DAL=0;
        int N=0;
        // System 1 gives DM 0, DAL 4273 and N 60. Every value other than 1 and 2, including 0,
        // falls to the else branch with 3107, 3922 and 4.
        if (fp_artSystem==1) {DM=0; DAL=4273; N=60;}
        else {DM=3107; DAL=3922;  N=4;}

        // This must stay after the if/else above. System 2 first takes the else values 3107, 3922
        // and 4, and only here gets 6000, 8200 and 27. Moved before the if/else, these values
        // would be overwritten.
        if(fp_artSystem==2) {DM=6000; DAL=8200; N=27;}
        //-----------------
        tvDalMin.setText(""+DM);
        tvR1.setText(""+DAL);
        tvDvPr.setText("");

        // view_mode picks the map: 3 uses MapBox, 4 the track overlay, and any other value the
        // offline map.
        final int typeSis=view_mode;
        switch (typeSis){
            case 3:

                if (MapBox!=null) {
                    MapBox.setFpData(
                            fireName,
                            fp_index, N, DM, DAL,
                            fLatCenter, fLngCenter,
                            fp_artSystem
                    );
                    MapBox.redrawFirePoint();
                }
                break;
            case 4:
                if(tatMap !=null){
                    // The track overlay receives only N. DM and DAL reach it only through the text
                    // views above.
                    tatMap.fireGroup = N;
                    tatMap.refresh();
                }
                break;
            default:
                if(l_2.g(this)==0) {                                    //Сервисы Google Play доступны
                    if(OffMapBox!=null) {
                        // The art system is not passed here, unlike in the MapBox call.
                        OffMapBox.setFpData(fireName, fp_index, N, DM, DAL, fLatCenter, fLngCenter);
                        OffMapBox.redrawFirePoint();
                    }
                }

                break;
        }
    }

    private	void	fp_LoadPoint(){
        String pnt_Name="";
        float Lat=0.0F;
        float Lng=0.0F;

        // Position 0 of sp_ShowPoint means nothing is chosen. Coordinates are read only in view
        // modes 3 and 0. Mode 4 passes just the name, and other modes keep the empty name and 0,0.
        if(
                ((view_mode==3) || (view_mode==0))&&
                (!(sp_ShowPoint.getSelectedItemPosition()<= 0))
        ){
            pnt_Name= sp_ShowPoint.getSelectedItem().toString();

            SharedPreferences sPref = ctx.getSharedPreferences(
                    ctx.getResources().getString(R.string.Pref_FileName),
                    MODE_PRIVATE);

            //Ищем координаты выбранной точки среди сохранённых
            int iCount=sPref.getInt("Keep_KNP", 0);
            // Saved points use indexed keys KNP_NAME0, Lat_KNP0 and Lng_KNP0, up to Keep_KNP-1.
            // With Keep_KNP 3, only indexes 0 to 2 are read. The first matching name wins, and a
            // name that is not found leaves Lat and Lng at 0.
            for (int idx = 0; idx < iCount; idx++) {
                if (pnt_Name.equals(sPref.getString(String.format("KNP_NAME%d", (int) idx), ""))) {
                    Lat = sPref.getFloat(String.format("Lat_KNP%d", (int) idx), 0.0F);
                    Lng = sPref.getFloat(String.format("Lng_KNP%d", (int) idx), 0.0F);
                    break;
                }
            }
        }
        final int typeSis=view_mode;
        switch (typeSis){
            case 3:
                if(MapBox!=null) {
                    if((sp_ShowPoint!=null)&&!(sp_ShowPoint.getSelectedItemPosition()<= 0)) {
                        MapBox.clearFpMarkers();
                        MapBox.placeNamedPoint(pnt_Name, Lat, Lng);
                    }
                }
                break;
            case 4:
                if(tatMap !=null) {
                    if((sp_ShowPoint!=null)&&!(sp_ShowPoint.getSelectedItemPosition()<= 0)){
                        tatMap.showPoint(sp_ShowPoint.getSelectedItem().toString());
                    }

                }
                break;
            default:
                // Unlike modes 3 and 4, this branch does not check the selection. With position 0
                // it still clears the markers and places a point with the empty name at 0,0.
                if(l_2.g(this)==0) {                                    //Сервисы Google Play доступны
                    if(OffMapBox!=null) {
                        OffMapBox.clearFpMarkers();
                        OffMapBox.placeNamedPoint(pnt_Name, Lat, Lng);
                    }
                }
                break;
        }
    }

}
