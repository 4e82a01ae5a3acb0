package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;

import androidx.fragment.app.FragmentActivity;
import tools.ArcSolver;
import tools.MessageToast;
import trbw.common.EditXY;
import trbw.common.NoteWriter;
import trbw.note_2b14.R;

/**
 * Screen that solves a fire task from the entered distance, azimuth and deviations, then writes
 * the results and aim data to notes.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	SharedPreferences prefs = null;

	int fireIndex;
	int deltaKnp;
	String commentText = "";
	ImageView compassImage;
	TextView resultText;


	ArrayList<String> aimX = null;
	ArrayList<String> aimZ = null;
	ArrayList<String> aimNames = null;
	ArrayList<String> aimLabels = null;
	ArrayList<String> altIds;
	public ArrayList<Float> azimuths = null;
	public ArrayList<Float> azimuthValues = null;


	public int currentIndex;
	Context appContext;
	Spinner snarSpinner, secondSpinner;
	public EditText azimuthInput;
	public Spinner directionNsSpinner, directionWeSpinner;
	public CheckBox distCheckBox;
	ImageView distanceIcon;
	overlay.TrackOverlay offAtlasMap;
	CheckBox autoCheckBox;

	public int circleDivs;
	public int fireMode;

	ArrayList<String> altitudeNames = null;
	ArrayList<String> baseAtList = null;
	ArrayList<String> elevationList = null;

	ArrayList<String> entryLabels = null;
	ArrayList<String> entryPaths = null;
	ArrayList<Integer> codeValues = null;
	Spinner fromSpinner;
	EditText coordEdit;
	EditText additionalInput, numberInput;
	EditXY baseXInput;
	EditXY baseYInput;
	Spinner typeSpinner;
	EditText heightInput;
	EditText commentInput;
	Spinner fpSpinner;
	LinearLayout extraPanel;

	boolean busy;

	void clearFields() {
		baseXInput.setText("");
		coordEdit.setText("");
		baseYInput.setText("");
		heightInput.setText("");

		numberInput.setText("");
		commentInput.setText("");

		additionalInput.setText("");
		typeSpinner.setSelection(0);
	}

	/**
	 * Returns false only when input is rejected; a solver with no result still returns true and
	 * leaves the target fields unchanged.
	 */
	final boolean saveFireRecord(EditText enterX, EditText degEdit, EditText minEdit, EditText deltaEdit, EditText otkEdit) {

		if (enterX.getText().toString().trim().length() == 0) {
			resultText.setText(getResources().getString(R.string.SelectD));
			return false;
		}

		int fireX = Integer.parseInt(enterX.getText().toString().trim());

		int mapht = 0;
		int elev = 0;
		int mapZoom = 0;

		// Spinner position 0 has no list entry, so position - 1 is out of range there; the empty
		// catch then leaves mapht, mapZoom and elev at 0. A parse failure midway keeps the values
		// read before it.
		try {
			mapht = Integer.parseInt(baseAtList.get(fromSpinner.getSelectedItemPosition() - 1).trim());
			mapZoom = Integer.parseInt(entryLabels.get(fromSpinner.getSelectedItemPosition() - 1).trim());
			if (elevationList.get(fromSpinner.getSelectedItemPosition() - 1).trim().length() == 0) {
				elev = 0;
			} else {
				elev = Integer.parseInt(elevationList.get(fromSpinner.getSelectedItemPosition() - 1).trim());
				// An elevation above 60 is rejected here; the return happens inside the try.
				if (elev > 60) {
					resultText.setText(getResources().getString(R.string.SelectNZ));
					return false;
				}
			}
		} catch (Exception e) {
		}

		// Kept when position 0 is selected, when the path is empty, or when it does not parse as
		// an integer.
		int mapResID = 9999999;
		if (fromSpinner.getSelectedItemPosition() != 0 && !entryPaths.get(fromSpinner.getSelectedItemPosition() - 1).isEmpty()) {
			try {
				mapResID = Integer.parseInt(entryPaths.get(fromSpinner.getSelectedItemPosition() - 1).trim());
			} catch (Exception e) {
			}
		}


		int otkl;
		if (otkEdit.getText().toString().trim().length() == 0)
			otkl = 0;
		else
			otkl = Integer.parseInt(otkEdit.getText().toString().trim());

		String delta = deltaEdit.getText().toString().trim();
		if (delta.isEmpty()) {
			// An empty delta is written back to the field as "0".
			deltaEdit.setText("0");
			delta = "0";
		}

		int otkl2;
		int otkl3 = Integer.parseInt("0");

		int knp = 1;
		// A leading minus applies to both parts. replace drops every "-", and a lone "-" gives 0.
		// Example: otk 5, delta -2 gives -5 + -200 = -205; otk 7, delta 3 gives 307.
		if (delta.startsWith("-")) {
			delta = delta.replace("-", "");
			if (!delta.isEmpty()) {
				otkl3 = Integer.parseInt(delta);
			}
			knp = -1;
		} else {
			otkl3 = Integer.parseInt(delta);
		}
		otkl2 = otkl3 * 100 * knp;
		otkl = otkl * knp + otkl2;
		int mapall;
		if (degEdit.getText().toString().trim().length() == 0) {
			mapall = 0;
		} else {
			mapall = Integer.parseInt(degEdit.getText().toString().trim());
			// Degrees must be below circleDivs.
			if (mapall >= circleDivs) {
				resultText.setText(getResources().getString(R.string.SelectAzimut));
				degEdit.requestFocus();
				return false;
			}
		}

		int mapall2;
		if (minEdit.getText().toString().trim().length() == 0) {
			// Empty minutes are accepted only when the degree part is non-zero.
			if (mapall == 0) {
				resultText.setText(getResources().getString(R.string.SelectAzimut));
				return false;
			}
			mapall2 = 0;
		} else
			mapall2 = Integer.parseInt(minEdit.getText().toString().trim());

		// Degrees and minutes are packed as deg * 100 + min; 12 and 35 give 1235. Minutes are not
		// range-checked.
		mapall = mapall * 100 + mapall2;

		//class for solving task !
		ArcSolver arcSolver = new ArcSolver(mapht, elev, mapZoom, mapResID);
		arcSolver.presetX = -1.0;
		arcSolver.presetY = -1.0;
		arcSolver.distance = fireX;
		arcSolver.azimuth = mapall; //azimuth + minutes

		arcSolver.deviation = otkl;
		arcSolver.circleDivisions = circleDivs;
		arcSolver.mode = fireMode;

		// With position 0, code keeps whatever ArcSolver sets by default.
		if (fromSpinner.getSelectedItemPosition() > 0)
			arcSolver.code = codeValues.get(fromSpinner.getSelectedItemPosition() - 1);

		arcSolver.solve();

		if (arcSolver.hasResult()) {
			resetFields(fireIndex);

			String fireInt;
			// X is padded to 8 digits for fireMode 0 or 1 and to 7 otherwise when elev > 0, and to
			// 5 digits when elev is 0.
			if (elev > 0) {
				if (fireMode < 2)
					fireInt = String.format("%08d", arcSolver.resultX);
				else
					fireInt = String.format("%07d", arcSolver.resultX);
			} else
				fireInt = String.format("%05d", arcSolver.resultX);

			String t = elev > 0 ? String.format("%02d", arcSolver.resultZone) : "";
			String fire = elev > 0 ? String.format("%06d", arcSolver.resultY) : String.format("%05d", arcSolver.resultY);
			// A range of 9999 or more is shown as an empty string.
			String udal = arcSolver.resultRange < 9999 ? String.format("%d", arcSolver.resultRange) : "";

			fillTrgFields(fireIndex, fireInt, t, fire, udal, arcSolver.resultAzimuth);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// GONE also removes the panel's layout space, which INVISIBLE would keep.
		extraPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.OffAtlasOnDist:

				if (distCheckBox.isChecked()) {
					if (azimuthValues != null && !azimuthValues.isEmpty())
						distanceIcon.setVisibility(View.VISIBLE);

					// azimuths must have at least as many entries as azimuthValues. The bearing is
					// drawn only when both first values are non-zero.
					if (azimuthValues != null && !azimuthValues.isEmpty() && (azimuthValues.get(0) != 0 && azimuths.get(0) != 0))
						offAtlasMap.drawBearing(azimuthValues.get(0), azimuths.get(0), currentIndex);
				} else {
					distanceIcon.setVisibility(View.INVISIBLE);
					offAtlasMap.hide();
				}

				break;
			case R.id.Pr3_FromFireDir:

				// Setting a new adapter resets both spinners' selection, whichever checkbox state
				// applies.
				if (!autoCheckBox.isChecked()) {

					ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.LineNS, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					directionNsSpinner.setAdapter(adapter);

					ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.LineWE, android.R.layout.simple_spinner_item);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					directionWeSpinner.setAdapter(adapter2);
				}

				if (autoCheckBox.isChecked()) {

				    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.Otkl_dal, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					directionNsSpinner.setAdapter(adapter);

					ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.NZR_dir, android.R.layout.simple_spinner_item);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					directionWeSpinner.setAdapter(adapter2);
				}

				break;

			case R.id.img_ShowPopr:
				showCorrectionInfo();
				break;

			case R.id.fire_trg_img_Write: {

				compassImage.setVisibility(View.INVISIBLE);

				// The toast is shown before the note is written.
				new MessageToast(appContext, (ViewGroup) findViewById(R.id.ImgToast), getResources().getString(R.string.DataSaved), 2).show();

				String fireNote = appContext.getResources().getString(R.string.Number)
						+ (!numberInput.getText().toString().isEmpty() ? numberInput.getText().toString() + "  " : "-  ")
						+ fpSpinner.getSelectedItem().toString();

				new NoteWriter(appContext).write(resultText.getText().toString(), fireNote,
						snarSpinner.getSelectedItem().toString(), "", commentText);
				break;
			}

			case R.id.Pr1_img_Write:
			case R.id.Pr2_img_Write:
			case R.id.Pr3_img_Write:
			case R.id.Pr4_img_Write: {

				String note = appContext.getResources().getString(R.string.Number)
						+ (!numberInput.getText().toString().isEmpty() ? numberInput.getText().toString() + "  " : "-  ")
						+ prefs.getString("FP_NAME", "");

				// aimNames, aimX and aimZ must be at least as long as aimLabels. The first aim
				// omits its Z value. Nothing is written and no toast appears when there are no
				// aims.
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
}
