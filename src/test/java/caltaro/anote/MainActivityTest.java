/*
 * Tests the launcher in two areas. First, its settings spinners write to the shared preferences
 * file and a new instance restores them. Second, its journal: notes written through NoteWriter are
 * stored in the Room database, listed in a RecyclerView, filtered by the text field and deleted
 * after a confirmation dialog. Because the journal's data is written and read on AppRoomDB's
 * executor, settle() waits on that executor and then runs what was posted back to the main thread,
 * before any assertion that depends on it.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ForRoomDB.AppRoomDB;
import trbw.common.NoteWriter;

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
        // at start it asks for the location the Google maps need, and writes what it shows
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
                org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Right after setup the launcher has already stored its defaults: SysKrd 1 and BDU 0.
        assertEquals(1, prefs().getInt("SysKrd", -1));
        assertEquals(0, prefs().getInt(activity.getString(R.string.PrefBDU), -1));

        ((Spinner) activity.findViewById(R.id.main_SysKrd)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.main_BDU)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.main_MapService)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs().getInt("SysKrd", -1));
        assertEquals(1, prefs().getInt(activity.getString(R.string.PrefBDU), -1));
        assertEquals(4, prefs().getInt("MapService", -1));
        // The first instance is destroyed so the second one can get its selections only from the
        // preferences.
        controller.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.main_SysKrd)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.main_BDU)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.main_MapService)).getSelectedItemPosition());
        assertEquals(4, prefs().getInt("MapService", -1));
    }

    /** Waits for the database's queue, then runs what it posted to the main thread. */
    static void settle() throws Exception {
        // Blocks until an empty task submitted to the database executor has run, for up to 10
        // seconds; a TimeoutException fails the test.
        AppRoomDB.databaseWriteExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static String row(RecyclerView list, int i) {
        // A RecyclerView creates child views only when it is laid out, so it is measured and laid
        // out at 1000x4000 first. The index i counts laid-out children, not adapter positions.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.getChildAt(i).findViewById(R.id.oyi_FP)).getText() + " | "
                + ((TextView) list.getChildAt(i).findViewById(R.id.ozi_OZ)).getText();
    }

    @Test
    public void journalListsFiltersAndDeletesNotes() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        new NoteWriter(RuntimeEnvironment.getApplication()).write("Д 5000 ДУ 10-00", "№ 1  ОП-1", "ОФ", "РГМ", "");
        settle();
        Thread.sleep(1100); // the notes are told apart by the time they were written
        new NoteWriter(RuntimeEnvironment.getApplication()).write("Д 3000 ДУ 20-00", "№ 2  ОП-1", "Д", "", "");
        settle();

        // A new launcher instance loads the journal from the database, which holds both notes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        RecyclerView list = controller.get().findViewById(R.id.main_log);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("№ 1  ОП-1  ОФ, РГМ | Д 5000 ДУ 10-00", row(list, 0));

        // the filter matches the time the note was written
        String secondTime = ((trbw.common.LogAdapter) list.getAdapter()).visibleNames.get(1);
        EditText filter = controller.get().findViewById(R.id.main_logFilter);
        filter.setText(secondTime);
        // The count changes without idling or settling, so the filter is applied at once on the
        // adapter's current data.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("№ 2  ОП-1  Д,  | Д 3000 ДУ 20-00", row(list, 0));

        // With the filter set, the only row is the second note, so the delete dialog's positive
        // button removes that note.
        list.getChildAt(0).findViewById(R.id.ozi_Del).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Clearing the filter shows every remaining note again: only the first one.
        filter.setText("");
        assertEquals(1, list.getAdapter().getItemCount());
        controller.pause().stop().destroy();

        // Restarting reads the database again, which shows the deletion was stored and not only
        // removed from the adapter.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        RecyclerView after = again.findViewById(R.id.main_log);
        assertEquals(1, after.getAdapter().getItemCount());
        assertEquals("№ 1  ОП-1  ОФ, РГМ | Д 5000 ДУ 10-00", row(after, 0));
    }
}
