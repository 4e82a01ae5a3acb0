/*
 * Feeds a ListView two-line rows built from a list of FocusPoint items. getView reuses recycled
 * rows, fills in the name, formats the coordinate line by the coordinate system and applies the
 * colour mode. The adapter keeps the caller's list reference, so it shows that list's current
 * contents, and an item's position doubles as its id.
 */
package tools;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import model.FocusPoint;

/**
 * Rows of the aiming point list: the name, then the coordinates, written as X/Y (SysKrd 0, 1) or
 * N/E (UTM, 2), the zone, when given, before Y or after E. Colour schemes 0 and 1 use black text.
 */
public class FocusPointAdapter extends BaseAdapter {

    private final Context context;
    private final int sysKrd;
    private final int colorMode;
    private final List<FocusPoint> points;

    public FocusPointAdapter(Context context, int sysKrd, int colorMode, List<FocusPoint> points) {
        this.context = context;
        this.sysKrd = sysKrd;
        this.colorMode = colorMode;
        this.points = points;
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public FocusPoint getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list offers no recycled view to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView nameView = convertView.findViewById(android.R.id.text1);
        TextView krdView = convertView.findViewById(android.R.id.text2);
        FocusPoint p = points.get(position);
        // The zone is padded to two digits plus a trailing space, so 7 gives "07 ". The N/E format
        // trims that space off.
        String zone = p.nz > 0 ? String.format("%02d ", p.nz) : "";
        nameView.setText(p.name);
        krdView.setText(sysKrd < 2
                ? String.format("X: %d  Y: %s%d", p.x, zone, p.y)
                : String.format("N: %d  E: %d  %s", p.x, p.y, zone.trim()));
        // The colour mode is fixed for each adapter, so a recycled row never carries a colour left
        // over from another mode.
        if (colorMode == 0 || colorMode == 1) {
            nameView.setTextColor(Color.BLACK);
            krdView.setTextColor(Color.BLACK);
        }
        return convertView;
    }
}
