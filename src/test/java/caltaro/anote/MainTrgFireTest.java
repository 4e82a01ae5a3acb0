/*
 * Drives the fire task screen through Robolectric much as a user would. A launcher is set to the
 * 60-00 circle and a map service, its fire task button is clicked, and the intent it records is
 * used to build the activity under test. Helpers seed the inputs first: a fire position saved
 * through its own screen, and a target and post written straight into shared preferences. They
 * then select spinners, click buttons and fill dialogs, idling the main looper after each step so
 * posted callbacks have run before any assert. reopen destroys the current screen and builds a
 * fresh one, so the restore path is exercised.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ForRoomDB.AppRoomDB;
import model.FireNote;
import trbw.note_2b14.R;

/**
 * The fire task screen, opened from the launcher's button as a user does, on a phone-sized screen
 * and a 60-00 circle. The fire position is saved on its own screen; the target and the
 * observation post are stored under the keys the targets and posts screens write.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainTrgFireTest {

    /**
     * Set by open and used by reopen and the tests to drive pause, stop and destroy; it stays null
     * until open has run.
     */
    ActivityController<MainTrgFire> controller;
    MainTrgFire fire;

    @After
    public void tearDown() {
        // the launcher's SMS statics outlive the test
        MainActivity.smsService = null;
        // The chained assignment sets both flags to false in one statement.
        MainActivity.aidlServiceFound = MainActivity.hasSmsSubscribers = false;
        // Replaced with new empty lists, so the next test's launcher starts with no known
        // subscribers.
        MainActivity.subscriberPhones = new ArrayList<>();
        MainActivity.subscriberNames = new ArrayList<>();
    }

    static void idle() {
        // Advances the paused main looper by two seconds, running everything posted or delayed
        // within that window; without it, spinner selection callbacks and posted UI updates would
        // not have happened by the time the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Uses the same file name resource and private mode as the app, so values written here are
        // the ones its screens read.
        return ctx.getSharedPreferences(ctx.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    /** The launcher on a 60-00 circle, its map spinner at mapPosition (0 Google, 1 Mapbox, 2 atlas). */
    static MainActivity launcher(int mapPosition) {
        // setup takes the launcher through create, start and resume before its spinners are
        // touched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.main_BDU)).setSelection(1);
        ((Spinner) main.findViewById(R.id.main_MapService)).setSelection(mapPosition);
        // The selection listeners run only once the looper idles, so both choices take effect
        // before the caller goes on.
        idle();
        return main;
    }

    MainTrgFire open(int mapPosition) {
        MainActivity main = launcher(mapPosition);
        // The click only records the intent on the launcher's shadow; nothing is started until the
        // test builds the activity from it.
        main.findViewById(R.id.main_btFireTask).performClick();
        // getNextStartedActivity takes the recorded intent off the queue, so the fire screen
        // receives exactly the extras the launcher put into it.
        controller = Robolectric.buildActivity(MainTrgFire.class, shadowOf(main).getNextStartedActivity()).setup();
        fire = controller.get();
        idle();
        return fire;
    }

    MainTrgFire reopen() {
        // Tears the screen down fully, so the next build runs onCreate from scratch and must
        // restore from what was saved; open(0) also builds a new launcher.
        controller.pause().stop().destroy();
        return open(0);
    }

    /** 2B14 "ОП1" at X 6181000, zone 07, Y 413000, H 150: ON 12-00, goniometer with OTN 28-00. */
    static void savedFirePosition() {
        MainActivity main = launcher(0);
        main.findViewById(R.id.main_btFireposition).performClick();
        Fireposition fp = Robolectric.buildActivity(Fireposition.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        idle();
        // ids and values are paired by index, so both arrays must keep the same length and order.
        int[] ids = {R.id.fp_name, R.id.fp_X, R.id.fp_NZ, R.id.fp_Y, R.id.fp_H, R.id.fp_ON, R.id.fp_Canones,
                R.id.fp_Front, R.id.fp_TZ, R.id.fp_OtklV};
        String[] values = {"ОП1", "6181000", "07", "413000", "150", "12", "6", "120", "15", "0"};
        for (int i = 0; i < ids.length; i++) ((EditText) fp.findViewById(ids[i])).setText(values[i]);
        ((Switch) fp.findViewById(R.id.switch_FP_Gun)).setChecked(true);
        ((EditText) fp.findViewById(R.id.fp_OTNbdu)).setText("28");
        ((EditText) fp.findViewById(R.id.fp_OTNmdu)).setText("00");
        // The save happens inside the fire position screen itself; that activity is never torn
        // down and is simply left behind.
        fp.findViewById(R.id.fpSave).performClick();
        idle();
    }

    /** Target 101 1000 m due east of the fire position, post К1 1000 m south of the target. */
    static void savedTargetAndPost() {
        // Points and Keep_KNP hold the counts of stored targets and posts, and each entry's keys
        // carry its index as a suffix, here 0. commit writes synchronously, so a screen opened
        // right after already sees the entries.
        prefs().edit().putInt(RuntimeEnvironment.getApplication().getString(R.string.Points), 1)
                .putString("N0", "101").putString("Name0", "Пулемёт").putString("X0", "6181000")
                .putString("Z0", "07").putString("Y0", "414000").putString("H0", "150")
                .putInt("Keep_KNP", 1).putString("KNP_NAME0", "К1").putString("KNP_X0", "6180000")
                .putString("KNP_Z0", "07").putString("KNP_Y0", "414000").putString("KNP_H0", "160").commit();
    }

    /**
     * Selects a spinner entry on the fire screen and idles so its listener has run.
     */
    void select(int id, int position) {
        ((Spinner) fire.findViewById(id)).setSelection(position);
        idle();
    }

    String text(int id) {
        return ((TextView) fire.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view on the fire screen and idles so any work it posts is finished.
     */
    void click(int id) {
        fire.findViewById(id).performClick();
        idle();
    }

    /** Fire data for target 101 from the post К1: fragmentation, charge "1-й". */
    String calculated() {
        // Order matters: the fire position and target must be stored before open, because the
        // screen fills its choices when it is built. Position 1 in each spinner is the first
        // stored entry; position 0 selects nothing, as the missing-data test shows.
        savedFirePosition();
        savedTargetAndPost();
        open(0);
        select(R.id.fire_trg_Selectpoint, 1);
        select(R.id.fire_trg_SelectKNP, 1);
        select(R.id.Sel_Snar, 1);      // the fuze follows: impact
        select(R.id.Sel_Zar, 2);
        click(R.id.fire_trg_BtCalculate);
        return text(R.id.fire_trg_state);
    }

    /**
     * Walks the tree depth first and collects views of the given type in layout order, which is
     * what gives the field indexes used by polar and the tests their meaning. Only each view's own
     * visibility is checked, so a visible child inside a hidden group still counts.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    static List<EditText> fields(AlertDialog dialog) {
        // Starts from the decor view, the root of the dialog's window, so both the content and the
        // button area are searched.
        return views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    /** The polar entry dialog of button id: direction, vertical angle (two fields each), distance. */
    AlertDialog polar(int id, String... values) {
        // The click opens the dialog and the latest dialog is taken from the shadow, so this
        // assumes nothing else opened a dialog in between.
        click(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = fields(dialog);
        // Values fill the fields in order, and passing fewer values leaves the rest untouched;
        // with "15", "00", only the direction is set and field 4, the distance, stays empty.
        for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
        return dialog;
    }

    void swipe(int dx) {
        // The touch is sent to the image strip above the flipper rather than to the flipper
        // itself.
        View strip = fire.findViewById(R.id.trg_fireLayoutImg);
        long t = SystemClock.uptimeMillis();
        // A press at x 200, then a release 100 ms later at 200 + dx. A negative dx, a
        // right-to-left swipe, moves the flipper forward (1 to 2 in the first test); a positive dx
        // moves it back.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
        idle();
    }

    @Test
    public void opensForEachMapServiceSwipesItsPagesAndSwitchesTheCorrectionTabs() {
        int[] maps = {R.id.map, R.id.proxy_mapView10, R.id.OffAtlasMapView};
        // Each pass builds a fresh launcher and screen for one map service and destroys the screen
        // at the end, so the passes do not share activity state.
        for (int position = 0; position < 3; position++) {
            open(position);
            ViewFlipper flipper = fire.findViewById(R.id.trg_fire_flipper);
            // The screen opens on child 1 rather than 0.
            assertEquals(1, flipper.getDisplayedChild());
            swipe(-100);
            assertEquals(2, flipper.getDisplayedChild());
            View map = fire.findViewById(maps[position]);
            assertNotNull(map);
            if (position == 1) assertEquals(View.VISIBLE, map.getVisibility());   // ProxyMapBox on the stand-in
            swipe(-100);
            assertEquals(3, flipper.getDisplayedChild());
            ActionBar bar = fire.getActionBar();
            assertTrue(bar.isShowing());
            assertEquals(5, bar.getTabCount());
            int[] pages = {R.id.pr1_ML, R.id.Pr2_ML, R.id.pr3_ML, R.id.Pr4_ML};
            // Tab 0 is not checked; tabs 1 to 4 must set currentIndex to their own position and
            // show the matching correction page inside flipper child 3.
            for (int tab = 1; tab <= 4; tab++) {
                bar.selectTab(bar.getTabAt(tab));
                idle();
                assertEquals(tab, fire.currentIndex);
                assertNotNull(flipper.getChildAt(3).findViewById(pages[tab - 1]));
            }
            swipe(100);
            swipe(100);
            swipe(100);
            // Three swipes back from child 3 reach child 0, and the action bar hides there.
            assertEquals(0, flipper.getDisplayedChild());
            assertFalse(bar.isShowing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void fireDataToAListedTargetIsShownListedAndRestored() {
        String result = calculated();
        // The lines are compared one by one, because the first line carries leading spaces, hence
        // the trim.
        String[] lines = result.split("\n");
        // 2B14 stand-in, charge "1-й": 1200 m at most, 1.2 m a sight unit, 1000 m gives 833
        assertEquals("Заряд 1-й Прицел 833", lines[0].trim());
        // due east 15-00: 3-00 right of the ON 12-00; goniometer: the offset ON + 30-00 - OTN
        // = 14-00, so 15-00 + 30-00 - 14-00 = 31-00
        assertEquals(fire.getString(R.string.ON) + ", правее 03-00", lines[1]);
        assertEquals(fire.getString(R.string.Goniometer) + "31-00", lines[2]);
        assertTrue(result, result.contains(fire.getString(R.string.distanse) + "1000  "
                + fire.getString(R.string.direction) + "15-00"));
        // from К1 due north; the fire and observation directions differ by 15-00
        assertTrue(result, result.contains(fire.getString(R.string.direction) + "00-00"));
        assertTrue(result, result.contains("ПС = 15-00") && result.contains("Шу = 01-50"));
        // One calculation adds exactly one entry to the aim list, labelled with the fire data
        // string.
        assertEquals(1, fire.adapter.getCount());
        assertEquals(fire.getString(R.string.FireData), fire.aimLabels.get(0));

        // After a rebuild, the result text, the aim list and the fire position fields must all
        // come back from storage.
        reopen();
        assertEquals(result, text(R.id.fire_trg_state));
        assertEquals(1, fire.adapter.getCount());
        assertEquals("6181000", text(R.id.fire_trg_X));
    }

    @Test
    public void polarEntryFromThePostFillsTheTargetAndTheSightPanelTheDistance() {
        savedTargetAndPost();
        open(0);
        select(R.id.fire_trg_SelectKNP, 1);
        // Fills direction 15-00 and vertical angle 1-00 and leaves the distance to the sight
        // panel.
        AlertDialog dialog = polar(R.id.fire_trg_pgz, "15", "00", "1", "00");
        // the sight: 5 m seen under 0-05 is 6000 / 2π m away
        views(dialog.getWindow().getDecorView(), ImageView.class, new ArrayList<>()).stream()
                .filter(View::hasOnClickListeners).findFirst().get().performClick();
        AlertDialog sight = ShadowAlertDialog.getLatestAlertDialog();
        fields(sight).get(0).setText("5");
        fields(sight).get(1).setText("5");
        sight.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 6000 / 2π is about 954.9, which the dialog rounds and puts into field 4, the distance.
        assertEquals("955", fields(dialog).get(4).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // from К1 (X 6180000, Y 414000, H 160) 955 m due east, 1-00 up: 955 tan(6°) = 100 m higher
        assertEquals("06180000", text(R.id.fire_trg_X));
        assertEquals("07", text(R.id.fire_trg_NZ));
        assertEquals("414955", text(R.id.fire_trg_Y));
        assertEquals("260", text(R.id.fire_trg_H));
        ((EditText) fire.findViewById(R.id.fire_trg_F)).setText("200");
        reopen();
        assertEquals("414955", text(R.id.fire_trg_Y));
        assertEquals("260", text(R.id.fire_trg_H));
        assertEquals("200", text(R.id.fire_trg_F));
        assertEquals("", text(R.id.fire_trg_N));

        // the same entry on the range-finder correction page fills its burst fields
        polar(R.id.Pr1_pgz, "00", "00", "0", "00", "500").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("06180500", text(R.id.Pr1_X1));
        assertEquals("414000", text(R.id.Pr1_Y1));
        assertEquals("160", text(R.id.Pr1_H1));
    }

    @Test
    public void choosingASubscriberSendsTheTaskThroughTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One subscriber per line: the phone, a space, then the name; the send spinner shows them
        // joined by two spaces.
        try (FileWriter out = new FileWriter(new File(app.getExternalFilesDir(null), "subscribers.txt"))) {
            out.write("+79990001122 Иванов\n");
        }
        SmsGatewayService service = Robolectric.setupService(SmsGatewayService.class);
        // The shadow hands out this service's binder to any bind on that component, so the app's
        // bind reaches the real service in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmsGatewayService.class),
                service.onBind(null));
        // The list is static and outlives earlier tests, so it is cleared before anything is sent.
        SmsGatewayService.sentMessages.clear();
        String result = calculated();
        Spinner send = fire.findViewById(R.id.btSendSms);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals("+79990001122  Иванов", send.getItemAtPosition(1));
        select(R.id.btSendSms, 1);
        assertEquals(1, SmsGatewayService.sentMessages.size());
        assertEquals("+79990001122", SmsGatewayService.sentMessages.get(0)[0]);
        // The message starts with the target number, the shell and the fuze, followed by the same
        // text the screen shows.
        assertEquals("№ 101   Осколочная,  Ударный\n" + result, SmsGatewayService.sentMessages.get(0)[1]);
        // The spinner returns to position 0 after the send.
        assertEquals(0, send.getSelectedItemPosition());
    }

    @Test
    public void writeButtonStoresTheResultInTheJournal() throws Exception {
        String result = calculated();
        click(R.id.fire_trg_img_Write);
        // The query runs on the database executor and get() blocks until it finishes, keeping
        // Room's main-thread check out of the test.
        List<FireNote> notes = AppRoomDB.databaseWriteExecutor
                .submit(() -> App_Application.getDatabase().fireNoteDao().getAll()).get();
        assertEquals(1, notes.size());
        assertEquals(result, notes.get(0).note);
        // The code field joins the target number with the fire position's weapon and name.
        assertEquals("№ 101  2Б14: ОП1", notes.get(0).code);
        assertEquals("Осколочная", notes.get(0).unit);
    }

    @Test
    public void angleDifferencesWrapAcrossZeroOnBothCircles() {
        open(0);
        // Results are in hundredths of a division and are always the shorter way round: on 60-00,
        // 100 and 5800 differ by 5700, and 6000 - 5700 = 300.
        fire.circleDivs = 60;
        assertEquals(300, fire.angularDistance(1500, 1200));
        assertEquals(300, fire.angularDistance(100, 5800));
        assertEquals(300, fire.angularDistance(5800, 100));
        fire.circleDivs = 64;
        assertEquals(300, fire.angularDistance(100, 6200));
        assertEquals(300, fire.angularDistance(6300, 200));
        // On 64-00, 3100 is under the 3200 half circle and is kept as is; on 60-00 it is over
        // 3000, so 6000 - 3100 = 2900.
        assertEquals(3100, fire.angularDistance(0, 3100));   // under half of 64-00, over half of 60-00
        // 5000 - 1550 = 3450, which is over 3200, so 6400 - 3450 = 2950.
        assertEquals(2950, fire.angularDistance(1550, 5000)); // the first angle in the circle's first quarter
        fire.circleDivs = 60;
        assertEquals(2900, fire.angularDistance(0, 3100));
    }

    @Test
    public void aPostAtTheFirePositionSeesTheTargetUnderNoAngle() {
        savedFirePosition();
        savedTargetAndPost();
        // target 101 707 m south-east (22-50) of the fire position, post К1 at the fire position
        prefs().edit().putString("X0", "6180500").putString("Y0", "413500")
                .putString("KNP_X0", "6181000").putString("KNP_Y0", "413000").commit();
        open(0);
        select(R.id.fire_trg_Selectpoint, 1);
        select(R.id.fire_trg_SelectKNP, 1);
        select(R.id.Sel_Snar, 1);
        select(R.id.Sel_Zar, 2);
        click(R.id.fire_trg_BtCalculate);
        String result = text(R.id.fire_trg_state);
        assertTrue(result, result.contains("ПС = 00-00") && result.contains("Шу = 00-00"));
    }

    @Test
    public void missingFirePositionTargetChargeOrDistanceShowsItsMessage() {
        savedTargetAndPost();
        open(0);
        // With no fire position saved, the fire position message is checked before anything else.
        click(R.id.fire_trg_BtCalculate);
        assertEquals(fire.getString(R.string.noFP_data), text(R.id.fire_trg_state));

        // The screen is rebuilt so that it picks up the newly saved fire position.
        controller.pause().stop().destroy();
        savedFirePosition();
        open(0);
        click(R.id.fire_trg_BtCalculate);
        assertEquals(fire.getString(R.string.noTrg_data), text(R.id.fire_trg_state));

        select(R.id.fire_trg_Selectpoint, 1);
        select(R.id.Sel_Snar, 1);
        click(R.id.fire_trg_BtCalculate);
        // With a target and a shell but no charge, the third entry of the error array is shown and
        // nothing is added to the aim list.
        assertEquals(fire.getResources().getStringArray(R.array.ErrRU)[2], text(R.id.fire_trg_state));
        assertEquals(0, fire.adapter.getCount());

        select(R.id.fire_trg_SelectKNP, 1);
        AlertDialog dialog = polar(R.id.fire_trg_pgz, "15", "00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With only a direction given, the dialog stays open and the screen asks for a distance.
        assertTrue(dialog.isShowing());
        assertEquals(fire.getString(R.string.SelectD), text(R.id.fire_trg_state));
        // A direction of 60 in the first field, together with a distance, is still refused: the
        // dialog stays open and the screen asks for an azimuth instead.
        fields(dialog).get(0).setText("60");
        fields(dialog).get(4).setText("1000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(fire.getString(R.string.SelectAzimut), text(R.id.fire_trg_state));
    }
}
