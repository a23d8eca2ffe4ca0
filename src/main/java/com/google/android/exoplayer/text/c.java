package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

/**
 * Handles the parsing of subtitle data on a separate thread, managing the handover between the
 * calling thread and the parsing thread.
 */
/* package */ final class c implements Handler.Callback {

  /* package */ final Handler a;

  private final SubtitleParser subtitleParser;

  /**
   * True from d() until the parse of the current holder finishes.
   */
  private boolean parsing;
  private SampleHolder sampleHolder;
  private boolean isTimeRelativeToStream;
  private long subtitleOffsetUs;

  private b result;
  private IOException error;
  private RuntimeException runtimeError;

  public c(Looper looper, SubtitleParser subtitleParser) {
    a = new Handler(looper, this);
    this.subtitleParser = subtitleParser;
    a();
  }

  public synchronized void a() {
    // A fresh holder on every reset makes a parse still running on the old holder fail the
    // identity check in handleMessage, so its result is dropped.
    sampleHolder = new SampleHolder(1);
    parsing = false;
    result = null;
    error = null;
    runtimeError = null;
  }

  /**
   * True if an asynchronous parsing operation was started and has not yet completed.
   */
  public synchronized boolean b() {
    return parsing;
  }

  /**
   * Gets the sample holder to which a sample to parse should be written.
   *
   * @return The sample holder to which a sample to parse should be written.
   */
  public synchronized SampleHolder c() {
    return sampleHolder;
  }

  /**
   * Starts an asynchronous parsing operation.
   * <p>
   * Must only be called when {@link #b()} returns false. When the operation
   * completes, {@link #e()} may be called to retrieve the result.
   */
  public synchronized void d() {
    // Only one parse may be in flight. A second call before completion throws.
    Assertions.checkState(!parsing);
    parsing = true;
    // Clear any previous result.
    result = null;
    error = null;
    runtimeError = null;
    // Message 1: parse the sample.
    a.obtainMessage(1,
        Util.getTopInt(sampleHolder.timeUs), Util.getBottomInt(sampleHolder.timeUs),
        sampleHolder).sendToTarget();
  }

  /**
   * Takes the result of the most recently completed parsing operation.
   *
   * @return The result of the most recently completed parsing operation, or null.
   * @throws IOException If there was an error during the parsing operation.
   * @throws RuntimeException If there was an unexpected error during the parsing operation.
   */
  public synchronized b e() throws IOException {
    // Each result is returned or thrown once. The finally block clears it, so a second call
    // returns null.
    try {
      if (error != null) {
        throw error;
      } else if (runtimeError != null) {
        throw runtimeError;
      }
      return result;
    } finally {
      result = null;
      error = null;
      runtimeError = null;
    }
  }

  // Handler.Callback implementation.

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      // Messages are handled in order on one looper, so a format sent before a sample applies to
      // it. Without one, isTimeRelativeToStream and subtitleOffsetUs stay false and 0.
      case 0:
        // Set the format.
        MediaFormat mediaFormat = (MediaFormat) msg.obj;
        // A value of Long.MAX_VALUE means the format carries no subsample offset.
        isTimeRelativeToStream = mediaFormat.subsampleOffsetUs == Long.MAX_VALUE;
        // With no offset the timings are shifted by the sample's start time instead.
        subtitleOffsetUs = isTimeRelativeToStream ? 0 : mediaFormat.subsampleOffsetUs;
        break;
      // The 64-bit sample time travels as two int halves in arg1 and arg2 and is rejoined here.
      case 1:
        // Parse the sample.
        long startTimeUs = Util.getLong(msg.arg1, msg.arg2);
        SampleHolder sampleHolder = (SampleHolder) msg.obj;
        Subtitle subtitle = null;
        ParserException parserException = null;
        RuntimeException runtimeException = null;
        try {
          // Parsing runs outside the lock, so callers of b(), c() and e() are not blocked while it
          // works.
          subtitle = subtitleParser.parse(sampleHolder.data.array(), 0, sampleHolder.size);
        } catch (ParserException e) {
          parserException = e;
        } catch (RuntimeException e) {
          // The subtitle decoder failed for an unknown reason.
          runtimeException = e;
        }
        synchronized(this) {
          // Discard the result if it's no longer relevant.
          if (this.sampleHolder == sampleHolder) {
            // The subtitle is null when parsing threw. e() throws the stored exception before
            // returning it.
            this.result = new b(subtitle, isTimeRelativeToStream, startTimeUs,
                subtitleOffsetUs);
            this.error = parserException;
            this.runtimeError = runtimeException;
            // The flag is cleared only for the current holder. A stale result leaves it as a() set
            // it.
            parsing = false;
          }
        }
        break;
      default:
        break;
    }
    return true;
  }

}
