package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import gmap.MapLayer;
import offmap.TrackOverlay;
import geo.GeoConverter;
import geo.KrdCalculator;
import proxy.mapbox.ProxyMapBox;

import ndk_gate.NDK_Gate;

import org.osmdroid.views.MapView;
import trbw.common.EditXY;
import trbw.note_2b14.R;

/**
 * Screen for entering a fire target and its corrections: it reads the target fields, shows the
 * target on one of three map back ends chosen by the "MapService" preference, and converts angle
 * differences into right/left text.
 */
public class MainTrgFire extends	FragmentActivity implements View.OnTouchListener,	AdapterView.OnItemSelectedListener,
														CompoundButton.OnCheckedChangeListener, ActionBar.TabListener, View.OnClickListener
{
	Context appContext;
	Switch prepSwitch;

	ArrayList<String> entryTitles = null;
	ArrayList<String> pointNames = null;
	ArrayList<String> rangeNames = null;
	ArrayList<String> azNames = null;
	ArrayList<String> altNames = null;
	ArrayList<Float> distanceList = null;
	ArrayList<Float> angleList = null;
	ArrayList<Integer> entryFlags = null;
	ArrayList<Integer> typeIds = null;

	public String trgPrefix = "";
	ArrayList<String> aimLabels = null;
	ArrayList<Integer> aimHemi = null;
	ArrayList<Integer> aimFlags = null;
	public int offsetX = 0;
	public int offsetY = 0;

	public int mapGrid;
	public int screenWidth;
	public int screenHeight;

	public int flightCount;
	public boolean showTrgSize;
	public boolean showTrgNum;
	
	public float centerLat;
	public float centerLng;

	TextView headerView ;
	public TextView labelView ;
	Button applyButton;
	Button btnCorr1Cancel;
	Button btnCorr2Cancel;
	Button btnCorr3Cancel;
	Button btnCorr4Cancel;
	Button btnCalc2;
	Button btnCalc3;
	Button btnCalc4;
	Button btnLayoutTarget;
	public EditText altTrgX;
	public EditText altTrgNz;
	public EditText altTrgH;
	EditText editNote1;
	EditText editNote2;
	
	LayoutInflater inflater;
	
	int displayMode;
	int colorMode;
	int bduMode;
	public int circleDivs;
	public int angularUnit;
	public int gridY;
	
	public int firePointOn;
	public int gridSize;
	EditText angleInput;
	EditText deltaInput;
	EditText deltaAzInput;
	EditText editF;
	EditText editH;
	EditText coordEdit;
	EditText heightInput;
	EditText commentInput;
	
	public Spinner directionNsSpinner;
	public Spinner directionWeSpinner;
	public EditText azimuthInput;
	Spinner pointSpinner;
	Spinner typeSpinner;
	Spinner fromSpinner;
	EditXY baseXInput;
	EditXY baseYInput;
	Spinner fuzeSpinner;
	Spinner ammoTypeSpinner;
	Spinner ammoSpinner;
	Spinner shellSpinner;
	float scaleFactor;
	public int fireMode;
	boolean isReady;
	boolean menuClick;
	boolean isModified;

	ImageView imgWrite;
	ViewFlipper flipper;

	LinearLayout buttonLayout;

    ProxyMapBox mapFragment = null;
    TrackOverlay offAtlasMap;

    public MapLayer mapLayer = null;
	
	public ArrayList<String> azimuthNames = null;
	public ArrayList<String> rangeNames2 = null;
	public ArrayList<String> heightNames = null;
	public ArrayList<String> sightZ = null;
	public ArrayList<String> fuseNames = null;
	public ArrayList<String> shellNames = null;
	public ArrayList<String> fuzeNames = null;
	public ArrayList<String> sightTz = null;

	public ArrayList<Float> azimuthValues = null;
	public ArrayList<Float> azimuths = null;
	public ArrayList<Integer> sectorIds2 = null;
	public ArrayList<Integer> sectorValues = null;

	public ArrayList<Float> frLats = null;
	public ArrayList<Float> frLngs = null;

	// Difference between two angles on a circle of circle*100 units
	static int angleDiff(int circle, int num1,int num2) {
		int c = 0;
		
		if (num1 > num2 && (num1 - num2) <= 50*circle)
			c = num1 - num2;
		else if (num1 < num2 && (num2 - num1) <= 50*circle)
			c = num2 - num1;
		else if (num1 <= 1500)
			c = num1 + circle*100 - num2;
		else if (num2 <= circle*25)
			c = num2 + circle*100 - num1;
		else
			c = num1 + num2 - circle*100;
		
		if (Math.abs(c) >=6000)
			c = c - 6000;

		return c;
	}
	
	private void collectFireData() {

		// Each of these lists is cleared and then given exactly one entry, the current target, so
		// index 0 is the only one read later.
		azimuthNames.clear();
		// Spinner position 0 means no stored point is chosen; the target is then named "" and
		// placed from the typed coordinates.
		azimuthNames.add(pointSpinner.getSelectedItemPosition() == 0
						 	? ""
						 	: pointSpinner.getSelectedItem().toString()
		);
		rangeNames2.clear();
		rangeNames2.add(editF.getText().toString());
		heightNames.clear();
		heightNames.add(baseXInput.getText().toString());
		fuseNames.clear();
		fuseNames.add(baseYInput.getText().toString());
		
		sightZ.clear();
		sightZ.add(coordEdit.getText().toString());
		shellNames.clear();
		shellNames.add(heightInput.getText().toString());
		fuzeNames.clear();
		fuzeNames.add(commentInput.getText().toString());
		sightTz.clear();
		sightTz.add(editH.getText().toString());

		sectorIds2.clear();
		sectorIds2.add(typeSpinner.getSelectedItemPosition());

		azimuthValues.clear();
		azimuths.clear();
		if (pointSpinner.getSelectedItemPosition() == 0) {
			float trgLat = 0;
			float trgLng = 0;
			
			// An empty field is read as 0, but text that is not an integer makes Integer.parseInt
			// throw NumberFormatException.
			if (!coordEdit.getText().toString().isEmpty() && fireMode < 2) {
				// Only fireMode 0 and 1 take this path, and the fourth argument is true only for
				// fireMode 1. Any fireMode above 2 leaves the target at 0, 0.
				KrdCalculator krdCalculator = new KrdCalculator(
					baseXInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseXInput.getText().toString()),
					coordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(coordEdit.getText().toString()),
					baseYInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseYInput.getText().toString()),
					(fireMode == 1 ? true : false), offsetX, offsetY);

				krdCalculator.calculate();

				GeoConverter geo = new GeoConverter(krdCalculator.xCoord, krdCalculator.yCoord);
				geo.convert();
				trgLat = (float) geo.latitude;
				trgLng = (float) geo.longitude;

			} else if (!coordEdit.getText().toString().isEmpty() && fireMode == 2) {
				// The argument order differs from the KrdCalculator call above: here coordEdit is
				// third, after both base fields. The first two floats returned are used as
				// latitude and longitude.
				float[] a = NDK_Gate.c(
					baseXInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseXInput.getText().toString()),
					baseYInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(baseYInput.getText().toString()),
					coordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(coordEdit.getText().toString()),
					typeSpinner.getSelectedItemPosition()
				);
				
				trgLat = a[0];
				trgLng = a[1];
			}
			
			azimuthValues.add(trgLat); 
			azimuths.add(trgLng);
			sectorValues.add(0);	
		} else {
			// Spinner entries are shifted by one against these lists because position 0 is the
			// typed-target entry.
			azimuthValues.add(distanceList.get(pointSpinner.getSelectedItemPosition()-1)); 
			azimuths.add(angleList.get(pointSpinner.getSelectedItemPosition()-1));
			sectorValues.add(typeIds.get(pointSpinner.getSelectedItemPosition()-1));
		}
	}
	
    private void updateImageVisibility() {
		// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
		// labels appear.
		imgWrite.setVisibility((aimLabels == null || aimLabels.isEmpty()) ? View.INVISIBLE : View.VISIBLE);
    }
	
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
		
		// Must run before the map switch below, because case 3 passes these lists to the map
		// fragment.
		collectFireData();
		
		// Path points are stored as "FL_Lat0", "FL_Lng0", "FL_Lat1" and so on, with the count kept
		// under "FrLine". A missing key reads as 0.
		int frLinesNumber = pref.getInt("FrLine", 0);
		for (int i=0; i < frLinesNumber; i++) {
			frLats.add(pref.getFloat(String.format("FL_Lat%d", i), 0));
			frLngs.add(pref.getFloat(String.format("FL_Lng%d", i), 0));
		}

		switch (displayMode) {
		case 3: 
			// Offsets are passed on only in fireMode 1, the same mode that gives KrdCalculator its
			// true flag.
			if (fireMode == 1) 
				mapFragment.setOffsets(offsetX, offsetY);
				
			mapFragment.configure(circleDivs, fireMode, MainActivity.isLargeScreen, labelView, showTrgNum, false, showTrgSize, mapGrid, flightCount);
					
			buildTargetLists();
		
			mapFragment.setTrgTable(
					azimuthNames, rangeNames2, heightNames,
					sightZ, fuseNames, null,
					null, fuzeNames, sightTz, 
					azimuthValues, azimuths, sectorIds2, sectorValues);
			
			mapFragment.setPathCoords(frLats, frLngs);
	        mapFragment.enterTargetMode(this);
			mapFragment.showData();

			// Only the first entry is placed, matching the single entry that collectFireData adds.
			if (azimuthNames != null && !azimuthNames.isEmpty())
				mapFragment.placeTarget(azimuthNames.get(0), rangeNames2.get(0), 
							azimuthValues.get(0), azimuths.get(0), sectorValues.get(0), 
							fuzeNames.get(0), sightTz.get(0));
			break;
		
		case 4:
			offAtlasMap = new TrackOverlay(appContext, 4);
			offAtlasMap.setMapView((MapView) findViewById(R.id.OffAtlasMapView));

			offAtlasMap.setLabels(labelView, fireMode);
			
			if (fromSpinner != null && fromSpinner.getSelectedItemPosition() > 0)
				offAtlasMap.selectMap(fromSpinner.getSelectedItem().toString());
			offAtlasMap.dataView = (TextView) findViewById(R.id.OffAtlas_CurrData);

			// The default folder is replaced only when "MapFolder" is set to something other than
			// "0" and a selected folder is stored.
			String f = MainActivity.storagePath + "/OffLineMaps";
			String mf = PreferenceManager.getDefaultSharedPreferences(this).getString("SelectedAtlasFolder", "");
			if (!PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0").equals("0") && !mf.isEmpty())
				f = mf;
			offAtlasMap.setFolder(f); 

			String path = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
			if (!path.isEmpty())
				if (offAtlasMap.openAtlas(f + "/" + path)) {
					offAtlasMap.addBaseLayer();
					offAtlasMap.addRoutes();
			        offAtlasMap.addPoints();
			        offAtlasMap.addPolygons();
					offAtlasMap.addLabels();
					offAtlasMap.addZones();
				}

			offAtlasMap.bindMapSpinner((Spinner) findViewById(R.id.OffAtlas_SelectMaps));
			break;
		
		default:
			int intCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			// 0 is ConnectionResult.SUCCESS. On any other code mapLayer stays null and no Google
			// map is created.
			if (intCode != 0) {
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
				mapLayer.setTarget(trgPrefix,
							firePointOn, gridSize, angularUnit, gridY, centerLat, centerLng);
				// The map is delivered to mapLayer later through its callback, so mapLayer must be
				// fully set up before this call.
				supportMapFragment.getMapAsync(mapLayer);
			}
			break;
		}

		// Runs for every map service, including when Play services were unavailable.
		updateLayout();
	}

	/**
	 * Asks before removing the last correction. Cancel only closes the dialog.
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
	
	private void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.AreYouSure));
		builder.setMessage(getResources().getString(R.string.TaskDataWillBeRemoved));

		String positiveText = getResources().getString(R.string.Clear);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing also empties both note fields and turns the preparation switch off, not
				// only the corrections.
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
	 * Same rules as getDirectionText, but with the circle given and angleDiff used. With circle
	 * 60, the pair 1000 and 4500 is more than half a circle apart, but the ends lie in opposite
	 * outer quarters, so the text reads right. The pair 2000 and 5500 matches no branch and gives
	 * "".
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
	 * Signed form of getDirectionText: right gives a positive value, left a negative one, and 0
	 * when no branch matches.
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

	private void layoutStepButtons(int position) {
		// A square screen counts as vertical.
		boolean vertical = screenWidth <= screenHeight;
		// Positions 1 to 4 choose which step panel's views are looked up. Any other value keeps
		// the imgWrite found earlier.
		switch (position) {
		case 1:
			btnCorr1Cancel = (Button) findViewById(R.id.Corr1Cancel);
			applyButton = (Button) findViewById(R.id.Pr1_CalculatCorr);
			// Two buttons share 92% of the width. For example, a width of 1080 gives (int) 993.6 =
			// 993, then 496 each.
			btnCorr1Cancel.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			applyButton.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			
			imgWrite = (ImageView) findViewById(R.id.Pr1_img_Write);

			ViewGroup.LayoutParams params1 = altTrgX.getLayoutParams();
			if (vertical) {
				params1.width = (int) (screenWidth*0.30);
				altTrgNz.getLayoutParams().width = (int) (screenWidth*0.30);
				altTrgH.getLayoutParams().width = (int) (screenWidth*0.20);
				if (!MainActivity.isLargeScreen)
					btnLayoutTarget.getLayoutParams().width = (int) (screenWidth*0.45);
			}
			else {
				params1.width = (int) (screenWidth*0.225);
				altTrgNz.getLayoutParams().width = (int) (screenWidth*0.225);
				altTrgH.getLayoutParams().width = (int) (screenWidth*0.15);
				btnLayoutTarget.getLayoutParams().width = (int) (screenWidth*0.30);
			}
			break;
		case 2:
			btnCorr2Cancel = (Button) findViewById(R.id.Corr2Cancel);
			btnCalc2 = (Button) findViewById(R.id.Pr2_CalculatCorr);
			btnCorr2Cancel.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			btnCalc2.getLayoutParams().width = (int) (screenWidth*0.92)/2;
			
			ViewGroup.LayoutParams params = fuzeSpinner.getLayoutParams();
			if (vertical) {
				params.width = (int)(screenWidth*0.5);
				ammoTypeSpinner.getLayoutParams().width = (int) (screenWidth*0.5);
				ammoSpinner.getLayoutParams().width = (int) (screenWidth*0.25);
				shellSpinner.getLayoutParams().width = (int) (screenWidth*0.25);
				altTrgX.getLayoutParams().width = (int) (screenWidth*0.30);
				altTrgNz.getLayoutParams().width = (int) (screenWidth*0.30);
				altTrgH.getLayoutParams().width = (int) (screenWidth*0.15);
				}
			else {
				params.width = (int)(screenWidth*0.4);
				ammoTypeSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
				ammoSpinner.getLayoutParams().width = (int) (screenWidth*0.3);
				shellSpinner.getLayoutParams().width = (int) (screenWidth*0.3);
				altTrgX.getLayoutParams().width = (int) (screenWidth*0.20);
				altTrgNz.getLayoutParams().width = (int) (screenWidth*0.20);
				altTrgH.getLayoutParams().width = (int) (screenWidth*0.10);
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
		
		// Margins are set after the switch because imgWrite comes from the panel chosen above.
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

	private void readScreenSize() {
        Point size = new Point();
        // Fills screenWidth and screenHeight; layoutStepButtons divides these, so this must run
        // before it.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
	}

    private int computeDeviation(int orientType) {
    	int ret = 0;
    	
		// Sums the first entry minus each later one. With fewer than two entries the result is 0,
		// and any orientType other than 0 or 1 also returns 0.
		if(orientType==0){
			for (int i=1; i < aimHemi.size(); i++)
				ret+=aimHemi.get(0)-aimHemi.get(i);
		}
		
		if(orientType==1) {
			for (int i=1; i < aimFlags.size(); i++)
				ret += 
					calcAzimuthDiff(aimFlags.get(0), aimFlags.get(i), circleDivs); 
			ret += aimFlags.get(0);
			// wrap the result into [0, circleDivs*100)
			if (ret>=circleDivs*100) 
				ret-=circleDivs*100;
			if (ret<0)
				ret+=circleDivs*100;
		}

		return ret;
    }


}
