/*
 * Stand-in for ExoPlayer r1's SampleHolder (ExoPlayer r1 is not served): a sample's time, its
 * data and the size of that data; the writer of a sample sets all three.
 */
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public class SampleHolder {

    public ByteBuffer data;
    public int size;
    public long timeUs;

    /**
     * The mode is ignored; ExoPlayer's SampleHolder keeps it.
     */
    public SampleHolder(int bufferReplacementMode) {
    }
}
