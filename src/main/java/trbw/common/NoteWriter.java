/*
 * Builds a FireNote from the arguments and inserts it on the database write executor, so write
 * returns before the row is stored.
 */
package trbw.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ForRoomDB.AppRoomDB;
import caltaro.anote.App_Application;
import model.FireNote;

/**
 * Appends a fire-task note to the journal (the FireNote table of the app's database), stamped
 * with the time it is written.
 */
public class NoteWriter {

    public NoteWriter(Context context) {
    }

    public void write(String text, String header, String shell, String fuze, String extra) {
        final FireNote note = new FireNote();
        // name holds the write time as day.month.year hours:minutes:seconds in the default locale.
        // header, shell, fuze and extra go to code, unit, side and value.
        note.name = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
        note.code = header;
        note.unit = shell;
        note.side = fuze;
        note.note = text;
        note.value = extra;
        AppRoomDB.databaseWriteExecutor.execute(() -> App_Application.getDatabase().fireNoteDao().insert(note));
    }
}
