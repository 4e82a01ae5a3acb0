/*
 * Shows a list of logged entries in a RecyclerView and lets the user filter and delete them. Each
 * entry is spread over seven parallel lists that share one index. Visible copies of those lists
 * hold only the entries that pass filter(), which matches on names, and getItemCount and
 * onBindViewHolder read only the visible copies. Each row's delete icon carries its entry id as a
 * tag, so onClick can recover the id. After the user confirms, confirmDelete removes the entry
 * through DataExporter and then from both the visible and full lists.
 */
package trbw.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import caltaro.anote.MainActivity;

import trbw.note_2b14.R;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> implements View.OnClickListener {

	Context context;
	/**
	 * Set to the adapter constructed last; the delete dialog notifies the row removal through it
	 * rather than through this.
	 */
	static LogAdapter instance;
	/**
	 * The full entry lists are held by reference from the constructor, so removals in
	 * confirmDelete also change the caller's lists. All seven lists must stay the same length, one
	 * index per entry.
	 */
	ArrayList<String> names;
	ArrayList<Integer> ids;
	ArrayList<String> notes;
	ArrayList<String> codes;
	ArrayList<String> values;
	ArrayList<String> units;
	ArrayList<String> sides;
	/**
	 * The visible lists mirror the full lists by index but hold only the entries that match the
	 * current filter.
	 */
	public ArrayList<String> visibleNames;
	ArrayList<Integer> visibleIds;
	public ArrayList<String> visibleNotes;
	public ArrayList<String> visibleCodes;
	public ArrayList<String> visibleValues;
	public ArrayList<String> visibleUnits;
	public ArrayList<String> visibleSides;
	/**
	 * Maps an entry id to the icon last bound for it. It is filled in onBindViewHolder and never
	 * pruned, and onClick acts only on ids present here.
	 */
	Map<Integer, ImageView> deleteButtons;

	public LogAdapter(Context ct, ArrayList<Integer> idList, ArrayList<String> nameList, ArrayList<String> noteList, ArrayList<String> codeList, ArrayList<String> valueList, ArrayList<String> unitList, ArrayList<String> sideList) {
		context = ct;
		instance = this;
		ids = idList;
		names = nameList;
		notes = noteList;
		codes = codeList;
		values = valueList;
		units = unitList;
		sides = sideList;
		visibleIds = new ArrayList<Integer>();
		visibleNames = new ArrayList<String>();
		visibleNotes = new ArrayList<String>();
		visibleCodes = new ArrayList<String>();
		visibleValues = new ArrayList<String>();
		visibleUnits = new ArrayList<String>();
		visibleSides = new ArrayList<String>();
		deleteButtons = new HashMap<>();
		// showAll copies the full lists without notifying, which is enough before the adapter is
		// attached.
		showAll();
	}

	/**
	 * Shows a confirmation dialog. The positive button deletes the entry from storage, then
	 * removes the entry with this id from the visible lists and, separately, from the full lists,
	 * each at its first matching index.
	 */
	private void confirmDelete(final int ID) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(context.getResources().getString(R.string.AreYouSure));
		alertDialog.setMessage(context.getResources().getString(R.string.DataWillBeRemoved));
		alertDialog.setIcon(R.drawable.my_error);
		alertDialog.setNegativeButton(context.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.setPositiveButton(context.getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DataExporter de = new DataExporter(context);
				de.deleteEntry(ID);
				// The id is looked up in the visible lists first. If the entry is filtered out, no
				// row is removed from view, but the full lists are still updated, so a later
				// filter or showAll cannot bring the entry back.
				int toRemove = -1;
				int i;
				for (i = 0; i < visibleIds.size(); i++) {
					if (visibleIds.get(i) == ID) {
						toRemove = i;
						break;
					}
				}
				if (toRemove > -1) {
					visibleIds.remove(toRemove);
					visibleNames.remove(toRemove);
					visibleNotes.remove(toRemove);
					visibleCodes.remove(toRemove);
					visibleValues.remove(toRemove);
					visibleUnits.remove(toRemove);
					visibleSides.remove(toRemove);
					instance.notifyItemRemoved(toRemove);
				}
				toRemove = -1;
				for (i = 0; i < ids.size(); i++) {
					if (ids.get(i) == ID) {
						toRemove = i;
						break;
					}
				}
				if (toRemove > -1) {
					ids.remove(toRemove);
					names.remove(toRemove);
					notes.remove(toRemove);
					codes.remove(toRemove);
					values.remove(toRemove);
					units.remove(toRemove);
					sides.remove(toRemove);
				}
			}
		});
		alertDialog.show();
	}

	@Override
	public int getItemCount() {
		return visibleIds.size();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ozi_Del) {
			// The tag is the entry id set in onBindViewHolder; a view without a tag is ignored.
			Integer ID = (Integer) view.getTag();
			if (ID != null) {
				if (deleteButtons != null && deleteButtons.containsKey(ID)) {
					confirmDelete(ID);
				}
			}
		}
	}

	/**
	 * Replaces each visible list with a new copy of its full list, so a reference taken earlier to
	 * a public visible list stops tracking the adapter. Callers other than filter must notify the
	 * adapter themselves.
	 */
	public void showAll() {
		visibleIds = new ArrayList<Integer>();
		visibleNames = new ArrayList<String>();
		visibleNotes = new ArrayList<String>();
		visibleCodes = new ArrayList<String>();
		visibleValues = new ArrayList<String>();
		visibleUnits = new ArrayList<String>();
		visibleSides = new ArrayList<String>();
		visibleIds.addAll(ids);
		visibleNames.addAll(names);
		visibleNotes.addAll(notes);
		visibleCodes.addAll(codes);
		visibleValues.addAll(values);
		visibleUnits.addAll(units);
		visibleSides.addAll(sides);
	}

	public void filter(String query) {
		if (query == null || query.isEmpty()) {
			showAll();
		} else {
			visibleIds.clear();
			visibleNames.clear();
			visibleNotes.clear();
			visibleCodes.clear();
			visibleValues.clear();
			visibleUnits.clear();
			visibleSides.clear();
			int i = 0;
			// This is a case-insensitive substring match on names only, and i keeps the index
			// shared with the other full lists. For example, the query "ab" keeps "Cable" but not
			// "Note".
			for (String el : names) {
				if (el.toUpperCase().contains(query.toUpperCase())) {
					visibleNames.add(el);
					visibleIds.add(ids.get(i));
					visibleNotes.add(notes.get(i));
					visibleCodes.add(codes.get(i));
					visibleValues.add(values.get(i));
					visibleUnits.add(units.get(i));
					visibleSides.add(sides.get(i));
				}
				i++;
			}
		}
		// Runs on both branches, so clearing the query also refreshes the list.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(LogViewHolder holder, final int position) {
		try {
			holder.card.setBackgroundColor(0xffcccccc);
			// The delete icon is sized to 80% of MainActivity.iconSize; an iconSize of 50 gives
			// 40.
			holder.deleteIcon.getLayoutParams().height = (int) (0.8f * MainActivity.iconSize);
			holder.deleteIcon.getLayoutParams().width = (int) (0.8f * MainActivity.iconSize);

			// The id tag and the map entry let onClick tell which entry the icon belongs to; a
			// recycled holder gets its tag overwritten.
			holder.deleteIcon.setTag(visibleIds.get(position));
			holder.deleteIcon.setOnClickListener(LogAdapter.this);
			deleteButtons.put(visibleIds.get(position), holder.deleteIcon);

			holder.timeView.setTextColor(Color.BLUE);
			holder.timeView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
			holder.timeView.setText(visibleNames.get(position));

			holder.fpView.setTextColor(Color.BLACK);
			holder.fpView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
			// Shows code, two spaces, unit, a comma and side; code "X1", unit "m" and side "L"
			// give "X1  m, L".
			holder.fpView.setText(visibleCodes.get(position) + "  " + visibleUnits.get(position) + ", " + visibleSides.get(position));

			holder.ozView.setTextColor(Color.BLACK);
			holder.ozView.setText(visibleNotes.get(position));

			holder.poprView.setTextColor(Color.BLACK);
			holder.poprView.setBackgroundColor(Color.argb(100, 220, 220, 200));
			holder.poprView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/libertine_it.ttf"));
			holder.poprView.setText(visibleValues.get(position));
		} catch (Exception ex) {
			Log.e("BindViewHolder", ex.toString());
		}
	}

	@Override
	public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_oz_logg, parent, false);
		LogViewHolder vh = new LogViewHolder(v);
		return vh;
	}

	/**
	 * Caches a row's views, looked up once per inflated row.
	 */
	public static class LogViewHolder extends RecyclerView.ViewHolder {
		public CardView card;
		TextView timeView;
		TextView fpView;
		TextView ozView;
		TextView poprView;
		ImageView deleteIcon;

		public LogViewHolder(View itemView) {
			super(itemView);
			card = itemView.findViewById(R.id.oz_card_view);
			timeView = itemView.findViewById(R.id.ozi_Time);
			fpView = itemView.findViewById(R.id.oyi_FP);
			ozView = itemView.findViewById(R.id.ozi_OZ);
			poprView = itemView.findViewById(R.id.ozi_popr);
			deleteIcon = itemView.findViewById(R.id.ozi_Del);
		}
	}
}
