/*
 * Shows a message as a toast with a custom view. show() inflates message_toast, puts the text into
 * toast_text and shows the toast at once. An instance can be shown again, and each call inflates a
 * fresh view.
 */
package tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import trbw.note_2b14.R;

/**
 * A toast with the app's own layout (root ImgToast): an icon and the text. Callers pass
 * findViewById(R.id.ImgToast) as root, which is null outside the toast; it only serves the
 * layout parameters. A message of more than 3 seconds gets the long toast.
 */
public class MessageToast {

    private final Context context;
    private final ViewGroup root;
    private final String text;
    private final int seconds;

    public MessageToast(Context context, ViewGroup root, String text, int seconds) {
        this.context = context;
        this.root = root;
        this.text = text;
        this.seconds = seconds;
    }

    public void show() {
        View layout = LayoutInflater.from(context).inflate(R.layout.message_toast, root, false);
        ((TextView) layout.findViewById(R.id.toast_text)).setText(text);
        Toast toast = new Toast(context.getApplicationContext());
        // Toasts have only two lengths, so seconds only picks one of them: 3 gives the short
        // toast, 4 the long one.
        toast.setDuration(seconds > 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
