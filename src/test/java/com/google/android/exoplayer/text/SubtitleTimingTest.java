/*
 * Robolectric tests of the timing wrapper b and the parsing helper c, both fed by a stub Subtitle
 * with fixed event times. The helper tests give c a paused HandlerThread looper and a parser
 * lambda, so a parse runs only when the test idles the looper. That lets the assertions pin the
 * order of calls: fill the sample from c(), call d(), idle, then call e(). b() is expected to be
 * true only between d() and the idle.
 */
package com.google.android.exoplayer.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTimingTest {

    /** A subtitle with events at 100 and 200 µs that records the times it is asked about. */
    private static final class TwoEvents implements Subtitle {
        /**
         * Every time passed to getNextEventTimeIndex or getCues, in call order, so a test can
         * compare them with the times it passed in.
         */
        final List<Long> askedTimes = new ArrayList<>();
        final List<Cue> cues = Collections.singletonList(new Cue());

        @Override
        public int getEventTimeCount() {
            return 2;
        }

        @Override
        public long getEventTime(int index) {
            // Index 0 gives 100 and index 1 gives 200.
            return 100 * (index + 1);
        }

        @Override
        public long getLastEventTime() {
            return 200;
        }

        @Override
        public int getNextEventTimeIndex(long timeUs) {
            askedTimes.add(timeUs);
            // Fixed at 1 whatever the time, so only the recorded time shows what was asked.
            return 1;
        }

        @Override
        public List<Cue> getCues(long timeUs) {
            askedTimes.add(timeUs);
            return cues;
        }
    }

    @Test
    public void shiftedSubtitleOffsetsTimesByStartAndOffsetOrByOffsetAlone() {
        TwoEvents subtitle = new TwoEvents();
        b relative = new b(subtitle, true, 1000, 5);
        assertEquals(1000, relative.a);
        assertEquals(2, relative.getEventTimeCount());
        // Expected with true: 100 + 1000 + 5 = 1105, last event 200 + 1005 = 1205, and a query at
        // 1150 reaches the stub as 1150 - 1005 = 145.
        assertEquals(1105, relative.getEventTime(0));
        assertEquals(1205, relative.getLastEventTime());
        assertEquals(1, relative.getNextEventTimeIndex(1150));
        // 1205 is expected to reach the stub as 200, with the same 1005 removed.
        assertSame(subtitle.cues, relative.getCues(1205));
        assertEquals(List.of(145L, 200L), subtitle.askedTimes);

        b absolute = new b(subtitle, false, 1000, 5);
        assertEquals(1000, absolute.a);
        // With false only the 5 is expected to apply: 200 gives 205, and 105 reaches the stub as
        // 100, recorded third after 145 and 200.
        assertEquals(205, absolute.getEventTime(1));
        assertEquals(205, absolute.getLastEventTime());
        absolute.getCues(105);
        assertEquals(100L, (long) subtitle.askedTimes.get(2));
    }

    /**
     * Pausing the Robolectric looper keeps posted messages queued until idle, so the state between
     * d() and the parse can be asserted.
     */
    private static HandlerThread parsingThread() {
        HandlerThread thread = new HandlerThread("parser");
        thread.start();
        shadowOf(thread.getLooper()).pause();
        return thread;
    }

    /**
     * Only fills the SampleHolder that c() returns; the test calls d() separately.
     */
    private static void write(c helper, byte[] data, long timeUs) {
        SampleHolder holder = helper.c();
        holder.data = ByteBuffer.wrap(data);
        holder.size = data.length;
        holder.timeUs = timeUs;
    }

    @Test
    public void parsesASampleOnTheLooperAndHandsTheShiftedResultOnOnce() throws Exception {
        HandlerThread thread = parsingThread();
        List<String> parsed = new ArrayList<>();
        List<Thread> parsers = new ArrayList<>();
        // Records the bytes and the running thread, then returns a new stub.
        c helper = new c(thread.getLooper(), (data, offset, length) -> {
            parsed.add(new String(data, offset, length, StandardCharsets.UTF_8));
            parsers.add(Thread.currentThread());
            return new TwoEvents();
        });
        // Before any d(), b() is expected false.
        assertFalse(helper.b());

        // A time past an int's range travels in two halves.
        long startTimeUs = 5_000_000_000L;
        write(helper, "WEBVTT".getBytes(StandardCharsets.UTF_8), startTimeUs);
        helper.d();
        assertTrue(helper.b());
        try {
            // A second d() before the looper runs must throw IllegalStateException.
            helper.d();
            fail("a second parse while one is in flight");
        } catch (IllegalStateException expected) {
        }
        // No result exists until the looper has run.
        assertNull(helper.e());
        shadowOf(thread.getLooper()).idle();

        assertFalse(helper.b());
        assertEquals(List.of("WEBVTT"), parsed);
        // The parse is expected on the HandlerThread, not on the test thread.
        assertSame(thread, parsers.get(0));
        b result = helper.e();
        assertEquals(startTimeUs, result.a);
        // Event 0 is expected here at 100, against 107 and the start plus 100 for the two formats
        // below.
        assertEquals(100, result.getEventTime(0));
        // A second e() returns null: each result is handed on once.
        assertNull(helper.e());

        // A format with a subsample offset, then one whose times are relative to the stream.
        helper.a.obtainMessage(0, new MediaFormat(7)).sendToTarget();
        helper.d();
        shadowOf(thread.getLooper()).idle();
        // 100 + 7 = 107.
        assertEquals(107, helper.e().getEventTime(0));

        helper.a.obtainMessage(0, new MediaFormat(Long.MAX_VALUE)).sendToTarget();
        helper.d();
        shadowOf(thread.getLooper()).idle();
        // 5_000_000_000 + 100 = 5_000_000_100.
        assertEquals(startTimeUs + 100, helper.e().getEventTime(0));
    }

    @Test
    public void parseErrorsAreThrownOnceAndAResetDropsAParseInFlight() throws Exception {
        HandlerThread thread = parsingThread();
        List<RuntimeException> runtimeErrors = new ArrayList<>();
        // A one-element array, so the flag can be flipped between parses while the lambda captures
        // an effectively final reference.
        boolean[] parserError = {true};
        c helper = new c(thread.getLooper(), (data, offset, length) -> {
            if (parserError[0]) {
                throw new ParserException("bad cue");
            }
            if (!runtimeErrors.isEmpty()) {
                throw runtimeErrors.get(0);
            }
            return new TwoEvents();
        });

        write(helper, new byte[] {1}, 0);
        helper.d();
        shadowOf(thread.getLooper()).idle();
        // The ParserException is expected to come out of e() as an IOException carrying its
        // message, once only; the next e() is null.
        try {
            helper.e();
            fail("the parser's error");
        } catch (IOException expected) {
            assertEquals("bad cue", expected.getMessage());
        }
        assertNull(helper.e());

        parserError[0] = false;
        runtimeErrors.add(new IllegalArgumentException("broken decoder"));
        write(helper, new byte[] {1}, 0);
        helper.d();
        shadowOf(thread.getLooper()).idle();
        try {
            helper.e();
            fail("the decoder's error");
        } catch (IllegalArgumentException expected) {
            assertSame(runtimeErrors.get(0), expected);
        }
        assertNull(helper.e());

        runtimeErrors.clear();
        write(helper, new byte[] {1}, 0);
        helper.d();
        // a() is called between d() and the idle. b() is expected false at once, and the queued
        // parse is expected to leave no result once the looper runs.
        helper.a();
        assertFalse(helper.b());
        shadowOf(thread.getLooper()).idle();
        assertFalse(helper.b());
        assertNull(helper.e());
    }
}
