/*
 * Drives RemoteActivity with no stereo thread: feed() writes the stereo's bytes into the socket's
 * input, and written() reads back what the app sent. connect() opens the screen, links a stereo,
 * answers its probe and clears the output, so each test that calls it starts from an empty output.
 * Stereo frames start with 'B', a type byte and a length. The app's volume and sound frames are 7
 * bytes: AA 55, a type, then levels.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sz.easyway.bluetooth.BluetoothUuids;
import com.sz.easyway.ewaylink.aiwa.R;
import com.sz.easyway.ewaylink.view.Croller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenTest extends AppFixture {
    // fader mode 1, volume range 30, fader/balance range 14, volume 12, -, bass 5, treble 9,
    // fader 3, balance 11, mute 0, bass/treble range 14
    private static final byte[] STATE = {'B', 1, 11, 1, 30, 14, 12, 0, 5, 9, 3, 11, 0, 14};

    private RemoteActivity remote;
    private BluetoothSocket socket;
    private BluetoothDevice device;

    /** The remote screen linked to a stereo that has answered the probe. */
    private void connect() throws Exception {
        remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        device = linkStereo();
        // Uses the same device and serial-port UUID as the app's link; the test reads and writes
        // the app's traffic through this socket's shadow streams.
        socket = device.createRfcommSocketToServiceRecord(BluetoothUuids.serialPortUuid);
        feed("AT+XIAFEIHANG");
        // past the 2 s in which the screen keeps its own levels against reports
        idleFor(2100);
        // Drops the probe and everything else sent during connect, so later calls see only what
        // the test itself causes.
        written();
    }

    /** Each chunk reaches the app in a read of its own and is handled before the next. */
    private void feed(Object... chunks) throws Exception {
        for (Object chunk : chunks) {
            byte[] bytes = chunk instanceof String ? ((String) chunk).getBytes(StandardCharsets.US_ASCII) : (byte[]) chunk;
            OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            feeder.write(bytes);
            feeder.flush();
            InputStream app = socket.getInputStream();
            // Sleeps in 5 ms steps while the app's reader still has bytes to take, or while the
            // main looper has nothing queued. It stops once the reader has taken the chunk and
            // posted its handling; the cap of 1000 steps fails the test after about 5 s.
            for (int i = 0; app.available() > 0 || shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                assertTrue(i < 1000);
                Thread.sleep(5);
            }
            // Runs the posted handling now, so that the next chunk cannot join this one in a
            // single read.
            idle();
        }
    }

    /** What the app has written to the stereo since the last call. */
    private byte[] written() throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads only what is already available, so it never blocks, and drains it so the next call
        // starts empty.
        return sink.readNBytes(sink.available());
    }

    private String text(int id) {
        return ((TextView) remote.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return remote.findViewById(id).getVisibility();
    }

    private int title() {
        return shadowOf(remote.findViewById(R.id.lay_title).getBackground()).getCreatedFromResId();
    }

    private Croller knob(int frameId) {
        return (Croller) ((ViewGroup) remote.findViewById(frameId)).getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void openSoundPanel() {
        remote.findViewById(R.id.btn_sel).performClick();
        idleFor(600);
    }

    @Test
    public void withNothingConnectedTheDeviceListOpensAfterOneAndAHalfSeconds() {
        remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        assertEquals("Please select a device", ShadowToast.getTextOfLatestToast());
        // 1400 ms is just short of the 1.5 s delay; 100 ms more reaches it.
        idleFor(1400);
        assertNull(shadowOf(remote).getNextStartedActivity());
        idleFor(100);
        Intent list = shadowOf(remote).getNextStartedActivity();
        assertEquals(BTClientActivity.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void sourceRepliesSwitchTheScreen() throws Exception {
        connect();
        feed("AT+RADIO");
        assertEquals(R.drawable.radio, title());
        assertEquals(View.VISIBLE, visibility(R.id.lay_num1));
        assertEquals(View.VISIBLE, visibility(R.id.lay_num2));
        assertEquals(View.GONE, visibility(R.id.lay_playtime));

        feed("AT+USB");
        assertEquals(R.drawable.usb, title());
        // USB hides the first number row but keeps its space (INVISIBLE, not GONE), while radio
        // showed both number rows and dropped the play-time row.
        assertEquals(View.INVISIBLE, visibility(R.id.lay_num1));
        assertEquals(View.VISIBLE, visibility(R.id.lay_playtime));

        // An unknown source reply changes nothing: the title and the play-time row stay as USB
        // left them.
        feed("AT+NOTHING");
        assertEquals(R.drawable.usb, title());
        assertEquals(View.VISIBLE, visibility(R.id.lay_playtime));
    }

    @Test
    public void stateFrameSetsLevelsAndRanges() throws Exception {
        connect();
        feed(STATE);
        idleFor(400);
        assertEquals(12, knob(R.id.lay_vol).getProgress());
        openSoundPanel();
        assertEquals(5, knob(R.id.layfra_bass).getProgress());
        assertEquals(9, knob(R.id.layfra_treble).getProgress());
        // the range of 14 centres both at 7: byte 10 is the fader, byte 11 the balance
        assertEquals("FADER:4R", text(R.id.tv_fader));
        assertEquals("BALANCE:4R", text(R.id.tv_balance));
        assertTrue(knob(R.id.layfra_bass).isEnabled());

        // turning treble alone (straight up: 7 of 14) keeps the reported fader and balance
        written();
        Croller treble = knob(R.id.layfra_treble);
        // A touch at the knob's top centre sets the middle of its range, 7 of 14. After 2 s, the
        // last 7 bytes written are the sound frame: bass 5, treble 7, fader 3, balance 11.
        touch(treble, MotionEvent.ACTION_DOWN, treble.getWidth() / 2f, 0);
        idleFor(2000);
        byte[] frames = written();
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x55, 2, 5, 7, 3, 11},
                Arrays.copyOfRange(frames, frames.length - 7, frames.length));

        // Index 12 is the mute byte; setting it to 1 turns both tone knobs off.
        byte[] muted = STATE.clone();
        muted[12] = 1;
        feed(muted);
        assertFalse(knob(R.id.layfra_bass).isEnabled());
        assertFalse(knob(R.id.layfra_treble).isEnabled());
    }

    @Test
    public void radioFrameShowsBandAndFrequency() throws Exception {
        connect();
        // No source reply has arrived yet, so this radio frame leaves the song line empty.
        feed(new byte[] {'B', 2, 3, 0, 0x27, (byte) 0x9C});
        assertEquals("", text(R.id.tvsong));

        feed("AT+RADIO", new byte[] {'B', 2, 3, 0, 0x27, (byte) 0x9C});
        // Byte 3 is the band, and 0 gives FM1. Bytes 4 and 5 are the frequency, big-endian: 0x279C
        // = 10140, shown as 101.4 MHz.
        assertEquals("FM1", text(R.id.tvsong));
        assertEquals("101.4", text(R.id.tvalbum));
        assertEquals("MHz", text(R.id.tvartist));
        feed(new byte[] {'B', 2, 3, 3, 0x02, 0x22});
        // Band 3 gives AM1, and 0x0222 = 546 is shown as it is, in KHz.
        assertEquals("AM1", text(R.id.tvsong));
        assertEquals("546", text(R.id.tvalbum));
        assertEquals("KHz", text(R.id.tvartist));
    }

    @Test
    public void mediaFrameShowsTrackTime() throws Exception {
        connect();
        // The length 17 counts a 2 and then four big-endian ints: 3, 1, 240 and 125. The last two
        // are the total and current time in seconds: 240 is 04:00 and 125 is 02:05.
        feed("AT+USB", new byte[] {'B', 3, 17, 2, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, (byte) 240, 0, 0, 0, 125});
        SeekBar bar = remote.findViewById(R.id.sb_playtime);
        assertEquals(240, bar.getMax());
        assertEquals(125, bar.getProgress());
        assertEquals("02:05", text(R.id.tv_play_current));
        assertEquals("04:00", text(R.id.tv_play_total));
    }

    @Test
    public void firstBluetoothPauseAfterSwitchingSendsPlayOnce() throws Exception {
        connect();
        feed("AT+BLUETOOTH");
        assertEquals(R.drawable.bluetooth, title());
        // The first one-byte play-state report of 1 after switching to Bluetooth makes the app
        // send the play button's frame. The second such report sends nothing.
        feed(new byte[] {'B', 4, 1, 1});
        assertArrayEquals(EasywayCommands.frameCode8, written());
        feed(new byte[] {'B', 4, 1, 1});
        assertEquals(0, written().length);
    }

    @Test
    public void splitId3FrameIsJoinedBeforeItIsShown() throws Exception {
        connect();
        feed("AT+BLUETOOTH");
        assertEquals(View.INVISIBLE, visibility(R.id.layout_id3));
        // the song name's tail would read as a source reply if the halves were not joined
        feed(new byte[] {'B', 5, 10, 1, 'x'}, "AT+RADIO");
        assertEquals(R.drawable.bluetooth, title());
        assertEquals("xAT+RADIO", text(R.id.tvsong));
        assertEquals(View.VISIBLE, visibility(R.id.layout_id3));
        // Sub-type 2 fills the album and 3 the artist, each length being one plus the letters;
        // neither changes the song.
        feed(new byte[] {'B', 5, 5, 2, 'T', 'r', 'i', 'p'}, new byte[] {'B', 5, 4, 3, 'A', 'n', 'n'});
        assertEquals("Trip", text(R.id.tvalbum));
        assertEquals("Ann", text(R.id.tvartist));
        assertEquals("xAT+RADIO", text(R.id.tvsong));
        feed("AT+USB");
        assertEquals(R.drawable.usb, title());
    }

    @Test
    public void buttonsSendTheirFramesOnlyToADualModeDevice() throws Exception {
        connect();
        // Buttons and the frames they must write, index for index; each click must write its frame
        // and nothing else.
        int[] buttons = {R.id.btn_mode, R.id.btn_band, R.id.btn_mute, R.id.iv_play, R.id.iv_next, R.id.iv_pre,
                R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6};
        byte[][] frames = {EasywayCommands.frameCode3, EasywayCommands.frameCode51, EasywayCommands.frameCode2,
                EasywayCommands.frameCode8, EasywayCommands.frameCode7, EasywayCommands.frameCode6,
                EasywayCommands.frameCode12, EasywayCommands.frameCode13, EasywayCommands.frameCode14,
                EasywayCommands.frameCode15, EasywayCommands.frameCode16, EasywayCommands.frameCode17};
        for (int i = 0; i < buttons.length; i++) {
            remote.findViewById(buttons[i]).performClick();
            assertArrayEquals(frames[i], written());
        }

        // Set as a classic-only device, the same clicks write nothing, while the settings and home
        // buttons still start their activities.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        for (int button : buttons) {
            remote.findViewById(button).performClick();
        }
        assertEquals(0, written().length);

        remote.findViewById(R.id.btn_set).performClick();
        assertEquals(BTClientActivity.class.getName(),
                shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        remote.findViewById(R.id.btn_home).performClick();
        assertTrue(shadowOf(remote).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void turningTheVolumeKnobStepsTheVolumeToIt() throws Exception {
        connect();
        feed(STATE);
        idleFor(400);
        Croller volume = knob(R.id.lay_vol);
        // straight up is the middle of the scale: 15 of 30
        touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, 0);
        assertEquals(15, volume.getProgress());
        idleFor(3000);
        byte[] frames = written();
        int last = 12;
        for (int i = 0; i < frames.length; i += 7) {
            assertArrayEquals(new byte[] {(byte) 0xAA, 0x55, 1}, Arrays.copyOfRange(frames, i, i + 3));
            assertTrue(frames[i + 3] >= last && frames[i + 3] <= 15);
            last = frames[i + 3];
        }
        assertEquals(15, last);
        idleFor(3000);
        assertEquals(0, written().length);
    }

    @Test
    public void aMutedBassKnobIgnoresDrags() throws Exception {
        connect();
        byte[] muted = STATE.clone();
        muted[12] = 1;
        feed(muted);
        openSoundPanel();
        written();
        Croller bass = knob(R.id.layfra_bass);
        touch(bass, MotionEvent.ACTION_DOWN, bass.getWidth() / 2f, 0);
        // The drag goes from the top centre to the middle of the right edge; the level stays at
        // the reported 5, and no frame goes out.
        touch(bass, MotionEvent.ACTION_MOVE, bass.getWidth(), bass.getHeight() / 2f);
        idleFor(1000);
        assertEquals(5, bass.getProgress());
        assertEquals(0, written().length);
    }

    @Test
    public void soundPanelSetsBalanceAndFader() throws Exception {
        connect();
        feed(STATE);
        openSoundPanel();
        assertEquals(View.VISIBLE, visibility(R.id.sel_layout));
        assertEquals(View.GONE, visibility(R.id.layout_main));

        View pad = remote.findViewById(R.id.track_back);
        // Touching the pad's bottom-right corner pushes both levels to the end of their range. In
        // the frame that is fader 0 and balance 14, each 7 from the centre of 7, with bass and
        // treble kept at 5 and 9.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth(), pad.getHeight());
        assertEquals("BALANCE:7R", text(R.id.tv_balance));
        assertEquals("FADER:7R", text(R.id.tv_fader));
        idleFor(2000);
        byte[] frames = written();
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x55, 2, 5, 9, 0, 14},
                Arrays.copyOfRange(frames, frames.length - 7, frames.length));

        // Reset centres both levels. The add and subtract buttons then move one step each, fader
        // forward and balance left, without changing the other level.
        remote.findViewById(R.id.sel_reset).performClick();
        assertEquals("BALANCE:0", text(R.id.tv_balance));
        assertEquals("FADER:0", text(R.id.tv_fader));
        remote.findViewById(R.id.btn_fader_add).performClick();
        assertEquals("FADER:1F", text(R.id.tv_fader));
        remote.findViewById(R.id.btn_blance_sub).performClick();
        assertEquals("BALANCE:1L", text(R.id.tv_balance));
        assertEquals("FADER:1F", text(R.id.tv_fader));

        byte[] otherMode = STATE.clone();
        // Index 3 is the fader mode; with 2 instead of 1, the fader button sends no frame.
        otherMode[3] = 2;
        feed(otherMode);
        idleFor(2000);
        written();
        remote.findViewById(R.id.btn_fader_add).performClick();
        idleFor(1000);
        assertEquals(0, written().length);

        // OK, exit and the volume-up key each close the panel. The key is not consumed, so
        // onKeyDown returns false.
        remote.findViewById(R.id.sel_ok).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.layout_main));
        openSoundPanel();
        remote.findViewById(R.id.sel_exit).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.layout_main));
        openSoundPanel();
        assertFalse(remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(View.VISIBLE, visibility(R.id.layout_main));
        assertEquals(View.GONE, visibility(R.id.sel_layout));
    }
}
