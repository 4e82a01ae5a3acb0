/*
 * Journal access to the FireNote table: insert lets Room assign the new id, delete by an id that
 * matches no row removes nothing, and getAll returns the notes in id order.
 */
package ForRoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import model.FireNote;

@Dao
public interface FireNoteDao {

    @Insert
    void insert(FireNote note);

    @Query("DELETE FROM FireNote WHERE id = :id")
    void delete(int id);

    @Query("SELECT * FROM FireNote ORDER BY id")
    List<FireNote> getAll();
}
