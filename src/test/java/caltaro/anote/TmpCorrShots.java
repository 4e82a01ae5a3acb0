package caltaro.anote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import trbw.note_2b14.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpCorrShots extends MainTrgFireCorrectionsTest {

    void shot(String name) throws Exception {
        View root = fire.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/corr-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        storeAtlas();
        open(4, 1);
        click(R.id.fire_trg_BtCalculate);
        shot("form");
        swipe(100, 300);
        shot("plan");
        swipe(300, 100);
        swipe(300, 100);
        click(R.id.OffAtlasOnDist);
        shot("atlas");
        swipe(300, 100);
        tab(1);
        burstAt("6181000", "415100");
        burstAt("6181050", "415050");
        shot("pr1");
        tab(2);
        intersect(1, "22", "50", 2, "07", "50");
        shot("pr2");
        tab(0);
        shot("clear");
    }

    @Test
    public void mapbox() throws Exception {
        open(3, 0);
        calculateAndOpenTab(3);
        swipe(100, 300);
        click(R.id.proxy_KeepLine);
        View view = fire.findViewById(R.id.proxy_mapView10);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        drag(view, cx, cy, cx - 100, cy + 100);
        shot("mapbox");
        swipe(300, 100);
        shot("pr3");
    }
}
