/*
 * Turns parallel per-row lists of firing-position settings into list rows. Each row shows a name,
 * a direction line with an optional focus point, coordinates in one of two layouts, the gun system
 * with counts and front width, and the TZar/OtklV values. Every list is read at the same row
 * position, and `getCount` takes the row count from `xCoords`. Each row's checkbox is tagged with
 * its position, so the shared `onClick` can record the selection in `checkedFlags`, and
 * `resetChecks` clears every mark.
 */
package caltaro.anote;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note_2b14.R;

// ==========================================================================
// Информационное наполнение строк списка с настроечными данными ОП
// ==========================================================================
public class FpListAdapter extends BaseAdapter implements View.OnClickListener {

	Context context;
	/**
	 * One holder field is reused by every `getView` call, so it only ever refers to the row bound
	 * most recently.
	 */
	FpViewHolder holder = null;
	LayoutInflater inflater;
	ArrayList<String> titles;							// название ОП
	ArrayList<String> xCoords;							// координаты X
	ArrayList<String> yCoords;							// координаты Y
	ArrayList<String> zones;							// зоны координат
	ArrayList<Integer> hemispheres;						// полушария
	ArrayList<String> altitudes;						// высоты
	ArrayList<String> onLabels;						    // ОН
	ArrayList<String> canonCounts;						// количество орудий
	ArrayList<String> fronts;							// ширина фронта
	ArrayList<String> tzarValues;						// ТЗар
	ArrayList<String> otklValues;						// OtklV
	ArrayList<String> extraLabels;						// дополнительная метка - не используется
	ArrayList<Integer> fpTypes;							// тип ОП
	ArrayList<Integer> focusPoints;						// точка фокуса
	ArrayList<Integer> artSystems;						// артсистема
	ArrayList<Integer> checkedFlags;					// список чекбоксов
	String[] artNames;

	/**
	 * Only values 0 and 1 force the row texts to black; any other value keeps the colours set in
	 * the layout.
	 */
	int colorScheme;
	int rowCount;
	/**
	 * Values below 2 give the X/Y/zone layout and 2 gives the N/E/hemisphere layout. Any other
	 * value sets no coordinate text, so a recycled row keeps whatever it showed before.
	 */
	int coordSystem;

	static class FpViewHolder {
		TextView nameView;
		TextView onView;
		TextView krdView;
		TextView gunsView;
		TextView tzView;
		CheckBox checkBox;
	}

	public FpListAdapter(Context context, ArrayList<String> titles,
						 ArrayList<String> xCoords, ArrayList<String> yCoords,
						 ArrayList<String> zones, ArrayList<Integer> hemispheres, ArrayList<String> altitudes,
						 ArrayList<String> onLabels, ArrayList<String> canonCounts, ArrayList<String> fronts,
						 ArrayList<String> tzarValues, ArrayList<String> otklValues, ArrayList<String> extraLabels,
						 ArrayList<Integer> fpTypes, ArrayList<Integer> focusPoints, ArrayList<Integer> artSystems, int colorScheme, int rowCount, int coordSystem) {
		this.context = context;
		this.titles = titles;
		this.xCoords = xCoords;
		this.yCoords = yCoords;
		this.zones = zones;
		this.hemispheres = hemispheres;
		this.altitudes = altitudes;
		this.onLabels = onLabels;
		this.canonCounts = canonCounts;
		this.fronts = fronts;
		this.tzarValues = tzarValues;
		this.otklValues = otklValues;
		this.extraLabels = extraLabels;
		this.fpTypes = fpTypes;
		this.focusPoints = focusPoints;
		this.artSystems = artSystems;

		this.colorScheme = colorScheme;
		this.rowCount = rowCount;
		this.coordSystem = coordSystem;
		// Sized by rowCount, not by the lists, so rowCount must cover every row position or
		// getView and onClick will fail.
		checkedFlags = new ArrayList<Integer>();
		fillZeros(rowCount, checkedFlags);

		artNames = this.context.getResources().getStringArray(R.array.ArtSys);
	}

	/**
	 * Clears the list and then appends `countValues` zeros, so a count of zero or less leaves it
	 * empty.
	 */
	void fillZeros(int countValues, ArrayList<Integer> zeros) {
		zeros.clear();
		for (int j = 0; j < countValues; j++) {
			zeros.add(0);
		}
	}

	// ----------------------------------------------------------------------
	// Сброс признаков выбора
	// ----------------------------------------------------------------------
	public void resetChecks() {
		fillZeros(rowCount, checkedFlags);
	}

