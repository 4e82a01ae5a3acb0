/*
 * Removes the journal note with the given id by queuing the delete on the database write executor,
 * so the call returns before the row is gone.
 */
package trbw.common;

import android.content.Context;

import ForRoomDB.AppRoomDB;
import caltaro.anote.App_Application;

/** Deletes a note from the fire journal, the store NoteWriter writes. */
public class DataExporter {

    public DataExporter(Context context) {
    }

    public void deleteEntry(int id) {
        AppRoomDB.databaseWriteExecutor.execute(() -> App_Application.getDatabase().fireNoteDao().delete(id));
    }
}
