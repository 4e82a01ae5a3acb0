/*
 * Computes a table of firing corrections over a series of ranges. `onCreate` resolves the views,
 * reads saved settings (coordinate system, angular unit, firing position, TZar/OtklV, target
 * strings), builds the spinners, colours and result list, and then lays out the spinners for the
 * saved art system. When `GRP_Calculate` runs, it checks the spinner choices and text fields, then
 * steps the range from the start value by the step. For each range it runs a `Ballistics` object
 * and appends the range, deltaD and deltaAz (or an error text) to three lists shown by a
 * `ResultListAdapter`. Choosing a shell also presets the fuze spinner.
 */
package caltaro.anote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tools.CoordinateParser;

import trbw.common.ResultListAdapter;
import trbw.note_2b14.R;

public class GrpActivity extends Activity 							//  наводка АГРП
implements AdapterView.OnItemSelectedListener {

	LinearLayout mlLayout;
	TextView ringText;																			// информация о СК и ДУ
	TextView fpNameText;																		// информация об ОН
	TextView ballText;																			// информация о параметрах ТЗар и OtklV

	Spinner snarSpinner;																		// выбор боеприпаса
	Spinner fuzeSpinner;																		// выбор взрывателя
	Spinner zarSpinner;																			// выбор заряда
	EditText startInput;																		// начальная дальность
	EditText stepInput;																			// шаг
	EditText bduInput;																			// ввод дельта БДУ
	EditText mduEdit;																			// ввод дельта МДУ
	Button calcButton;																			// кнопка расчета
	ListView resultList;																		// список результатов
	/**
	 * The loop in `GRP_Calculate` breaks once its counter reaches this value, so at most `maxRows`
	 * − 1 (99) ranges are computed.
	 */
	final int maxRows = 100;																	// размер списка
	Spinner vsSpinner;																			// выбор вида стрельбы

	SharedPreferences prefs = null;
	ResultListAdapter resultAdapter = null;
	ArrayList<String> distances = null;
	ArrayList<String> deltaDLabels = null;
	ArrayList<String> deltaAzLabels = null;
	ArrayList<String> ttList = null;
	ArrayList<String> yyList = null;
	ArrayList<String> ssList = null;
	String[] chargeCodes = new String[] {
			"02", "04", "08", "12", "16", "20", "24", "30", "40",
			"50", "60", "80", "10", "12", "14", "18", "22", "26", "30" };
	double[] rangeValues = new double[] {
			0.0, 200.0, 400.0, 800.0, 1200.0, 1600.0, 2000.0, 2400.0, 3000.0,
			4000.0, 5000.0, 6000.0, 8000.0, 10000.0, 12000.0, 14000.0, 18000.0,
			22000.0, 26000.0, 30000.0 };

	int tzarValue;																				// значение ТЗар
	float otklValue;																			// значение отклонения
	String fpNzText;																			// информация об ОН Название зоны
	String fpXText;																				// информация об ОН Координата X
	String fpYText;																				// информация об ОН Координата Y
	int fpHemi;
	String tzarText;
	String otklText;
	String msrPPP;
	String msrTTT;
	int artSystem;																				// артсистема
	int fpX, fpY, fpZone;																		// координаты ОН, зона
	int azimuthCode, nBeg, nStep;
	int sysKrd;
	/**
	 * Exclusive upper bound for the large-unit azimuth input: 60 or 64, depending on the saved
	 * unit setting.
	 */
	int maxAzimuth;
	int colorScheme;

	// ------------------------------------------------------------------
	// настройка спиннеров
	// ------------------------------------------------------------------
	private void initSpinners() {

		snarSpinner = (Spinner) findViewById(R.id.grp_Sel_Snar);
		fuzeSpinner = (Spinner) findViewById(R.id.grp_Sel_Vzr);
		zarSpinner = (Spinner) findViewById(R.id.grp_Sel_Zar);
		vsSpinner = (Spinner) findViewById(R.id.grp_VS);

		ArrayAdapter<CharSequence> shellAdapter = ArrayAdapter.createFromResource(this,
				R.array.Snarad, android.R.layout.simple_spinner_item);
		shellAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		snarSpinner.setAdapter(shellAdapter);
		snarSpinner.setOnItemSelectedListener(this);

		ArrayAdapter<CharSequence> fuzeAdapter = ArrayAdapter.createFromResource(this,
				R.array.Fuze, android.R.layout.simple_spinner_item);
		fuzeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fuzeSpinner.setAdapter(fuzeAdapter);

		ArrayAdapter<CharSequence> chargeAdapter = ArrayAdapter.createFromResource(
				this, R.array.Zarad, android.R.layout.simple_spinner_item);
		chargeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zarSpinner.setAdapter(chargeAdapter);

		ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(
				this, R.array.VidStrel, android.R.layout.simple_spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vsSpinner.setAdapter(modeAdapter);
	}

	// ------------------------------------------------------------------
	// установка цветов
	// ------------------------------------------------------------------
	private void applyColors() {
		// Scheme 0 tints the background and input fields and uses blue text; scheme 1 clears the
		// background and uses black text. Other values change nothing.
		switch (colorScheme) {
			case 0:
				mlLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
				startInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				stepInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				bduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				mduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
				startInput.setTextColor(Color.BLUE);
				stepInput.setTextColor(Color.BLUE);
				bduInput.setTextColor(Color.BLUE);
				mduEdit.setTextColor(Color.BLUE);
				return;
			case 1:
				mlLayout.setBackgroundColor(Color.TRANSPARENT);
				startInput.setTextColor(Color.BLACK);
				stepInput.setTextColor(Color.BLACK);
				bduInput.setTextColor(Color.BLACK);
				mduEdit.setTextColor(Color.BLACK);
		}
	}

	// ------------------------------------------------------------------
	// Настройка спиннеров
	// ------------------------------------------------------------------
	private void layoutSpinners() {

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
		// The three spinners share 92% of the screen width, and the wide one gets 80%. For
		// example, a width of 1080 gives (int)993.6 = 993, divided by 3 = 331 each, and a wide
		// width of 864.
		int thirdWidth = (int) (screenWidth * 0.92) / 3;
		int wideWidth = (int) (screenWidth * 0.8);

		switch (artSystem) {
			case 0: {
				// Width 0 plus `INVISIBLE` keeps the firing-mode spinner from taking up row space.
				vsSpinner.getLayoutParams().width = 0;
				vsSpinner.setVisibility(View.INVISIBLE);
				vsSpinner.invalidate();
				ViewGroup.LayoutParams layoutParams1 = snarSpinner.getLayoutParams();
				layoutParams1.width = thirdWidth;
				snarSpinner.invalidate();
				fuzeSpinner.setVisibility(View.VISIBLE);
				fuzeSpinner.getLayoutParams().width = thirdWidth;
				fuzeSpinner.invalidate();
				zarSpinner.getLayoutParams().width = thirdWidth;
				zarSpinner.invalidate();
				break;
			}
			case 1: {
				fuzeSpinner.getLayoutParams().width = 0;
				fuzeSpinner.setVisibility(View.INVISIBLE);
				fuzeSpinner.invalidate();
				ViewGroup.LayoutParams layoutParams2 = snarSpinner.getLayoutParams();
				layoutParams2.width = thirdWidth;
				snarSpinner.invalidate();
				// For this system, shell position 5 and charge position 1 are fixed and their
				// spinners are disabled, so the user cannot change them.
				snarSpinner.setSelection(5);
				snarSpinner.setEnabled(false);
				zarSpinner.getLayoutParams().width = thirdWidth;
				zarSpinner.invalidate();
				zarSpinner.setSelection(1);
				zarSpinner.setEnabled(false);
				fuzeSpinner.setVisibility(View.VISIBLE);
				vsSpinner.setVisibility(View.VISIBLE);
				vsSpinner.getLayoutParams().width = thirdWidth;
				vsSpinner.invalidate();
				break;
			}
			case 2: {

				// This system uses its own shell list, so the adapter from `initSpinners` is
				// replaced and the listener attached again. The other three spinners are hidden,
				// which is why `GRP_Calculate` skips their checks when `artSystem` is 2.
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
						R.array.SnaradMT12, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				snarSpinner.setAdapter(adapter);
				snarSpinner.setOnItemSelectedListener(this);

				snarSpinner.getLayoutParams().width = wideWidth;
				fuzeSpinner.setVisibility(View.INVISIBLE);
				zarSpinner.setVisibility(View.INVISIBLE);
				vsSpinner.setVisibility(View.INVISIBLE);

				break;
			}
		}
	}

	// &&&&&&&&&&&&&&&&&&&&&&&
	// Коллбек для кнопки АГРП
	// &&&&&&&&&&&&&&&&&&&&&&&
	public void GRP_Calculate(View v) {
		int rc = 0;
		Ballistics GunFire;
		int mdu;
		String[] errors = getResources().getStringArray(R.array.ErrRU);
		Toast toast;

		// The lists are cleared in place rather than replaced, because the adapter holds these
		// same list objects.
		distances.clear();
		deltaDLabels.clear();
		deltaAzLabels.clear();
		resultAdapter.notifyDataSetChanged();

		// Position 0 of each spinner counts as "nothing chosen" and stops the calculation with a
		// message.
		if (snarSpinner.getSelectedItemPosition() == 0) {
			toast = Toast.makeText(getApplicationContext(), errors[0],
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		if ((artSystem != 2) && (fuzeSpinner.getSelectedItemPosition() == 0)) {
			toast = Toast.makeText(getApplicationContext(), errors[1],
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		if ((artSystem != 2) && (zarSpinner.getSelectedItemPosition() == 0)) {
			toast = Toast.makeText(getApplicationContext(), getResources()
					.getString(R.string.SelectCharge), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		try {

			int bdu;

			if (bduInput.getText().toString().trim().length() == 0) {
				bdu = 0;
			} else {
				bdu = Integer.parseInt(bduInput.getText().toString()
						.trim());
				// Only the large unit is range-checked. The azimuth is `bdu` × 100 + `mdu`, so 12
				// and 35 give 1235.
				if (bdu >= maxAzimuth) {
					bduInput.requestFocus();
					toast = Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.SelectAzimut),
							Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
			}

			if (mduEdit.getText().toString().trim().length() == 0) {
				mdu = 0;
			} else {
				mdu = Integer.parseInt(mduEdit.getText().toString()
						.trim());
			}

			int i = 0;
			azimuthCode = bdu * 100 + mdu;

			if (startInput.getText().toString().trim().length() == 0) {
				nBeg = 0;
				// Empty fields fall back to 0 for the start and 50 for the step, and the default
				// is written back so the user sees what was used.
				startInput.setText("0");
			} else {
				nBeg = Integer.parseInt(startInput.getText().toString().trim());
			}

			if (stepInput.getText().toString().trim().length() == 0) {
				nStep = 50;
				stepInput.setText("50");
			} else {
				nStep = Integer.parseInt(stepInput.getText().toString().trim());
			}

			// The button is disabled while the series runs and re-enabled after the loop finishes
			// normally.
			calcButton.setEnabled(false);

			while (i < maxRows) {

				// A new `Ballistics` object is built for every range. The selected spinner
				// positions are passed straight through as indexes, and `phase`, `humidity` and
				// `count2` are zeroed each time.
				GunFire = new Ballistics(this, ttList, yyList, ssList, msrPPP, msrTTT, tzarText, otklText);

				GunFire.mode = snarSpinner.getSelectedItemPosition();
				GunFire.count = fuzeSpinner.getSelectedItemPosition();
				GunFire.chargeCode = zarSpinner.getSelectedItemPosition();
				GunFire.angle = azimuthCode;
				GunFire.phase = 0;
				GunFire.humidity = 0;
				GunFire.count2 = 0;

				GunFire.context = this;
				GunFire.depth = artSystem;
				GunFire.altitude = vsSpinner.getSelectedItemPosition();
				// The range grows linearly: start 1000 and step 50 give 1000, 1050, 1100, and so
				// on.
				GunFire.distance = nBeg + nStep * i;
				i++;
				if (i >= maxRows) break;

				rc = GunFire.calculate();

				if (rc == 0) {
					distances.add("D:" + String.format("%d", GunFire.distance) + "м");
					deltaDLabels.add(getResources().getString(R.string.deltaD) + String.format("%d", GunFire.rangeChange) + "м");
					deltaAzLabels.add(getResources().getString(R.string.deltaAz) + String.format("%d", GunFire.azimuthCorrection));
					resultAdapter.notifyDataSetChanged();
				} else {
					distances.add("D:" + String.format("%d", GunFire.distance) + "м");
					// Error codes are 1-based indexes into the `ErrRU` array. Codes 3, 4 and 5 end
					// the series after their row is added; any other code marks only that row, and
					// the loop goes on.
					deltaDLabels.add(errors[GunFire.errorCode - 1]);
					deltaAzLabels.add("");
					resultAdapter.notifyDataSetChanged();
					// прервать расчет
					if ((GunFire.errorCode == 5)
							|| (GunFire.errorCode == 3)
							|| (GunFire.errorCode == 4))
						break;
				}
			}

			resultAdapter.notifyDataSetChanged();
			calcButton.setEnabled(true);
			return;

		} catch (Exception e) {
			// Number-parsing failures from the input fields end up here and are shown as a toast.
			toast = Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Must run before the adapter is built in `onCreate`, since the adapter is given these list
	 * references.
	 */
	void resetLists() {
		distances = new ArrayList<String>();
		deltaDLabels = new ArrayList<String>();
		deltaAzLabels = new ArrayList<String>();
		distances.clear();
		deltaDLabels.clear();
		deltaAzLabels.clear();
	}

	// ---------------------------------------------------------
	// считывание данных о целях из настроечного файла
	// ---------------------------------------------------------
	void loadTargets() {
		ttList = new ArrayList<String>();
		yyList = new ArrayList<String>();
		ssList = new ArrayList<String>();
		ttList.clear();
		yyList.clear();
		ssList.clear();
		// Reads 19 entries each for the `TT`, `YY` and `SS` keys (indexes 0..18), with missing
		// keys defaulting to an empty string.
		for (int j = 0; j < 19; j++) {
			ttList.add(j, prefs.getString(String.format("TT%d", j), ""));
			yyList.add(j, prefs.getString(String.format("YY%d", j), ""));
			ssList.add(j, prefs.getString(String.format("SS%d", j), ""));
		}
		msrTTT = prefs.getString("MSR_TTT", "");
		msrPPP = prefs.getString("MSR_PPP", "");
	}

	// -------------------------------------------------------------------------
	// считывание данных о цели и ОП из настроечного файла
	// -------------------------------------------------------------------------
	void loadPreferences() {

		String Krd = "";

		prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), Activity.MODE_PRIVATE);

		// Coordinate system 0, 1 and 2 choose the label shown in the ring line; any other value
		// leaves the label empty.
		sysKrd = prefs.getInt("SysKrd", 0);
		if (sysKrd == 0) {
			Krd = getResources().getString(R.string.WGS84);
		}
		if (sysKrd == 1) {
			Krd = getResources().getString(R.string.SK42_short);
		}
		if (sysKrd == 2) {
			Krd = getResources().getString(R.string.UTM);
		}

		int bduSystem = prefs.getInt(getResources().getString(R.string.PrefBDU), 0);
		if (bduSystem == 1) {
			maxAzimuth = 60;
			ringText.setText(Krd + "  " + getResources().getString(R.string.Mil6000));
		} else {
			maxAzimuth = 64;
			ringText.setText(Krd + "  " + getResources().getString(R.string.Mil6400));
		}

		colorScheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);

		// Defaults used when the firing position is missing or the saved text is blank.
		tzarValue = 15;
		otklValue = 0.0f;
		fpX = 0;
		fpY = 0;
		fpZone = 0;

		// A non-empty `FP_X` value is taken to mean a firing position has been saved. Only then
		// are the target lists loaded and the coordinates parsed; otherwise the calculate button
		// is disabled.
		if (prefs.getString("FP_X", "").length() > 0) {			// точка привязки определена
			fpXText = prefs.getString("FP_X", "");
			fpNzText = prefs.getString("FP_NZ", "");
			fpYText = prefs.getString("FP_Y", "");
			fpHemi = prefs.getInt("FP_Hemi", 0);
			String fpName = prefs.getString("FP_NAME", "");
			fpNameText.setText(getResources().getString(
					R.string.FP_1) + ": " + fpName);
			tzarText = prefs.getString("FP_TZ", "");
			otklText = prefs.getString("FP_OTKLV", "");
			ballText.setText(getResources().getString(
					R.string.TZar)
					+ ": "
					+ tzarText
					+ "  "
					+ getResources().getString(R.string.OtklV) + ":" + otklText);

			loadTargets();

			CoordinateParser parser = new CoordinateParser(this, fpXText,
					fpNzText, fpYText, "");

			// `fpX`, `fpY` and `fpZone` stay 0 when parsing fails.
			if (parser.parse()) {
				fpX = parser.x;
				fpY = parser.y;
				fpZone = parser.zone;
			}

			if (tzarText.trim().length() > 0)
				tzarValue = Integer.parseInt(tzarText.trim());
			if (otklText.trim().length() > 0)
				otklValue = Float.parseFloat(otklText.trim());

		} else {							                      // первичная точка не введена
			ballText.setText(getResources().getString(
					R.string.noFP_data));
			fpNameText.setText("");
			calcButton.setEnabled(false);
		}

		artSystem = prefs.getInt("ArtSys", 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: views must be found before `loadPreferences`, which writes to them
		// and to the button. `loadPreferences` supplies `artSystem` and `colorScheme`, and
		// `layoutSpinners` needs both the spinners from `initSpinners` and that `artSystem` value.
		setContentView(R.layout.activity_grp);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(getString(R.string.lab_trg6));

		otklText = "";
		tzarText = "";
		fpXText = "";
		fpYText = "";
		fpNzText = "";

		mlLayout = (LinearLayout) findViewById(R.id.grp_ML);
		ringText = (TextView) findViewById(R.id.grp_ring);
		fpNameText = (TextView) findViewById(R.id.grp_FP);
		ballText = (TextView) findViewById(R.id.grp_Ball);
		startInput = (EditText) findViewById(R.id.grp_start);
		stepInput = (EditText) findViewById(R.id.grp_step);
		bduInput = (EditText) findViewById(R.id.grp_bdu);
		mduEdit = (EditText) findViewById(R.id.grp_mdu);
		calcButton = (Button) findViewById(R.id.grp_Calculate);
		resultList = (ListView) findViewById(R.id.grp);

		resetLists();

		loadPreferences();											// считывание данных о цели и первичной точке
		initSpinners();
		applyColors();

		resultAdapter = new ResultListAdapter(this, distances, deltaDLabels, deltaAzLabels, null, maxRows);
		resultAdapter.highlightRows = true;

		resultList.setAdapter(resultAdapter);

		layoutSpinners();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int nPos, long id) {

		if (parent.getId() == R.id.grp_Sel_Snar) {

			int selectedItem = nPos;

			// Shells 1, 2, 3 and 5 preselect fuze 1, and shell 4 preselects fuze 2. Other
			// positions leave the fuze choice unchanged.
			if ((selectedItem == 1) || (selectedItem == 2) || (selectedItem == 3)
					|| (selectedItem == 5))
				fuzeSpinner.setSelection(1);
			if (selectedItem == 4)
				fuzeSpinner.setSelection(2);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
