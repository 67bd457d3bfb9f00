/*
 * Checks that the application holds one Bluetooth state receiver and a live manager() while any
 * RemoteActivity is alive, drops both when the last one is destroyed, and brings both back when a
 * new one starts.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MApplicationTest extends AppFixture {

    /**
     * Counts the receivers registered on the application whose filter takes adapter state changes,
     * so a second registration would show as 2.
     */
    private long stateReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)).count();
    }

    @Test
    public void receiversFollowTheLiveActivities() {
        assertEquals(1, stateReceivers());

        ActivityController<RemoteActivity> first = Robolectric.buildActivity(RemoteActivity.class).setup();
        ActivityController<RemoteActivity> second = Robolectric.buildActivity(RemoteActivity.class).setup();
        first.pause().stop().destroy();
        assertEquals(1, stateReceivers());
        assertFalse(manager().isDestroyed());

        // Only when the last live activity is destroyed are the receiver and the manager torn
        // down.
        second.pause().stop().destroy();
        assertEquals(0, stateReceivers());
        assertTrue(manager().isDestroyed());

        Robolectric.buildActivity(RemoteActivity.class).setup();
        assertEquals(1, stateReceivers());
        assertFalse(manager().isDestroyed());
    }
}
