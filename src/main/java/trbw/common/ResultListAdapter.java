/*
 * Adapter that shows up to four text lines per row from parallel lists. The first list sets the
 * count, capped at maxRows. Each bind fills, hides and shades the row again, because rows are
 * reused.
 */
package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note_2b14.R;

/**
 * Rows of three or four lines, row i taking item i of each list (the fourth list may be null); at
 * most maxRows rows. With highlightRows every other row is shaded.
 */
public class ResultListAdapter extends BaseAdapter {

	public boolean highlightRows;

	private final LayoutInflater inflater;
	private final ArrayList<String> first, second, third, fourth;
	private final int maxRows;

	public ResultListAdapter(Context context, ArrayList<String> first, ArrayList<String> second,
			ArrayList<String> third, ArrayList<String> fourth, int maxRows) {
		inflater = LayoutInflater.from(context);
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.maxRows = maxRows;
	}

	@Override
	public int getCount() {
		// For example, 12 results with maxRows 10 show 10 rows; the other lists may be shorter
		// than the first.
		return Math.min(first.size(), maxRows);
	}

	@Override
	public Object getItem(int position) {
		return first.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.result_list_item, parent, false);
		setLine(row, R.id.result_line1, first, position);
		setLine(row, R.id.result_line2, second, position);
		setLine(row, R.id.result_line3, third, position);
		setLine(row, R.id.result_line4, fourth, position);
		// Set on every bind, transparent included, so a recycled shaded row does not keep its
		// shade.
		row.setBackgroundColor(highlightRows && position % 2 == 1 ? Color.argb(40, 0, 0, 0) : Color.TRANSPARENT);
		return row;
	}

	private static void setLine(View row, int id, ArrayList<String> list, int position) {
		TextView line = (TextView) row.findViewById(id);
		// A missing or short list gives an empty line, which is hidden so it leaves no blank gap.
		String text = list != null && position < list.size() ? list.get(position) : "";
		line.setText(text);
		line.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
