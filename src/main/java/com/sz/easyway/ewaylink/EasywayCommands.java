/*
 * Holds fixed seven-byte command frames, ASCII AT command byte arrays and a string-to-code lookup,
 * all as static members with no instance state. Two frame layouts appear: 24 arrays beginning FF
 * 55 03 02 that differ only in bytes 4 and 6, and two AA 55 frames whose last four bytes are
 * placeholders for caller values. commandToCode turns an AT command string into a small integer,
 * and isXiaFeiHangCommand tests for one string that commandToCode does not map. Every array is
 * public, so any caller shares the same instances and can change their contents.
 */
package com.sz.easyway.ewaylink;

public class EasywayCommands {

    /**
     * Sized to seven bytes, the length of every frame in this class. The reference is final but
     * its bytes are writable by any code that reaches this field.
     */
    public static final byte[] scratchBuffer = new byte[7];
    /**
     * A plain mutable static that starts false. Any caller may set it, and it is not written
     * anywhere in this class.
     */
    public static boolean ready = false;

    /**
     * In every FF 55 frame here, bytes 2 to 6 add up to 0x100, so byte 6 follows from byte 4. For
     * example, 03 + 02 + 0A + 01 + F0 = 0x100 in frameCode10. A new frame needs its last byte
     * worked out the same way.
     */
    public static final byte[] frameCode0 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x00, (byte) 0x01, (byte) 0xFA};
    public static final byte[] frameCode10 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x0A, (byte) 0x01, (byte) 0xF0};
    public static final byte[] frameCode2 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0xF8};
    public static final byte[] frameCode6 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x06, (byte) 0x01, (byte) 0xF4};
    public static final byte[] frameCode8 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x08, (byte) 0x01, (byte) 0xF2};
    public static final byte[] frameCode7 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x07, (byte) 0x01, (byte) 0xF3};
    public static final byte[] frameCode9 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x09, (byte) 0x01, (byte) 0xF1};
    public static final byte[] frameCode3 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0xF7};

    /**
     * The number in each frame name equals byte 4 read as decimal. Here 0x29 is 41, and the last
     * byte D1 keeps the 0x100 sum.
     */
    public static final byte[] frameCode41 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x29, (byte) 0x01, (byte) 0xD1};
    public static final byte[] frameCode5 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x05, (byte) 0x01, (byte) 0xF5};

    public static final byte[] frameCode51 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x33, (byte) 0x01, (byte) 0xC7};
    public static final byte[] frameCode37 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x25, (byte) 0x01, (byte) 0xD5};
    public static final byte[] frameCode38 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x26, (byte) 0x01, (byte) 0xD4};

    public static final byte[] frameCode12 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x0C, (byte) 0x01, (byte) 0xEE};
    public static final byte[] frameCode13 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x0D, (byte) 0x01, (byte) 0xED};
    public static final byte[] frameCode14 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x0E, (byte) 0x01, (byte) 0xEC};
    public static final byte[] frameCode15 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x0F, (byte) 0x01, (byte) 0xEB};
    public static final byte[] frameCode16 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x10, (byte) 0x01, (byte) 0xEA};
    public static final byte[] frameCode17 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x11, (byte) 0x01, (byte) 0xE9};

    public static final byte[] frameCode4 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x04, (byte) 0x01, (byte) 0xF6};

    public static final byte[] frameCode48 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x30, (byte) 0x01, (byte) 0xCA};
    public static final byte[] frameCode50 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x32, (byte) 0x01, (byte) 0xC8};
    public static final byte[] frameCode1 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0xF9};
    public static final byte[] frameCode49 = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x31, (byte) 0x01, (byte) 0xC9};

    // ASCII encodings of the AT command strings
    public static final byte[] atXiaFeiHang = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 88, (byte) 73, (byte) 65, (byte) 70, (byte) 69, (byte) 73, (byte) 72, (byte) 65, (byte) 78, (byte) 71};
    public static final byte[] atAccOff = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 65, (byte) 67, (byte) 67, (byte) 79, (byte) 70, (byte) 70};
    public static final byte[] atIdle = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 73, (byte) 68, (byte) 76, (byte) 69};
    public static final byte[] atUsb = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 85, (byte) 83, (byte) 66};
    public static final byte[] atSd = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 83, (byte) 68};
    public static final byte[] atAux = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 65, (byte) 85, (byte) 88};
    public static final byte[] atRadio = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 82, (byte) 65, (byte) 68, (byte) 73, (byte) 79};
    public static final byte[] atBt = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 66, (byte) 84};
    public static final byte[] atMute = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 77, (byte) 85, (byte) 84, (byte) 69};
    public static final byte[] atNoMute = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 78, (byte) 79, (byte) 77, (byte) 85, (byte) 84, (byte) 69};
    public static final byte[] atPause = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 80, (byte) 65, (byte) 85, (byte) 83, (byte) 69};
    public static final byte[] atPlay = new byte[]{(byte) 65, (byte) 84, (byte) 43, (byte) 80, (byte) 76, (byte) 65, (byte) 89};

    /**
     * Holds exactly the same seven bytes as frameCode1 but is a separate array object. Writing
     * into one does not change the other.
     */
    public static final byte[] frameCode1Alt = new byte[]{(byte) 0xFF, (byte) 0x55, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0xF9};
    /**
     * Shares the seven-byte length of the FF 55 frames but starts with AA 55. The volume frame
     * carries the volume in byte 3, the sound frame bass, treble, fader and balance in bytes 3 to 6.
     */
    public static final byte[] volumeFrame = new byte[]{(byte) 0xAA, (byte) 0x55, (byte) 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * Differs from volumeFrame only in byte 2, 02 against 01. Both start with FF in each of the
     * four value bytes until a caller fills them.
     */
    public static final byte[] soundFrame = new byte[]{(byte) 0xAA, (byte) 0x55, (byte) 0x02, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * Uses an exact, case-sensitive String.equals, so "at+xiafeihang" gives false. A null cmd
     * throws NullPointerException because equals is called on cmd.
     */
    public static boolean isXiaFeiHangCommand(String cmd){
        return cmd.equals("AT+XIAFEIHANG");
    }

    // Maps an AT command string to its numeric code, or -1 if unknown
    public static int commandToCode(String cmd) {
        // Stays -1 when no branch matches, including for this class's other recognised string
        // "AT+XIAFEIHANG" and for any lower-case spelling.
        int code = -1;
        // The chain assigns each of 1 to 15 exactly once and never 0, in no numeric order. The
        // strings are all distinct, so reordering the branches changes no result, but reusing a
        // number would make two commands indistinguishable. A null cmd throws NullPointerException
        // on this first equals.
        if (cmd.equals("AT+IDLE")) {
            code = 3;
        } else if (cmd.equals("AT+RADIO")) {
            code = 4;
        } else if (cmd.equals("AT+USB")) {
            code = 6;
        } else if (cmd.equals("AT+SD")) {
            code = 5;
        } else if (cmd.equals("AT+AUX")) {
            code = 1;
        } else if (cmd.equals("AT+BLUETOOTH")) {
            code = 2;
        } else if (cmd.equals("AT+MUTE")) {
            code = 12;
        } else if (cmd.equals("AT+NOMUTE")) {
            code = 13;
        } else if (cmd.equals("AT+PLAY")) {
            code = 14;
        } else if (cmd.equals("AT+PAUSE")) {
            code = 15;
        } else if (cmd.equals("AT+DISC")) {
            code = 7;
        } else if (cmd.equals("AT+DAB")) {
            code = 8;
        } else if (cmd.equals("AT+TV")) {
            code = 9;
        } else if (cmd.equals("AT+IPOD")) {
            code = 10;
        } else if (cmd.equals("AT+PHONE")) {
            code = 11;
        }
        // For example, "AT+SD" skips the IDLE, RADIO and USB tests, matches the fourth branch and
        // returns 5. "AT+SD " with a trailing space matches nothing and returns -1.
        return code;
    }
}
