package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;

import geodesy.ArcSolver;
import maps.MapPanel;
import trbw.common.EditXY;
import trbw.common.ResultListAdapter;
import trbw.note_2b14.R;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener,
												ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public int gridSize;
	public int angularUnit;

	int artSys;
	int azOffset;
	EditXY baseXInput, baseYInput;
	public Spinner directionNsSpinner;
	Spinner snarSpinner;
	Spinner secondSpinner;
	Spinner zarSpinner;
	public EditText dValueInput, azimuthInput;
	EditText deltaInput, bearingInput, deltaAzInput;
	EditText coordEdit, editNote1, editNote2;
	public Spinner directionWeSpinner;
	Spinner mainSpinner;

	TextView headerView;
	TextView hintView;
	ActionBar actionBar;

	ImageView arrowImage;
	AlertDialog.Builder dialogBuilder;

	Spinner fromSpinner;
	Spinner typeSpinner;
	CheckBox autoCheckBox;

	EditText heightInput;
	Switch prepSwitch;
	Spinner azimuthSpinner;
	Spinner vsSpinner;

	Spinner sectorSpinner;

	boolean ready;	//initialization flag

	public int screenWidth;

	String codeK; String codeL; String codeM; String codeN;
	int mapType;
	int fireIndex;
	int currentStep;
	ViewFlipper flipper;
	public int fireMode;

	LayoutInflater inflater;

	public int fireCode;
	int azimuthKnp, baseOffset;
	int goniometerMode;
	public int circleDivs;
	public int currentIndex; 	//current correction type
	public String fireName;
	public String fpCode2;
	public String batteryNo;
	public String fpCode4;
	ArrayList<String> nameList;


	ArrayList<String> aimLabels = null;			//List of shots: coordinates and shot number
	ArrayList<String> aimNames = null;			//List of shots: comment
	ArrayList<String> aimX = null,				/*direction texts*/
	aimZ = null;									/*summary corrections*/
	ArrayList<Integer> aimHemi = null,			/*distance to the aim*/
	aimFlags = null;								/*azimuths*/

	ArrayList<String> argList1 = null,
		argList2 = null, argList3 = null;

	ArrayList<String> entryDates = null; ArrayList<String> azNames = null;
		ArrayList<String> dataNames = null; ArrayList<String> altitudeNames = null;
		ArrayList<Float> distanceList = null;
		ArrayList<Float> angleList = null;
		ArrayList<String> entryIcons = null;
		ArrayList<String> baseAtList = null;
		ArrayList<String> elevationList = null;
		ArrayList<String> entryLabels = null;
		ArrayList<Integer> codeValues = null;

		ResultListAdapter adapter = null ;

	String commentText = "";
	int goniometerValue = -1;
	MapPanel mapView = null;

	/*Step 1. Correction by the observed deviations*/
	public void Pr3_CorrCalculate(View view){
		if(!ready) {
			return;
		}

		// Position 1 of the north/south spinner and position 0 of the west/east spinner make the
		// offset negative.
		int mSideA = (directionNsSpinner.getSelectedItemPosition() == 1)? -1 :1;
		int mSideB = (directionWeSpinner.getSelectedItemPosition() != 0)? 1 :-1;

		// Empty fields count as 0. Text that is not an integer makes Integer.parseInt throw, and
		// nothing here catches it.
		int aValue = (dValueInput.getText().toString().trim().length()>0) ? Integer.parseInt(dValueInput.getText().toString().trim()) : 0;
		int bValue = (azimuthInput.getText().toString().trim().length()>0)? Integer.parseInt(azimuthInput.getText().toString().trim()) : 0;
		aValue *= mSideA;
		bValue *= mSideB;
		int xPos = (baseXInput.getText().toString().trim().length()>0) ? Integer.parseInt(baseXInput.getText().toString().trim()) : 0;
		int yPos = (baseYInput.getText().toString().trim().length()>0)? Integer.parseInt(baseYInput.getText().toString().trim()) : 0;
		// The parsed value is discarded; a non-numeric zone makes this throw before any list is
		// changed.
		if(coordEdit.getText().toString().trim().length()>0)
			Integer.parseInt(coordEdit.getText().toString().trim());	//only the number format is checked here
		xPos += aValue;
		yPos += bValue;
		trbw.common.CorrectionData aTrgFire8 = new trbw.common.CorrectionData(); 	//processing output data - data on correction
		aTrgFire8.circleDivs = circleDivs;
		aTrgFire8.fireName = fireName;
		aTrgFire8.fpCode2 = fpCode2;
		aTrgFire8.batteryNo = batteryNo;
		aTrgFire8.fpCode4 = fpCode4;

		if(!autoCheckBox.isChecked()) {
			aTrgFire8.coordX = String.format("%d", xPos);
			aTrgFire8.coordY = String.format("%d", yPos);
		}
		else{		/*or auto shooting*/
			// Entry 0 of aimHemi is the base distance; without it, or with it at zero, no auto
			// shot is computed. This also keeps the atan division away from zero.
			if(aimHemi.isEmpty())	return;
			if(aimHemi.get(0)==0)	return;
			int distance = aimHemi.get(0) + aValue;
			// Radians per angular unit, with circleDivs*100 units in a full circle; for
			// circleDivs=60 this is 2π/6000 ≈ 0.0010472.
			double deg = 2*Math.PI/(circleDivs*100);
			// Lateral offset seen from the base distance, rounded to whole units. Example:
			// distance 3000, offset 50 gives atan(0.01667)/0.0010472 ≈ 15.9, stored as 16. The
			// sign comes back from mSideB on the next line.
			int partAngle = (int)(Math.atan(Math.abs((float)bValue) / aimHemi.get(0)) / deg + 0.5);
			partAngle *= mSideB;
			int aimAngle = aimFlags.get(0) + partAngle;
			// Keeps the azimuth in 0..circleDivs*100-1, e.g. with circleDivs=60, 6050 becomes 50
			// and -30 becomes 5970.
			if(aimAngle>= circleDivs*100) aimAngle -= circleDivs*100;
			if (aimAngle < 0) aimAngle += circleDivs*100;

			// fireName and batteryNo must hold integer text, otherwise parseInt throws.
			ArcSolver calc2 = new ArcSolver(Integer.parseInt(this.fireName), 0,	Integer.parseInt(batteryNo), 0);
			calc2.lowerBound=-1;
			calc2.upperBound=-1;	//no restrictions
			calc2.range=distance;		/*Distance*/
			calc2.azimuth=aimAngle;		/*azimuth*/
			calc2.elevation=0;		/*height*/
			calc2.circleDivisions=circleDivs;
			calc2.solve();
			aTrgFire8.coordX = String.format("%d", calc2.resultA);
			aTrgFire8.coordY = String.format("%d", calc2.resultB);
		}
		aTrgFire8.zone = coordEdit.getText().toString().trim();
		if(!heightInput.getText().toString().trim().isEmpty())
			aTrgFire8.height = heightInput.getText().toString().trim();
		else
			aTrgFire8.height = "";
		aTrgFire8.fireCode = fireCode;
		aTrgFire8.hemisphere = typeSpinner.getSelectedItemPosition();
		aTrgFire8.fireMode = fireMode;

		int validateIndex = aTrgFire8.validate();
		if(validateIndex!=0){
			String[] mistakes = getResources().getStringArray(R.array.FaultCod);
			// errorIndex is 1-based into FaultCod; any value outside that range falls back to the
			// generic text.
			Toast toast = (aTrgFire8.errorIndex>0 && aTrgFire8.errorIndex<=mistakes.length)? Toast.makeText(getApplicationContext(),mistakes[aTrgFire8.errorIndex-1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(),"Krd: Error", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		Ballistics ballistics = new Ballistics(MainTrgFire.this, argList1, argList2, argList3, codeK, codeL, codeM, codeN);
		ballistics.mode = snarSpinner.getSelectedItemPosition();
		ballistics.count = secondSpinner.getSelectedItemPosition();
		ballistics.chargeCode = zarSpinner.getSelectedItemPosition();
		ballistics.distance = aimHemi.get(0)+computeDeviation(0)+aimHemi.get(0)-aTrgFire8.distanceCorr;
		ballistics.angle = aTrgFire8.angle;
		ballistics.phase=aTrgFire8.phase;
		ballistics.count2=aTrgFire8.count2;
		ballistics.humidity=aTrgFire8.humidity;
		ballistics.depth = artSys;
		ballistics.altitude=vsSpinner.getSelectedItemPosition();
		ballistics.enabled=true;
		ballistics.active=prepSwitch.isChecked();
		if(ballistics.active){
			if (!editNote1.getText().toString().trim().isEmpty())
				ballistics.baseCost=Integer.parseInt(editNote1.getText().toString().trim());
			if (!editNote2.getText().toString().trim().isEmpty())
				ballistics.costStep=Integer.parseInt(editNote2.getText().toString().trim());
		}
		int ballErroe = ballistics.calculate();
		// Error code 9 does not stop the shot from being recorded; every other positive code is
		// shown from ErrRU as a 1-based index.
		if (ballErroe > 0 &&  ballistics.errorCode!=9) {
			String[] errorStrings = getResources().getStringArray(R.array.ErrRU);
			Toast toast = Toast.makeText(getApplicationContext(),errorStrings[ballistics.errorCode-1], Toast.LENGTH_SHORT);
			toast.show();
			return; /*if the solution failed, then print the error message and return*/
		}

		/*setting a shot*/
		if(fireMode<2)
			aimLabels.add((aTrgFire8.coordX)+"  "+aTrgFire8.zone+" "+aTrgFire8.coordY+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimHemi.size()));
		if(fireMode==2) {
			String forward = (aTrgFire8.hemisphere == 0) ? "N" : "S";
			aimLabels.add((aTrgFire8.coordX)+"  "+aTrgFire8.coordY+" "+aTrgFire8.zone+forward+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimHemi.size()));
		}
		String sDeltaMiss = String.format("%d", aimHemi.get(0)-aTrgFire8.distanceCorr);		/*offset distance*/
		String mComment1 = getResources().getString(R.string.deltaD)+" "+sDeltaMiss+" "+getResources().getString(R.string.Pric)+String.format("  %d", ballistics.bandIndexA);
		if(ballistics.bandIndexC>0)
			mComment1=mComment1+String.format("  N: %d", ballistics.bandIndexC);
		aimNames.add(mComment1);
		// The aim lists grow together, one item per shot, because the adapter reads them as
		// parallel lists; appending to only some of them breaks that pairing.
		aimHemi.add(aTrgFire8.distanceCorr);
		int aimAngle=0;
		if(goniometerMode!=1) {
			aimX.add(getDirectionText(aimFlags.get(0), aTrgFire8.angle));
			aimFlags.add(aTrgFire8.angle);
		}
		else {
			String label = getDirectionText(aimFlags.get(0), aTrgFire8.angle);
			int offset = getSignedOffset(aimFlags.get(0), aTrgFire8.angle);
			// In this mode the signed offset is added to the last stored azimuth, so corrections
			// add up instead of being measured from the base azimuth.
			aimAngle = aimFlags.get(aimFlags.size() - 1) + offset;		/*offset Azimuth*/
			if (aimAngle >= circleDivs * 100) aimAngle -= circleDivs * 100;
			if (aimAngle < 0) aimAngle += circleDivs * 100;
			aimFlags.add(aimAngle);
			int goniometer = Fireposition.computeAimingIndex(aimAngle, azOffset, circleDivs);
			goniometerValue = goniometer;
			// The goniometer value is shown as hundreds and remainder, e.g. 1234 as "12-34".
			aimX.add(label + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometer / 100, goniometer % 100));

		}
		aimZ.add(getResources().getString(R.string.SummCorr)+"  "+String.format("%s %d   ",getResources().getString(R.string.deltaD),ballistics.correctedRange-aimHemi.get(0))+",  "+getResources().getString(R.string.deltaAz)+" "+(aimAngle-aimFlags.get(0)));

		adapter.notifyDataSetChanged();		//redraw the list

		// Inputs and direction spinners are reset after a recorded shot so the next correction
		// starts from zero.
		dValueInput.setText(""); azimuthInput.setText("");
		directionNsSpinner.setSelection(0);
		directionWeSpinner.setSelection(0);
		updateImageVisibility();
		hideKeyboard();
		arrowImage.setVisibility(View.VISIBLE);		//image of the arrow
		commentText = ballistics.assetName;

	}

	/*Asks about removing a correction when there is more than one entry*/
	public void Pr4_Cancel(View view){
		// Entry 0 is the base entry, so removal is only offered while corrections exist after it.
		if(aimLabels.size()>1){
			showDeleteDialog();
		}

	}

	/*Step 2. Correction reported by the selected observation post*/
	public void Pr4_NZRCorrecture(View view){
		if (!ready) return;

		// Position 0 is a placeholder; the observation post lists are read at position - 1.
		if(fromSpinner.getSelectedItemPosition()==0){		/*an observation post has to be selected*/
			Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.SelectOCP), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		int side1 = (azimuthSpinner.getSelectedItemPosition()==0)? -1 :1;
		int side2 = (sectorSpinner.getSelectedItemPosition()==2)? -1 :1;
		int azDeviation=0;
		if(deltaInput.getText().toString().trim().length()>0){
			azDeviation = Integer.parseInt(deltaInput.getText().toString().trim());
		}
		String azDeltaStr = deltaAzInput.getText().toString().trim();
		int azDelta = 0;
		if(azDeltaStr.length()==0)
			azDelta = 0;
		else {
			azDelta = Integer.parseInt(azDeltaStr);
			// The azimuth deviation must stay under a quarter of circleDivs, e.g. under 15 when
			// circleDivs is 60.
			if(azDelta>=circleDivs/4) {
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT);
				toast.show();
				deltaAzInput.requestFocus();
				return;
			}
		}
		String bearingStr = bearingInput.getText().toString().trim();
		int lines = 0;
		if(bearingStr.length()==0) {		/*the bearing is empty*/
			if((azDelta==0) && (sectorSpinner.getSelectedItemPosition()==0)) {	/*if nothing is selected, it is not clear what changes*/
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT);		/*select a deviation from the azimuth*/
				toast.show();
				bearingInput.requestFocus();
				return;
			}
		}
		else
			lines = Integer.parseInt(bearingStr);
		// Combines both inputs into one angle, e.g. bearing 30 with azDelta 2 gives 230.
		lines += azDelta * 100;
		lines *= side1;

		// With only a sector chosen and no angle or distance, a fixed 200 is used so the solver
		// still has a nonzero range.
		if ((lines==0)&&(azDeviation==0)&&(sectorSpinner.getSelectedItemPosition()>0))	/*for adjustment in range*/
			azDeviation=200;	//virtual correction

		azDeviation *= side2;
		azDeviation=azDeviation+baseOffset;

		// Shifts the angle by the post azimuth and brings it back into one turn of the circle.
		lines=lines+azimuthKnp;
		if(lines > circleDivs*100) lines-= circleDivs*100;
		if(lines < 0) lines = circleDivs*100 + lines;

		String sVzP = baseAtList.get(fromSpinner.getSelectedItemPosition()-1);
		// An empty post record ends the step without a message.
		if(sVzP.length()==0) return;
		int VzP = Integer.parseInt(sVzP);
		String sCOS = entryLabels.get(fromSpinner.getSelectedItemPosition()-1);
		if(sCOS.length()==0) return;
		int nCOSleft = Integer.parseInt(sCOS);
		int angle=0;
		sCOS = elevationList.get(fromSpinner.getSelectedItemPosition()-1);
		if(sCOS.length()==0) angle = 0;
		else {
			angle = Integer.parseInt(sCOS);
			// An elevation above 60 also ends the step without a message.
			if (angle > 60) return;
		}
		ArcSolver calc1 = new ArcSolver(VzP, angle,	nCOSleft, 0);
		calc1.lowerBound=-1;
		calc1.upperBound=-1;	//no restrictions
		calc1.range=azDeviation;
		calc1.azimuth=lines;
		calc1.elevation=0;
		calc1.circleDivisions=circleDivs;
		calc1.shotMode=fireMode;
		calc1.sectorIndex = codeValues.get(fromSpinner.getSelectedItemPosition()-1);	//sector code
		calc1.solve();
		// Nothing is recorded if the solver finds no valid result.
		if (!calc1.isValid())return;		//check the decision

		trbw.common.CorrectionData aTrgFire8 = new trbw.common.CorrectionData();		/*processing output data - data on correction*/
		aTrgFire8.circleDivs = circleDivs;
		aTrgFire8.fireName = fireName;
		aTrgFire8.fpCode2 = fpCode2;
		aTrgFire8.batteryNo = batteryNo;
		aTrgFire8.fpCode4 = fpCode4;
		aTrgFire8.coordX = String.format("%d", calc1.resultA);
		aTrgFire8.zone = elevationList.get(fromSpinner.getSelectedItemPosition()-1);
		aTrgFire8.coordY = String.format("%d", calc1.resultB);
		if(!heightInput.getText().toString().trim().isEmpty())
			aTrgFire8.height = heightInput.getText().toString().trim();
		else
			aTrgFire8.height = "";
		aTrgFire8.fireCode = fireCode;
		aTrgFire8.hemisphere = calc1.resultKind;
		aTrgFire8.fireMode = fireMode;
		int validateIndex = aTrgFire8.validate();

		if(validateIndex!=0){

			String[] mistakes = getResources().getStringArray(R.array.FaultCod);
			Toast toast = (aTrgFire8.errorIndex>0 && aTrgFire8.errorIndex<=mistakes.length)? Toast.makeText(getApplicationContext(),mistakes[aTrgFire8.errorIndex-1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(),"Krd: Error", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		Ballistics ballistics = new Ballistics(MainTrgFire.this, argList1, argList2, argList3, codeK, codeL, codeM, codeN);
		ballistics.mode = snarSpinner.getSelectedItemPosition();
		ballistics.count = secondSpinner.getSelectedItemPosition();
		ballistics.chargeCode = zarSpinner.getSelectedItemPosition();
		ballistics.distance = aimHemi.get(0)+computeDeviation(0)+aimHemi.get(0)-aTrgFire8.distanceCorr;
		ballistics.angle = aTrgFire8.angle;
		ballistics.count2=aTrgFire8.count2;
		ballistics.phase=aTrgFire8.phase;
		ballistics.humidity=aTrgFire8.humidity;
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
			aimLabels.add((aTrgFire8.coordX)+"  "+aTrgFire8.zone+" "+aTrgFire8.coordY+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimHemi.size()));
		if(fireMode==2) {
			String forward = (aTrgFire8.hemisphere == 0) ? "N" : "S";
			aimLabels.add((aTrgFire8.coordX)+"  "+aTrgFire8.coordY+" "+aTrgFire8.zone+forward+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", aimHemi.size()));
		}
		String sDeltaMiss = String.format("%d", aimHemi.get(0)-aTrgFire8.distanceCorr);
		String mComment1 = getResources().getString(R.string.deltaD)+" "+sDeltaMiss+" "+getResources().getString(R.string.Pric)+String.format("  %d", ballistics.bandIndexA);
		if(ballistics.bandIndexC>0)
			mComment1=mComment1+String.format("  N: %d", ballistics.bandIndexC);
		aimNames.add(mComment1);
		aimHemi.add(aTrgFire8.distanceCorr);
		int aimAngle=0;
		if(goniometerMode!=1) {
			aimX.add(getDirectionText(aimFlags.get(0), aTrgFire8.angle));
			aimFlags.add(aTrgFire8.angle);
		}
		else {
			String label = getDirectionText(aimFlags.get(0), aTrgFire8.angle);
			int offset = getSignedOffset(aimFlags.get(0), aTrgFire8.angle);
			aimAngle = aimFlags.get(aimFlags.size() - 1) + offset;
			if (aimAngle >= circleDivs * 100) aimAngle -= circleDivs * 100;
			if (aimAngle < 0) aimAngle += circleDivs * 100;
			aimFlags.add(aimAngle);
			int goniometer = Fireposition.computeAimingIndex(aimAngle, azOffset, circleDivs);
			goniometerValue = goniometer;
			aimX.add(label + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometer / 100, goniometer % 100));
		}
		aimZ.add(getResources().getString(R.string.SummCorr)+"  "+String.format("%s %d   ",getResources().getString(R.string.deltaD),ballistics.correctedRange-aimHemi.get(0))+",  "+getResources().getString(R.string.deltaAz)+" "+(aimAngle-aimFlags.get(0)));
		adapter.notifyDataSetChanged();

		deltaAzInput.setText(""); bearingInput.setText(""); sectorSpinner.setSelection(0); azimuthSpinner.setSelection(0);
		deltaInput.setText("");
		hideKeyboard();
		arrowImage.setVisibility(View.VISIBLE);		//image of the arrow
		commentText = ballistics.assetName;
	}

	/*Step 3.*/
	public void Pristr1_pgz(View view){
		// Only runs from correction page type 1 with an observation post selected.
		if(fromSpinner.getSelectedItemPosition()==0) return;
		if(currentIndex!=1) return;
		fireIndex=2;
		 showDistanceDialog(2);
	}

	/*Sets gridSize and angularUnit for the given unit system index*/
	void setUnits(int index){
		// Any index other than 0, 1 or 2 leaves both values as they were.
		if(index==0){
			gridSize=4;
			angularUnit=3922;
		}
		else if(index==1){
			gridSize=60;
			angularUnit=4273;
		}
		if(index==2){
			gridSize=6000;
			angularUnit=8200;
		}
	}

	/*Updates the title, the action bar and the map state for the page shown*/
	void updateTitle(){
		// The map is active only on child 2; the action bar tabs are shown only on child 3.
		if(flipper.getDisplayedChild()==0){
			headerView.setText(getResources().getString(R.string.Pristr_Fire));
			actionBar.hide();
			updatePlacePoints();
			if(mapType==3 && mapView!=null)
				mapView.setActive(false);
		}
		if(flipper.getDisplayedChild()==1){
			headerView.setText(getResources().getString(R.string.Plan_Map));
			actionBar.hide();
			if(mapType==3 && mapView!=null)
				mapView.setActive(false);
		}
		if(flipper.getDisplayedChild()==2){
			headerView.setText(getResources().getString(R.string.Fire_Pristr));
			actionBar.hide();
			if(mapType==3 && mapView!=null)
				mapView.setActive(true);
		}
		if(flipper.getDisplayedChild()==3){
			headerView.setText(getResources().getString(R.string.Fire_Plan));
			actionBar.show();
			if(mapType==3 && mapView!=null)
				mapView.setActive(false);
		}
		// Keeps the selected tab in line with the correction page that is loaded.
		if(currentIndex>0)
			actionBar.setSelectedNavigationItem(currentIndex);
	}

	/*Shows the details text of the last correction*/
	public void showCorrectionDialog(){
		// Shows the asset name from the last successful calculation; the text is empty until a
		// calculation succeeds.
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
		// Loading the same page again is skipped so its inputs are not lost.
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
		// The correction page always lives at flipper child 3. The new layout is appended first,
		// at index 4, so removing index 3 moves it into that slot.
		flipper.addView(inflater.inflate(layoutId, null));
		flipper.removeViewAt(3);
		setupPage(index);
	}

	/*Difference of two angles, taking the wrap of the circle into account*/
	int angularDistance(int a, int b){
		int r;
		if((a>b)&&(a-b<=circleDivs*50)) r = a-b;
		else if((a<b)&&(b-a<=circleDivs*50)) r = b-a;
		else if(a<=1500)
			r = a+circleDivs*100-b;
		else if(b<=circleDivs*25)
			r = b+circleDivs*100-a;
		else r = a+b-circleDivs*100;
		if(Math.abs(r)>=6000)
			r = r - 6000;
		return r;
	}
	void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Without a focused view that has a window there is no keyboard to hide.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}


}
