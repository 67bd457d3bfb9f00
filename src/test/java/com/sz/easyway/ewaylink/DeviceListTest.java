/*
 * Robolectric tests of the device list screen: with Bluetooth off it asks to enable it and closes,
 * with Bluetooth on it lists paired devices, its scan button starts and stops discovery, its
 * switch turns the adapter off and on, and discovery at resume depends on the location permission
 * and GPS provider.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sz.easyway.ewaylink.aiwa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppFixture {

    /**
     * Builds and sets up a new screen, then runs the main looper so work it posted is done before
     * assertions.
     */
    private BTClientActivity open() {
        BTClientActivity list = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        idle();
        return list;
    }

    @Test
    public void listsPairedDevicesOnlyWithBluetoothOn() {
        BTClientActivity closed = open();
        Intent asked;
        // Other activities may be started before the enable request, so intents are taken from the
        // queue until that request turns up.
        do {
            asked = shadowOf(closed).getNextStartedActivity();
        } while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction()));
        assertTrue(closed.isFinishing());

        bluetoothOn(device(STEREO, "Car Stereo"), device("00:11:22:33:44:66", "Headset"));
        BTClientActivity list = open();
        assertFalse(list.isFinishing());
        assertEquals(2, ((ListView) list.findViewById(R.id.paired_devices)).getCount());
        // The paired devices come from a set, so their order is not fixed and either name may be
        // in the first row.
        View row = row(list, R.id.paired_devices, 0);
        String name = ((TextView) row.findViewById(R.id.txt_name)).getText().toString();
        assertTrue(name.equals("Car Stereo") || name.equals("Headset"));
        Button connect = row.findViewById(R.id.btn_disconnect);
        // With no link, the row's button must be visible and read Connect.
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals("Connect", connect.getText().toString());
    }

    @Test
    public void scanButtonAndBluetoothSwitch() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BTClientActivity list = open();
        // The scan mode change is broadcast before the button is used, so the screen sees the
        // adapter as discoverable.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        idle();
        TextView scan = list.findViewById(R.id.btn_scan);
        assertFalse(adapter.isDiscovering());

        scan.performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals("Stop scan", scan.getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar1).getVisibility());

        // Tapping again cancels discovery, but the label only returns to Scan after the
        // discovery-finished broadcast.
        scan.performClick();
        assertFalse(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("Scan", scan.getText().toString());

        // The switch turns the adapter off and marks a manual stop; turning it back on clears that
        // mark.
        list.findViewById(R.id.btn_blue_enable_state).performClick();
        assertFalse(adapter.isEnabled());
        assertTrue(manager().isManualStop());
        list.findViewById(R.id.btn_blue_enable_state).performClick();
        assertTrue(adapter.isEnabled());
        assertFalse(manager().isManualStop());
    }

    @Test
    public void locationGatesDiscoveryOnResume() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Without fine location access the screen asks for that permission and does not start
        // discovery.
        BTClientActivity asking = open();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(adapter.isDiscovering());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        assertTrue(adapter.isDiscovering());

        // Discovery is cancelled first so the next check shows only what the new screen does; with
        // the GPS provider off it must not discover and must show the gpsNotifyMsg dialog.
        adapter.cancelDiscovery();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        assertFalse(adapter.isDiscovering());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.gpsNotifyMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
