/*
 * Feeds a spinner with image rows. The constructor used decides the mode: only one of drawableIds
 * and colors is set, and every method tests colors first. getView reuses a recycled row when the
 * spinner offers one and only swaps its image.
 */
package tools;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import trbw.note_2b14.R;

/**
 * Spinner rows showing the target marker icons, or (colour mode) swatches of the colours the
 * numbered markers are drawn in. The row layout holds the ImageView img_spinner_image.
 */
public class MarkerImageAdapter extends BaseAdapter {

    private final Context context;
    private final int rowLayout;
    /**
     * Null in colour mode, just as colors is null in icon mode.
     */
    private ArrayList<Integer> drawableIds;
    private int[] colors;

    public MarkerImageAdapter(Context context, int rowLayout, ArrayList<Integer> drawableIds) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.drawableIds = drawableIds;
    }

    /** colorMode marks this form: the rows show the colours instead of icons. */
    public MarkerImageAdapter(Context context, int rowLayout, int[] colors, boolean colorMode) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        // A non-null colors always wins, so the count, the items and the views all come from the
        // same list.
        return colors != null ? colors.length : drawableIds.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is a boxed Integer either way: an ARGB colour or a drawable resource id.
        return colors != null ? colors[position] : drawableIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the spinner add the row itself. A recycled row
        // keeps its ImageView, so only the image is set below.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        ImageView image = convertView.findViewById(R.id.img_spinner_image);
        if (colors != null)
            image.setImageDrawable(new ColorDrawable(colors[position]));
        else
            image.setImageResource(drawableIds.get(position));
        return convertView;
    }
}
