/*
 * Drives the fire position screen through its real views in Robolectric and checks the results in
 * the screen's fields, toasts and lists, in its shared preferences and in the Room database. Each
 * test opens the screen from the launcher, fills fields with type or fillFp, and clicks through
 * click or chooseFromMenu. settle drains the background work before each assertion. restart
 * destroys the screen and reopens it, showing what was kept in storage.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ForRoomDB.AppRoomDB;
import trbw.note_2b14.R;

/**
 * The fire position screen, opened from the launcher's button as a user does, on a phone-sized
 * screen. Room writes go through AppRoomDB.databaseWriteExecutor and the list loads through an
 * AsyncTask; settle() waits for both and runs the main looper past the screen's delays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FirepositionTest {

    ExecutorService background;
    ActivityController<Fireposition> controller;
    Fireposition fp;

    @Before
    public void setUp() {
        background = Executors.newSingleThreadExecutor();
        // AsyncTasks then run on this single thread, which settle can wait on.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        // shutdownNow drops any leftover task so that none of it reaches the next test.
        background.shutdownNow();
    }

    void settle() throws Exception {
        // Three rounds are needed because work in one queue can queue more in another, for example
        // a write that triggers a reload that then posts to the main thread.
        for (int i = 0; i < 3; i++) {
            AppRoomDB.databaseWriteExecutor.submit(() -> { }).get();
            // An empty task on the single-thread executor finishes only after every task queued
            // before it.
            background.submit(() -> { }).get();
            // Advancing the clock by a second also runs delayed posts, such as a field highlight's
            // colour restore.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Launcher (with its coordinate system spinner at sysKrd), then its fire positions button. */
    Fireposition open(int sysKrd) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.main_SysKrd)).setSelection(sysKrd);
        // Idling lets the spinner selection's callbacks run before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_btFireposition).performClick();
        // Robolectric records the started intent instead of launching it, so the screen is then
        // built from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Fireposition.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Fireposition.class, intent).setup();
        fp = controller.get();
        settle();
        return fp;
    }

    Fireposition restart(int sysKrd) throws Exception {
        // Taking the screen all the way through destroy means that anything seen after reopening
        // came from storage.
        controller.pause().stop().destroy();
        return open(sysKrd);
    }

    static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // The screen's toasts carry a custom view, so the message is read from its toast_text
        // view.
        return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) fp.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) fp.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        fp.findViewById(id).performClick();
        settle();
    }

    /**
     * Fills in one valid fire position; tests then change a single field so that each check hits
     * one rule.
     */
    void fillFp(String name, String x, String nz, String y, String on, String guns) {
        type(R.id.fp_name, name);
        type(R.id.fp_X, x);
        type(R.id.fp_NZ, nz);
        type(R.id.fp_Y, y);
        type(R.id.fp_H, "150");
        type(R.id.fp_ON, on);
        type(R.id.fp_Canones, guns);
        type(R.id.fp_Front, "120");
        type(R.id.fp_TZ, "15");
        type(R.id.fp_OtklV, "-1");
    }

    ListView list(int id) {
        return fp.findViewById(id);
    }

    /** Long press on a list row, then the context menu item at menuIndex. */
    void chooseFromMenu(ListView list, int position, int menuIndex) throws Exception {
        // ListView children are only the visible rows, so the position is shifted by the first
        // visible one.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuIndex);
        settle();
    }

    /**
     * Collects fields depth-first in layout order, so dialog fields come back in the order the
     * tests index them.
     */
    static List<EditText> editTexts(View v, List<EditText> found) {
        if (v instanceof EditText) found.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    static List<EditText> dialogFields(AlertDialog dialog) {
        return editTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void savedFirePositionIsListedBecomesCurrentAndSurvivesARestart() throws Exception {
        open(1);
        fillFp("ОП 1", "6181000", "07", "413000", "12", "6");
        click(R.id.fpSave);

        assertEquals(fp.getString(R.string.Saved), toastText());
        assertEquals(1, list(R.id.listFPs).getCount());
        SharedPreferences p = prefs();
        // A space in the name is stored as an underscore.
        assertEquals("ОП_1", p.getString("FP_NAME", ""));
        assertEquals("6181000", p.getString("FP_X", ""));
        assertEquals("6", p.getString("FP_CANONES", ""));
        assertEquals(1, p.getInt("Keep_FP", 0));
        assertEquals("ОП_1", p.getString("FP_Name0", ""));
        assertEquals("4", p.getString("FP_Dov0", ""));
        // a point near Moscow
        assertEquals(55.75, p.getFloat("Lat_FP", 0), 0.05);
        assertEquals(37.6, p.getFloat("Lng_FP", 0), 0.05);
        // The first entry of the saved list holds the same latitude as the current position.
        assertEquals(p.getFloat("Lat_FP", 0), p.getFloat("FP_Lat0", 0), 0);

        // After the restart, both the list and the form are rebuilt from what was saved.
        restart(1);
        assertEquals(1, list(R.id.listFPs).getCount());
        assertEquals("ОП_1", text(R.id.fp_name));
        assertEquals("413000", text(R.id.fp_Y));
    }

    /** The sector width the map screens read (FP_DOV) follows the art system chosen, not the one loaded. */
    @Test
    public void sectorWidthFollowsTheChosenArtSystem() throws Exception {
        open(1);
        fillFp("ОП1", "6181000", "07", "413000", "12", "6");
        ((Spinner) fp.findViewById(R.id.ArtSys)).setSelection(1);   // 2Б9
        click(R.id.fpSave);
        assertEquals("60", prefs().getString("FP_DOV", ""));
    }

    @Test
    public void eachRejectedInputShowsItsMessageAndStoresNothing() throws Exception {
        open(1);
        String[][] cases = {
                {"fp_X", "", "SelectX"},
                {"fp_NZ", "61", "SelectNZ"},
                {"fp_ON", "65", "SelectON"},   // 64-00 circle: ON 0..64
                {"fp_Canones", "0", "SelectPositivNum"},
                {"fp_name", " ", "SelectName"},
        };
        for (String[] c : cases) {
            // The form is refilled every round so that each case breaks only its own field.
            fillFp("ОП1", "6181000", "07", "413000", "12", "6");
            int field = fp.getResources().getIdentifier(c[0], "id", fp.getPackageName());
            type(field, c[1]);
            click(R.id.fpSave);
            String message = fp.getString(fp.getResources().getIdentifier(c[2], "string", fp.getPackageName()));
            // The message appears both as a toast and in the state line; the field id is the
            // assertion label, so a failure names the case.
            assertEquals(c[0], message, toastText());
            assertEquals(c[0], message, text(R.id.fp_state));
        }
        // No case got through, so the list, the kept count and the current X all stay empty.
        assertEquals(0, list(R.id.listFPs).getCount());
        assertEquals(0, prefs().getInt("Keep_FP", 0));
        assertEquals("", prefs().getString("FP_X", ""));
    }

    @Test
    public void listMenuCorrectLoadsAnEntryDeleteRemovesOneAndClearEmptiesTheForm() throws Exception {
        open(1);
        fillFp("A", "6181000", "07", "413000", "12", "6");
        click(R.id.fpSave);
        fillFp("B", "6182000", "07", "414000", "20", "4");
        click(R.id.fpSave);
        assertEquals(2, list(R.id.listFPs).getCount());

        ListView fps = list(R.id.listFPs);
        View row = fps.getChildAt(0);
        CheckBox box = row.findViewById(R.id.fp_chBox);
        box.performClick();                                       // A checked
        // Binding B into A's row view must clear the box, which shows that the check state is set
        // per row.
        fps.getAdapter().getView(1, row, fps);                    // its row view reused for B
        assertFalse(box.isChecked());
        // Rebinds A so that the visible row matches its data again.
        fps.getAdapter().getView(0, row, fps);

        click(R.id.fpClear);
        for (int id : new int[]{R.id.fp_name, R.id.fp_X, R.id.fp_NZ, R.id.fp_Y, R.id.fp_ON, R.id.fp_Canones})
            assertEquals("", text(id));

        chooseFromMenu(list(R.id.listFPs), 0, 1);   // "ОП / Изменить" on A
        assertEquals("A", text(R.id.fp_name));
        assertEquals("6181000", text(R.id.fp_X));
        assertEquals("12", text(R.id.fp_ON));
        // Loading an entry for correction also makes it the current position in preferences.
        assertEquals("A", prefs().getString("FP_NAME", ""));

        chooseFromMenu(list(R.id.listFPs), 1, 0);   // "Удалить" on B
        // The delete happens only after it is confirmed with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list(R.id.listFPs).getCount());
        // One entry remains, and A is still at index 0.
        assertEquals(1, prefs().getInt("Keep_FP", 0));
        assertEquals("A", prefs().getString("FP_Name0", ""));
    }

    AlertDialog openWgs(String lat, String lng) throws Exception {
        click(R.id.fp_WGS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = dialogFields(dialog);
        // Latitude goes into the first dialog field and longitude into the second.
        fields.get(0).setText(lat);
        fields.get(1).setText(lng);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    @Test
    public void wgsEntryFillsGaussKrugerFieldsThatSaveBackToTheSamePoint() throws Exception {
        open(1);   // SK-42
        assertFalse(openWgs("55.7520", "37.6175").isShowing());
        // X has seven digits, the zone is 07 and Y has six digits for this point in SK-42.
        assertEquals(7, text(R.id.fp_X).length());
        assertEquals("07", text(R.id.fp_NZ));
        assertEquals(6, text(R.id.fp_Y).length());
        type(R.id.fp_name, "Кремль");
        type(R.id.fp_ON, "10");
        click(R.id.fpSave);
        // Saving turns the grid fields back into the typed latitude and longitude, within 1e-4
        // degrees.
        assertEquals(55.7520, prefs().getFloat("Lat_FP", 0), 1e-4);
        assertEquals(37.6175, prefs().getFloat("Lng_FP", 0), 1e-4);

        AlertDialog rejected = openWgs("95", "37");
        // An out-of-range latitude keeps the dialog open.
        assertTrue(rejected.isShowing());
    }

    @Test
    public void wgsEntryInUtmSetsTheSouthernHemisphere() throws Exception {
        open(2);   // UTM
        openWgs("-33.8568", "151.2153");
        // In UTM a negative latitude selects the southern hemisphere: the spinner is shown and
        // FP_Hemi is saved as 1.
        assertEquals("56", text(R.id.fp_NZ));
        assertEquals(1, ((Spinner) fp.findViewById(R.id.fp_hemi)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, fp.findViewById(R.id.fp_hemi).getVisibility());
        type(R.id.fp_name, "Sydney");
        type(R.id.fp_ON, "10");
        click(R.id.fpSave);
        assertEquals(-33.8568, prefs().getFloat("Lat_FP", 0), 1e-4);
        assertEquals(151.2153, prefs().getFloat("Lng_FP", 0), 1e-4);
        assertEquals(1, prefs().getInt("FP_Hemi", 0));
    }

    AlertDialog openOtn() throws Exception {
        click(R.id.fp_btCalcOTN);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void otnFromATypedPointGivesTheGoniometerSetting() throws Exception {
        open(1);
        fillFp("ОП1", "6181000", "07", "413000", "12", "6");
        ((Switch) fp.findViewById(R.id.switch_FP_Gun)).setChecked(true);
        AlertDialog dialog = openOtn();
        List<EditText> f = dialogFields(dialog);   // X, Y, NZ
        f.get(0).setText("6181000");
        f.get(1).setText("414000");                 // 1000 m due east: direction 16-00
        f.get(2).setText("07");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // A solved OTN closes the dialog and is stored as 2800, with the big and small parts
        // together.
        assertFalse(dialog.isShowing());
        // ON 12-00 turned by half a circle (32-00) less the direction: 44-00 - 16-00
        assertEquals("28", text(R.id.fp_OTNbdu));
        assertEquals("00", text(R.id.fp_OTNmdu));
        assertEquals(2800, prefs().getInt("FP_OTN", -1));
    }

    @Test
    public void failedOtnCalculationKeepsTheDialogOpenWithItsMessage() throws Exception {
        open(1);
        fillFp("ОП1", "6181000", "07", "413000", "12", "6");
        AlertDialog dialog = openOtn();
        List<EditText> f = dialogFields(dialog);
        f.get(0).setText("6181000");
        f.get(1).setText("414000");
        f.get(2).setText("12");                     // not a neighbouring zone
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(dialog.isShowing());
        // Status 2 from the zone conversion is shown as FaultCod item 1, because status counts
        // from 1.
        assertEquals(fp.getResources().getStringArray(R.array.FaultCod)[1], toastText());

        f.get(1).setText("413000");                 // the fire position itself
        f.get(2).setText("07");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(dialog.isShowing());
        // When the two points coincide, the dialog stays open and shows the CoordinatesMatch
        // message.
        assertEquals(fp.getString(R.string.CoordinatesMatch), toastText());
    }

    void saveAimingPoint(String name, String x, String nz, String y) throws Exception {
        type(R.id.focus_name, name);
        type(R.id.focus_X, x);
        type(R.id.focus_NZ, nz);
        type(R.id.focus_Y, y);
        click(R.id.focus_Save);
    }

    String focusName(int position) {
        return ((model.FocusPoint) list(R.id.focus_FocusList).getItemAtPosition(position)).name;
    }

    @Test
    public void aimingPointsAreSavedSortedKeptCorrectedAndDeleted() throws Exception {
        open(1);
        ((ViewPager) fp.findViewById(R.id.fp_viewpager)).setCurrentItem(1);
        saveAimingPoint("Труба", "6182000", "07", "413000");
        assertEquals(fp.getString(R.string.Saved), toastText());
        saveAimingPoint("Вышка", "6181000", "07", "414000");
        saveAimingPoint("Вышка", "6181000", "07", "414500");   // same name: replaced

        restart(1);
        ViewPager pager = fp.findViewById(R.id.fp_viewpager);
        pager.setCurrentItem(1);
        settle();
        ListView focusList = list(R.id.focus_FocusList);
        assertEquals(3, focusList.getCount());                  // header + 2
        // Entries are listed by name, so Вышка comes before Труба.
        assertEquals("Вышка", focusName(1));
        assertEquals("Труба", focusName(2));

        chooseFromMenu(focusList, 1, 1);                          // Изменить
        assertEquals("Вышка", text(R.id.focus_name));
        assertEquals("414500", text(R.id.focus_Y));

        chooseFromMenu(focusList, 2, 0);                          // Удалить
        assertEquals(2, focusList.getCount());
        assertEquals("Вышка", focusName(1));
        // Only one point is left in the database after the delete.
        assertEquals(1, (int) background.submit(() -> App_Application.getDatabase().focusPointDao().getAll().size()).get());

        restart(2);                                               // UTM: northing, easting, zone
        ((ViewPager) fp.findViewById(R.id.fp_viewpager)).setCurrentItem(1);
        settle();
        focusList = list(R.id.focus_FocusList);
        // Binding row 1 directly lets the test read its second line without scrolling the list.
        View row = focusList.getAdapter().getView(1, null, focusList);
        // UTM rows show northing, easting and zone.
        assertEquals("N: 6181000  E: 414500  07", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void otnDialogTakesAPickedAimingPoint() throws Exception {
        open(1);
        ((ViewPager) fp.findViewById(R.id.fp_viewpager)).setCurrentItem(1);
        saveAimingPoint("Труба", "6182000", "07", "413000");    // 1000 m due north
        ((ViewPager) fp.findViewById(R.id.fp_viewpager)).setCurrentItem(0);
        fillFp("ОП1", "6181000", "07", "413000", "12", "6");
        ((Switch) fp.findViewById(R.id.switch_FP_Gun)).setChecked(true);
        AlertDialog dialog = openOtn();
        // The spinner in the OTN dialog used to pick a saved point.
        Spinner points = dialog.findViewById(146797654);
        // Item 1 is the saved aiming point; picking it fills the dialog fields.
        points.setSelection(1);
        settle();
        List<EditText> f = dialogFields(dialog);
        assertEquals("6182000", f.get(0).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        // Due north is direction 0, so 44-00 less 00-00 leaves 44-00.
        assertEquals("44", text(R.id.fp_OTNbdu));
        assertEquals("00", text(R.id.fp_OTNmdu));
    }
}
