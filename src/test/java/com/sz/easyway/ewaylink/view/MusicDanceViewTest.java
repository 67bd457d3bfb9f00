/*
 * Draws MusicDanceView into bitmaps to check that its blocks light up more with volume. It also
 * counts calls to its startTimer() to check that its refresh loop does not multiply when started
 * repeatedly. Native graphics mode makes the drawing really fill pixels, so the pixel counts mean
 * something.
 */
package com.sz.easyway.ewaylink.view;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicDanceViewTest {

    /**
     * Counts each pixel of a 400 by 300 bitmap that is not fully transparent. Anything the view
     * drew counts, whatever its colour; a view wider than 400 is cut off at the bitmap's edge.
     */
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

    /**
     * Gives the view an exact width and a height of 300 and lays it out at the origin, so it has a
     * size to draw in.
     */
    private static MusicDanceView measured(MusicDanceView view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 300);
        return view;
    }

    @Test
    public void louderVolumeLightsMoreBlocks() {
        Context app = RuntimeEnvironment.getApplication();
        // Even a view only 60 wide, with no volume set, must draw something.
        assertTrue(litPixels(measured(new MusicDanceView(app), 60)) > 0);
        MusicDanceView view = measured(new MusicDanceView(app), 400);
        view.setSpectrumSwitch(true);
        int silent = litPixels(view);
        // Volume 40 must light more than three times the pixels of silence.
        view.setVolume(40);
        int loud = litPixels(view);
        view.setSpectrumSwitch(false);
        assertTrue(silent > 0);
        assertTrue(loud > 3 * silent);
    }

    @Test
    public void repeatedStartsKeepOneRefreshChain() throws Exception {
        AtomicInteger starts = new AtomicInteger();
        MusicDanceView view = new MusicDanceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void startTimer() {
                starts.incrementAndGet();
                super.startTimer();
            }
        };
        // Sets the volume ten times before the spectrum is switched on. The first second is left
        // to settle; the second is counted, and at most six startTimer calls in it show that the
        // repeated calls have not each left a loop of their own running.
        for (int i = 0; i < 10; i++) {
            view.setVolume(20);
        }
        view.setSpectrumSwitch(true);
        Thread.sleep(1000);
        int before = starts.get();
        Thread.sleep(1000);
        int perSecond = starts.get() - before;
        view.setSpectrumSwitch(false);
        assertTrue("refreshes per second: " + perSecond, perSecond <= 6);
    }
}
