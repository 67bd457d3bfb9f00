/*
 * Robolectric tests of the app's connection paths: tapping paired and found devices in the device
 * list, failed and lost classic links, the disconnect button and unpairing, relinking the saved
 * address after a restart, and BLE scanning with GATT links. Each test builds on AppFixture's
 * adapter, manager and looper helpers. Connects run on background threads, so tests wait with
 * waitUntil before they check toasts, started screens, link states or the bytes the stereo got.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.sz.easyway.bluetooth.BluetoothConnection;
import com.sz.easyway.bluetooth.BluetoothUuids;
import com.sz.easyway.ewaylink.aiwa.R;
import com.sz.easyway.stubs.StandInStereo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppFixture {
    /**
     * Counts the frames the StandInStereo received whose byte at index 4 is 1, which these tests
     * call probes.
     */
    private static long probes(StandInStereo stereo) {
        return stereo.received().stream().filter(f -> f[4] == 1).count();
    }

    /**
     * Each call takes one intent from the shadow's queue of started activities, so a second call
     * returns the next one, or null once the queue is empty.
     */
    private static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * A serial-port RFCOMM socket for the device; through its shadow the tests make the app's
     * connect fail or its input stream end.
     */
    private BluetoothSocket socket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(BluetoothUuids.serialPortUuid);
    }

    /**
     * Follows a paired device from a tap in the list through the link to the first frames the
     * stereo receives.
     */
    @Test
    public void tappingAPairedDeviceConnectsAndProbesIt() throws Exception {
        BluetoothDevice device = device(STEREO, "Car Stereo");
        bluetoothOn(device);
        StandInStereo stereo = new StandInStereo(device);
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        BTClientActivity list = Robolectric.buildActivity(BTClientActivity.class).setup().get();

        ((ListView) list.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
        // The socket connects on its own thread, so the looper is run until the list screen closes
        // itself.
        waitUntil(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Connected to Car Stereo", ShadowToast.getTextOfLatestToast());

        // Nothing is probed right after the link comes up; after 1000 ms the remote screen shows
        // its number panel and the first frame received is frameCode1, and 12000 ms later exactly
        // one probe has been sent.
        assertEquals(0, probes(stereo));
        idleFor(1000);
        waitUntil(() -> remote.findViewById(R.id.lay_num1).getVisibility() == View.VISIBLE);
        assertArrayEquals(EasywayCommands.frameCode1, stereo.received().get(0));
        idleFor(12000);
        assertEquals(1, probes(stereo));
    }

    @Test
    public void failedAndLostLinksReopenTheDeviceList() throws Exception {
        BluetoothDevice device = device(STEREO, "Car Stereo");
        bluetoothOn(device);
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();

        // The connect exception is set before the app connects, so BluetoothConnection.runSocket
        // fails before connected becomes true and the state goes to 4.
        BluetoothSocket socket = socket(device);
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        manager().connect(STEREO);
        // A failed link is expected to end in the toast and in the remote screen starting
        // BTClientActivity, with no connected device left.
        waitUntil(() -> ShadowToast.showedToast("Unable to connect device"));
        assertEquals(BTClientActivity.class.getName(), nextActivity(remote));
        assertNull(manager().getConnectedDevice());
    }

    @Test
    public void aLostLinkReopensTheDeviceList() throws Exception {
        BluetoothDevice device = linkStereo();
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup()
                .pause().resume().get();
        // Closing the feeder makes the app's read return -1, which runSocket turns into an
        // IOException after the link was up, so the state becomes 5, not 4.
        shadowOf(socket(device)).getInputStreamFeeder().close();
        waitUntil(() -> ShadowToast.showedToast("Device connection was lost"));
        assertEquals(BTClientActivity.class.getName(), nextActivity(remote));
    }

    @Test
    public void disconnectButtonAndUnpairing() throws Exception {
        BluetoothDevice device = linkStereo();
        BluetoothConnection link = manager().getConnectedDevice();

        BTClientActivity list = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        // The disconnect button of the first paired row; BluetoothConnection.disconnect closes the
        // link and reports 5, which the next assertion checks, and the manager also records a
        // manual stop.
        View disconnect = row(list, R.id.paired_devices, 0).findViewById(R.id.btn_disconnect);
        disconnect.performClick();
        waitUntil(() -> ShadowToast.showedToast("Device connection was lost"));
        assertEquals(5, link.getState());
        assertNull(manager().getConnectedDevice());
        assertTrue(manager().isManualStop());

        // With setCreatedBond true, createBond bonds the device at once, so the long press has a
        // bond to remove; confirming the dialog must leave BOND_NONE.
        shadowOf(device).setCreatedBond(true);
        device.createBond();
        assertTrue(paired.getOnItemLongClickListener().onItemLongClick(paired, null, 0, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    /**
     * Broadcasts a bond change for the device, then runs the looper so the app's receivers handle
     * it before the test goes on.
     */
    private void bondStateChanged(BluetoothDevice device) {
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(bonded);
        idle();
    }

    @Test
    public void tappingAFoundDevicePairsAndConnectsIt() throws Exception {
        bluetoothOn();
        BTClientActivity list = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        BluetoothDevice device = device(STEREO, "Car Stereo");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // An ACTION_FOUND broadcast must add exactly one row to the new-devices list.
        app.sendBroadcast(found);
        idle();
        ListView newDevices = list.findViewById(R.id.new_devices);
        assertEquals(1, newDevices.getCount());

        // The bond is made during the click, so the device is already BONDED before any broadcast;
        // the bond broadcast then moves it from the new list to the paired list and the link
        // follows.
        shadowOf(device).setCreatedBond(true);
        newDevices.performItemClick(null, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        bondStateChanged(device);
        assertEquals(0, newDevices.getCount());
        assertEquals(1, ((ListView) list.findViewById(R.id.paired_devices)).getCount());
        waitUntil(list::isFinishing);
        assertEquals(STEREO, manager().getConnectedDevice().getAddress());

        BTClientActivity again = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        // The same found intent is sent again with its device extra replaced.
        BluetoothDevice busy = device("00:11:22:33:44:77", "Busy");
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, busy);
        app.sendBroadcast(found);
        idle();
        // Security exceptions from this device must surface as the busy toast, not as a crash.
        shadowOf(busy).setShouldThrowSecurityExceptions(true);
        ((ListView) again.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.toast_info_busy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLastAddressIsConnectedAtTheNextStart() throws Exception {
        // Linking saves the address under last_mac in the setting preferences; after restartApp
        // the new manager is expected to link to it without a tap.
        linkStereo();
        assertEquals(STEREO, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("last_mac", ""));

        restartApp();
        waitUntil(() -> manager().getConnectedDevice() != null);
        assertEquals(STEREO, manager().getConnectedDevice().getAddress());
    }

    /**
     * One notify characteristic carrying the client configuration descriptor that
     * BluetoothConnection writes, plus a write characteristic only when asked; without it
     * onServicesDiscovered finds no pair and reports state 7.
     */
    private static BluetoothGattService service(boolean withWrite) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (withWrite) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /**
     * Takes the first GATT the app opened on the device, offers the service, allows notification
     * on its first characteristic and reports the connection; idling then runs the callback's
     * discovery and the listener calls it posts.
     */
    private BluetoothGatt gattOf(BluetoothDevice device, BluetoothGattService service) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristics().get(0));
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    @Test
    public void bleModeScansConnectsAndTalksOverGatt() throws Exception {
        // BLE support is switched on and last_mac saved before the restart, so the fresh manager
        // starts in BLE mode with the stereo's address.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("last_mac", STEREO).commit();
        restartApp();
        bluetoothOn();
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        // The single scan callback the app registered; results are fed straight into it.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice far = device("00:11:22:33:44:01", "Far");
        BluetoothDevice near = device("00:11:22:33:44:02", "Near");
        BluetoothDevice stereo = device(STEREO, "Car Stereo");
        // Scanned at -80, -40 and -60, the devices must be listed strongest first: Near (-40), Car
        // Stereo (-60), Far (-80).
        scan.onLeScan(far, -80, new byte[0]);
        scan.onLeScan(near, -40, new byte[0]);
        scan.onLeScan(stereo, -60, new byte[0]);
        assertEquals("Near", manager().getNewDevices().get(0).getName());
        assertEquals("Car Stereo", manager().getNewDevices().get(1).getName());
        assertEquals("Far", manager().getNewDevices().get(2).getName());

        BluetoothGattService service = service(true);
        BluetoothGatt gatt = gattOf(stereo, service);
        // Once the GATT link is up the stereo is the connected device and also heads the paired
        // list; after 1000 ms the last bytes written to the write characteristic must be
        // frameCode1.
        assertEquals(STEREO, manager().getConnectedDevice().getAddress());
        assertEquals(STEREO, manager().getPairedDevices().get(0).getAddress());
        idleFor(1000);
        assertArrayEquals(EasywayCommands.frameCode1, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic notify = service.getCharacteristics().get(0);
        // Each reply is set on the notify characteristic and passed to the app's GATT callback,
        // which hands a copy to the data handler; the looper is run after each so the remote
        // screen handles it.
        for (String reply : new String[] {"AT+XIAFEIHANG", "AT+RADIO"}) {
            notify.setValue(reply.getBytes(StandardCharsets.US_ASCII));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            idle();
        }
        assertEquals(View.VISIBLE, remote.findViewById(R.id.lay_num1).getVisibility());
    }

    @Test
    public void aBleDeviceWithoutNotifyAndWriteIsUnsupported() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        restartApp();
        bluetoothOn();
        BTClientActivity list = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        BluetoothDevice other = device("00:11:22:33:44:03", "Speaker");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -50, new byte[0]);
        ((ListView) list.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        gattOf(other, service(false));
        // State 7 comes from onServicesDiscovered finding no notify and write pair; the list stays
        // open because no link was made.
        assertEquals(7, manager().getNewDevices().get(0).getState());
        assertEquals(app.getString(R.string.toast_device_unsupport), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
    }
}
