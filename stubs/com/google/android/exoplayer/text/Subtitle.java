/*
 * Stand-in for ExoPlayer r1's Subtitle (ExoPlayer r1 is not served): a subtitle's event times
 * and the cues shown at a time.
 */
package com.google.android.exoplayer.text;

import java.util.List;

public interface Subtitle {

    int getEventTimeCount();

    long getEventTime(int index);

    long getLastEventTime();

    int getNextEventTimeIndex(long timeUs);

    List<Cue> getCues(long timeUs);
}
