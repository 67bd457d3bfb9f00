package com.sz.easyway.ewaylink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sz.easyway.bluetooth.BluetoothManager;
import com.sz.easyway.bluetooth.LeScanManager;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The app as Robolectric starts it from the manifest. Static state outlives a test in the same
 * sandbox, so it is cleared after each one and the next Application builds a fresh manager.
 */
public abstract class AppFixture {
    protected static final String STEREO = "00:11:22:33:44:55";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void clearStaticState() throws Exception {
        // A link that keeps failing is retried at once; with the adapter off the retries end.
        shadowOf(adapter).setEnabled(false);
        idle();
        Thread.sleep(20);
        idle();
        setStatic(BluetoothManager.class, "instance", null);
        setStatic(BluetoothManager.class, "connectState", 0);
        setStatic(LeScanManager.class, "instance", null);
        setStatic(RemoteActivity.class, "deviceSupported", false);
        AudioState.getInstance().reset();
        Arrays.fill(EasywayCommands.volumeFrame, 3, 7, (byte) 0xFF);
        Arrays.fill(EasywayCommands.soundFrame, 3, 7, (byte) 0xFF);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The app's start again, as after its process ended: its links and receivers are gone. */
    protected void restartApp() throws Exception {
        manager().destroy();
        ShadowBluetoothDevice.reset();
        setStatic(BluetoothManager.class, "instance", null);
        ((MApplication) app).onCreate();
    }

    protected static BluetoothManager manager() {
        return BluetoothManager.getInstance();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; background threads get time to run. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** A dual-mode device (type 3), the kind the remote screen talks to. */
    protected BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        return device;
    }

    /** A list row, laid out so that the list has made it. */
    protected static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** The stereo paired, Bluetooth on, and the app linked to it as a tap in the device list does. */
    protected BluetoothDevice linkStereo() {
        BluetoothDevice device = device(STEREO, "Car Stereo");
        bluetoothOn(device);
        manager().connect(STEREO);
        waitUntil(() -> manager().getConnectedDevice() != null);
        return device;
    }

    /** Turns the adapter on with these paired devices, as the system reports it. */
    protected void bluetoothOn(BluetoothDevice... paired) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
    }
}
