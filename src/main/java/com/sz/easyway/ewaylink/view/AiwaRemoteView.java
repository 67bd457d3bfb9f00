/*
 * Builds the remote-control screen for a connected audio unit: buttons send EasywayCommands frames
 * through sendCommand, and three rotary knobs plus a two-axis pad set volume, bass, treble,
 * balance and fader. Knob changes store targetVolume or post messages 13 and 14 on the inherited
 * handler, and pad and button changes update the fader and balance fields and call
 * scheduleRefresh. Layout sizes are read late: uiHandler polls until the volume frame and the pad
 * are measured, then initSizes computes the pixel steps and attaches the tone knobs. The steps
 * depend on both fadBalMax (from setFaderBalanceMax) and the measured sizes, and layoutThumb
 * places the thumb from those steps and the current levels. Incoming device state arrives through
 * the overridden setters and show methods, which only update widgets.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sz.easyway.ewaylink.EasywayCommands;
import com.sz.easyway.ewaylink.aiwa.R;
import com.sz.easyway.util.Logger;

public class AiwaRemoteView extends RemoterBaseView {
    /**
     * Preset button ids. bindViews puts them into numButtons by index, so this array and
     * numButtons must have the same length.
     */
    private static final int[] buttonIds = { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6 };

    private Button btnBand = null, btnHome = null, btnMode = null, btnMute = null, btnSel = null, btnSet = null;
    private ImageView btnNext = null, btnPlay = null, btnPre = null, btnSelExit = null;
    private Button btnSelOk = null, btnSelReset = null;
    /**
     * Filled in bindViews from buttonIds, one slot per id.
     */
    private Button[] numButtons = { null, null, null, null, null, null };
    private Button btnBalanceAdd = null, btnBalanceSub = null, btnFaderSub = null,
            btnFaderAdd = null;

    private TextView currentTimeView, totalTimeView, balanceText, faderText;
    private LinearLayout titleLayout = null, num1Layout, num2Layout, playtimeLayout, mediaBtnLayout;
    private SeekBar seekBar;
    private RelativeLayout trackLayout;
    private ImageView thumbView;
    /**
     * Pixel sizes of the pad track and its thumb. They stay 0 until initSizes reads a measured
     * layout, and a thumbWidth of 0 is how initSizes knows it still has to measure.
     */
    private int trackWidth, trackHeight, thumbWidth, thumbHeight;
    /**
     * The half sizes bound the touch point in moveThumb. fadBalMax is the number of level steps
     * across each pad axis, and bassTrebleMax is the top of both tone knobs.
     */
    private int halfThumbWidth, halfThumbHeight, fadBalMax, bassTrebleMax;
    /**
     * Current pad levels in steps. The setters write them, and layoutThumb reads them to place the
     * thumb and build the labels.
     */
    private int fader, balance;
    /**
     * Pixels per level step on each axis, computed by updateSteps. faderHalfStepValue is kept as
     * half of faderStep.
     */
    private float faderStep, balanceStep, faderHalfStepValue = 5;
    // what == 1: attach the volume knob once its frame is measured; otherwise measure the track
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // A height of 0 means the frame has not been laid out yet, so the check is
                // repeated every 100 ms until it has a height.
                if (volFrame.getHeight() == 0) {
                    this.sendEmptyMessageDelayed(1, 100);
                } else {
                    addVolCroller();
                }
            } else {
                // Message 0 is posted by initSizes itself and by the sel button. initSizes returns
                // at once after its first successful measurement.
                initSizes();
            }
        }
    };
    /**
     * Tags set in bindViews tell the knobs apart in crollerListener: volume "0", treble "1", bass
     * "2".
     */
    private Croller volCroller, bassCroller, trebleCroller;
    private FrameLayout volFrame, bassFrame, trebleFrame;
    /**
     * While false, moveThumb and layoutThumb pin the thumb to the vertical centre of the track.
     */
    private boolean fadEnable = true;

    /**
     * The volume knob (tag "0") stores its value in targetVolume and posts message 13 only if none
     * is queued. Fast turning then yields one message, which reads the latest targetVolume. The
     * other knobs post message 14 the same way.
     */
    private Croller.OnProgressChangedListener crollerListener = new Croller.OnProgressChangedListener() {
        @Override
        public void onProgressChanged(View view, int progress) {
            if ("0".equals(view.getTag())) {
                if (connection != null) {
                    targetVolume = progress;
                    if (!handler.hasMessages(13)) {
                        handler.removeMessages(13);
                        handler.sendEmptyMessage(13);
                    }
                    // Every volume change sets retryDelayMs to 150; a finished seek-bar drag sets
                    // it to 100.
                    retryDelayMs = 150;
                }
            } else {
                // Bass and treble share message 14, so changes to either knob coalesce into one
                // queued message.
                Logger.error(view.getTag() + "onSeekBarChange:" + progress);
                if (!handler.hasMessages(14)) {
                    handler.removeMessages(14);
                    handler.sendEmptyMessage(14);
                }
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down, move and up all move the thumb to the touch point, so a plain tap also sets
            // both levels.
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    moveThumb(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveThumb(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    moveThumb(event.getX(), event.getY());
                    break;

            }

            // Returning true consumes the event; Android then keeps sending this view the MOVE and
            // UP events of the gesture.
            return true;
        }

    };
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.debug("on click :" + v.getId());
            // Set and home are handled before the device check, so they work with no connection
            // or with another device type.
            if (v.getId() == R.id.btn_set) {
                launchBtClient();
            } else if (v.getId() == R.id.btn_home) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(intent);

            }
            // Every button below acts only when a connection exists and is to a dual-mode device.
            if (connection == null ||  connection.getDeviceType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
                return ;
            }
            switch (v.getId()) {
                case R.id.btn_eq:
                    sendCommand(EasywayCommands.frameCode5);
                    break;
                case R.id.btn_st:
                    sendCommand(EasywayCommands.frameCode38);
                    break;
                case R.id.btn_ams:
                    sendCommand(EasywayCommands.frameCode37);
                    break;
                case R.id.btn_1:
                    sendCommand(EasywayCommands.frameCode12);
                    break;
                case R.id.btn_2:
                    sendCommand(EasywayCommands.frameCode13);
                    break;
                case R.id.btn_3:
                    sendCommand(EasywayCommands.frameCode14);
                    break;

                case R.id.btn_4:
                    sendCommand(EasywayCommands.frameCode15);
                    break;
                case R.id.btn_5:
                    sendCommand(EasywayCommands.frameCode16);
                    break;
                case R.id.btn_6:
                    sendCommand(EasywayCommands.frameCode17);
                    break;

                case R.id.btn_power:
                    sendCommand(EasywayCommands.frameCode0);
                    break;
                case R.id.btn_mute:
                    sendCommand(EasywayCommands.frameCode2);
                    break;
                case R.id.btn_mode:
                    sendCommand(EasywayCommands.frameCode3);
                    break;
                case R.id.btn_band:
                    sendCommand(EasywayCommands.frameCode51);
                    break;
                case R.id.btn_sel:
                    // Leaves the main layout, then posts message 0 after 500 ms so that initSizes
                    // runs after layout has had time to size the pad.
                    switchMainLayout(false);
                    uiHandler.sendEmptyMessageDelayed(0, 500);
                    break;
                case R.id.image_loud:
                    // Acts only in fader mode 1; in any other mode the click does nothing.
                    if (deviceState.getFaderMode() == 1) {
                        sendCommand(EasywayCommands.frameCode49);
                    }
                    break;
                case R.id.iv_add:
                    volumeUp();
                    break;
                case R.id.iv_subtract:
                    volumeDown();
                    break;

                case R.id.iv_next:
                    sendCommand(EasywayCommands.frameCode7);
                    break;
                case R.id.iv_pre:
                    sendCommand(EasywayCommands.frameCode6);
                    break;
                case R.id.iv_play:
                    sendCommand(EasywayCommands.frameCode8);
                    break;
                case R.id.sel_exit:
                    switchMainLayout(true);
                    break;
                // Centres every control. With fadBalMax 14, both become 7 and the labels read
                // "FADER:0" and "BALANCE:0".
                case R.id.sel_reset:
                    setBassValue(getBassMax() / 2);
                    setTrebleValue(getTrebleMax() / 2);
                    setBalanceValue(getFadBalLimit() / 2);
                    setFaderValue(getFadBalMax() / 2);
                    scheduleRefresh();
                    break;
                case R.id.sel_ok:
                    // Schedules the refresh first, then returns to the main layout.
                    scheduleRefresh();
                    switchMainLayout(true);
                    break;

                // Balance stays within 0..deviceState.getFaderBalanceMax(). A refresh is scheduled
                // even when the level is already at a limit.
                case R.id.btn_blance_sub:
                    if (getBalanceLevel() > 0) {
                        setBalanceValue(getBalanceLevel() - 1);
                    }
                    scheduleRefresh();
                    break;
                case R.id.btn_blance_add:
                    if (getBalanceLevel() < deviceState.getFaderBalanceMax()) {
                        setBalanceValue(getBalanceLevel() + 1);
                    }
                    scheduleRefresh();
                    break;
                case R.id.btn_fader_sub:
                    // Fader steps are ignored unless fader mode is 1, and in that case no refresh
                    // is scheduled either.
                    if (deviceState.getFaderMode() == 1) {
                        if (getFaderLevel() > 0) {
                            setFaderValue(getFaderLevel() - 1);
                        }
                        scheduleRefresh();
                    }
                    break;
                case R.id.btn_fader_add:
                    if (deviceState.getFaderMode() == 1) {
                        // As with balance, the upper bound comes from deviceState rather than from
                        // fadBalMax.
                        if (getFaderLevel() < deviceState.getFaderBalanceMax()) {
                            setFaderValue(getFaderLevel() + 1);
                        }
                        scheduleRefresh();
                    }
                    break;
            }

        }

    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            retryDelayMs = 100;
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {

        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Programmatic progress changes report fromUser false and are ignored, so only user
            // drags write targetVolume.
            if (fromUser && connection != null) {
                targetVolume = progress;
                if (!handler.hasMessages(13)) {
                    handler.removeMessages(13);
                    handler.sendEmptyMessage(13);
                }
                retryDelayMs = 150;
            }
        }
    };

    /**
     * Only records the layout resource. Views are looked up later in findMainViews, not here.
     */
    public AiwaRemoteView(Activity activity) {
        super(activity);
        setLayoutResId(R.layout.activity_remote_econtrol);
    }

    /**
     * getBassMax and getTrebleMax both return bassTrebleMax, and getFadBalMax and getFadBalLimit
     * both return fadBalMax.
     */
    private int getBassMax() {
        return bassTrebleMax;
    }

    private int getFadBalMax() {
        return fadBalMax;
    }

    // Clamps the touch point to the track and centres the thumb on it
    private void moveThumb(float xFloat, float yFloat) {
        int x = (int) xFloat;
        int y = (int) yFloat;
        // The centre is kept half a thumb from every edge. Example: track 300 wide and thumb 20
        // wide gives x in 10..290, then x in 0..280 after the shift below.
        if (x < halfThumbWidth) {
            x = halfThumbWidth;
        } else if (x > trackWidth - halfThumbWidth) {
            x = trackWidth - halfThumbWidth;
        }
        if (y < halfThumbHeight) {
            y = halfThumbHeight;
        } else if (y > trackHeight - halfThumbHeight) {
            y = trackHeight - halfThumbHeight;
        }
        // With the fader disabled, only horizontal movement counts and y is forced to the track's
        // middle.
        if (!fadEnable) {
            y = trackHeight / 2;
        }
        // Turns the clamped centre into the thumb's top-left corner, which is what layout and
        // updateFromPosition take.
        x -= thumbWidth / 2;
        y -= thumbHeight / 2;
        Logger.debug("layout xy:" + xFloat + "_" + yFloat + " " + x + "_" + y);
        thumbView.layout(x, y, x + thumbWidth, y + thumbHeight);
        // The thumb first follows the finger exactly. If the step changes, the setters call
        // layoutThumb and the thumb snaps to that step's position.
        updateFromPosition(x, y);

    }

    // Converts the thumb position into balance/fader levels
    private void updateFromPosition(int x, int y) {
        // x runs from 0 to trackWidth - thumbWidth, so bal runs from 0 to fadBalMax. Example:
        // track 300, thumb 20, fadBalMax 14 gives step 20, and x = 140 gives bal 7. Fader is
        // inverted: y = 280 gives 0 and y = 0 gives 14. The steps must already be set by
        // updateSteps.
        int bal = (int) (x / balanceStep);
        int fad = (int) ((trackHeight - thumbHeight - y) / faderStep);
        Logger.error("potion " + x + "_" + y + "-->" + bal + "_" + fad);
        // Levels and refreshes change only when the position crosses into another step, not on
        // every pixel of movement.
        if (bal != getBalanceLevel() || fad != getFaderLevel()) {
            setFaderValue(fad);
            setBalanceValue(bal);
            scheduleRefresh();
        }
    }

    private void showPlayTime(boolean flag) {
        // True shows the play-time row and seek bar and hides infoLayout. False removes both rows
        // with GONE and leaves infoLayout for the caller to set, which onSourceChanged does for
        // those sources.
        if (flag) {
            Logger.error("show play time");
            playtimeLayout.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.GONE);
            playtimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from setFaderBalanceMax and from initSizes. The steps use real sizes only once both
     * fadBalMax and the track measurements are known. A fadBalMax of 0 leaves the previous steps
     * in place.
     */
    private void updateSteps() {
        if (fadBalMax != 0) {
            // Example: track 300 by 200, thumb 20 by 20, fadBalMax 10 gives faderStep 18 and
            // balanceStep 28.
            faderStep = (float) (trackHeight - thumbHeight) / fadBalMax;
            balanceStep = (float) (trackWidth - thumbWidth) / fadBalMax;
            faderHalfStepValue = faderStep / 2;
            Logger.error("track_fader_step:" + faderStep);
            // Re-places the thumb so it matches the new steps for the current levels.
            layoutThumb();
        }
    }

    // Places the thumb for the current levels and updates the labels
    private void layoutThumb() {
        int x, y;
        // Example: balanceStep 20 and balance 7 give x = 140.
        x = (int) (balanceStep * balance);
        if (!fadEnable) {
            // Overwrites the stored fader with the centre, so getFaderLevel also reports the
            // centre while the fader is disabled.
            fader = fadBalMax / 2;
        }
        // The fader axis is inverted: level 0 sits at the bottom and fadBalMax at the top.
        y = trackHeight - thumbHeight - (int) (faderStep * fader);
        thumbView.layout(x, y, x + thumbWidth, y + thumbHeight);
        // Labels count from the centre. With fadBalMax 14, fader 10 shows "FADER:3F", and balance
        // 4 shows "BALANCE:3L". Integer division puts the centre of an odd max, such as 15, at 7.
        int faderShow = fader - fadBalMax / 2;
        int balanceShow = balance - fadBalMax / 2;
        faderText.setText("FADER:"
                + Math.abs(faderShow)
                + (faderShow > 0 ? "F" : (faderShow < 0 ? "R" : "")));
        balanceText.setText("BALANCE:"
                + Math.abs(balanceShow)
                + (balanceShow > 0 ? "R" : (balanceShow < 0 ? "L" : "")));

    }

    private void initSizes() {
        // Measurement happens once. After it succeeds, later message 0 posts, such as each sel
        // press, change nothing.
        if (thumbWidth == 0) {
            trackWidth = trackLayout.getWidth();
            trackHeight = trackLayout.getHeight();
            thumbHeight = thumbView.getHeight();
            thumbWidth = thumbView.getWidth();
            halfThumbWidth = thumbWidth / 2;
            halfThumbHeight = thumbHeight / 2;
            Logger.error("track value:" + trackHeight + "_" + trackWidth + " " + thumbHeight + "_"
                    + thumbWidth);
            if (thumbWidth == 0) {
                // The thumb is not laid out yet, so another measurement is tried after 200 ms.
                uiHandler.sendEmptyMessageDelayed(0, 200);
            } else {
                updateSteps();
                // The tone knobs are attached only here, once the pad has been measured, and only
                // if bassFrame has a width at that moment.
                addEqCrollers();
            }

        }

    }
    
    
    private void bindViews() {
        // Must run after the layout is inflated; findMainViews calls it right after the base class
        // binds its own views.
        btnMode = (Button) findViewById(R.id.btn_mode);
        btnMode.setOnClickListener(clickListener);
        btnSel = (Button) findViewById(R.id.btn_sel);
        btnSel.setOnClickListener(clickListener);
        btnBand = (Button) findViewById(R.id.btn_band);
        btnBand.setOnClickListener(clickListener);
        btnMute = (Button) findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(clickListener);
        btnHome = (Button) findViewById(R.id.btn_home);
        btnHome.setOnClickListener(clickListener);
        btnSet = (Button) findViewById(R.id.btn_set);
        btnSet.setOnClickListener(clickListener);
        btnNext = (ImageView) findViewById(R.id.iv_next);
        btnNext.setOnClickListener(clickListener);
        btnPlay = (ImageView) findViewById(R.id.iv_play);
        btnPlay.setOnClickListener(clickListener);
        btnPre = (ImageView) findViewById(R.id.iv_pre);
        btnPre.setOnClickListener(clickListener);
        seekBar = (SeekBar) findViewById(R.id.sb_playtime);
        // The play-time bar is only a display; showProgress sets its max and progress.
        seekBar.setEnabled(false);
        currentTimeView = (TextView) findViewById(R.id.tv_play_current);
        totalTimeView = (TextView) findViewById(R.id.tv_play_total);
        titleLayout = (LinearLayout) findViewById(R.id.lay_title);
        num1Layout = (LinearLayout) findViewById(R.id.lay_num1);
        num2Layout = (LinearLayout) findViewById(R.id.lay_num2);
        mediaBtnLayout = (LinearLayout) findViewById(R.id.lay_media_btn);
        playtimeLayout = (LinearLayout) findViewById(R.id.lay_playtime);
        for (int i = 0; i < buttonIds.length; i++) {
            numButtons[i] = (Button) findViewById(buttonIds[i]);
            numButtons[i].setOnClickListener(clickListener);

        }
        btnSelExit = (ImageView) findViewById(R.id.sel_exit);
        btnSelExit.setOnClickListener(clickListener);
        btnSelOk = (Button) findViewById(R.id.sel_ok);
        btnSelOk.setOnClickListener(clickListener);
        btnSelReset = (Button) findViewById(R.id.sel_reset);
        btnSelReset.setOnClickListener(clickListener);
        btnBalanceAdd = (Button) findViewById(R.id.btn_blance_add);
        btnBalanceAdd.setOnClickListener(clickListener);
        btnBalanceSub = (Button) findViewById(R.id.btn_blance_sub);
        btnBalanceSub.setOnClickListener(clickListener);
        btnFaderSub = (Button) findViewById(R.id.btn_fader_sub);
        btnFaderSub.setOnClickListener(clickListener);
        btnFaderAdd = (Button) findViewById(R.id.btn_fader_add);
        btnFaderAdd.setOnClickListener(clickListener);
        faderText = (TextView) findViewById(R.id.tv_fader);
        balanceText = (TextView) findViewById(R.id.tv_balance);
        trackLayout = (RelativeLayout) findViewById(R.id.track_back);
        thumbView = (ImageView) findViewById(R.id.thumb);
        trackLayout.setOnTouchListener(touchListener);
        // The knobs are built in code and added to their frames only after those frames have a
        // size.
        volCroller = new Croller(activity);
        volCroller.setIsContinuous(true);
        volCroller.setBackCircle_src(activity.getResources().getDrawable(R.drawable.circle));
        volCroller.setLabel("");
        volCroller.setTag("0");
        volFrame = (FrameLayout) findViewById(R.id.lay_vol);
        Logger.debug("lay width:" + volFrame.getWidth());
        // Starts uiHandler polling for the volume frame's size; addVolCroller runs once it has a
        // height.
        uiHandler.sendEmptyMessageDelayed(1, 300);
        volCroller.setOnProgressChangedListener(crollerListener);
        bassCroller = new Croller(activity);
        trebleCroller = new Croller(activity);
        trebleCroller.setTag("1");
        bassCroller.setTag("2");
        bassCroller.setOnProgressChangedListener(crollerListener);
        trebleCroller.setOnProgressChangedListener(crollerListener);
        bassCroller.setBackCircle_src(activity.getResources().getDrawable(R.drawable.circle));
        bassCroller.setLabel("");
        trebleCroller.setBackCircle_src(activity.getResources().getDrawable(R.drawable.circle));
        trebleCroller.setLabel("");
        bassFrame = (FrameLayout) findViewById(R.id.layfra_bass);
        trebleFrame = (FrameLayout) findViewById(R.id.layfra_treble);
    }

    private void addVolCroller() {
        // uiHandler checks the height and this method checks the width; if the width is still 0,
        // the knob is never added.
        if (volFrame.getWidth() != 0) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(volFrame.getWidth(), volFrame.getHeight());
            volCroller.setLayoutParams(params);
            volFrame.addView(volCroller);
        }
    }

    private void addEqCrollers() {
        if (bassFrame.getWidth() != 0) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bassFrame.getWidth(), bassFrame.getHeight());
            bassCroller.setLayoutParams(params);
            bassFrame.addView(bassCroller);
            // The treble knob gets the same LayoutParams object sized from bassFrame, so both
            // frames are expected to be the same size.
            trebleCroller.setLayoutParams(params);
            trebleFrame.addView(trebleCroller);
        }
    }

    private int getTrebleMax() {
        return bassTrebleMax;
    }

    private int getFadBalLimit() {
        return fadBalMax;
    }

    @Override
    public String parsePlayState(byte[] data) {
        // The base result is not used here
        if (super.parsePlayState(data) != null) {
        }
        // Any play-state packet switches the screen to source 2 unless that is already the current
        // source. The method always returns null.
        if (getCurrentSource() != 2) {
            onSourceChanged(2);
        }
        return null;

    }

    @Override
    protected void findMainViews() {
        // The base views are bound first, then this screen's own views.
        super.findMainViews();
        bindViews();
    }
    @Override
    public void onSourceChanged(int source) {
        Logger.error("change title:" + source);
        // The two preset rows are visible only for source 4.
        if (source == 4) {
            num1Layout.setVisibility(View.VISIBLE);
            num2Layout.setVisibility(View.VISIBLE);
        } else {
            num1Layout.setVisibility(View.INVISIBLE);
            num2Layout.setVisibility(View.INVISIBLE);
        }
        // The media button row is hidden only for source 11.
        if (source == 11) {
            mediaBtnLayout.setVisibility(View.INVISIBLE);
        } else {
            mediaBtnLayout.setVisibility(View.VISIBLE);
        }
        // Each listed source sets the title drawable and calls updateSource. Sources 5, 6 and 7
        // show play time, and the others hide it. Other values change only the row visibility
        // above.
        switch (source) {
            case 1:
                titleLayout.setBackgroundResource(R.drawable.au);
                updateSource(1);
                showPlayTime(false);
                infoLayout.setVisibility(View.INVISIBLE);
                break;
            case 2:
                titleLayout.setBackgroundResource(R.drawable.bluetooth);
                updateSource(2);
                showPlayTime(false);
                infoLayout.setVisibility(View.INVISIBLE);
                // Only source 2 calls setPlayAfterPause(true).
                setPlayAfterPause(true);
                break;
            case 7:
                titleLayout.setBackgroundResource(R.drawable.disc_d);
                updateSource(7);
                showPlayTime(true);
                break;
            case 8:
                titleLayout.setBackgroundResource(R.drawable.dba);
                updateSource(8);
                showPlayTime(false);
                infoLayout.setVisibility(View.INVISIBLE);
                break;

            case 4:
                titleLayout.setBackgroundResource(R.drawable.radio);
                updateSource(4);
                infoLayout.setVisibility(View.VISIBLE);
                showPlayTime(false);
                break;

            case 11:
                titleLayout.setBackgroundResource(R.drawable.iphone);
                updateSource(11);
                showPlayTime(false);
                infoLayout.setVisibility(View.INVISIBLE);
                break;
            case 10:
                titleLayout.setBackgroundResource(R.drawable.ipod);
                updateSource(10);
                showPlayTime(false);
                infoLayout.setVisibility(View.INVISIBLE);
                break;
            case 3:
                titleLayout.setBackgroundResource(R.drawable.title_null);
                infoLayout.setVisibility(View.INVISIBLE);
                updateSource(3);
                showPlayTime(false);

                break;
            case 5:
                titleLayout.setBackgroundResource(R.drawable.sd);
                updateSource(5);
                showPlayTime(true);
                break;
            case 9:
                titleLayout.setBackgroundResource(R.drawable.tv);
                updateSource(9);
                showPlayTime(false);
                infoLayout.setVisibility(View.INVISIBLE);
                break;
            case 6:
                titleLayout.setBackgroundResource(R.drawable.usb);
                updateSource(6);
                showPlayTime(true);
                break;

        }
    }

    @Override
    public void showArtistName(String artisNameString) {
        // Each show method for song text also makes infoLayout visible, even if the source had
        // hidden it.
        artistText.setText(artisNameString);
        infoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress(String source, int track, int trackCount, int currentSec, int totalSec) {
        // A currentSec of 0xffff skips the whole update, including the total time.
        if (currentSec != 0xffff) {
            seekBar.setMax(totalSec);
            seekBar.setProgress(currentSec);
            currentTimeView.setText(formatTime(currentSec));
            totalTimeView.setText(formatTime(totalSec));
        }
    }

    @Override
    public void showFrequency(String band, String frequency, String unit) {
        // Null parts become empty strings. Band goes to songText, frequency to albumText and unit
        // to artistText.
        albumText.setText(frequency==null?"":frequency);
        infoLayout.setVisibility(View.VISIBLE);
        artistText.setText(unit==null?"":unit);
        songText.setText(band==null?"":band);
        // A TextView has to be selected for marquee scrolling to run.
        songText.setSelected(true);

    }

    @Override
    public void setFaderDisabled(boolean disabled) {
        // fadEnable is the inverse of disabled. While it is false, the thumb is pinned vertically
        // and the fader is shown centred.
        fadEnable = !disabled;
        Logger.error("==is fadEnable:" + fadEnable);
        // Both fader step buttons follow fadEnable. The balance buttons stay enabled.
        btnFaderSub.setEnabled(fadEnable);
        btnFaderAdd.setEnabled(fadEnable);
        if (fadEnable) {

        }

    }

    @Override
    public int getVolumeKnob() {
        // The volume knob's progress; setVolumeKnob and setVolumeLevel both write it.
        return volCroller.getProgress();
    }

    @Override
    public void setVolumeLevel(int volume) {
        Logger.error("update vol:" + volume);
        // Writes the same knob progress as setVolumeKnob, with a log line added.
        volCroller.setProgress(volume);

    }

    @Override
    public void showSongName(String song) {
        songText.setText(song);
        infoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setMuted(boolean isMute) {
        // Muting disables only the tone knobs; the volume knob stays usable.
        bassCroller.setEnabled(!isMute);
        trebleCroller.setEnabled(!isMute);
    }

    @Override
    public void handlePlayInfo(byte[] data) {
        if (data.length == 11) {

        }

    }

    @Override
    public int getBalanceLevel() {
        return balance;
    }

    @Override
    public void setVolumeMax(int max) {
        volCroller.setMax(max);

    }

    @Override
    public void showAlbumName(String albumName) {
        albumText.setText(albumName);
        infoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showVolumeZero(boolean zero) {
    }

    @Override
    public int getFaderLevel() {
        return fader;
    }

    @Override
    public void setFaderBalanceMax(int max) {
        Logger.error("vol data:setFadBalMax:" + max + " ");
        // Stores the new maximum and recomputes the steps. A max of 0 is still stored, but the
        // previous steps remain.
        fadBalMax = max;
        updateSteps();

    }

    @Override
    public void showConnected(boolean connected) {

    }

    @Override
    public int getBassLevel() {

        return bassCroller.getProgress();
    }

    @Override
    public void setBassTrebleMax(int max) {
        // Kept for centring on reset and applied as the top of both tone knobs.
        bassTrebleMax = max;
        bassCroller.setMax(max);
        trebleCroller.setMax(max);
    }

    @Override
    public int getTrebleLevel() {
        return trebleCroller.getProgress();
    }

    @Override
    public void setFaderValue(int value) {
        // Stores the value without clamping; the click handlers and updateFromPosition keep it
        // within 0..fadBalMax.
        fader = value;
        Logger.error("vol data:setfaderVaue:" + value);
        layoutThumb();

    }

    @Override
    public void setBassValue(int value) {
        bassCroller.setProgress(value);
    }

    @Override
    public void setBalanceValue(int value) {
        Logger.error("vol data:setBalVaue:" + value);
        // Stores the balance level.
        balance = value;
        layoutThumb();
    }

    @Override
    public void setTrebleValue(int value) {
        trebleCroller.setProgress(value);
    }

    @Override
    public void showVolume(int volume) {
    }

    @Override
    public void setVolumeKnob(int value) {
        volCroller.setProgress(value);
    }

}
