/*
 * Adapter over parallel KNP lists, counted by names, that binds row i from index i of each list.
 * Row check boxes write their state into checked at the position tagged on them.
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
 * KNP rows: name, then coordinates and height. The row CheckBox sets checked[position] to 1 or 0;
 * checked holds maxRows flags.
 */
public class KnpListAdapter extends BaseAdapter implements View.OnClickListener {

	public int colorScheme;
	public ArrayList<Integer> checked = new ArrayList<>();

	private final Context context;
	private final ArrayList<String> names, xs, zs, ys, hs;
	private final ArrayList<Integer> hemis;
	private final int maxRows, sysKrd;

	public KnpListAdapter(Context context, ArrayList<String> names, ArrayList<String> xs, ArrayList<String> zs,
			ArrayList<String> ys, ArrayList<String> hs, ArrayList<Integer> hemis, int colorScheme, int maxRows,
			int sysKrd) {
		this.context = context;
		this.names = names;
		this.xs = xs;
		this.zs = zs;
		this.ys = ys;
		this.hs = hs;
		this.hemis = hemis;
		this.colorScheme = colorScheme;
		this.maxRows = maxRows;
		this.sysKrd = sysKrd;
		clearChecked();
	}

	/**
	 * Refills with maxRows zeros, however many KNPs are listed, so every row starts unchecked.
	 */
	public void clearChecked() {
		checked.clear();
		for (int i = 0; i < maxRows; i++)
			checked.add(0);
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.knp_list_item, parent, false);
		TextView name = (TextView) row.findViewById(R.id.knpL_name);
		TextView krd = (TextView) row.findViewById(R.id.knpL_krd);
		CheckBox box = (CheckBox) row.findViewById(R.id.knpL_checkBox);
		// Only schemes 0 and 1 force black text; a reused row under another scheme keeps the
		// layout's colour.
		if (colorScheme == 0 || colorScheme == 1) {
			name.setTextColor(Color.BLACK);
			krd.setTextColor(Color.BLACK);
		}
		name.setText(names.get(position));
		// The height is always shown, even when it is empty, unlike in the target list.
		String alt = "   " + context.getString(R.string.Alt) + ": " + hs.get(position);
		// sysKrd 2 gives northing, easting, zone and a hemisphere letter (hemis 0 = N). Other
		// systems give X, Y and zone and do not read hemis.
		if (sysKrd == 2)
			krd.setText("N: " + xs.get(position) + "  E: " + ys.get(position) + "  " + zs.get(position)
					+ (hemis.get(position) == 0 ? "N" : "S") + alt);
		else
			krd.setText("X: " + xs.get(position) + "  Y: " + ys.get(position) + "  " + zs.get(position) + alt);
		// Reset on every bind because list rows are recycled.
		box.setTag(position);
		box.setChecked(checked.get(position) == 1);
		box.setOnClickListener(this);
		return row;
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView maps the click back to its row.
		checked.set((Integer) v.getTag(), ((CheckBox) v).isChecked() ? 1 : 0);
	}
}
