/*
 * A Room entity built through the single name constructor; x, y and nz are public fields that stay
 * 0 until they are set.
 */
package model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A named aiming point (grid X, Y and zone; zone 0 = not given). The name is the key, so saving
 * a point under an existing name replaces it.
 */
@Entity
public class FocusPoint {

    @PrimaryKey
    @NonNull
    public String name;
    public int x;
    public int y;
    public int nz;

    public FocusPoint(@NonNull String name) {
        this.name = name;
    }
}
