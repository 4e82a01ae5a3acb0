/*
 * On creation, measures the display and stores pixel sizes and the storage folder in statics for
 * the other screens to read. It restores the three spinners from the prefs file and writes them
 * straight back, asks for location access, binds the SMS gateway and wires up the journal filter.
 * onResume reloads the fire journal off the main thread and posts the list back to the UI. The SMS
 * statics change whenever the service connects or disconnects.
 */
package caltaro.anote;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ForRoomDB.AppRoomDB;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import model.FireNote;
import trbw.common.LogAdapter;

import trbw.common.KnpActivity;
import trbw.common.MainTrg;
import trbw.common.MapMainActivity;
import trbw.note_2b14.R;

/**
 * Launcher. Measures the screen and the storage for the other screens (its statics), offers the
 * three settings that choose a code path in them (coordinate system, mil system, map service),
 * and opens each screen.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * The full display size in pixels at creation time, taken from the display metrics.
     */
    public static int screenWidthPx, screenHeightPx;
    /**
     * The size bits of screenLayout are compared as numbers, so both the large and the xlarge
     * buckets count.
     */
    public static boolean isLargeScreen;
    /**
     * Pixel sizes for 48, 56 and 40 dp, truncated; at density 2.0 they are 96, 112 and 80.
     */
    public static int iconSize, buttonSize, controlHeight;
    /** Its OffLineMaps folder holds the offline atlases. */
    public static String storagePath;
    /** The SMS gateway (another app, bound over AIDL) and the subscribers it serves. */
    public static ISmsService smsService;
    /**
     * aidlServiceFound is true only while a binder is connected; hasSmsSubscribers is recomputed
     * from the phone list on each connect.
     */
    public static boolean aidlServiceFound, hasSmsSubscribers;
    /**
     * The lists start empty, so readers never see null before the gateway connects; each connect
     * replaces both lists with copies.
     */
    public static ArrayList<String> subscriberPhones = new ArrayList<>(), subscriberNames = new ArrayList<>();

    /** MapService values in the order of the map spinner: Google, Mapbox, offline atlas. */
    static final int[] MAP_SERVICES = {0, 3, 4};

    /**
     * The prefs file named by Pref_FileName, which MapLayer and TrackOverlay also open.
     */
    SharedPreferences prefs;
    Spinner sysKrdSpinner, bduSpinner, mapSpinner;
    RecyclerView journal;
    EditText journalFilter;
    LogAdapter journalAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidthPx = dm.widthPixels;
        screenHeightPx = dm.heightPixels;
        isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        iconSize = (int) (48 * dm.density);
        buttonSize = (int) (56 * dm.density);
        controlHeight = (int) (40 * dm.density);
        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // app's internal files folder is used.
        File storage = getExternalFilesDir(null);
        storagePath = (storage != null ? storage : getFilesDir()).getAbsolutePath();
        // Creates the atlas folder if it is missing; the result is not checked, and an existing
        // folder is left as it is.
        new File(storagePath, "OffLineMaps").mkdirs();

        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        // The spinner position is the stored SysKrd value: 0 WGS-84, 1 SK-42, 2 UTM. When nothing
        // is stored, SK-42 is selected.
        sysKrdSpinner = setupSpinner(R.id.main_SysKrd, new String[]{getString(R.string.WGS84),
                getString(R.string.SK42), getString(R.string.UTM)}, prefs.getInt("SysKrd", 1));
        // PrefBDU: 0 = 6400, 1 = 6000
        bduSpinner = setupSpinner(R.id.main_BDU, new String[]{getString(R.string.Mil6400),
                getString(R.string.Mil6000)}, prefs.getInt(getString(R.string.PrefBDU), 0) == 1 ? 1 : 0);
        // Mapbox (the stand-in here) until the user picks another: Google needs Play services
        int mapService = prefs.getInt("MapService", 3);
        // Finds the spinner position of the stored service. A stored 4 gives position 2, and any
        // value not in MAP_SERVICES keeps position 0 (Google).
        int mapPosition = 0;
        for (int i = 0; i < MAP_SERVICES.length; i++)
            if (MAP_SERVICES[i] == mapService) mapPosition = i;
        mapSpinner = setupSpinner(R.id.main_MapService, new String[]{getString(R.string.MapGoogle),
                getString(R.string.MapMapbox), getString(R.string.MapOffline)}, mapPosition);
        // Must run after all three spinners exist, since it reads them. It writes back normalised
        // values, so a stored PrefBDU of 5 becomes 0 and an unknown MapService becomes 0.
        saveSettings();
        // Requested only while fine location is not yet granted, with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        // smsConnection is a field initialiser, so it already exists at this point;
        // BIND_AUTO_CREATE starts the gateway service if it is not running.
        bindService(new Intent(this, SmsGatewayService.class), smsConnection, BIND_AUTO_CREATE);

        journal = findViewById(R.id.main_log);
        journal.setLayoutManager(new LinearLayoutManager(this));
        journalFilter = findViewById(R.id.main_logFilter);
        // Only afterTextChanged acts; TextWatcher requires the other two callbacks.
        journalFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // an emptied field shows every note again
                if (journalAdapter != null) journalAdapter.filter(s.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The journal is reloaded on every return to this screen, so notes written on other
        // screens show up.
        loadJournal();
    }

    /** Reads the fire notes (after any pending write) and lists them, filtered as the field says. */
    void loadJournal() {
        // Work posted to this handler runs on the UI thread, where the adapter and the
        // RecyclerView have to be touched.
        Handler main = new Handler(getMainLooper());
        // Room throws on queries made on the main thread unless allowMainThreadQueries was set,
        // and App_Application's builder does not set it.
        AppRoomDB.databaseWriteExecutor.execute(() -> {
            List<FireNote> notes = App_Application.getDatabase().fireNoteDao().getAll();
            main.post(() -> {
                // Seven parallel lists in the adapter's argument order; index i in each list
                // belongs to the same note.
                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>(), texts = new ArrayList<>(), codes = new ArrayList<>(),
                        values = new ArrayList<>(), units = new ArrayList<>(), sides = new ArrayList<>();
                for (FireNote n : notes) {
                    ids.add(n.id);
                    names.add(n.name);
                    texts.add(n.note);
                    codes.add(n.code);
                    values.add(n.value);
                    units.add(n.unit);
                    sides.add(n.side);
                }
                // A new adapter is built each time, so notes deleted elsewhere also disappear from
                // the list.
                journalAdapter = new LogAdapter(this, ids, names, texts, codes, values, units, sides);
                journal.setAdapter(journalAdapter);
                // The new adapter starts unfiltered, so the current text of the field is applied
                // again.
                journalAdapter.filter(journalFilter.getText().toString());
            });
        });
    }

    final ServiceConnection smsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The AIDL asInterface returns null for a null binder, and the flag on the next line
            // records that.
            smsService = ISmsService.Stub.asInterface(binder);
            aidlServiceFound = smsService != null;
            if (!aidlServiceFound) return;
            // If a RemoteException is thrown, the lists keep their earlier contents and
            // hasSmsSubscribers is computed from those.
            try {
                subscriberPhones = new ArrayList<>(smsService.getSubscriberPhones());
                subscriberNames = new ArrayList<>(smsService.getSubscriberNames());
            } catch (RemoteException e) {
                Log.e("SMS gateway", e.toString());
            }
            hasSmsSubscribers = !subscriberPhones.isEmpty();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The subscriber lists and hasSmsSubscribers are left as they were.
            smsService = null;
            aidlServiceFound = false;
        }
    };

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, pairing with the bind made in onCreate.
        unbindService(smsConnection);
        super.onDestroy();
    }

    /**
     * The selection is set before the listener, but the Spinner may still report its initial
     * selection after layout; that only saves the same values again.
     */
    Spinner setupSpinner(int id, String[] items, int position) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    /** Writes the three settings the screens read, so every screen sees the same values. */
    void saveSettings() {
        // apply writes to disk in the background, but the in-memory prefs change at once, so the
        // next screen opened reads the new values.
        prefs.edit()
                .putInt("SysKrd", sysKrdSpinner.getSelectedItemPosition())
                .putInt(getString(R.string.PrefBDU), bduSpinner.getSelectedItemPosition())
                .putInt("MapService", MAP_SERVICES[mapSpinner.getSelectedItemPosition()])
                .apply();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A change in any of the three spinners saves all three, so the stored values never drift
        // apart.
        saveSettings();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The open methods take a View so that they can serve as click handlers.
     */
    public void openFireposition(View v) {
        startActivity(new Intent(this, Fireposition.class));
    }

    public void openGrp(View v) {
        startActivity(new Intent(this, GrpActivity.class));
    }

    public void openKnp(View v) {
        startActivity(new Intent(this, KnpActivity.class));
    }

    public void openFireTask(View v) {
        startActivity(new Intent(this, MainTrgFire.class));
    }

    /** A fresh entry: empty X_to_List and Y_to_List leave the target form empty. */
    public void openTargets(View v) {
        startActivity(new Intent(this, MainTrg.class).putExtra("X_to_List", "").putExtra("Y_to_List", ""));
    }

    public void openMap(View v) {
        startActivity(new Intent(this, MapMainActivity.class));
    }
}
