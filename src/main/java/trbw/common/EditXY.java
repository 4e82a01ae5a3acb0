/*
 * Grid coordinate text field whose setNextField attaches a FieldAutoAdvance watcher, passing it
 * this field, the next field and len; each call adds one more watcher.
 */
package trbw.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import tools.FieldAutoAdvance;

/**
 * Grid coordinate field (X or Y). setNextField makes it hand the focus on to the next field
 * once the coordinate's digits are typed.
 */
public class EditXY extends EditText {

    public EditXY(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNextField(int len, EditText next) {
        addTextChangedListener(new FieldAutoAdvance(this, next, len));
    }
}
