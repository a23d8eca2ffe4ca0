package com.google.android.exoplayer.text;

import java.util.List;

/**
 * A {@link Subtitle} wrapper that shifts the timings of the underlying subtitle.
 */
/* package */ final class b implements Subtitle {

  public final long a;

  private final Subtitle subtitle;
  private final long offsetUs;

  /**
   * @param subtitle The underlying subtitle whose timings are being shifted.
   * @param isTimeRelativeToStream If true, the timings are offset by {@code startTimeUs};
   *     otherwise they are offset starting from zero.
   * @param startTimeUs The start time of the sample that contained the subtitle.
   * @param subsampleOffsetUs A further time offset applied to the subtitle, in microseconds.
   */
  public b(Subtitle subtitle, boolean isTimeRelativeToStream, long startTimeUs,
      long subsampleOffsetUs) {
    this.subtitle = subtitle;
    // Keeps the unshifted sample start time, whichever way the offset is computed.
    this.a = startTimeUs;
    // For example, startTimeUs 1,000,000 and subsampleOffsetUs 500 give an offset of 1,000,500
    // when relative to the stream, and 500 otherwise.
    this.offsetUs = (isTimeRelativeToStream ? startTimeUs : 0) + subsampleOffsetUs;
  }

  @Override
  public final int getEventTimeCount() {
    return subtitle.getEventTimeCount();
  }

  @Override
  public final long getEventTime(int index) {
    return subtitle.getEventTime(index) + offsetUs;
  }

  @Override
  public final long getLastEventTime() {
    return subtitle.getLastEventTime() + offsetUs;
  }

  @Override
  public final int getNextEventTimeIndex(long timeUs) {
    // Maps the query back into the underlying subtitle's time base by subtracting the same offset
    // that event times add.
    return subtitle.getNextEventTimeIndex(timeUs - offsetUs);
  }


  @Override
  public final List<Cue> getCues(long timeUs) {
    return subtitle.getCues(timeUs - offsetUs);
  }

}
