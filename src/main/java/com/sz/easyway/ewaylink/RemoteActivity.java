/*
 * Runs the remote-control screen and links it to the Bluetooth connection through one Handler.
 * When the connection listener reports state 3, the Handler becomes the connection's data handler
 * and a handshake frame is sent after 1 s, then every 5 s, at most five times, until an incoming
 * frame passes EasywayCommands.isXiaFeiHangCommand. Incoming bytes arrive as MESSAGE_READ and are
 * joined by unpackData. After the handshake, 'A' text frames switch the source and 'B' frames go
 * to the view by their type byte. The same Handler also runs the held-key volume repeat, the
 * stepwise volume send, equalizer steps and the delayed opening of the device list.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sz.easyway.bluetooth.BluetoothConnection;
import com.sz.easyway.bluetooth.BluetoothManager;
import com.sz.easyway.bluetooth.ConnectionListener;
import com.sz.easyway.util.Logger;
import com.sz.easyway.ewaylink.aiwa.R;
import com.sz.easyway.ewaylink.view.AiwaRemoteView;
import com.sz.easyway.ewaylink.view.RemoterBaseView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class RemoteActivity extends Activity {

    private RemoterBaseView remoteView;
    private boolean visible = false;
    private BluetoothConnection connectedDevice = null;
    /**
     * Reassembly state for split 'B' type-5 frames, kept across calls: packBuffer holds packLength
     * bytes and packPosition counts those written so far; while isPacking is true each incoming
     * chunk is appended.
     */
    boolean isPacking = false;
    private byte[] packBuffer;
    private int packLength;
    private int packPosition;

    /**
     * Static, so the handshake send count is shared between instances; state 3 sets it back to 0.
     */
    private static int connectRetryCount = 0;

    private static final int VOLUME_UP_REPEAT = 11;

    private static final int VOLUME_DOWN_REPEAT = 12;

    private static final int MESSAGE_DEVICE_SELECTED = 10;

    private static final String DEVICE_NAME = "device_name";

    private static final String TOAST = "toast";

    private static final String[] messageNames = new String[] { "MESSAGE_NULL",
            "MESSAGE_STATE_CHANGE", "MESSAGE_READ_MOD", "MESSAGE_WRITE",
            "MESSAGE_CONNECT_DEVICE_NAME", "MESSAGE_TOAST", "MESSAGE_TITLE",
            "MESSAGE_CONNECT_FAIL", "MESSAGE_BACKGROUND", "MESSAGE_READ_INFO",
    };
    private static final int MESSAGE_CONNECT_DEVICE_NAME = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final int CONNECTING_TIMEOUT = 9;
    private static final int VOLUME_STEP = 13;
    private static final int MESSAGE_READ = 100;
    /**
     * Static and false until a handshake reply is recognised; while false, MESSAGE_READ only looks
     * for that reply and ignores everything else.
     */
    private static boolean deviceSupported = false;
    private static boolean created = true;
    static {
        connectRetryCount = 0;
    }
    private static final int buttonIcons[] = { R.drawable.vol_inc_btn,
            R.drawable.former_btn_source, R.drawable.play_btn_source,
            R.drawable.next_btn_source, R.drawable.vol_dec_btn, };
    static int lastMode = -1;

    /**
     * deviceSupported is static, so every RemoteActivity instance shares it. It also drives the
     * view's connected indicator.
     */
    private void setDeviceSupported(boolean supported) {
        deviceSupported = supported;
        remoteView.showConnected(supported);
    }

    // 拼接分包数据，未拼完时返回 null
    private byte[] unpackData(final byte[] data) {
        Logger.debug("packbuf ispacking:" + isPacking + " buff:"
                + Logger.toHexString(data));
        try {
            // A chunk that continues a split frame is copied byte by byte; once packPosition
            // reaches packLength the whole buffer is returned and any bytes left in this chunk are
            // dropped, otherwise null means more chunks are needed.
            if (isPacking) {
                for (int i = 0; i < data.length; i++) {
                    packBuffer[packPosition] = data[i];
                    packPosition++;
                    if (packPosition == packLength) {
                        isPacking = false;
                        return packBuffer;
                    }
                }
            } else {
                // An 'A' frame passes through whole; any other first byte, or a 'B' frame of 3
                // bytes or fewer, ends in null.
                if(data[0]=='A'){
                    return data;
                }else if (data[0] == 'B' && data.length > 3) {
                    // Only type 5 is reassembled; a 'B' frame of any other type is returned as it
                    // arrived.
                    if (data[1] == 5) {
                        // Type 5 gives its payload length in byte 2 and the total adds 3 header
                        // bytes: byte 2 = 20 gives a 23-byte buffer, so a 10-byte first chunk
                        // returns null and waits for 13 more.
                        packLength = (data[2] & 0xFF) + 3;
                        packBuffer = new byte[packLength];
                        packPosition = 0;
                        isPacking = true;
                        for (int i = 0; i < data.length; i++) {
                            packBuffer[packPosition] = data[i];
                            packPosition++;
                            if (packPosition == packLength) {
                                isPacking = false;
                                return packBuffer;
                            }
                        }
                    }else
                        return data;
                }
            }

        } catch (Exception e) {

        }
        // Reached when a split frame is still incomplete, when the frame is not recognised, or
        // when an exception such as data[0] on an empty array is swallowed above.
        return null;
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    // 设置模式
    private void onModeData(byte[] data) {
        remoteView.handleFrequencyInfo(data);
    }

    // 设置源
    private void onSourceData(byte[] data) {
        remoteView.handleSourceInfo(data);
    }

    // 设置蓝牙
    private void onBluetoothData(byte[] data) {
        remoteView.parsePlayState(data);
        Logger.debug("setBluetootch:");
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                String msgName = "";
                if (msg.what < 0 || msg.what >= messageNames.length) {
                } else
                    msgName = messageNames[msg.what];
                switch (msg.what) {
                case MESSAGE_READ:
                    // An arg1 of -1 is ignored; 'B' frames also need an arg1 of at least 3 before
                    // their type byte is read.
                    if (msg.arg1 == -1) {
                    } else {
                        byte buf[] = (byte[]) msg.obj;
                        byte data[] = unpackData(buf);
                        String command = null;
                        // The text uses the platform default charset and stays null while
                        // unpackData is still waiting, so the log line can print null.
                        if (data!=null) 
                            command = new String(data, 0, data.length);
                        Logger.debug("MESSAGE_DATA_READY PACK:" + command +" HEX:"+Logger.toHexString(data));
                        if (data == null) {
                            break;
                        }
                        // Before the handshake succeeds every frame is dropped, including the
                        // recognised reply itself, which only sets the flag and cancels the
                        // remaining handshake sends.
                        if(!deviceSupported){
                            if(EasywayCommands.isXiaFeiHangCommand(command)){
                                setDeviceSupported(true);
                                Logger.debug("is surpport device..");
                                handler.removeMessages(CONNECTING_TIMEOUT);
                            }
                            break;
                        }
                        if(data[0]=='A'){//文本消息返回
                            // A code other than 1 marks the device as connected; the source is
                            // updated when the code differs from the current one, and always for
                            // codes 12 and above, even when equal.
                            int code = EasywayCommands.commandToCode(command);
                            if(code!=1){
                                remoteView.showConnected(true);//设备已连接
                            }
                            if(code>=12||code != remoteView.getCurrentSource()){
                                remoteView.onSourceChanged(code);
                            }
                        }else if(msg.arg1>=3) {
                            Logger.debug("on dataB buff2:"+data[2]+" buf[1]"+data[1]+" currentMod:"+remoteView.getCurrentSource());
                            // Frames whose byte 2 is 0 are skipped. Type 2 is handled only for
                            // source 4, types 4, 5 and 7 only for source 2, and types 1 and 3
                            // under any source.
                            if((data[2] & 0xFF)<1)
                                break;
                            if (data[1] == 1) {// 音量
                                Logger.error("vol data:"+Logger.toHexString(data));
                                remoteView.updateDeviceState(data);
                            } else if (data[1] == 2) {// 模式
                                if(remoteView.getCurrentSource() == 4)
                                    onModeData(data);
                            } else if (data[1] == 3) {// 源
                                onSourceData(data);
                            } else if (data[1] == 4) {// 蓝牙
                                if(remoteView.getCurrentSource() == 2)
                                   onBluetoothData(data);
                            }else if(data[1]==5&&remoteView.getCurrentSource()==2){
                                // id3信息
                                handleId3Info(data);
                            }else if(data[1]==6&&remoteView.getCurrentSource() == 2){
                                // 不处理
                            }else if(data[1]==7&&remoteView.getCurrentSource() == 2){
                                //eq 开关
                                onEqData(data);
                            }
                        }
                    }
                    break;
                case MESSAGE_TOAST:
                    // A toast message also blanks the second display line and shows the device as
                    // not connected.
                    remoteView.setDisplayText2(null);
                    remoteView.showConnected(false);
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case MESSAGE_CONNECT_DEVICE_NAME:
                    // Unlike the timeout path, which sends frameCode1, this path sends
                    // frameCode1Alt once and arms no retry.
                    remoteView.sendCommand(EasywayCommands.frameCode1Alt);
                    remoteView.setDisplayText1(msg.getData().getString(
                            DEVICE_NAME));
                    remoteView.showConnected(true);
                    break;
                case CONNECTING_TIMEOUT:
                    Logger.debug("write connect...");
                    remoteView.sendCommand(EasywayCommands.frameCode1);
                    // The count rises before the check, so the fifth send, about 21 s after
                    // connecting, is the last.
                    connectRetryCount++;
                    if(connectRetryCount<5){
                        sendEmptyMessageDelayed(CONNECTING_TIMEOUT, 5000);
                    }
                    break;
                case MESSAGE_DEVICE_SELECTED:
                    openDeviceList();
                    break;
                // Repeats volumeUp at the hold delay and has no stop condition here, so it runs
                // until the message is removed. The delay shrinks by 50 ms per tick while above
                // 200 ms, e.g. 500, 450, … 200, so a hold speeds up. Each reschedule uses the
                // delay from before the decrement.
                case VOLUME_UP_REPEAT:
                    sendEmptyMessageDelayed(VOLUME_UP_REPEAT,
                            remoteView.getHoldDelayMs());
                    if (remoteView.getHoldDelayMs() > 200)
                        remoteView.setHoldDelayMs(remoteView.getHoldDelayMs() - 50);
                    remoteView.volumeUp();
                    break;
                // Same accelerating repeat as VOLUME_UP_REPEAT, but for volumeDown.
                case VOLUME_DOWN_REPEAT:
                    sendEmptyMessageDelayed(VOLUME_DOWN_REPEAT,
                            remoteView.getHoldDelayMs());
                    if (remoteView.getHoldDelayMs() > 200)
                        remoteView.setHoldDelayMs(remoteView.getHoldDelayMs() - 50);
                    remoteView
                            .volumeDown();
                    break;
                // Moves the current volume toward the target value by a fifth of the gap, at
                // least 1. For example, current 10 and target 30 steps to 14, and a gap of 3 steps
                // by 1. Every tick writes the volume into byte 3 of the shared volumeFrame and sends
                // it.
                case VOLUME_STEP:
                    int step = 0;
                    if (remoteView.getCurrentVolume() != remoteView.getTargetVolume()) {
                        remoteView.setLastVolumeChangeTime(SystemClock
                                .elapsedRealtime());
                        step = Math.abs(remoteView.getCurrentVolume()
                                - remoteView.getTargetVolume()) / 5;
                        step = step == 0 ? 1 : step;
                        if (remoteView.getCurrentVolume() > remoteView.getTargetVolume()) {
                            remoteView.setCurrentVolume(remoteView.getCurrentVolume()
                                    - step);
                        } else {
                            remoteView.setCurrentVolume(remoteView.getCurrentVolume()
                                    + step);
                        }
                    }
                    // volumeFrame is a shared static array changed in place; the byte cast keeps
                    // only the low 8 bits of the volume.
                    EasywayCommands.volumeFrame[3] = (byte) (remoteView.getCurrentVolume());
                    remoteView.showVolume(remoteView.getCurrentVolume());
                    remoteView.sendCommand(EasywayCommands.volumeFrame);
                    Logger.debug("no changeTime:" + noChangeCount
                            + " currentVol:" + remoteView.getCurrentVolume()
                            + " targetVol:" + remoteView.getTargetVolume()
                            + "VOL ABS:" + step);
                    // The value is still sent after the target is reached: the counter climbs from
                    // 1 to 5 and the loop stops at 5, so there are five sends at the target. Only
                    // a tick that moves the volume sets the counter back to 0, so a later start at
                    // a target already reached sends once.
                    if (remoteView.getCurrentVolume() == remoteView.getTargetVolume()) {
                        noChangeCount++;
                        if (noChangeCount < 5)
                            sendEmptyMessageDelayed(
                                    VOLUME_STEP,
                                    remoteView.getRetryDelayMs());
                    } else {
                        noChangeCount = 0;
                        sendEmptyMessageDelayed(
                                VOLUME_STEP,
                                remoteView.getRetryDelayMs());
                    }
                    break;
                // Code 14 has no named constant and runs the same equalizer step as a type-7
                // frame.
                case 14:
                    stepEqualizer();
                    break;
                }
            }
        };
        remoteView.setHandler(handler);
    }
    
    /**
     * Needs more than 5 bytes and a kind byte of 1, 2 or 3 at index 3, so there are at least two
     * bytes of text, decoded as UTF-8 from index 4 on. Kind 1 is the song name, 2 the album and 3
     * the artist.
     */
    private void handleId3Info(byte[] data){
     // 获取ID3信息
        if (data.length > 5
                && (data[3] == 1 || data[3] == 2 || data[3] == 3)) {
            byte[] info = Arrays.copyOfRange(data, 4, data.length);
            try {
                String text = new String(info, "UTF-8");
                Logger.debug(data[3]+"get id3 info:"+text);
                if (data[3] == 1){
                    remoteView.showSongName(text);
                }else if (data[3] == 2){
                    remoteView.showAlbumName(text);
                }else{
                    remoteView.showArtistName(text);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private Handler handler = null;

    private static final int REQUEST_CONNECT_DEVICE = 1;

    private void openDeviceList() {
        // Cancels the delayed open queued by onCreate so the list is not started twice.
        handler.removeMessages(MESSAGE_DEVICE_SELECTED);
        Intent serverIntent = new Intent(this, BTClientActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * The frame's bytes are not read; the view steps its equalizer values using the Handler.
     */
    private void onEqData(byte[] data) {
        remoteView.stepEqualizerValues(handler);
    }
    
    private void stepEqualizer(){
        remoteView.stepEqualizerValues(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载布局
        remoteView = new AiwaRemoteView(this);
        setContentView(remoteView.getRootView());
        RemoteActivity.created = true;


        // 初始化蓝牙
        if (BluetoothManager.getInstance().getBluetoothAdapter() == null) {
            remoteView.showConnected(false);
            Toast.makeText(this,
                    getString(R.string.Bluetooth_is_not_available),
                    Toast.LENGTH_LONG).show();
        }
        BluetoothManager.getInstance().addListener(connectionListener);
        ((MApplication) getApplication()).registerActivity(this);
        visible = true;
        // initHandler has to run after the view is built, since it hands the new Handler to
        // remoteView, and every later use of handler depends on it.
        initHandler();
        // With no connected device the list opens 1.5 s after the prompt, unless openDeviceList
        // runs first and cancels it.
        if (BluetoothManager.getInstance().getConnectedDevice() == null) {
            Toast toast = Toast.makeText(this, R.string.select_device,
                    Toast.LENGTH_SHORT);
            toast.show();
            handler.sendEmptyMessageDelayed(MESSAGE_DEVICE_SELECTED, 1500);
        }
    }

    private int noChangeCount = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the connection, clears the shared support flag and removes every pending message,
        // so no volume repeat, handshake or delayed list open runs after the screen is gone.
        if (connectedDevice != null) {
            connectedDevice.stop();
            connectedDevice = null;
        }
        deviceSupported = false;
        handler.removeCallbacksAndMessages(null);
        BluetoothManager.getInstance().removeListener(connectionListener);
        ((MApplication) getApplication()).unregisterActivity(this);
    }

    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onBleConnected(BluetoothConnection device) {
            Logger.debug("onBleConnect:" + device);
        }

        @Override
        public void onBleDisconnected(BluetoothConnection device) {
            Logger.debug("onBleDisconnect:" + device);
        }

        @Override
        public void onStateChanged(BluetoothConnection device, int state) {
            Logger.debug("Remote onConnectStateChange:" + device.toString());
            switch (state) {
            case 3: // 已连接
                // A new connection starts unsupported, so frames are ignored until the handshake
                // reply, and the stored audio state is cleared. Any pending handshake send is
                // replaced by a new one 1 s later, with the count back at 0.
                setDeviceSupported(false);
                remoteView.getDeviceState().reset();
                connectedDevice = device;
                connectedDevice.setDataHandler(handler);
                remoteView.setConnection(connectedDevice);
                connectRetryCount = 0;
                handler.removeMessages(CONNECTING_TIMEOUT);
                handler.sendEmptyMessageDelayed(CONNECTING_TIMEOUT, 1000);
                String deviceName = device.getName();
                // An empty name falls back to the address in the toast.
                if(deviceName.equals(""))deviceName=device.getAddress();
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.Connected_to)
                                + DeviceAdapter.formatDeviceName(deviceName),
                        Toast.LENGTH_SHORT).show();
                break;
            case 4: // 连接失败
                // Failure and loss reopen the device list only while visible, which onPause
                // clears and onResume sets again.
                if (visible) {
                    showToast(R.string.Unable_to_connect_device);
                    openDeviceList();
                }
                break;
            case 5: // 连接断开
                // Detaching the Handler stops the lost connection from posting more data to this
                // screen.
                device.clearDataHandler();
                connectedDevice = null;
                setDeviceSupported(false);
                if (visible) {
                    showToast(R.string.Device_connection_was_lost);
                    openDeviceList();
                }
                break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("onKey down:" + event);
        // While the selection is shown, any key restores the main layout and super.onKeyDown is
        // skipped, so the default handling does not run for that key.
        if (remoteView.isSelectionShown()) {
            remoteView.switchMainLayout(true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by the connection listener: a failure or loss while paused shows no toast and does
        // not open the device list.
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }
}
