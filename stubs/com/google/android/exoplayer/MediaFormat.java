/*
 * Stand-in for ExoPlayer r1's MediaFormat (ExoPlayer r1 is not served): only the subsample
 * offset that the subtitle parser helper reads.
 */
package com.google.android.exoplayer;

public class MediaFormat {

    /**
     * Added to the subtitle's times; Long.MAX_VALUE: the times are relative to the sample's.
     */
    public final long subsampleOffsetUs;

    public MediaFormat(long subsampleOffsetUs) {
        this.subsampleOffsetUs = subsampleOffsetUs;
    }
}
