/*
 * Adapter over parallel front-line coordinate lists, counted by xs, that binds row i from index i
 * of each list. Check box clicks write into checked at the row's tagged position.
 */
package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note_2b14.R;

/**
 * Front-line rows: the point's coordinates. The row CheckBox sets checked[position] to 1 or 0;
 * checked holds maxRows flags.
 */
public class FrontLineAdapter extends BaseAdapter implements View.OnClickListener {

	public int colorScheme;
	public ArrayList<Integer> checked = new ArrayList<>();

	private final Context context;
	private final ArrayList<String> xs, zs, ys;
	private final ArrayList<Integer> hemis;
	private final int maxRows, sysKrd;

	public FrontLineAdapter(Context context, ArrayList<String> xs, ArrayList<String> zs, ArrayList<String> ys,
			ArrayList<Integer> hemis, int colorScheme, int maxRows, int sysKrd) {
		this.context = context;
		this.xs = xs;
		this.zs = zs;
		this.ys = ys;
		this.hemis = hemis;
		this.colorScheme = colorScheme;
		this.maxRows = maxRows;
		this.sysKrd = sysKrd;
		clearChecked();
	}

	/**
	 * Refills with maxRows zeros, whatever the number of points, so every row starts unchecked.
	 */
	public void clearChecked() {
		checked.clear();
		for (int i = 0; i < maxRows; i++)
			checked.add(0);
	}

	@Override
	public int getCount() {
		return xs.size();
	}

	@Override
	public Object getItem(int position) {
		return xs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.frontline_item, parent, false);
		TextView krd = (TextView) row.findViewById(R.id.FL_krd);
		CheckBox box = (CheckBox) row.findViewById(R.id.FL_checkBox);
		if (colorScheme == 0 || colorScheme == 1)
			krd.setTextColor(Color.BLACK);
		// Rows are numbered from 1. sysKrd 2 shows northing, easting, zone, and N or S from hemis
		// (0 = N). Any other value shows X, Y and zone and does not read hemis.
		if (sysKrd == 2)
			krd.setText((position + 1) + ".  N: " + xs.get(position) + "  E: " + ys.get(position) + "  "
					+ zs.get(position) + (hemis.get(position) == 0 ? "N" : "S"));
		else
			krd.setText((position + 1) + ".  X: " + xs.get(position) + "  Y: " + ys.get(position) + "  "
					+ zs.get(position));
		// Set on every bind, because a recycled row still carries the previous row's tag and
		// state.
		box.setTag(position);
		box.setChecked(checked.get(position) == 1);
		box.setOnClickListener(this);
		return row;
	}

	@Override
	public void onClick(View v) {
		// getTag returns the position set in getView, so the flag is written for the row that was
		// clicked.
		checked.set((Integer) v.getTag(), ((CheckBox) v).isChecked() ? 1 : 0);
	}
}
