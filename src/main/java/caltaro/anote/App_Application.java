/*
 * Builds the Room database once when the process starts and keeps it in a static, so every screen
 * reaches the same instance through getDatabase.
 */
package caltaro.anote;

import android.app.Application;

import androidx.room.Room;

import ForRoomDB.AppRoomDB;

/**
 * Application class (manifest android:name): holds the Room database the screens share.
 */
public class App_Application extends Application {

    /**
     * Null until onCreate has run; Application.onCreate runs before any activity is created.
     */
    private static AppRoomDB database;

    @Override
    public void onCreate() {
        super.onCreate();
        // Room opens the file on the first query, off the main thread.
        database = Room.databaseBuilder(this, AppRoomDB.class, "anote.db").build();
    }

    public static AppRoomDB getDatabase() {
        return database;
    }
}
