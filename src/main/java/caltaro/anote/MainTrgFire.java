package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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

import com.google.android.gms.common.l_2;
import java.util.ArrayList;

import layers.MapLayer;
import proxy.mapbox.ProxyMapBox;
import overlays.TrackOverlay;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.ResultListAdapter;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
		AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	Spinner pointSpinner;
	public String batteryFire;
	Button calculateBtn;
	LinearLayout folderBar;
	EditXY baseXInput;
	Button addCorrBtn;
	EditText editNote1;
	EditText coordEdit;
	public int fireMode;
	Button helpBtn;
	EditText editNote2;
	EditXY baseYInput;
	public float latMapCenter;
	Button deleteBtn;
	int displayMode;
	EditText heightInput;
	public float lonMapCenter;
	Button addButton;
	public int firePointnSys;
	EditText editF;
	Button editButton;
	public int excelMode;
	public int spotIndex;
	EditText commentInput;
	ActionBar actionBar;
	public int vsCode;
	public boolean flagRun;
	EditText editH;
	Button clearButton;
	public boolean prepearedToFire;
	TextView resultText;
	Button adjustFireDirBtn;
	TextView hintText;
	TextView labelText;
	TextView headerText;
	TextView eventText;
	ListView lvCorr;
	String currNameFile;
	TextView atDistanceText;
	DrawPlacePoints placePoints;
	String fileNameBatteryFire;
	ImageView arrowView;
	Spinner fromSpinner;
	String strReadFolderfName;
	ImageButton menuButton;
	Spinner aimSpinner;
	String setR2;
	public CheckBox markCheckBox;
	public TextView heightText;
	TrackOverlay leafMap;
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
	Spinner ammoSpinner;
	Spinner shellSpinner;
	ArrayList<Integer> pointCodes;
	Spinner fuzeSpinner;
	ArrayList<Integer> pointFlags;
	EditText atDistanceEdit;
	int indFolder;
	EditText atAngleEdit;
	EditText atOtherEdit;
	public int angularUnit;
	EditText zoomLevelEdit;
	int azOffset;
	public int gridY;
	public Spinner ammoTypeSpinner;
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
	ArrayList<String> firePointLabels;
	int colorMode;
	CheckBox autoCheckBox;
	ArrayList<String> targetCoordinateNames;
	int indFireMode;
	Spinner spinConc;
	ArrayList<String> targetHeights;
	TextView surfaceText;
	Spinner directionSpinner;
	ArrayList<String> targetRadius;
	public int circleDivs;
	EditText bearingEdit;
	ArrayList<String> targetFuse;
	public int isfTypeProj;
	EditText distanceEdit;
	EditText mgEdit;
	ArrayList<Integer> placePointCodes;
	public int firePointOn;
	EditText heightEdit;
	EditText commentEdit;
	ArrayList<String> targetShell;
	public int pTypeProj;
	EditText notesEdit;
	int azimuthKnp;
	ArrayList<String> targetZRv;
	int firePointnNum;
	EditText prepDistEdit;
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
	boolean ready;
	String toolsText;
	Spinner zarSpinner;
	public ArrayList<String> targetNumbers;
	int mapGridMode;
	public String fireName;
	Spinner vsSpinner;
	public ArrayList<Integer> targetListFlag4;
	public String aimTextPoint;
	int fileIndex;
	ArrayList<Float> targetListX;
	ScrollView scrollView;
	public String batteryNo;
	Button btnLayoutTarget;
	ArrayList<Float> targetListY;
	LinearLayout bottomButtons;
	public String curContex;
	Button screenBtn;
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
	ArrayList<Float> aimX = null;
	ArrayList<Float> aimY = null;
	ArrayList<Integer> listViewLineIcons = null;
	ArrayList<String> aimLbl = null;
	ArrayList<Integer> aimCodes = null;
	ArrayList<String> baseAtList = null;
	ArrayList<String> folderItemAz = null;
	ArrayList<String> entryLabels = null;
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
	ArrayList<String> aimLabels = null;
	ArrayList<String> aimNames = null;
	ArrayList<String> aimDist = null;
	ArrayList<String> aimAngle = null;
	ArrayList<Integer> aimGTx = null;
	ArrayList<Integer> aimGTy = null;
	ArrayList<String> airfName = null;
	ArrayList<String> mortName = null;
	ArrayList<String> gunName = null;
	String[] rangeLabels = {"02", "04", "08", "12", "16", "20", "24", "30", "40", "50", "60", "80", "10", "12", "14", "18", "22",
			"26", "30"};
	/**
	 * Ascending distances starting at 0.0, with 20 values. rangeLabels holds 19.
	 */
	double[] rangeSteps = {0.0, 200.0, 400.0, 800.0, 1200.0, 1600.0, 2000.0, 2400.0, 3000.0, 4000.0, 5000.0, 6000.0, 8000.0,
			10000.0, 12000.0, 14000.0, 18000.0, 22000.0, 26000.0, 30000.0};
	ArrayList<String> blueNames = null;
	ArrayList<String> lineY = null;
	String setFireDir = "";
	ArrayList<String> placePointList = new ArrayList<>();
	int selectedPosition = -1;
	int cRef = -1;
	String tTitle = "";
	public int screenWidth = 0;
	public int screenHeight = 0;
	ProxyMapBox myMap = null;
	public MapLayer mapLayer = null;

	final Runnable runRemoveMapItems = new Runnable() {
		@Override
		public void run() {
			MainTrgFire.callRemoveMapItems(MainTrgFire.this);
			// appContext must implement AdapterView.OnItemSelectedListener, or this cast throws
			// ClassCastException.
			fpSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) appContext);
		}
	};

	public ArrayList<String> azimuthNames = null;
	public ArrayList<String> rangeNames2 = null;
	public ArrayList<String> mlrsName = null;
	public ArrayList<String> placeNames = null;
	public ArrayList<String> placeCodes = null;
	public ArrayList<String> placeComments = null;
	public ArrayList<String> fuzeNames = null;
	public ArrayList<String> sightTz = null;
	public ArrayList<Float> azimuthValues = null;
	public ArrayList<Float> azimuths = null;
	public ArrayList<Integer> masFlag5 = null;
	public ArrayList<Integer> sectorValues = null;
	public ArrayList<Float> placePointAngle = null;
	public ArrayList<Float> pointY = null;

	private void updatePlacePoints() {
		try {
			// draw point's

			placePoints.owner = this;
			placePoints.colorMode = colorMode;
			placePoints.firePointOn = firePointOn;
			placePoints.circleDivs = circleDivs;
			placePoints.drawMode = 1;
			placePoints.angularUnit = angularUnit;
			placePoints.gridY = gridY;
			placePoints.gridSize = gridSize;
			clearFolderLists();

			// A base point is added only when both X and Y are filled. ptsA and ptsC therefore
			// grow together with folderItemPoints.
			if ((baseXInput.getText().toString().length() > 0)
					&& (baseYInput.getText().toString().length() > 0)) {
				folderItemPoints.add(editF.getText().toString());

				ptsA.add(baseXInput.getText().toString());
				ptsC.add(baseYInput.getText().toString());
			}
			// Spinner position 0 means no entry is selected, so list indexes are one less than the
			// position.
			if (fromSpinner.getSelectedItemPosition() > 0) {
				folderItemKp.add(baseAtList.get(fromSpinner
						.getSelectedItemPosition() - 1));
				folderItemLbl.add(entryLabels.get(fromSpinner.getSelectedItemPosition() - 1));
				if (fromSpinner.getSelectedItemPosition() > 0)
					folderItemTypes.add(fromSpinner.getSelectedItem().toString());
				else
					folderItemTypes.add("");
			}
			// fireName and batteryNo must be non-null, since equals is called on them. A
			// NullPointerException here lands in the catch below.
			if (!fireName.equals("") && !batteryNo.equals("")) {
				folderItemKp.add(fireName);
				folderItemLbl.add(batteryNo);
				folderItemTypes.add(getResources().getString(trbw.note_2b14.R.string.FP_1));
			}

			// The lists are handed over as references after being refilled from the current
			// inputs. invalidate() then redraws them.
			placePoints.folderItemPoints = folderItemPoints;
			placePoints.ptsA = ptsA;
			placePoints.ptsC = ptsC;

			placePoints.folderItemTypes = folderItemTypes;
			placePoints.folderItemKp = folderItemKp;
			placePoints.folderItemLbl = folderItemLbl;
			placePoints.angularUnit = angularUnit;
			placePoints.blueNames = blueNames;
			placePoints.lineY = lineY;
			placePoints.invalidate();
		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void applyFireMode() {
		switch (displayMode) {
		case 4:
			if (leafMap != null) {
				leafMap.clear();
				// This case requires azimuthValues and azimuths to hold at least one entry.
				leafMap.centerOn(azimuthValues.get(0), azimuths.get(0));
			}
			break;
		case 3:
			// Only azimuthNames is checked for emptiness. The other lists read at index 0 must be
			// at least as long.
			if (myMap != null && !azimuthNames.isEmpty()) {
				myMap.clearAllMarkers();
				myMap.placeTarget(azimuthNames.get(0), rangeNames2.get(0),
						azimuthValues.get(0), azimuths.get(0), sectorValues.get(0),
						fuzeNames.get(0), sightTz.get(0));
			}
			break;
		default:
			// Markers are redrawn only when l_2.g(this) returns 0 and a map layer exists.
			if (l_2.g(this) == 0 && mapLayer != null) {
				mapLayer.clear();
				mapLayer.addMarkers();
				mapLayer.refresh();
			}
			break;
		}
	}

	private void removeLastCorrection() {

			// At least one entry is always kept. All six aim lists change together, so they keep
			// the same length.
			if (aimLabels.size() > 1) {

				aimLabels.remove(aimLabels.size() - 1);
				aimNames.remove(aimNames.size() - 1);
				aimDist.remove(aimDist.size() - 1);
				aimAngle.remove(aimAngle.size() - 1);
				// The argument is an int, so ArrayList.remove(int) removes by index rather than
				// removing the value.
				aimGTx.remove(aimGTx.size() - 1);
				aimGTy.remove(aimGTy.size() - 1);
				adapter.notifyDataSetChanged();
			}
			// Visibility is refreshed even when nothing was removed.
			updateImageVisibility();
	}

	private void resetCorrections() {
		aimLabels.clear();
		aimNames.clear();
		aimDist.clear();
		aimAngle.clear();
		aimGTx.clear();
		aimGTy.clear();
		resultText.setText("");
		cRef = -10000;
		azOffset = -1;
		if (correctionView != null) {
			correctionView.setVisibility(View.GONE);
		}
		baseOffset = 0;
		azimuthKnp = 0;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Saving right after clearing persists a correction count of 0 under the current title.
		saveState();
		ready = false;
		if (imgWrite != null) {
			imgWrite.setVisibility(View.INVISIBLE);
		}
		// The title gets " (tTitle)" appended only when tTitle is not empty.
		this.setTitle(tTitle.isEmpty() ?
			getString(trbw.note_2b14.R.string.lab_trg5) :
			getString(trbw.note_2b14.R.string.lab_trg5) + " (" + tTitle + ")");
	}

	// Signed difference between two directions on a circle of scale * 100 units
	private int calcAzimuthDiff(int fromAz, int toAz, int scale) {
		// Equal directions return 0 here, before any sign logic runs.
		if (fromAz == toAz) {
			return 0;
		}
		int diff;
		// A labelled block, so that break calc can jump straight to the normalisation at the end.
		calc: {
			// diff is assigned inside these conditions. When a test fails, diff already holds the
			// direct difference of at most half a circle and the rest of the block is skipped.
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
								// This branch covers a short turn forwards across zero. Example
								// with scale 60: from 5900 to 100 gives 6000 - 5900 + 100 = 200,
								// and the sign below makes it +200.
								diff = scale * 100 - fromAz + toAz;
							}
						} else {
							diff = scale * 100 + fromAz - toAz;
						}
					}
				} else {
					// This branch covers a short turn backwards across zero. Example with scale 60
					// (circle 6000): from 100 to 5900 gives 6000 - 5900 + 100 = 200, and the sign
					// below makes it -200.
					diff = scale * 100 - toAz + fromAz;
				}
			}
		}
		// A magnitude of one full circle or more is reduced by one circle before the sign is
		// applied.
		int abs = Math.abs(diff);
		int full = scale * 100;
		// The sign is +1 when toAz lies ahead of fromAz by less than half a circle, or when the
		// turn from the last quarter into the first quarter wraps past zero. Otherwise it is -1.
		// Example with scale 60: from 1000 to 2000 gives +1000.
		return Math.abs(abs >= full ? diff - full : diff)
				* (toAz >= fromAz || fromAz < scale * 75 || toAz > scale * 25
						? toAz > fromAz && toAz - fromAz < scale * 50 ? 1 : -1
						: 1);
	}

	private void saveState() {
		SharedPreferences prefs = getSharedPreferences(getResources()
				.getString(trbw.note_2b14.R.string.Pref_FileName), 0);
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) return;
		// Every key is prefixed with tTitle, so each title keeps its own set of saved values.
		ed.putString(tTitle + "FireTrgText", resultText.getText().toString()).commit();
		// The number of corrections is stored so that the indexed
		// CorrMain/Corr1_/Corr2_/CorrSumm_/IntCorrDal_/IntCorrAz_ keys can be read back in a loop.
		ed.putInt(tTitle + "CorrNum", aimLabels.size()).commit();
		ed.putInt(tTitle + "AzOTN", azOffset).commit();
		for (int i = 0; i < aimLabels.size(); i++) {
			ed.putString(tTitle + String.format("CorrMain%d", i), aimLabels.get(i)).commit();
			ed.putString(tTitle + String.format("Corr1_%d", i), aimNames.get(i)).commit();
			ed.putString(tTitle + String.format("Corr2_%d", i), aimDist.get(i)).commit();
			ed.putString(tTitle + String.format("CorrSumm_%d", i), aimAngle.get(i)).commit();
			ed.putInt(tTitle + String.format("IntCorrDal_%d", i), aimGTx.get(i)).commit();
			ed.putInt(tTitle + String.format("IntCorrAz_%d", i), aimGTy.get(i)).commit();
		}
		ed.putInt(tTitle + "CurKNP", fromSpinner.getSelectedItemPosition()).commit();
		ed.putInt(tTitle + "CurTrg", pointSpinner.getSelectedItemPosition()).commit();
		ed.putInt(tTitle + "Az_Knp_trg", azimuthKnp).commit();
		ed.putInt(tTitle + "D_Knp_trg", baseOffset).commit();
		ed.putInt(tTitle + "Sel_Snar", this.snarSpinner.getSelectedItemPosition()).commit();
		ed.putInt(tTitle + "Sel_Vzr", this.secondSpinner.getSelectedItemPosition()).commit();
		ed.putInt(tTitle + "Sel_Zar", this.zarSpinner.getSelectedItemPosition()).commit();
		ed.putInt(tTitle + "Sel_VS", this.vsSpinner.getSelectedItemPosition());

		// This guards the spinner position against the label list, so get() stays within bounds.
		if (firePointLabels.size() > 0 && fpSpinner.getSelectedItemPosition() < firePointLabels.size()) {
			final String fname = firePointLabels.get(fpSpinner.getSelectedItemPosition());
			// A leading "<artillery name>:" prefix is stripped from the label, so only the bare
			// name is stored. artilleryNames needs at least three entries.
			if (fname.startsWith(artilleryNames[0] + ":"))
				ed.putString(tTitle + "Sel_FPs_Name", fname.replace(artilleryNames[0] + ":", "").trim()).commit();

			else if (fname.startsWith(artilleryNames[1] + ":"))
				ed.putString(tTitle + "Sel_FPs_Name", fname.replace(artilleryNames[1] + ":", "").trim()).commit();

			else if (fname.startsWith(artilleryNames[2] + ":"))
				ed.putString(tTitle + "Sel_FPs_Name", fname.replace(artilleryNames[2] + ":", "").trim()).commit();

			else
				ed.putString(tTitle + "Sel_FPs_Name", fname).commit();
		}

		// Position 0 is the locally entered target. Its fields are saved only when X is not blank;
		// otherwise only the flag 0 is stored.
		if (pointSpinner.getSelectedItemPosition() == 0 && baseXInput.getText().toString().trim().length() > 0) {
			ed.putInt(tTitle + "TrgLocalized", 1);
			ed.commit();
			ed.putString(tTitle + "Trg_X", baseXInput.getText().toString()).commit();
			ed.putString(tTitle + "Trg_Y", baseYInput.getText().toString()).commit();
			ed.putString(tTitle + "Trg_NZ", coordEdit.getText().toString()).commit();
			ed.putString(tTitle + "Trg_H", heightInput.getText().toString()).commit();
			ed.putString(tTitle + "Trg_F", commentInput.getText().toString()).commit();
			ed.putString(tTitle + "Trg_G", editH.getText().toString()).commit();
		} else
			ed.putInt(tTitle + "TrgLocalized", 0).commit();
		ed.putString(tTitle + "PrPD", editNote1.getText().toString()).commit();
		ed.putString(tTitle + "PrPN", editNote2.getText().toString()).commit();
		ed.putBoolean(tTitle + "FirePrepMode", prepSwitch.isChecked()).commit();
	}

}
