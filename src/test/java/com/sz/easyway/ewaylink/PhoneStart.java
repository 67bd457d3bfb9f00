/*
 * Each step waits on the app's own timers and opens the next started intent with open(), so the
 * screens come in the order the app starts them. The StandInStereo answers the app's frames on its
 * own thread over the shadow socket. The single test prints one line per saved screen, with the
 * texts read off it.
 */
package com.sz.easyway.ewaylink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sz.easyway.ewaylink.aiwa.R;
import com.sz.easyway.ewaylink.view.Croller;
import com.sz.easyway.stubs.StandInStereo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (see README): the app on a phone with Bluetooth on and the stand-in stereo paired.
 * It launches the manifest's launcher activity, lets the splash hand over, opens the device list,
 * taps the stereo and shows the connected remote screen, saving each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart extends AppFixture {

    /**
     * Takes the activity class from the intent's component and runs it through create, start and
     * resume, then runs pending main-looper work so that its first layout and posted tasks have
     * happened.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void save(Activity activity, String name, String shows) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since its width and height size the bitmap. The
        // file path is relative to the working directory, and PNG ignores the quality of 100.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": " + shows + "  (" + file + ")");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        BluetoothDevice device = device(STEREO, "Car Stereo");
        bluetoothOn(device);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Created before any screen, so its thread is already reading when the app sends its
        // probe.
        new StandInStereo(device);

        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        save(splash, "1-splash", text(splash.getWindow().getDecorView(), R.id.tv_version));
        // After one second the splash starts the remote screen.
        idleFor(1000);
        Activity remote = open(shadowOf(splash).getNextStartedActivity());
        String toast = ShadowToast.getTextOfLatestToast();

        // With no device connected yet, the remote screen opens the device list 1.5 s after it
        // starts.
        idleFor(1500);
        Intent listRequest = shadowOf(remote).getNextStartedActivity();
        Activity list = open(listRequest);
        ListView paired = list.findViewById(R.id.paired_devices);
        View row = paired.getChildAt(0);
        save(list, "2-device-list", "(" + toast + ") paired: " + text(row, R.id.txt_name) + " "
                + text(row, R.id.txt_mac) + " [" + text(row, R.id.btn_disconnect) + "]");

        // Tapping the stereo's row finishes the list. Its result code is then handed to the remote
        // screen with receiveResult and no data.
        paired.performItemClick(row, 0, 0);
        waitUntil(list::isFinishing);
        shadowOf(remote).receiveResult(listRequest, shadowOf(list).getResultCode(), null);
        toast = ShadowToast.getTextOfLatestToast();
        idleFor(1000);
        // Waits for the stereo's answers to the probe to show: the song line visible and the album
        // text filled.
        waitUntil(() -> remote.findViewById(R.id.tvsong).getVisibility() == View.VISIBLE
                && text(remote.getWindow().getDecorView(), R.id.tvalbum).length() > 0);
        idleFor(400);
        View title = remote.findViewById(R.id.lay_title);
        // Turns the title background back into its drawable's name, which names the source that
        // the stereo reported.
        String source = remote.getResources().getResourceEntryName(shadowOf(title.getBackground()).getCreatedFromResId());
        Croller volume = (Croller) ((ViewGroup) remote.findViewById(R.id.lay_vol)).getChildAt(0);
        View screen = remote.getWindow().getDecorView();
        save(remote, "3-remote", "(" + toast + ") source " + source + ": " + text(screen, R.id.tvsong) + " "
                + text(screen, R.id.tvalbum) + " " + text(screen, R.id.tvartist)
                + ", volume " + volume.getProgress());
    }
}
