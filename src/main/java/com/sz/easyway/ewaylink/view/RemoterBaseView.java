/*
 * Abstract base for a remote-control screen that decodes byte frames from a Bluetooth-linked audio
 * unit and sends command frames back. Incoming frames go to parsePlayState, handleFrequencyInfo,
 * handleSourceInfo and updateDeviceState, which read fixed byte offsets and call abstract show and
 * set methods that subclasses implement on their views. Outgoing frames go through sendCommand,
 * which writes only after setConnection has supplied a connection. The AudioState singleton and
 * the static EasywayCommands.soundFrame hold the last known device values. Three timestamps let
 * local volume and equalizer changes win over device reports for a short time. setLayoutResId must
 * come before getRootView, and setHandler before scheduleRefresh or launchBtClient.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sz.easyway.bluetooth.BluetoothConnection;
import com.sz.easyway.ewaylink.BTClientActivity;
import com.sz.easyway.ewaylink.AudioState;
import com.sz.easyway.ewaylink.EasywayCommands;
import com.sz.easyway.ewaylink.aiwa.R;
import com.sz.easyway.util.Logger;

public abstract class RemoterBaseView {

	/**
	 * Null until setConnection is called; until then sendCommand drops every frame.
	 */
	protected BluetoothConnection connection = null;

	private String displayText1 = null;
	private String displayText2 = null;

	protected boolean selectionShown = false;

	/**
	 * updateDeviceState compares each incoming byte with this shared state to decide which views
	 * to refresh, then overwrites the state with the frame.
	 */
	protected AudioState deviceState = null;

	/**
	 * -1 means no source is known yet. handleSourceInfo fills it from the first sd/usb/disc report
	 * only while it is still -1, mapping device codes 1/2/3 to 5/6/7.
	 */
	protected int currentSource = -1;

	/**
	 * Last volume taken from a device report or from setCurrentVolume; -1 until either happens.
	 */
	protected int currentVolume = -1;

	protected int targetVolume = -1;

	/**
	 * Counts consecutive stepEqualizerValues calls that moved nothing; once it reaches 3 the step
	 * message is no longer reposted.
	 */
	protected int retryCount = 0;
	/**
	 * Delay between equalizer steps, used when reposting message 14.
	 */
	protected int retryDelayMs = 50;
	
	protected int holdDelayMs =300;

	/**
	 * All three hold SystemClock.elapsedRealtime() milliseconds and are compared against the
	 * current time in stepEqualizerValues and updateDeviceState.
	 */
	protected long lastVolumeKeyTime;
	protected long lastVolumeChangeTime;
	protected long lastEqUpdateTime;

	private LinearLayout mainLayout = null;
	private LinearLayout selectionLayout = null;

	protected LinearLayout infoLayout = null;
	protected TextView songText = null;
	protected TextView albumText = null;
	protected TextView artistText = null;

	protected Activity activity;

	private View rootView;

	/**
	 * Read only on the first getRootView call, so later changes have no effect once the view
	 * exists.
	 */
	private int layoutResId;

	/**
	 * When true, the next pause report seen by parsePlayState triggers one command and clears the
	 * flag.
	 */
	private boolean playAfterPause = false;

	protected Handler handler;

	public RemoterBaseView(Activity activity) {
		super();
		this.activity = activity;
		this.deviceState = AudioState.getInstance();
	}

	private String getStringById(int id) {
		return activity.getString(id);
	}

	/**
	 * Runs inside getRootView after inflation. setSelected(true) lets a marquee-ellipsized
	 * TextView scroll. The info block starts invisible, and subclasses decide when to show it.
	 */
	private void findInfoViews() {
		infoLayout = (LinearLayout) findViewById(R.id.layout_id3);
		albumText = (TextView) findViewById(R.id.tvalbum);
		songText = (TextView) findViewById(R.id.tvsong);
		artistText = (TextView) findViewById(R.id.tvartist);

		songText.setSelected(true);

		infoLayout.setVisibility(View.INVISIBLE);
	}

	// Combines four bytes (big-endian, each taken as unsigned) into an int.
	protected int bytesToInt(int first, int second, int third, int fourth) {
		int iFourth = fourth;
		int iThird = third;
		int iSecond = second;
		int iFirst = first;
		// Each value may arrive as a signed Java byte (-128..127); adding 256 maps it to 0..255,
		// e.g. -1 becomes 255, so (0, 0, 1, -1) yields 256 + 255 = 511.
		if (fourth < 0) {
			iFourth = 256 + fourth;
		}
		if (third < 0) {
			iThird = 256 + third;
		}
		if (second < 0) {
			iSecond = 256 + second;
		}
		if (first < 0) {
			iFirst = 256 + first;
		}
		return iFirst * (int) Math.pow(2, 24) + iSecond * (int) Math.pow(2, 16)
				+ iThird * (int) Math.pow(2, 8) + iFourth;

	}

	/**
	 * Byte 3 holds the state: 0 connect, 1 pause, 2 play. Any other value, or a frame shorter than
	 * 4 bytes, returns null.
	 */
	public String parsePlayState(byte[] bytes) {
		String stateString = null;
		if (bytes.length >= 4) {
			if (bytes[3] == 0) {
				stateString = getStringById(R.string.bt_disp_state_connect);
			} else if (bytes[3] == 1) {
				stateString = getStringById(R.string.bt_disp_state_pause);
			} else if (bytes[3] == 2) {
				stateString = getStringById(R.string.bt_disp_state_play);
			}
			// The flag is cleared before frameCode8 (logged as a play command) is sent, so a
			// second pause report does not send it again.
			if (playAfterPause && bytes[3] == 1) {
				setPlayAfterPause(false);
				sendCommand(EasywayCommands.frameCode8);
				Logger.error("=== bt pause ,, sen play cmd");
			}
		}
		return stateString;
	}

	/**
	 * Called from getRootView once rootView is assigned, so the findViewById calls here reach the
	 * freshly inflated tree.
	 */
	protected void findMainViews() {
		mainLayout = (LinearLayout) findViewById(R.id.layout_main);
		selectionLayout = (LinearLayout) findViewById(R.id.sel_layout);
		findInfoViews();
	}

	public abstract void showSongName(String songName);

	public abstract void showArtistName(String artistName);

	public abstract void showAlbumName(String albumName);

	public abstract void showProgress(String source, int track,
			int trackCount, int currentSec, int totalSec);

	public abstract void showFrequency(String band, String freString,
			String unit);

	public abstract void setFaderDisabled(boolean disabled);

	public abstract int getVolumeKnob();

	public abstract void setVolumeKnob(int volume);

	public abstract void setVolumeLevel(int level);

	public abstract int getBassLevel();

	public abstract void setBassTrebleMax(int max);

	public abstract int getTrebleLevel();

	// Moves each equalizer value a third of the way toward its target and sends the frame.
	public void stepEqualizerValues(Handler handler) {
		byte[] soundFrame = EasywayCommands.soundFrame;
		boolean updateUI = false;

		// soundFrame is a shared static array changed in place. Example: frame bass 12, target 3:
		// delta 9/3 = 3 gives 9, then 6/3 = 2 gives 7, then 4/3 = 1 gives 6. The minimum delta of
		// 1 guarantees the value reaches its target.
		if (soundFrame[3] != getBassLevel()) {
			int delta = Math.abs(soundFrame[3] - getBassLevel()) / 3;
			if (delta == 0) {
				delta = 1;
			}
			if (soundFrame[3] > getBassLevel()) {
				soundFrame[3] -= delta;
			} else {
				soundFrame[3] += delta;
			}
			updateUI = true;
		}
		if (soundFrame[4] != getTrebleLevel()) {
			int delta = Math.abs(soundFrame[4] - getTrebleLevel()) / 3;
			if (delta == 0) {
				delta = 1;
			}
			if (soundFrame[4] > getTrebleLevel()) {
				soundFrame[4] = (byte) (soundFrame[4] - delta);
			} else {
				soundFrame[4] = (byte) (soundFrame[4] + delta);
			}
			updateUI = true;
		}
		if (soundFrame[5] != getFaderLevel()) {
			int delta = Math.abs(soundFrame[5] - getFaderLevel()) / 3;
			if (delta == 0) {
				delta = 1;
			}
			if (soundFrame[5] > getFaderLevel()) {
				soundFrame[5] -= delta;
			} else {
				soundFrame[5] += delta;
			}
			updateUI = true;
		}
		if (soundFrame[6] != getBalanceLevel()) {
			int delta = Math.abs(soundFrame[6] - getBalanceLevel()) / 3;
			if (delta == 0) {
				delta = 1;
			}
			if (soundFrame[6] > getBalanceLevel()) {
				soundFrame[6] -= delta;
			} else {
				soundFrame[6] += delta;
			}
			updateUI = true;
		}
		// The frame is sent on every call, even when nothing moved.
		sendCommand(soundFrame);
		if (updateUI) {
			// For 2000 ms after this, updateDeviceState leaves soundFrame and the equalizer views
			// alone, so device reports cannot undo a step in progress.
			lastEqUpdateTime = SystemClock.elapsedRealtime();
			handler.sendEmptyMessageDelayed(14, retryDelayMs);
			retryCount = 0;
		} else {
			retryCount++;
			if (retryCount < 3)
				handler.sendEmptyMessageDelayed(14, retryDelayMs);
		}

	}

	public abstract void setMuted(boolean muted);

	public abstract void handlePlayInfo(byte[] playdata);

	public abstract int getBalanceLevel();

	public abstract void setVolumeMax(int max);

	/**
	 * Byte 3 selects the band and bytes 4-5 form a big-endian frequency. FM divides by 100 as a
	 * float: bytes 39 and 106 give 39*256+106 = 10090, shown as "100.9" MHz. AM keeps the integer:
	 * bytes 3 and 222 give 990 KHz.
	 */
	public void handleFrequencyInfo(byte[] f) {
		int divider = 100;
		if (f.length >= 6) {
			String band = null;
			if (f[3] == 0) { // FM1
				band = "FM1";
			} else if (f[3] == 1) {
				band = "FM2";
			} else if (f[3] == 2) {
				band = "FM3";
			} else if (f[3] == 3) {
				band = "AM1";
				divider = 1;
			} else if (f[3] == 4) {
				band = "AM2";
				divider = 1;
			}
			float frequencyValue = f[4];
			float lowByte = f[5];
			if (frequencyValue < 0) {
				frequencyValue = 256 + frequencyValue;
			}
			if (lowByte < 0) {
				lowByte = 256 + lowByte;
			}
			if (band.startsWith("FM")) {
				frequencyValue = (frequencyValue * 256 + lowByte) / divider;
				showFrequency(band, "" + frequencyValue, "MHz");
			} else {
				showFrequency(band, "" + ((int) (frequencyValue * 256 + lowByte))
						/ divider, "KHz");
			}

		}
	}

	/**
	 * Byte 3 gives the source label. Progress is shown only while currentSource is 5, 6 or 7 and
	 * the frame has at least 20 bytes.
	 */
	public void handleSourceInfo(byte[] sourcedata) {
		String source = null;
		int trackCount;
		int track;
		int totalSec;
		int currentSec;

		if (sourcedata[3] == 1) {
			source = "sd";
		} else if (sourcedata[3] == 2) {
			source = "usb";
		} else if (sourcedata[3] == 3) {
			source = "disc";
		}

		// Only the first report after reset sets the source and fires onSourceChanged. Later
		// reports with a different byte 3 change the label but not currentSource.
		if (currentSource == -1) {
			if (sourcedata[3] == 1) {
				updateSource(5);
			} else if (sourcedata[3] == 2) {
				updateSource(6);
			} else if (sourcedata[3] == 3) {
				updateSource(7);
			}
			if (currentSource != -1) {
				onSourceChanged(currentSource);
			}
		}

		if (currentSource == 6
				|| currentSource == 5
				|| currentSource == 7) {
			if (sourcedata.length >= 20) {
				// Four big-endian ints at offsets 4, 8, 12 and 16: track count, track, total
				// seconds and current seconds.
				trackCount = bytesToInt(sourcedata[4], sourcedata[5],
						sourcedata[6], sourcedata[7]);
				track = bytesToInt(sourcedata[8], sourcedata[9],
						sourcedata[10], sourcedata[11]);
				totalSec = bytesToInt(sourcedata[12], sourcedata[13],
						sourcedata[14], sourcedata[15]);
				currentSec = bytesToInt(sourcedata[16], sourcedata[17],
						sourcedata[18], sourcedata[19]);
				Logger.debug("RemoterView", "setUSBshow: "
						+ "trackCount:" + trackCount
						+ " track:" + track
						+ " totalSec:" + totalSec + " currentSec:"
						+ currentSec);
				// An optional byte 20 appends the media type to the label, e.g. "usb Audio".
				if (sourcedata.length > 20) {
					if (sourcedata[20] == 0x01) {
						source += " Audio";
					} else if (sourcedata[20] == 0x02) {
						source += " Vedio";
					} else if (sourcedata[20] == 0x03) {
						source += " Pic";
					}
				}
				if (sourcedata.length > 21 && sourcedata[2] != 0
						&& sourcedata[21] == 1) {
					// status bytes are checked but not acted on
				}
				showProgress(source, track, trackCount,
						currentSec, totalSec);
			}
		}
	}

	public abstract void setFaderBalanceMax(int max);
	public abstract int getFaderLevel();

	public void setDisplayText1(String displayText1) {
		this.displayText1 = displayText1;
	}

	public void setDisplayText2(String displayText2) {
		this.displayText2 = displayText2;
	}

	public abstract void showVolumeZero(boolean zero);

	public abstract void showConnected(boolean connected);

	public abstract void showVolume(int volume);

	/**
	 * The main and selection layouts are never visible together. selectionShown records which one
	 * is showing.
	 */
	public void switchMainLayout(boolean main) {
		if (main) {
			selectionShown = false;
			mainLayout.setVisibility(View.VISIBLE);
			selectionLayout.setVisibility(View.GONE);
		} else {
			selectionShown = true;
			mainLayout.setVisibility(View.GONE);
			selectionLayout.setVisibility(View.VISIBLE);
		}
	}

	public abstract void onSourceChanged(int source);

	/**
	 * Needs at least 14 bytes. Offsets 3 to 13 are fader mode, volume max, fader/balance max,
	 * volume, bass level, bass, treble, fader, balance, mute and bass/treble max. Shorter frames
	 * are ignored.
	 */
	public void updateDeviceState(byte[] data) {
		if (data.length >= 14) {
			if (deviceState == null) {
				deviceState = AudioState.getInstance();
			}
			// Fader controls are disabled when byte 3 is 0.
			setFaderDisabled(data[3] == 0);
			if (deviceState.getVolumeMax() != data[4]) {
				setVolumeMax(data[4]);
			}

			// Skipped within 150 ms of a volume key and 2000 ms of a volume change, so a report
			// sent before the device applied the change cannot overwrite the local value.
			if (deviceState.getVolume() != data[6]
					&& (SystemClock.elapsedRealtime() - lastVolumeKeyTime) > 150
					&& (SystemClock.elapsedRealtime() - lastVolumeChangeTime) > 2000) {

				currentVolume = data[6];
				Logger.debug("currentVol:"+currentVolume);
				showVolumeZero(currentVolume == 0);
				setVolumeLevel(data[6]);
			}

			if (deviceState.getFaderBalanceMax() != data[5]) {
				Logger.error("vol data:set bal fad max:" + data[5]);

				// Max values reach the views masked to 0..255, so a byte of -1 arrives as 255.
				setFaderBalanceMax(data[5] & 0xFF);
			}

			if (deviceState.getBassTrebleMax() != data[13]) {
				Logger.error("set Maud_BAS max:" + data[13]);
				setBassTrebleMax(data[13] & 0xFF);
			}

			// When this block runs, soundFrame is set to the device's reported values, so the next
			// stepEqualizerValues starts from those.
			if ((SystemClock.elapsedRealtime() - lastEqUpdateTime) > 2000) {
				// Treble is passed as a signed byte, while bass, balance and fader are masked to
				// 0..255.
				if (deviceState.getTrebleValue() != data[9]) {
					setTrebleValue(data[9]);
					EasywayCommands.soundFrame[4] = data[9];
				}

				if (deviceState.getBassValue() != (data[8] & 0xFF)) {
					setBassValue(data[8] & 0xFF);
					EasywayCommands.soundFrame[3] = (byte) (data[8] & 0xFF);
				}

				if (deviceState.getBalanceValue() != (data[11] & 0xFF)) {
					setBalanceValue(data[11] & 0xFF);
					EasywayCommands.soundFrame[6] = (byte) (data[11] & 0xFF);
				}
				if (deviceState.getFaderValue() != (data[10] & 0xFF)) {
					setFaderValue(data[10] & 0xFF);
					EasywayCommands.soundFrame[5] = (byte) (data[10] & 0xFF);
				}
			}

			if (deviceState.getMute() != data[12]) {
				// Any positive byte counts as muted.
				setMuted(data[12] > 0);
			}

			// The state is stored only after all comparisons, so each frame is compared with the
			// previous frame's values.
			deviceState.setFaderMode(data[3]);
			deviceState.setVolumeMax(data[4]);
			deviceState.setFaderBalanceMax(data[5]);
			deviceState.setVolume(data[6]);
			deviceState.setBassLevel(data[7]);
			deviceState.setBassValue(data[8]);
			deviceState.setTrebleValue(data[9]);
			deviceState.setFaderValue(data[10]);
			deviceState.setBalanceValue(data[11]);
			deviceState.setMute(data[12]);
			deviceState.setBassTrebleMax(data[13]);
		}

	}

	public void sendCommand(byte bytes[]) {
		if (connection != null) {
			connection.write(bytes);
		}
	}

	public void volumeDown() {
		// Stops at volume 0.
		if (getVolumeKnob() > 0) {
			setVolumeKnob(getVolumeKnob() - 1);
			sendCommand(EasywayCommands.frameCode9);
			setLastVolumeKeyTime(SystemClock.elapsedRealtime());
		}
	}

	public void volumeUp() {
		// Raises the volume only while it is below deviceState.getVolumeMax(). The knob is updated
		// locally before the command goes out.
		if (getVolumeKnob() < deviceState.getVolumeMax()) {
			showVolume(getVolumeKnob() + 1);
			setVolumeKnob(getVolumeKnob() + 1);
			sendCommand(EasywayCommands.frameCode10);
			setLastVolumeKeyTime(SystemClock.elapsedRealtime());
		}
	}

	public abstract void setBalanceValue(int balance);

	public abstract void setBassValue(int bass);

	public abstract void setTrebleValue(int treble);

	public abstract void setFaderValue(int fader);

	public int getCurrentSource() {
		return currentSource;
	}

	public boolean isSelectionShown() {
		return selectionShown;
	}

	public int getCurrentVolume() {
		return currentVolume;
	}

	protected View findViewById(int resId) {
		return getRootView().findViewById(resId);
	}

	public int getTargetVolume() {
		return targetVolume;
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	public AudioState getDeviceState() {
		return deviceState;
	}

	/**
	 * Returns true only when the value actually changes; repeating the same source returns false.
	 */
	public boolean updateSource(int src) {
		boolean hasChanged = false;
		if (currentSource != src) {
			currentSource = src;
			hasChanged = true;
		}
		return hasChanged;
	}

	public int getRetryDelayMs() {
		return retryDelayMs;
	}

	public void setCurrentVolume(int volume) {
		currentVolume = volume;
	}

	/**
	 * Pads minutes and seconds to two digits. 125 gives "02:05", and 6000 gives "100:00" because
	 * minutes are not capped.
	 */
	protected String formatTime(int totalSec) {
		int minutes = totalSec / 60;
		String time = "";
		if (minutes >= 10) {
			time += minutes + ":";
		} else {
			time += "0" + minutes + ":";
		}

		int second = totalSec - (minutes * 60);

		if (second < 10) {
			time += "0" + second;
		} else {
			time += second;
		}

		return time;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Message 14 is the one stepEqualizerValues reposts. Posting only when none is pending keeps a
	 * single step chain running however often this is called.
	 */
	public void scheduleRefresh() {
		if (!handler.hasMessages(14)) {
			handler.removeMessages(14);
			handler.sendEmptyMessage(14);
			Logger.error("set sel send msg");
		}
	}

	/**
	 * Drops any pending message 10, then starts BTClientActivity with request code 1, so its
	 * result comes back through the activity's onActivityResult.
	 */
	protected void launchBtClient() {
		handler.removeMessages(10);
		Intent intent = new Intent(activity, BTClientActivity.class);
		activity.startActivityForResult(intent, 1);
	}

	public void setLastVolumeKeyTime(long currentChangeTime) {
		lastVolumeKeyTime = currentChangeTime;
	}

	public void setLastVolumeChangeTime(long currentChangeTime) {
		lastVolumeChangeTime = currentChangeTime;
	}

	public void setConnection(BluetoothConnection connection) {
		this.connection = connection;
	}

	public void setHoldDelayMs(int holdDelayMs) {
		this.holdDelayMs = holdDelayMs;
	}
	
	public int getHoldDelayMs() {
		return holdDelayMs;
	}
	
	/**
	 * The view is inflated once from layoutResId, so setLayoutResId must come first. rootView is
	 * assigned before findMainViews, so findViewById there does not inflate again.
	 */
	public View getRootView() {
		if (rootView == null) {
			rootView = LayoutInflater.from(activity).inflate(layoutResId, null);
			findMainViews();
		}
		return rootView;
	}

	/**
	 * Arms the one-shot resend in parsePlayState; it stays armed until a pause report arrives.
	 */
	public void setPlayAfterPause(boolean play) {
		this.playAfterPause = play;
	}
	
}
