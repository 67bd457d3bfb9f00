package com.sz.easyway.ewaylink;

/**
 * All settings live in static fields, so every reference, including the public instance, reads and
 * writes the same process-wide values.
 */
public class AudioState {

    public static AudioState instance = new AudioState();

    private static int modeId = -1;

    private static int volumeLevel = 0;

    private static int sourceId = -1;

    private static int balance = 0;

    private static int bassLevel = -1;

    private static int balanceLevel = 0;

    private static int trebleLevel = 0;

    private static int loudness = 0;

    private static int subwoofer = 0;

    private static int fader = 0;

    private static int presetId = -1;

    /**
     * Calling reset here gives a new state the same values as one that has been reset.
     */
    private AudioState() {
        reset();
    }

    public static AudioState getInstance() {
        return instance;
    }

    /**
     * Restores -1 for mode, source, bass and preset and 0 for every other field, matching the
     * field initialisers.
     */
    public void reset() {
        modeId = -1;

        volumeLevel = 0;

        sourceId = -1;

        balance = 0;

        bassLevel = -1;

        balanceLevel = 0;

        trebleLevel = 0;

        loudness = 0;

        subwoofer = 0;

        fader = 0;

        presetId = -1;
    }

    public void setVolumeLevel(int value) {
        volumeLevel = value;
    }

    public void setSourceId(int value) {
        sourceId = value;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void setBalance(int value) {
        balance = value;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setBassLevel(int value) {
        bassLevel = value;
    }

    public int getBalance() {
        return balance;
    }

    public void setTrebleLevel(int value) {
        trebleLevel = value;
    }

    public int getTrebleLevel() {
        return trebleLevel;
    }

    public void setLoudness(int value) {
        loudness = value;
    }

    public int getLoudness() {
        return loudness;
    }

    public void setSubwoofer(int value) {
        subwoofer = value;
    }

    public int getSubwoofer() {
        return subwoofer;
    }

    public void setPresetId(int value) {
        presetId = value;
    }

    public int getPresetId() {
        return presetId;
    }

    public void setModeId(int value) {
        modeId = value;
    }

    public int getFaderMode() {
        return modeId;
    }

    public void setFader(int value) {
        fader = value;
    }

    public int getFader() {
        return fader;
    }

    public void setBalanceLevel(int value) {
        balanceLevel = value;
    }

    public int getBalanceLevel() {
        return balanceLevel;
    }
}
