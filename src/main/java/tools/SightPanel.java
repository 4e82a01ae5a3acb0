/*
 * Shows a two-row dialog for object size and angle and, on Calculate, turns them into a range
 * written into the caller's distanceField. The angle is in the sight's unit, of which
 * divisions*100 make a full circle.
 */
package tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import trbw.note_2b14.R;

/**
 * Rangefinder by angular size: the user enters the size of an object (m) and the angle it covers
 * in the sight (in hundredths of a big division, a circle being divisions*100 of them); Calculate
 * writes the distance in metres, size divided by the angle in radians, into the distance field.
 */
public class SightPanel {

	private final Context context;
	private final int width, height;
	private final EditText distanceField;
	private final int divisions;

	public SightPanel(Context context, int width, int height, EditText distanceField, int divisions) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.distanceField = distanceField;
		this.divisions = divisions;
	}

	public void show() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The size accepts a decimal point, while the angle takes whole units only.
		final EditText sizeInput = addRow(layout, R.string.Sight_size,
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		final EditText angleInput = addRow(layout, R.string.Sight_angle, InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(context)
				.setTitle(R.string.Sight_title)
				.setView(layout)
				.setNegativeButton(R.string.Cancel, null)
				.setPositiveButton(R.string.Calculate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String size = sizeInput.getText().toString().trim();
						String angle = angleInput.getText().toString().trim();
						// Both values must be given and the angle non-zero for a distance.
						if (size.matches("\\d+(\\.\\d+)?") && angle.matches("\\d{1,5}") && Integer.parseInt(angle) > 0) {
							// With 60 divisions, an angle of 5 is 5*2π/6000 ≈ 0.005236 rad. A 2 m
							// object then lies 2 / 0.005236 ≈ 382 m away, rounded to whole metres.
							double radians = Integer.parseInt(angle) * 2 * Math.PI / (divisions * 100);
							distanceField.setText(String.valueOf(Math.round(Double.parseDouble(size) / radians)));
						}
					}
				})
				.show();
	}

	private EditText addRow(LinearLayout layout, int labelId, int inputType) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView label = new TextView(context);
		label.setText(labelId);
		// Labels take 40% of the width when the screen is taller than wide, otherwise 20%. The
		// input always takes 25%.
		label.setWidth(width < height ? (int) (width * 0.4) : (int) (width * 0.2));
		label.setGravity(Gravity.CENTER);
		EditText input = new EditText(context);
		input.setInputType(inputType);
		input.setWidth((int) (width * 0.25));
		input.setGravity(Gravity.CENTER);
		row.addView(label);
		row.addView(input);
		layout.addView(row);
		return input;
	}
}
