package com.sz.easyway.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sz.easyway.bluetooth.BluetoothUuids;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the car stereo, a device that can't be had here. It holds the far end of the
 * Robolectric Bluetooth socket that the app opens to the device and, on one long-lived thread,
 * reads the app's 7-byte frames and answers from its own state: the probe gets AT+XIAFEIHANG, the
 * current source and a state frame; the mode key moves to the next source; volume (AA 55 01) and
 * sound (AA 55 02) frames change its levels and it reports the new state. In radio, USB and
 * Bluetooth it then sends one frame of that source. Frames go one at a time with a short pause,
 * so that each reaches the app in a read of its own.
 */
public class StandInStereo {
    private static final String[] SOURCES = {"RADIO", "USB", "BLUETOOTH", "AUX"};
    private static final int VOLUME_MAX = 30;
    private static final int LEVEL_MAX = 14;

    private final OutputStream toApp;
    private final DataInputStream fromApp;
    private final List<byte[]> received = new ArrayList<>();
    private int source = 0;
    private int volume = 12;
    private int bass = 7, treble = 7, fader = 7, balance = 7;

    public StandInStereo(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUuids.serialPortUuid);
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        Thread thread = new Thread(this::serve, "stand-in stereo");
        thread.setDaemon(true);
        thread.start();
    }

    /** The frames the app has sent so far, oldest first. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    private void serve() {
        byte[] frame = new byte[7];
        try {
            while (true) {
                fromApp.readFully(frame);
                synchronized (this) {
                    received.add(frame.clone());
                }
                answer(frame);
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    private void answer(byte[] frame) throws IOException, InterruptedException {
        if (frame[0] == (byte) 0xFF && frame[1] == 0x55) {
            if (frame[4] == 1) {
                send("AT+XIAFEIHANG".getBytes(StandardCharsets.US_ASCII));
                sendSource();
                send(stateFrame());
                sendSourceFrame();
            } else if (frame[4] == 3) {
                source = (source + 1) % SOURCES.length;
                sendSource();
                sendSourceFrame();
            }
        } else if (frame[0] == (byte) 0xAA && frame[1] == 0x55) {
            if (frame[2] == 1) {
                volume = frame[3];
            } else if (frame[2] == 2) {
                bass = frame[3];
                treble = frame[4];
                fader = frame[5];
                balance = frame[6];
            }
            send(stateFrame());
        }
    }

    private void sendSource() throws IOException, InterruptedException {
        send(("AT+" + SOURCES[source]).getBytes(StandardCharsets.US_ASCII));
    }

    // 'B', type 1, length; fader mode, volume range, fader/balance range, volume, -, bass, treble,
    // fader, balance, mute, bass/treble range
    private byte[] stateFrame() {
        return new byte[] {'B', 1, 11, 1, VOLUME_MAX, LEVEL_MAX, (byte) volume, 0, (byte) bass,
                (byte) treble, (byte) fader, (byte) balance, 0, LEVEL_MAX};
    }

    private void sendSourceFrame() throws IOException, InterruptedException {
        switch (SOURCES[source]) {
            case "RADIO": // FM1 101.4 MHz
                send(new byte[] {'B', 2, 3, 0, 0x27, (byte) 0x9C});
                break;
            case "USB": // 3 tracks, track 1, 4:00 long, at 2:05
                send(new byte[] {'B', 3, 17, 2, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, (byte) 240, 0, 0, 0, 125});
                break;
            case "BLUETOOTH": // playing
                send(new byte[] {'B', 4, 1, 2});
                break;
            default:
                break;
        }
    }

    private void send(byte[] bytes) throws IOException, InterruptedException {
        toApp.write(bytes);
        toApp.flush();
        Thread.sleep(100);
    }
}
