/*
 * Keeps the last known audio settings (volume and its maximum, bass, treble and their shared
 * maximum, fader, balance, fader mode, bass level and mute) as plain ints behind one shared
 * instance. Every field is static, so all callers read and write the same values whichever
 * reference they use, and reset puts them all back to their starting values. Setters store what
 * they are given with no check against volumeMax, bassTrebleMax or faderBalanceMax.
 */
package com.sz.easyway.ewaylink;

public class AudioState {

    /**
     * Built when the class loads; its constructor calls reset, which sets the same values the
     * field initialisers already gave.
     */
    public static AudioState instance = new AudioState();

    /**
     * Static, so a reset or a setter called through any reference changes what every caller sees.
     */
    private static int faderMode = -1;

    private static int volumeMax = 0;

    private static int faderBalanceMax = -1;

    private static int volume = 0;

    private static int bassLevel = -1;

    private static int bassTrebleMax = 0;

    private static int bassValue = 0;

    private static int trebleValue = 0;

    private static int faderValue = 0;

    private static int balanceValue = 0;

    private static int mute = -1;

    private AudioState() {
        reset();
    }

    public static AudioState getInstance() {
        return instance;
    }

    /**
     * Restores -1 for the fader mode, the fader/balance range, bassLevel and mute and 0 for every
     * other field, matching the field initialisers.
     */
    public void reset() {
        faderMode = -1;

        volumeMax = 0;

        faderBalanceMax = -1;

        volume = 0;

        bassLevel = -1;

        bassTrebleMax = 0;

        bassValue = 0;

        trebleValue = 0;

        faderValue = 0;

        balanceValue = 0;

        mute = -1;
    }

    public void setVolumeMax(int value) {
        volumeMax = value;
    }

    public void setFaderBalanceMax(int value) {
        faderBalanceMax = value;
    }

    public int getVolumeMax() {
        return volumeMax;
    }

    public void setVolume(int value) {
        volume = value;
    }

    public int getFaderBalanceMax() {
        return faderBalanceMax;
    }

    public void setBassLevel(int value) {
        bassLevel = value;
    }

    public int getVolume() {
        return volume;
    }

    public void setBassValue(int value) {
        bassValue = value;
    }

    public int getBassValue() {
        return bassValue;
    }

    public void setTrebleValue(int value) {
        trebleValue = value;
    }

    public int getTrebleValue() {
        return trebleValue;
    }

    public void setFaderValue(int value) {
        faderValue = value;
    }

    public int getFaderValue() {
        return faderValue;
    }

    public void setMute(int value) {
        mute = value;
    }

    public int getMute() {
        return mute;
    }

    public void setFaderMode(int value) {
        faderMode = value;
    }

    public int getFaderMode() {
        return faderMode;
    }

    public void setBalanceValue(int value) {
        balanceValue = value;
    }

    public int getBalanceValue() {
        return balanceValue;
    }

    public void setBassTrebleMax(int value) {
        bassTrebleMax = value;
    }

    public int getBassTrebleMax() {
        return bassTrebleMax;
    }
}
