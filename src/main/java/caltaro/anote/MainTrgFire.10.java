package caltaro.anote;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import trbw.common.EditXY;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener,
        ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    ScrollView scrollView;
    ViewFlipper flipper;
    EditXY baseYInput;
    EditXY baseXInput;
    EditText azimuthInput;
    public EditText distText;
    EditText coordEdit;
    EditText heightInput;
    String codeL;
    String codeK;
    boolean busy;
    float scaleFactor;
    SharedPreferences prefs = null;
    ArrayList<String> entryTitles = null;
    ArrayList<String> pointNames = null;
    ArrayList<String> entryDates = null;
    ArrayList<String> entryNotes = null;
    ArrayList<String> azNames = null;
    ArrayList<String> altNames = null;
    ArrayList<String> dataNames = null;
    ArrayList<String> altitudeNames = null;
    ArrayList<Integer> entryFlags = null;
    ArrayList<String> entryIcons = null;
    ArrayList<Integer> typeIds = null;
    ArrayList<String> baseAtList = null;
    ArrayList<String> elevationList = null;
    ArrayList<String> entryLabels = null;
    ArrayList<String> entryPaths = null;
    ArrayList<Integer> codeValues = null;
    ArrayList<String> ptsA = null;
    ArrayList<String> ptsB = null;
    ArrayList<String> ptsC = null;
    ArrayList<String> folderNames = null;
    ArrayList<String> folderKeys = null;
    ArrayList<String> folderPaths = null;
    ArrayList<String> folderIcons = null;
    ArrayList<String> folderLabels = null;
    int deltaKnp;
    int corrCount;
    ArrayList<String> firePointLabels;
    ArrayList<String> firePointOns;
    ArrayList<String> dates;
    ArrayList<String> categories;
    ArrayList<String> descriptions;
    public int firePointOn;
    ArrayList<Integer> codeValues2;
    ArrayList<String> bearingNames;
    ArrayList<String> firePointGuns;
    ArrayList<String> classes;
    ArrayList<String> altIds;
    ArrayList<String> altNames2;
    public ArrayList<String> firePointDovs;
    ArrayList<Float> distances;
    ArrayList<Float> angles;
    public int currentIndex;
    public float centerLat;
    public float centerLng;
    ArrayList<String> argList1;
    ArrayList<String> argList2;
    ArrayList<String> argList3;
    Spinner correctionSpinner;

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    // Horizontal swipe flips between pages
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // scaleFactor holds the X position where the finger went down, and ACTION_UP
                    // compares against it.
                    scaleFactor = motionEvent.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    float currentTouchPoint = motionEvent.getX();
                    // Finger moving left shows the next page and moving right the previous one;
                    // any difference, even one pixel, flips, and an equal X flips nothing.
                    if (scaleFactor > currentTouchPoint) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_next_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_next_out));
                        flipper.showNext();


                    } else if (scaleFactor < currentTouchPoint) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_prev_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, trbw.note_2b14.R.anim.go_prev_out));
                        flipper.showPrevious();
                    }
                    break;
            }
            // This runs for every event, including ACTION_MOVE, so the title refreshes even when
            // the page does not change.
            updatePageTitle();
        } catch (Exception e) {
            // An exception while flipping or updating the title is shown as a toast and does not
            // stop the event handling.
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // busy is cleared after every touch event, whether or not it flipped or failed.
        busy = false;
        // Returning true consumes ACTION_DOWN, which Android requires before it delivers the
        // matching ACTION_UP to this listener.
        return true;
    }


    /**
     * Every list here must already be allocated; the fields start as null, so calling this earlier
     * throws NullPointerException.
     */
    void clearEntryLists() {
        pointNames.clear();
        entryTitles.clear();
        entryDates.clear();
        entryNotes.clear();
        azNames.clear();
        altNames.clear();

        dataNames.clear();
        altitudeNames.clear();
        entryFlags.clear();
        typeIds.clear();

        entryIcons.clear();
        baseAtList.clear();
        entryLabels.clear();
        entryPaths.clear();

        elevationList.clear();
        codeValues.clear();

        firePointLabels.clear();
        firePointOns.clear();
        dates.clear();
        categories.clear();
        descriptions.clear();
        codeValues2.clear();
        bearingNames.clear();
        firePointGuns.clear();
        classes.clear();
        altIds.clear();
        altNames2.clear();
        firePointDovs.clear();
        distances.clear();
        angles.clear();
    }

    void clearFolderLists() {
        folderNames.clear();
        ptsA.clear();
        ptsC.clear();
        ptsB.clear();
        folderLabels.clear();
        folderKeys.clear();
        folderIcons.clear();
        folderPaths.clear();

    }

    /**
     * Only type 1 clears the coordinate and height fields; any other value leaves all inputs
     * unchanged.
     */
    void resetFields(int type) {
        if (type == 1) {
            baseXInput.setText("");
            coordEdit.setText("");
            baseYInput.setText("");
            heightInput.setText("");
        }
    }

    /**
     * prefs must be set before this runs, and each call replaces the three lists with new ones.
     */
    void loadPreferences() {
        argList1 = new ArrayList<>();
        argList2 = new ArrayList<>();
        argList3 = new ArrayList<>();
        argList1.clear();
        argList2.clear();
        argList3.clear();
        String s1, s2, s3;
        // Slots 0 to 18 read keys such as "TT0" through "TT18", so each list always ends up with
        // exactly 19 entries.
        for (int i1 = 0; i1 < 19; i1++) {
            s1 = "TT" + String.format("%d", i1);
            s2 = "YY" + String.format("%d", i1);
            s3 = "SS" + String.format("%d", i1);

            // A missing key stores "" rather than skipping, which keeps the indexes of the three
            // lists aligned.
            argList1.add(i1, prefs.getString(s1, ""));
            argList2.add(i1, prefs.getString(s2, ""));
            argList3.add(i1, prefs.getString(s3, ""));
        }
        codeL = prefs.getString("MSR_TTT", "");
        codeK = prefs.getString("MSR_PPP", "");
        // With no saved position both coordinates default to 0.
        centerLat = prefs.getFloat("Lat_FP", 0);
        centerLng = prefs.getFloat("Lng_FP", 0);

    }

}
