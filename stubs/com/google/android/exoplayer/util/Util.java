/*
 * Stand-in for ExoPlayer r1's Util (ExoPlayer r1 is not served): a long's two int halves and
 * back, as a Message carries it.
 */
package com.google.android.exoplayer.util;

public final class Util {

    private Util() {
    }

    public static int getTopInt(long value) {
        return (int) (value >>> 32);
    }

    public static int getBottomInt(long value) {
        return (int) value;
    }

    public static long getLong(int topInteger, int bottomInteger) {
        return ((long) topInteger << 32) | (bottomInteger & 0xFFFFFFFFL);
    }
}
