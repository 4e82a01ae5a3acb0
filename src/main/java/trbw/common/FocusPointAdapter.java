/*
 * Adapter over the host's parallel target lists, all indexed by row, plus one checked flag per row
 * that the row check boxes write through onClick. getView binds a row from the same index of every
 * list. sortPoints builds one permutation from the codes and applies it to every list, including
 * the flags, so a row's data and its check stay together. Every list must be at least as long as
 * codes, since getView reads all of them at each position.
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
import java.util.Arrays;

import trbw.note_2b14.R;

/**
 * Rows of the target list: code and name, coordinates and height, front and depth, with a check
 * box whose state is kept in checkedStates (1 checked, 0 not) by row. The parallel lists are the
 * host's own objects; sortPoints reorders all of them together.
 */
public class FocusPointAdapter extends BaseAdapter implements View.OnClickListener {

    public int colorScheme;
    public int coordSystem;
    /**
     * Sized to maxRows by resetChecks, whatever the number of targets.
     */
    public ArrayList<Integer> checkedStates = new ArrayList<>();

    private final Context context;
    private final ArrayList<String> names, codes, xs, zones, ys, heights, widths, depths;
    private final ArrayList<Integer> images, hemis;
    private final ArrayList<Float> lats, lngs;
    private final int maxRows;

    public FocusPointAdapter(Context context, ArrayList<String> names, ArrayList<String> codes, ArrayList<String> xs,
                             ArrayList<String> zones, ArrayList<String> ys, ArrayList<String> heights,
                             ArrayList<String> widths, ArrayList<String> depths, ArrayList<Integer> images,
                             ArrayList<Integer> hemis, ArrayList<Float> lats, ArrayList<Float> lngs,
                             int colorScheme, int maxRows, int coordSystem, boolean showNumbers) {
        this.context = context;
        this.names = names;
        this.codes = codes;
        this.xs = xs;
        this.zones = zones;
        this.ys = ys;
        this.heights = heights;
        this.widths = widths;
        this.depths = depths;
        this.images = images;
        this.hemis = hemis;
        this.lats = lats;
        this.lngs = lngs;
        this.colorScheme = colorScheme;
        this.maxRows = maxRows;
        this.coordSystem = coordSystem;
        resetChecks();
    }

    public void resetChecks() {
        // Clearing first keeps the size at exactly maxRows after every reset, with all rows
        // unchecked.
        checkedStates.clear();
        for (int i = 0; i < maxRows; i++)
            checkedStates.add(0);
    }

    /** Orders the targets by code, numerically where both codes are numbers; checks move along. */
    public void sortPoints() {
        Integer[] order = new Integer[codes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        // Sorting indexes instead of rows lets one order be applied to every list. Arrays.sort on
        // objects is stable, so equal codes keep their relative order.
        Arrays.sort(order, (a, b) -> compareCodes(codes.get(a), codes.get(b)));
        // checkedStates is reordered too, so each check follows its target; only its first
        // codes.size() entries move.
        for (ArrayList<?> list : Arrays.asList(names, codes, xs, zones, ys, heights, widths, depths,
                images, hemis, lats, lngs, checkedStates))
            reorder(list, order);
        notifyDataSetChanged();
    }

    private static int compareCodes(String a, String b) {
        // When both codes are plain numbers they are compared as integers, so 9 comes before 10.
        // Otherwise text order applies, where "10a" comes before "9".
        if (a.matches("\\d{1,9}") && b.matches("\\d{1,9}"))
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        return a.compareTo(b);
    }

    private static <T> void reorder(ArrayList<T> list, Integer[] order) {
        // A copy is needed because list is overwritten in place while old positions are still
        // being read: new position i takes old item order[i].
        ArrayList<T> old = new ArrayList<>(list);
        for (int i = 0; i < order.length; i++)
            list.set(i, old.get(order[i]));
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.trg_point_item, parent, false);
        CheckBox checkBox = convertView.findViewById(R.id.PointL_checkBox);
        TextView nameView = convertView.findViewById(R.id.PointL_name);
        TextView krdView = convertView.findViewById(R.id.PointL_krd);
        TextView sizeView = convertView.findViewById(R.id.PointL_size);
        // Rows are reused, so the tag and the checked state are set on every bind; onClick reads
        // the tag to find the row.
        checkBox.setTag(position);
        checkBox.setChecked(checkedStates.get(position) == 1);
        checkBox.setOnClickListener(this);

        // The height part is left out when the height is empty.
        String height = heights.get(position).isEmpty() ? ""
                : "   " + context.getString(R.string.Alt) + " " + heights.get(position);
        nameView.setText(codes.get(position) + "  " + names.get(position));
        // Systems 0 and 1 show X, then the zone before Y. Other systems show northing, easting,
        // zone, and N or S from hemis (0 = N).
        if (coordSystem < 2)
            krdView.setText("X: " + xs.get(position) + "  Y: " + zones.get(position) + " " + ys.get(position) + height);
        else
            krdView.setText("N: " + xs.get(position) + "  E: " + ys.get(position) + "  " + zones.get(position)
                    + (hemis.get(position) == 0 ? "N" : "S") + height);
        // Front and depth are shown only when both are filled in.
        sizeView.setText(widths.get(position).isEmpty() || depths.get(position).isEmpty() ? ""
                : context.getString(R.string.Front) + " " + widths.get(position) + " x "
                + context.getString(R.string.Depth) + " " + depths.get(position));
        // Only schemes 0 and 1 force black text; other schemes keep the layout's colours.
        if (colorScheme == 0 || colorScheme == 1) {
            nameView.setTextColor(Color.BLACK);
            krdView.setTextColor(Color.BLACK);
            sizeView.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        checkedStates.set((Integer) v.getTag(), ((CheckBox) v).isChecked() ? 1 : 0);
    }
}
