/*
 * A ViewPager adapter whose pages are whole inflated layouts. instantiateItem inflates a page,
 * adds it to the container and lets the Fireposition host fill it; the page view itself is the key
 * that ViewPager keeps. Any position other than 0 gets the aiming point layout and title.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import caltaro.anote.Fireposition;
import trbw.note_2b14.R;

/**
 * The two pages of the fire position screen: page 0 the fire positions (built by
 * MakeContentFPs), page 1 the aiming points (MakeContentFocusPoints). ViewPager creates page 0
 * first, which loads the settings page 1 uses.
 */
public class FocusPagerAdapter extends PagerAdapter {

    private final Context context;
    private final int pageCount;
    private final Fireposition host;

    /**
     * getCount reports pageCount, so a value above 2 adds further aiming point pages.
     */
    public FocusPagerAdapter(Context context, int pageCount, Fireposition host) {
        this.context = context;
        this.pageCount = pageCount;
        this.host = host;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated in the activity's context (the container's), which the spinners and dialogs need.
        View page = LayoutInflater.from(container.getContext())
                .inflate(position == 0 ? R.layout.fp_page : R.layout.focus_page, container, false);
        container.addView(page);
        if (position == 0)
            host.MakeContentFPs(page);
        else
            host.MakeContentFocusPoints(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object passed in is the view that instantiateItem returned, so it is simply removed.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page matches its key only when both are the same view object.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.FirePositions : R.string.FocusPoints);
    }
}
