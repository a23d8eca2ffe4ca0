/*
 * Shows a splash screen for at most about ten seconds while an interstitial ad loads, animating
 * five dots and offering a privacy policy link. A Timer thread posts a tick every 500 ms to a
 * main-thread handler. The handler lowers a countdown, moves the highlighted dot, and finishes the
 * activity once the countdown drops below zero. Outside CN an interstitial is loaded, and either
 * showing it or failing to load it cancels the timer and ends the splash early. The handler holds
 * the activity only weakly, and onDestroy cancels the timer and clears queued messages.
 */
package com.sydarex.emoji.keyboard.theme.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.utils.Util;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    private ImageView firstDot, secondDot, thirdDot, fourthDot, fifthDot;
    MoPubInterstitial interstitial;
    /**
     * Runs its task on a background thread, so the task only posts a message and leaves every view
     * change to the handler.
     */
    Timer timer = new Timer();
    // Remaining ticks before the splash closes
    private int countdown = 20;
    /**
     * Built during field initialisation on the main thread, so it uses the main looper and may
     * touch views.
     */
    private SplashHandler handler = new SplashHandler(this);

    TimerTask timerTask = new TimerTask() {
        @Override
        public final void run() {
            Message message = new Message();
            // Message 4 is the tick that the handler counts down on.
            message.what = 4;
            handler.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        firstDot = (ImageView) findViewById(R.id.dot_1);
        secondDot = (ImageView) findViewById(R.id.dot_2);
        thirdDot = (ImageView) findViewById(R.id.dot_3);
        fourthDot = (ImageView) findViewById(R.id.dot_4);
        fifthDot = (ImageView) findViewById(R.id.dot_5);

        // The ad is requested only when the app is not used in CN; otherwise only the countdown
        // ends the splash.
        if (!Util.isAppUsedInCN(this)) {
            interstitial = new MoPubInterstitial(SplashActivity.this, getString(R.string.mopub_in_interstital_ad_id));
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    // Shows the ad only once it reports ready, then cancels the timer and finishes
                    // the splash instead of waiting for the countdown.
                    if (SplashActivity.this.interstitial.isReady()) {
                        SplashActivity.this.interstitial.show();
                        timer.cancel();
                        finish();
                    }
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    Log.d("MoPub", "InterstitialADForIN error: " + errorCode.toString());
                    // onDestroy sets the timer to null, so a failure reported after destroy does
                    // nothing.
                    if (timer != null) {
                        timer.cancel();
                        finish();
                    }
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {

                }
            });
            interstitial.load();
        }

        // A zero delay with a 500 ms period makes the first tick run immediately.
        timer.schedule(timerTask, 0, 500L);

        // Message 0 only queues message 1, so the switch-status fetch runs on a later pass of the
        // main looper, after onCreate has returned.
        handler.sendEmptyMessage(0);

        Spanned html = Html.fromHtml("<a href=\"http://www.app-privacy.example/xn/PrivacyPolicy.html\">" + getString(R.string.privacy_policy_text2) + "</a>");
        // Wrapping the parsed HTML keeps its link span and adds an underline across the whole
        // text.
        SpannableString spanString = new SpannableString(html);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView privacyText2 = (TextView) findViewById(R.id.privacy_policy_text2);
        privacyText2.setText(spanString);

        privacyText2.setLinkTextColor(getResources().getColor(R.color.white));
        // LinkMovementMethod makes the link span respond to taps.
        privacyText2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // DO nothing
    }

    @Override
    protected void onDestroy() {
        if (!Util.isAppUsedInCN(this)) {
            if (interstitial != null) {
                interstitial.destroy();
                interstitial = null;
            }
        }
        // Cancelling stops further ticks, and setting the field to null is what the ad failure
        // callback checks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (handler != null) {
            // A null token removes every queued message, so ticks posted before destroy never run.
            handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    private static final class SplashHandler extends Handler {
        /**
         * A static class with a weak reference keeps queued messages from holding the activity
         * alive; messages that arrive after it has been collected are ignored.
         */
        private final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);

            SplashActivity activity = activityRef.get();
            if (activity != null) {
                switch (message.what) {
                    case 0:
                        sendEmptyMessage(1);
                        break;

                    case 1:
                        Util.fetchSwitchStatus(activity);
                        break;

                    case 4:
                        activity.countdown--;
                        // The countdown modulo 5 picks the focused dot: 4 is first, 3 second, 2
                        // third, 1 fourth and 0 fifth. Counting down from 19, the focus therefore
                        // steps from the first dot to the fifth every 2.5 seconds and then wraps,
                        // with each block below listing the four countdown values for one
                        // position.
                        if (activity.countdown == 0 || activity.countdown == 5 || activity.countdown == 10 || activity.countdown == 15) {
                            activity.firstDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.secondDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.thirdDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fourthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fifthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_focus));
                        }

                        if (activity.countdown == 1 || activity.countdown == 6 || activity.countdown == 11 || activity.countdown == 16) {
                            activity.firstDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.secondDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.thirdDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fourthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_focus));
                            activity.fifthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                        }

                        if (activity.countdown == 2 || activity.countdown == 7 || activity.countdown == 12 || activity.countdown == 17) {
                            activity.firstDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.secondDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.thirdDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_focus));
                            activity.fourthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fifthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                        }

                        if (activity.countdown == 3 || activity.countdown == 8 || activity.countdown == 13 || activity.countdown == 18) {
                            activity.firstDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.secondDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_focus));
                            activity.thirdDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fourthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fifthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                        }

                        if (activity.countdown == 4 || activity.countdown == 9 || activity.countdown == 14 || activity.countdown == 19) {
                            activity.firstDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_focus));
                            activity.secondDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.thirdDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fourthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                            activity.fifthDot.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_normal));
                        }
                        // Below zero means all 21 ticks have run, so the timer stops and the
                        // splash closes. A value of -1 matches no dot block, so the dots keep
                        // their last state.
                        if (activity.countdown < 0) {
                            activity.timer.cancel();
                            activity.finish();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
