package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenTest extends AppFixture {

    @Test
    public void withNothingConnectedTheDeviceListOpensAfterOneAndAHalfSeconds() {
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        assertEquals("Please select a device", ShadowToast.getTextOfLatestToast());
        idleFor(1400);
        assertNull(shadowOf(remote).getNextStartedActivity());
        idleFor(100);
        Intent list = shadowOf(remote).getNextStartedActivity();
        assertEquals(BTClientActivity.class.getName(), list.getComponent().getClassName());
    }
}
