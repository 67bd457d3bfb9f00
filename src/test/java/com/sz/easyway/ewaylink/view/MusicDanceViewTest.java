package com.sz.easyway.ewaylink.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicDanceViewTest {

    private static int litPixels(MusicDanceView view) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int lit = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    lit++;
                }
            }
        }
        return lit;
    }

    @Test
    public void louderVolumeLightsMoreBlocks() {
        MusicDanceView view = new MusicDanceView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        view.setSpectrumSwitch(true);
        int silent = litPixels(view);
        view.setvolume(40);
        int loud = litPixels(view);
        view.setSpectrumSwitch(false);
        assertTrue(silent > 0);
        assertTrue(loud > 3 * silent);
    }
}