	@Override
	public int getCount() {
		// Every other per-row list must be at least as long as `xCoords`, or `get(position)`
		// throws.
		return xCoords.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			holder = new FpViewHolder();
			convertView = inflater.inflate(R.layout.fp_item, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.fp_Name);
			holder.onView = (TextView) convertView.findViewById(R.id.fp_itemON);
			holder.krdView = (TextView) convertView.findViewById(R.id.fp_Krd);
			holder.gunsView = (TextView) convertView.findViewById(R.id.fp_Guns);
			holder.tzView = (TextView) convertView.findViewById(R.id.fp_itemTZ);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.fp_chBox);
			// The tag carries the row position to `onClick`, because one listener serves every
			// checkbox.
			holder.checkBox.setTag(position);
			convertView.setTag(holder);
		} else {
			holder = (FpViewHolder) convertView.getTag();
			// A recycled view can now stand for a different row, so the position tag is written
			// again.
			holder.checkBox.setTag(position);
		}

		holder.checkBox.setOnClickListener(this);
		// Restores the stored mark for this row. It only listens for clicks, so this programmatic
		// `setChecked` does not feed back into `checkedFlags`.
		holder.checkBox.setChecked(checkedFlags.get(position) == 1);

		switch (colorScheme) {
			case 0:
			case 1:
				holder.nameView.setTextColor(Color.BLACK);
				holder.krdView.setTextColor(Color.BLACK);
				holder.onView.setTextColor(Color.BLACK);
				holder.gunsView.setTextColor(Color.BLACK);
				holder.tzView.setTextColor(Color.BLACK);
		}
		holder.nameView.setText(titles.get(position));
		// Type 0 shows only ON. Other types also show the focus point when it is in 0..6399, split
		// into hundreds and remainder: 1530 becomes "15-30" and 7 becomes "00-07".
		if (fpTypes.get(position) == 0)
			holder.onView.setText(context.getResources().getString(
					R.string.ON) + ": " + onLabels.get(position) + "-00");
		else if ((focusPoints.get(position) >= 0) && (focusPoints.get(position) < 6400))
			holder.onView.setText(context.getResources().getString(
					R.string.ON)
					+ ": "
					+ onLabels.get(position)
					+ "-00   "
					+ context.getResources().getString(R.string.FocusPoint) + ": " + String.format("%02d-%02d", focusPoints.get(position) / 100, focusPoints.get(position) % 100));
		else holder.onView.setText(context.getResources().getString(
				R.string.ON) + ": " + onLabels.get(position) + "-00");

		if (coordSystem < 2) {
			holder.krdView.setText("X: " + xCoords.get(position) + "  Y: "
					+ yCoords.get(position) + "  " + zones.get(position) + "   " + context.getResources().getString(R.string.Alt) + ": " + altitudes.get(position));
		}
		if (coordSystem == 2) {
			String hemi;
			if (hemispheres.get(position) == 0) hemi = "N";
			else hemi = "S";
			holder.krdView.setText("N: " + xCoords.get(position) + "  E: "
					+ zones.get(position) + "  " + yCoords.get(position) + hemi + "   " + context.getResources().getString(R.string.Alt) + ": " + altitudes.get(position));
		}

		String artName = "";
		// `artName` stays empty when the index is at or beyond the end of the `ArtSys` resource
		// array.
		if (artNames != null && artSystems.get(position) < artNames.length) {
			if (artSystems != null) {
				if (artSystems.get(position) < artNames.length) {
					artName = artNames[artSystems.get(position)];
				}
			}
		}
		// The name is wrapped in a blue font tag, which `Html.fromHtml` turns into styled text
		// below.
		String artString = String.format("<font color=\"blue\">%s</font>", artName);

		// Gun count and front width are appended only for type 0.
		if (fpTypes.get(position) == 0)
			artString = artString + "  " + context.getResources().getString(R.string.NumCanones) + ": "
					+ canonCounts.get(position) + "  "
					+ context.getResources().getString(R.string.Front) + ": "
					+ fronts.get(position);
		holder.gunsView.setText(Html.fromHtml(artString));

		// Starts as a single space, so the line is not empty when both values are blank. OtklV is
		// appended after TZar when present.
		String tzarString = " ";
		if (!tzarValues.get(position).isEmpty())
			tzarString = context.getResources().getString(R.string.TZar) + "  " + tzarValues.get(position) + "   ";
		if (!otklValues.get(position).isEmpty())
			tzarString = tzarString + context.getResources().getString(R.string.OtklV) + "  " + otklValues.get(position);
		holder.tzView.setText(tzarString);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fp_chBox) {
			CheckBox chBox = (CheckBox) v;
			boolean isChecked = chBox.isChecked();
			// Reads the state after the click has toggled it; the tag set in `getView` gives the
			// row, stored as 1 for checked and 0 for unchecked.
			int position = (Integer) v.getTag();
			if (isChecked) {
				checkedFlags.set(position, 1);
			} else {
				checkedFlags.set(position, 0);
			}
		}
	}
}
