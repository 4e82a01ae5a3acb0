package caltaro.anote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SMS gateway, another app on the device that the launcher binds over AIDL
 * (ISmsService). It sends nothing: it records each message it is asked to send, and serves the
 * subscribers listed in the file subscribers.txt of the app's storage (MainActivity.storagePath),
 * one "phone name" per line.
 */
public class SmsGatewayService extends Service {

    /** The messages asked for, each {address, text}, in order. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    final ArrayList<String> phones = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        File storage = getExternalFilesDir(null);
        File list = new File(storage != null ? storage : getFilesDir(), "subscribers.txt");
        if (!list.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty()) continue;
                phones.add(parts[0]);
                names.add(parts.length > 1 ? parts[1] : "");
            }
        } catch (IOException e) {
            Log.e("SmsGateway", e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ISmsService.Stub() {
            @Override
            public void sendMessage(String address, String text) {
                sentMessages.add(new String[]{address, text});
                Log.i("SmsGateway", address + ": " + text);
            }

            @Override
            public List<String> getSubscriberPhones() {
                return phones;
            }

            @Override
            public List<String> getSubscriberNames() {
                return names;
            }
        };
    }
}
