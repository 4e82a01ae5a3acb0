/*
 * Turns a view red, then posts a restore of the caller's colour to the view's own queue after
 * FLASH_MS. A second highlight within that time posts a second restore.
 */
package trbw.common;

import android.graphics.Color;
import android.view.View;

/**
 * Shows the user which field was rejected: the field turns red for a moment, then gets the
 * given background colour back.
 */
public class FieldHighlighter {

    static final int FLASH_MS = 1000;

    public static void highlight(View field, final int restoreBgColor) {
        final View v = field;
        v.setBackgroundColor(Color.argb(160, 255, 80, 80));
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setBackgroundColor(restoreBgColor);
            }
        }, FLASH_MS);
    }
}
