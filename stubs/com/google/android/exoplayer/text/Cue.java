/*
 * Stand-in for ExoPlayer r1's Cue (ExoPlayer r1 is not served): text.b only hands cues on, so
 * none of its members are used.
 */
package com.google.android.exoplayer.text;

/**
 * Empty, unlike ExoPlayer's Cue, which holds the text.
 */
public class Cue {
}
