/*
 * Robolectric tests of SplashActivity. In China, back is ignored and a five-dot indicator's focus
 * steps on a real-time countdown that ends the splash. Elsewhere, the interstitial's NO_FILL
 * answer, posted to the main looper, finishes the splash once the looper is idled. A third test
 * checks the privacy link and that the online theme type reaches the default preferences, while
 * focusedDot finds the dot whose drawable came from the focus resource.
 */
package com.sydarex.emoji.keyboard.theme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydarex.emoji.keyboard.theme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final int[] DOTS = {R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4, R.id.dot_5};

    /** The number (1 to 5) of the dot that shows focus, or 0 when none or several do. */
    private static int focusedDot(SplashActivity activity) {
        // Two focused dots give 0, so a half-done update is never taken for a step: dot_2 alone
        // gives 2, but dot_2 and dot_3 together give 0.
        int focused = 0;
        for (int i = 0; i < DOTS.length; i++) {
            ImageView dot = (ImageView) activity.findViewById(DOTS[i]);
            if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.dot_focus) {
                if (focused != 0) {
                    return 0;
                }
                focused = i + 1;
            }
        }
        return focused;
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaTheDotFocusMovesEvery500MsAndTheSplashClosesAfterTheCountdownNotOnBack() throws Exception {
        long start = System.currentTimeMillis();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // In China no interstitial exists, and back does not close the splash while it counts.
        assertNull(activity.interstitial);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The timer ticks in real time; each of its messages is run one at a time.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        List<Integer> focus = new ArrayList<>();
        focus.add(focusedDot(activity));
        long deadline = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            // With nothing due yet, sleeping lets the real-time clock reach the next tick.
            if (looper.isIdle()) {
                Thread.sleep(20);
                continue;
            }
            looper.runOneTask();
            int dot = focusedDot(activity);
            // Only changes are kept, so repeated reads of the same dot add nothing.
            if (focus.get(focus.size() - 1) != dot) {
                focus.add(dot);
            }
        }

        // 21 ticks, 500 ms apart, the first at once; the ticks before this loop ran in setup().
        assertTrue(activity.isFinishing());
        // 21 ticks with the first at once span 20 * 500 = 10000 ms; the 9900 threshold leaves 100
        // ms of slack.
        assertTrue(System.currentTimeMillis() - start >= 9900);
        assertTrue(focus.toString(), focus.size() >= 15);
        for (int i = 1; i < focus.size(); i++) {
            // Each step goes to the next dot, wrapping 5 to 1: after 3 comes 3 % 5 + 1 = 4, and
            // after 5 comes 1.
            assertEquals(focus.toString(), focus.get(i - 1) % 5 + 1, (int) focus.get(i));
        }
        assertEquals(5, (int) focus.get(focus.size() - 1));
    }

    @Test
    public void outsideChinaTheNoFillAnswerClosesTheSplashAtOnce() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The idle delivers NO_FILL, after which the splash is finishing.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSplashShowsThePrivacyLinkAndFetchesTheSwitchStatus() {
        Context context = RuntimeEnvironment.getApplication();
        // Lower-case mc in the online config must come out as MC in the default preferences.
        context.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                .putString("theme_type", "mc").commit();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView privacy = (TextView) activity.findViewById(R.id.privacy_policy_text2);
        assertEquals(context.getString(R.string.privacy_policy_text2), privacy.getText().toString());
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals(1, links.length);
        // A single link span with a web URL, and LinkMovementMethod so the link responds to taps.
        assertTrue(links[0].getURL().startsWith("http"));
        assertTrue(privacy.getMovementMethod() instanceof LinkMovementMethod);

        assertEquals("MC", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_theme_type", null));
    }
}
