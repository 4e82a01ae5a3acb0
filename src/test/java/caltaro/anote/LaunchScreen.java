/*
 * Runs one activity for a look at its screen, not as an assertion. The class name and any string
 * extras come from system properties, and MainActivity is set up first. The main looper is idled
 * for a second so posted layout and drawing work runs. Then the window's decor view is drawn into
 * a bitmap, written as a PNG, and its visible texts are printed by walking the view tree.
 */
package caltaro.anote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): runs the app under Robolectric, its host here. Launches MainActivity,
 * or the activity named by -Dactivity=..., saves a PNG of its window to target/screen-NAME.png
 * and prints the texts the screen shows. Not part of the test suite (its name does not match).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", MainActivity.class.getName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String extras = System.getProperty("extras", "");
        // The extras property takes the form "key=value,key=value"; for example "TRG=101" adds the
        // string extra TRG "101". Pieces with no '=' or a leading '=' (eq <= 0) are skipped, which
        // includes the single empty piece from an unset property.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // the launcher first, as a user starts the app: it measures the screen for the others
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // When the window was never laid out its size is 0, so a 480x800 bitmap is used instead of
        // an empty one, which createBitmap would reject.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " saved to " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * An invisible or gone view returns before its children are visited, so its whole subtree is
     * left out. A Spinner prints its selected item in brackets and its children are not visited,
     * so the selected item's view is not printed a second time.
     */
    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null)
            System.out.println("  [" + ((Spinner) v).getSelectedItem() + "]");
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
