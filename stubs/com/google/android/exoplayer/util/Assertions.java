/*
 * Stand-in for ExoPlayer r1's Assertions (ExoPlayer r1 is not served).
 */
package com.google.android.exoplayer.util;

public final class Assertions {

    private Assertions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
