/*
 * Keeps a sticky background service running three repeating jobs on one worker thread. The first
 * job sends an analytics session ping at a period taken from online config. The second posts up to
 * two promotional notifications once set times have passed since first launch, and the third
 * fetches switch status every day. onStartCommand seeds each job's message only if none is queued,
 * and each handler case re-queues its own message, so each job keeps at most one pending message.
 * The first-launch time and the notification count live in default shared preferences, which
 * onCreate, onStartCommand and the notification job all read or write.
 */
package com.sydarex.emoji.keyboard.theme.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.utils.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

public class AnalyticService extends Service {

    private static final String TAG = AnalyticService.class.getSimpleName();
    /**
     * Bound to the worker thread's looper, so all jobs run one at a time off the main thread; it
     * is created in onCreate, so it is already set when onStartCommand and onDestroy use it.
     */
    private ServiceHandler handler;

    public AnalyticService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated thread lets job 1 sleep for ten seconds without blocking the main thread.
        HandlerThread handlerThread = new HandlerThread("handler_thread");
        handlerThread.start();

        handler = new ServiceHandler(handlerThread.getLooper());

        // Only the first creation stores the time; a stored non-zero value is kept, so the
        // notification thresholds measure from the very first run.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("pref_app_first_launch_time", 0) == 0) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("pref_app_first_launch_time", System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void onDestroy() {
        // Starting the service from its own onDestroy asks the system for a fresh instance, whose
        // onCreate and onStartCommand re-queue every job, because quitting the old looper drops
        // the messages still pending on it.
        Intent intent = new Intent(getApplicationContext(), AnalyticService.class);
        getApplicationContext().startService(intent);
        // The restarted service makes its own worker thread.
        handler.getLooper().quit();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start requests also arrive here, and the hasMessages guards keep one pending
        // message per job instead of stacking duplicates.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }

        Log.d(TAG, "onStartCommand()");

        int notify_number = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_notification_number", 0);
        // The notification check is seeded only while fewer than two notifications have been
        // shown, so once the count reaches 2 it is never queued again.
        if (!handler.hasMessages(2) && notify_number < 2) {
            // 5 min
            handler.sendEmptyMessageDelayed(2, 300000);
        }

