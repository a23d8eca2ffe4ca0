/*
 * Robolectric tests of AnalyticService's scheduling, driven through its private handler. Going by
 * the test names, messages with what 1, 2 and 3 are the analytics session, the reminder check and
 * the daily config fetch. create pauses the worker looper, so nothing runs until a test calls
 * elapse or idle, and delays reads the queue directly to see what is scheduled and when. Each test
 * removes the kinds it does not exercise, so that only one job runs when the looper idles.
 */
package com.sydarex.emoji.keyboard.theme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sydarex.emoji.keyboard.theme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnalyticServiceTest {

    /**
     * 3,600,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A created service whose worker thread runs its messages only when the test idles it. */
    private static ServiceController<AnalyticService> create() {
        ServiceController<AnalyticService> controller = Robolectric.buildService(AnalyticService.class).create();
        // Pausing right after create() keeps the messages from later start commands queued, so
        // delays() can inspect them.
        shadowOf(handler(controller).getLooper()).pause();
        return controller;
    }

    private static Handler handler(ServiceController<AnalyticService> controller) {
        // Reads the private field named handler; renaming that field in AnalyticService breaks
        // every test here.
        return ReflectionHelpers.getField(controller.get(), "handler");
    }

    /** The delays from now of the queued messages of one kind. */
    private static String delays(Handler handler, int what) {
        MessageQueue queue = handler.getLooper().getQueue();
        StringBuilder delays = new StringBuilder();
        // MessageQueue guards its list with its own monitor, so holding it keeps the worker from
        // changing the list during the walk.
        synchronized (queue) {
            // The framework's private fields: the head of the queue and each message's link to the
            // next, in order of when.
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null;
                    m = ReflectionHelpers.getField(m, "next")) {
                if (m.getTarget() == handler && m.what == what) {
                    // E.g. a reminder check posted 5 minutes ahead reads 300000. Several matches
                    // are joined with commas, and no match gives an empty string.
                    delays.append(delays.length() == 0 ? "" : ",").append(m.getWhen() - SystemClock.uptimeMillis());
                }
            }
        }
        return delays.toString();
    }

    /** Lets time pass: the worker's clock, and the real time since the first launch. */
    private void elapse(ServiceController<AnalyticService> controller, long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        long firstLaunch = prefs.getLong("pref_app_first_launch_time", 0);
        // E.g. three 5-minute calls age the first launch by 15 minutes, the point where the first
        // reminder is expected.
        prefs.edit().putLong("pref_app_first_launch_time", firstLaunch - millis).commit();
        // Runs only the messages due by the advanced time; later ones stay queued.
        shadowOf(handler(controller).getLooper()).idle();
    }

    /** Starts the service with only the reminder check queued. */
    private static ServiceController<AnalyticService> startForReminders() {
        ServiceController<AnalyticService> controller = create().startCommand(0, 1);
        // Leaves only the reminder check (2), posted 300000 ms ahead.
        handler(controller).removeMessages(1);
        handler(controller).removeMessages(3);
        return controller;
    }

    /** Whether the service's worker is in the session's Thread.sleep. */
    private static boolean isSleeping(Thread thread) {
        StackTraceElement[] frames = thread.getStackTrace();
        // Starts at 1 because the frame just above the match, at i - 1, must be Thread.sleep;
        // frame 0 is the top of the stack.
        for (int i = 1; i < frames.length; i++) {
            if (frames[i].getClassName().equals(AnalyticService.class.getName() + "$ServiceHandler")) {
                return frames[i - 1].getClassName().equals(Thread.class.getName())
                        && frames[i - 1].getMethodName().equals("sleep");
            }
        }
        // Also false when the worker is not inside ServiceHandler at all.
        return false;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startRecordsTheFirstLaunchOnceAndQueuesOneOfEachJob() {
        ServiceController<AnalyticService> controller = create();
        long firstLaunch = prefs.getLong("pref_app_first_launch_time", 0);
        // create() alone is expected to store a positive first-launch time.
        assertTrue(firstLaunch > 0);

        // Three start commands still leave one message of each kind: 1 and 3 due now, and 2 due in
        // 5 minutes.
        controller.startCommand(0, 1).startCommand(0, 2).startCommand(0, 3);
        Handler handler = handler(controller);
        assertEquals("0", delays(handler, 1));
        assertEquals("300000", delays(handler, 2));
        assertEquals("0", delays(handler, 3));

        // With the first launch an hour old and the count already at 2, a new service is expected
        // to keep the old time and queue no reminder check.
        prefs.edit().putLong("pref_app_first_launch_time", firstLaunch - HOUR)
                .putInt("pref_notification_number", 2).commit();
        ServiceController<AnalyticService> later = create().startCommand(0, 1);
        assertEquals(firstLaunch - HOUR, prefs.getLong("pref_app_first_launch_time", 0));
        assertEquals("", delays(handler(later), 2));
    }

    @Test
    public void remindersComeAfter15MinutesAnd24HoursThenStopAndOpenTheMessagePrompt() throws Exception {
        ServiceController<AnalyticService> controller = startForReminders();
        Handler handler = handler(controller);

        elapse(controller, 5 * 60 * 1000L);
        elapse(controller, 5 * 60 * 1000L);
        // No notification at 5 or 10 minutes; the first one is expected at 15 minutes.
        assertEquals(0, shadowOf(notifications()).size());
        elapse(controller, 5 * 60 * 1000L);
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(1, prefs.getInt("pref_notification_number", 0));
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals(R.layout.notification_custom_view, notification.contentView.getLayoutId());

        // Sending the contentIntent is expected to open MainActivity with
        // from_message_notification set.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_message_notification", false));

        notifications().cancelAll();
        // The age is now 23 h 15 min, so none yet. One more hour, to 24 h 15 min, brings the
        // second reminder.
        elapse(controller, 23 * HOUR);
        assertEquals(0, shadowOf(notifications()).size());
        elapse(controller, HOUR);
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(2, prefs.getInt("pref_notification_number", 0));

        notifications().cancelAll();
        // A check is still queued after the second reminder. Running it posts nothing and queues
        // no further check, so reminders stop at two.
        assertEquals("300000", delays(handler, 2));
        elapse(controller, 5 * 60 * 1000L);
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("", delays(handler, 2));
    }

    @Test
    public void noReminderForATypeWithoutMInChinaOrWithTheMessageAppInstalled() {
        // KC contains no M, so no reminder is expected.
        prefs.edit().putString("pref_theme_type", "KC").commit();
        elapse(startForReminders(), 25 * HOUR);

        prefs.edit().remove("pref_theme_type").commit();
        // Country CN, with the theme type removed so that the locale alone decides.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        elapse(startForReminders(), 25 * HOUR);

        RuntimeEnvironment.setQualifiers("en-rUS");
        // Installs the message package, with the US locale restored.
        PackageInfo message = new PackageInfo();
        message.packageName = "com.link.messages.sms";
        shadowOf(app.getPackageManager()).installPackage(message);
        elapse(startForReminders(), 25 * HOUR);

        // 25 h passes both reminder times, so a notification from any of the three starts would
        // show here.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, prefs.getInt("pref_notification_number", 0));
    }

    @Test
    public void analyticsSessionRepeatsAfterTheConfiguredHoursOr12() throws Exception {
        SharedPreferences config = app.getSharedPreferences("online_config", Context.MODE_PRIVATE);
        // Two hours is expected to come through the online_config preferences as the session
        // interval.
        config.edit().putString("background_service_wakeup_duration", "2").commit();
        ServiceController<AnalyticService> controller = create().startCommand(0, 1);
        Handler handler = handler(controller);
        handler.removeMessages(2);
        handler.removeMessages(3);

        long start = System.currentTimeMillis();
        shadowOf(handler.getLooper()).idle();
        // The session is expected to take at least 10 s of real time and then re-post itself 2 h =
        // 7,200,000 ms ahead.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals(String.valueOf(2 * HOUR), delays(handler, 1));

        // The 10 s pause is cut short here: an interrupted sleep goes on to the next session.
        for (String value : new String[] {"", "twelve"}) {
            config.edit().putString("background_service_wakeup_duration", value).commit();
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
            Thread worker = handler.getLooper().getThread();
            // idle() blocks until the worker has run the message. It therefore runs on another
            // thread, while this one polls the worker every 5 ms and interrupts it once it sleeps.
            Thread idler = new Thread(() -> shadowOf(handler.getLooper()).idle());
            idler.start();
            while (idler.isAlive()) {
                if (isSleeping(worker)) {
                    worker.interrupt();
                }
                Thread.sleep(5);
            }
            // An empty or non-numeric value is expected to fall back to 12 h = 43,200,000 ms; the
            // value labels any failure.
            assertEquals(value, String.valueOf(12 * HOUR), delays(handler, 1));
        }
    }

    @Test
    public void dailyFetchStoresTheSwitchStatusAndDestroyRestartsTheService() {
        // Only message_pkg_name is set in the online config.
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                .putString("message_pkg_name", "my.messages").commit();
        ServiceController<AnalyticService> controller = create().startCommand(0, 1);
        Handler handler = handler(controller);
        handler.removeMessages(1);
        handler.removeMessages(2);

        shadowOf(handler.getLooper()).idle();
        // Stored under pref_ plus the parameter name, the same key form as Util's SWITCH_PARAMS.
        assertEquals("my.messages", prefs.getString("pref_message_pkg_name", null));
        // The fetch re-posts itself 24 h = 86,400,000 ms ahead.
        assertEquals(String.valueOf(24 * HOUR), delays(handler, 3));

        // Cleared so that the only started service seen after destroy is the restart.
        shadowOf(app).clearStartedServices();
        controller.destroy();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(AnalyticService.class.getName(), restart.getComponent().getClassName());
    }
}
