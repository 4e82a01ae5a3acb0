/*
 * Access to aiming points, keyed by name: insert adds a point or overwrites one, delete removes
 * one, and getAll reads the FocusPoint table in no requested order.
 */
package ForRoomDB;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import model.FocusPoint;

@Dao
public interface FocusPointDao {

    /** Adds the point, or replaces the one with the same name. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FocusPoint point);

    /**
     * Room matches the row by its primary key, so only the name of the point passed in counts.
     */
    @Delete
    void delete(FocusPoint point);

    @Query("SELECT * FROM FocusPoint")
    List<FocusPoint> getAll();
}