        if (!handler.hasMessages(3)) {
            handler.sendEmptyMessage(3);
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper loop) {
            super(loop);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case 1:
                    // get switch status online
                    OnlineConfigAgent onlineConfigAgent = OnlineConfigAgent.getInstance();
                    onlineConfigAgent.updateOnlineConfig(AnalyticService.this);
                    String newConfig = onlineConfigAgent.getConfigParams(AnalyticService.this, "background_service_wakeup_duration");
                    // 12 hours in default
                    int duration = 1000 * 60 * 60 * 12;
                    if (!TextUtils.isEmpty(newConfig)) {
                        try {
                            // The online value is a whole number of hours, and Integer.decode also
                            // accepts forms such as 0x18 for 24. Text that cannot be parsed leaves
                            // the 12-hour default of 43,200,000 ms.
                            duration = 1000 * 60 * 60 * Integer.decode(newConfig);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // Opening a session, holding it for ten seconds and then closing it reports
                    // one analytics session; the sleep blocks this worker thread, so jobs 2 and 3
                    // wait behind it.
                    MobclickAgent.onResume(AnalyticService.this);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MobclickAgent.onPause(AnalyticService.this);

                    // delay for next wakeup
                    if (!hasMessages(1)) {
                        sendEmptyMessageDelayed(1, duration);
                    }

                    break;

                case 2:
                    long firstLaunch = PreferenceManager.getDefaultSharedPreferences(AnalyticService.this).getLong("pref_app_first_launch_time", 0);
                    long current = System.currentTimeMillis();
                    long interval = current - firstLaunch;
                    // 15 minutes threshold
                    int first_threshold = 1000 * 60 * 15;
                    // 24 hours
                    int sec_threshold = 1000 * 60 * 60 * 24;
                    int notify_number = PreferenceManager.getDefaultSharedPreferences(AnalyticService.this).getInt("pref_notification_number", 0);
                    String type = PreferenceManager.getDefaultSharedPreferences(AnalyticService.this).getString("pref_theme_type", getString(R.string.theme_type));
                    // The first notification needs at least 15 minutes (900,000 ms) since first
                    // launch and none shown yet. Both branches also require that the app is not
                    // used in CN, that the named package is not installed, and that the theme type
                    // contains the letter m.
                    if (interval >= first_threshold && notify_number <= 0 && !Util.isAppUsedInCN(AnalyticService.this) && !Util.isInstalled(AnalyticService.this, "com.link.messages.sms") && type.toLowerCase().contains("m")) {
                        Log.d(TAG, "showNotification()");
                        // New intent
                        Intent intent = new Intent(AnalyticService.this, MainActivity.class);
                        intent.putExtra("from_message_notification", true);
                        PendingIntent pendingIntent = PendingIntent.getActivity(AnalyticService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Set my own Notification Layout
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(AnalyticService.this);
                        RemoteViews content = new RemoteViews(AnalyticService.this.getPackageName(), R.layout.notification_custom_view);
                        content.setImageViewResource(R.id.notification_custom_image,R.drawable.message_theme_notification);
                        builder.setAutoCancel(true).setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher).setContent(content);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setDefaults(Notification.DEFAULT_ALL);
                        } else {
                            builder.setDefaults(Notification.DEFAULT_SOUND);
                        }

                        Notification notification = builder.build();

                        NotificationManager notificationManager =
                                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        try {
                            notificationManager.notify(0, notification);
                        } catch (Exception e) {
                            Log.w(TAG, " Exception happens: " + e.getMessage());
                        }

                        // The count is stored at once, so the next 5-minute tick reads 1 and skips
                        // this branch.
                        PreferenceManager.getDefaultSharedPreferences(AnalyticService.this).edit().putInt("pref_notification_number", 1).apply();
                    }

                    // The second notification comes after 24 hours (86,400,000 ms). The count
                    // tested here was read before the first branch ran, so if 24 hours have passed
                    // with none shown, both branches run in the same tick. Both use notification
                    // id 0, so the second replaces the first and the count ends at 2.
                    if (interval >= sec_threshold && notify_number < 2 && !Util.isAppUsedInCN(AnalyticService.this) && !Util.isInstalled(AnalyticService.this, "com.link.messages.sms") && type.toLowerCase().contains("m")) {
                        Log.d(TAG, "showNotification()");
                        // New intent
                        Intent intent = new Intent(AnalyticService.this, MainActivity.class);
                        intent.putExtra("from_message_notification", true);
                        PendingIntent pendingIntent = PendingIntent.getActivity(AnalyticService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Set my own Notification Layout
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(AnalyticService.this);
                        RemoteViews content = new RemoteViews(AnalyticService.this.getPackageName(), R.layout.notification_custom_view);
                        content.setImageViewResource(R.id.notification_custom_image,R.drawable.message_theme_notification);
                        builder.setAutoCancel(true).setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher).setContent(content);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setDefaults(Notification.DEFAULT_ALL);
                        } else {
                            builder.setDefaults(Notification.DEFAULT_SOUND);
                        }

                        Notification notification = builder.build();

                        NotificationManager notificationManager =
                                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        try {
                            notificationManager.notify(0, notification);
                        } catch (Exception e) {
                            Log.w(TAG, " Exception happens: " + e.getMessage());
                        }

                        PreferenceManager.getDefaultSharedPreferences(AnalyticService.this).edit().putInt("pref_notification_number", 2).apply();
                    }

                    // Repeats every 300,000 ms. The local count still holds the old value, so
                    // after the second notification one more check is queued; that tick reads 2
                    // and ends the cycle.
                    if (!handler.hasMessages(2) && notify_number < 2) {
                        // 5 min
                        handler.sendEmptyMessageDelayed(2, 300000);
                    }
                    break;

                case 3:
                    // Fetches switch status on this worker thread, then queues itself again 24
                    // hours (86,400,000 ms) later.
                    Util.fetchSwitchStatus(AnalyticService.this);
                    if (!handler.hasMessages(3)) {
                        // 24 hours
                        handler.sendEmptyMessageDelayed(3, 1000 * 60 * 60 * 24);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
