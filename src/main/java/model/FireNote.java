/*
 * A Room table named after the class. All text columns are nullable strings, and an id of 0 on
 * insert lets Room assign the next id.
 */
package model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A note of the fire journal, in LogAdapter's fields: name = when it was written, code = its
 * header (task number and fire position), unit = shell, side = fuze, note = the task's result,
 * value = the corrections or comment.
 */
@Entity
public class FireNote {

    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
    public String note;
    public String code;
    public String value;
    public String unit;
    public String side;
}
