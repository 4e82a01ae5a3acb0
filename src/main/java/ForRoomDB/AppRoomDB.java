/*
 * Declares the Room database over the FocusPoint and FireNote tables and hands out one DAO for
 * each table; the schema is version 1 and is not exported.
 */
package ForRoomDB;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.FireNote;
import model.FocusPoint;

/**
 * The app's Room database (aiming points and the fire journal). App_Application builds the one
 * instance; writes go through databaseWriteExecutor, one at a time and in order.
 */
@Database(entities = {FocusPoint.class, FireNote.class}, version = 1, exportSchema = false)
public abstract class AppRoomDB extends RoomDatabase {

    // A single thread, so tasks run one after another in the order they were submitted.
    // MainActivity.loadJournal reads through it too, so its read runs after any write queued
    // before it.
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    public abstract FocusPointDao focusPointDao();

    public abstract FireNoteDao fireNoteDao();
}
