/*
 * Checks that the splash shows the version at once and, after one second on the main looper's
 * clock, starts the remote screen and finishes itself.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sz.easyway.ewaylink.aiwa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppFixture {

    @Test
    public void showsVersionThenOpensRemoteAfterOneSecond() {
        WelcomActivity splash = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        assertEquals("V1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());

        // At 900 ms nothing has started yet. The 200 ms more, 1100 in all, passes the one-second
        // hand-over; the 100 ms of margin on each side keeps the check off the exact boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
