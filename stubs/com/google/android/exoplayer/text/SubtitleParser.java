/*
 * Stand-in for ExoPlayer r1's SubtitleParser (ExoPlayer r1 is not served).
 */
package com.google.android.exoplayer.text;

import com.google.android.exoplayer.ParserException;

public interface SubtitleParser {

    Subtitle parse(byte[] data, int offset, int length) throws ParserException;
}
