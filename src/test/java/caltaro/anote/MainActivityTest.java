package caltaro.anote;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import trbw.note_2b14.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    @Test
    public void changedSettingsAreWrittenAndSurviveARestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // at start the launcher writes what it shows
        assertEquals(1, prefs().getInt("SysKrd", -1));
        assertEquals(0, prefs().getInt(activity.getString(R.string.PrefBDU), -1));

        ((Spinner) activity.findViewById(R.id.main_SysKrd)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.main_BDU)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.main_MapService)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs().getInt("SysKrd", -1));
        assertEquals(1, prefs().getInt(activity.getString(R.string.PrefBDU), -1));
        assertEquals(4, prefs().getInt("MapService", -1));
        controller.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.main_SysKrd)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.main_BDU)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.main_MapService)).getSelectedItemPosition());
        assertEquals(4, prefs().getInt("MapService", -1));
    }
}
