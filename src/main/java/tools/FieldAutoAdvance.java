/*
 * Chains text fields so that filling one hands the focus to the next. Register an instance as the
 * TextWatcher of the source field. Only afterTextChanged acts; the interface requires the other
 * two callbacks.
 */
package tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Moves the focus from one field to the next once the user has typed the given number of
 * characters into it.
 */
public class FieldAutoAdvance implements TextWatcher {

    private final EditText from;
    private final EditText to;
    private final int len;

    public FieldAutoAdvance(EditText from, EditText to, int len) {
        this.from = from;
        this.to = to;
        this.len = len;
    }

    /**
     * When no length is given, the focus advances after two characters.
     */
    public FieldAutoAdvance(EditText from, EditText to) {
        this(from, to, 2);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only typing moves on: text set by the code into an unfocused field leaves the focus.
        if (from.isFocused() && s.length() >= len)
            to.requestFocus();
    }
}
