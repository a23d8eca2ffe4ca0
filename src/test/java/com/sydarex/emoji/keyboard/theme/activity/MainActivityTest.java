/*
 * Robolectric tests of MainActivity, the screen whose apply button either opens a companion app's
 * theme manager or first prompts the user to get a missing app. The helpers build the activity and
 * then idle the main looper, so work posted during setup, such as the banner's answer, has already
 * run. They also seed the theme type preference before a launch, register fake installed packages,
 * and read the next started intent while skipping the splash that every launch starts. Each test
 * then checks which ConfirmDialog prompt shows, its cancel action number, and what clicks or back
 * presses start. Preferences and installed packages carry over between launches within one test,
 * so the order of install, dismiss and click calls matters.
 */
package com.sydarex.emoji.keyboard.theme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.views.CirclePageIndicator;
import com.sydarex.emoji.keyboard.theme.views.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Package names of the four companion apps; the tests install them and expect them back in
     * store links and theme-manager intents.
     */
    private static final String KEYBOARD = "emoji.keyboard.emoticonkeyboard";
    private static final String MESSAGE = "com.link.messages.sms";
    private static final String CALLER_ID = "caller.id.phone.number.block";
    private static final String TEXTFUN = "com.textfun.text.free.call";

    /**
     * setup() takes the activity through create, start, resume and visible; the idle then runs
     * work posted meanwhile, such as MoPubView.loadAd's NO_FILL callback, before the test looks at
     * anything.
     */
    private static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Launches the way the home-screen icon would, with ACTION_MAIN and the launcher category.
     */
    private static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private static MainActivity launchType(String type) {
        // commit() writes at once, so the type is in place when the following launch reads its
        // preferences; as the tests below show, the type's first letter picks the app prompted
        // first (M message, C caller id, T textfun).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_theme_type", type).commit();
        return launch();
    }

    /**
     * Each name gets a bare PackageInfo whose ApplicationInfo has the same package, which is
     * enough for the screen to find it installed through the shadow package manager.
     */
    private static void install(String... pkgNames) {
        for (String pkgName : pkgNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkgName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkgName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * Returns the intent the apply button started, or null when the click only raised a prompt.
     */
    private static Intent clickActive(MainActivity activity) {
        activity.findViewById(R.id.active).performClick();
        return nextStarted(activity);
    }

    /** The next activity the screen started after the splash, or null. */
    private static Intent nextStarted(MainActivity activity) {
        // getNextStartedActivity pops a queue, so right after a launch the splash intent comes
        // first; it is dropped once so the caller sees what its own action started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SplashActivity.class.getName())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private static String shownTitle(MainActivity activity) {
        ConfirmDialog dialog = activity.confirmDialog;
        // A dismissed or never-built dialog gives null, so a stale title from an earlier prompt is
        // never read.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.confirm_dialog_title)).getText().toString();
    }

    private static void pressBack(ConfirmDialog dialog) {
        // Calling onBackPressed on the dialog stands in for the back key; the idle runs whatever
        // that queued before the test checks what started.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertThemeManager(Intent intent, String pkgName, String cls, String extra) {
        // The intent must name the companion package and its theme-manager class explicitly, and
        // must carry this app's package name under that app's own extra key.
        assertEquals(pkgName, intent.getComponent().getPackageName());
        assertEquals(cls, intent.getComponent().getClassName());
        assertEquals("com.sydarex.emoji.keyboard.theme", intent.getStringExtra(extra));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void launchStartsSplashAndServiceAndShowsFivePreviews() {
        MainActivity activity = launch();

        // A plain launch starts the splash first and the analytics service, and the pager holds
        // five theme previews.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AnalyticService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.preview_pager);
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    public void applyPromptsForEachMissingAppOfTheTypeThenOpensTheKeyboardThemeManager() {
        MainActivity activity = launch();

        // With no stored type, the keyboard is asked for first, with cancel action 0. Installing
        // it moves the prompt to the message app, with action 1. With both installed, the click
        // opens the keyboard's theme manager directly.
        assertNull(clickActive(activity));
        assertEquals(string(R.string.keyboard_confirm_dialog_title), shownTitle(activity));
        assertEquals(0, activity.confirmDialog.getCancelAction());

        install(KEYBOARD);
        // Dismissed so that the next click's prompt, not this one, is the dialog shownTitle reads.
        activity.confirmDialog.dismiss();
        assertNull(clickActive(activity));
        assertEquals(string(R.string.message_confirm_dialog_title), shownTitle(activity));
        assertEquals(1, activity.confirmDialog.getCancelAction());

        install(MESSAGE);
        activity.confirmDialog.dismiss();
        assertThemeManager(clickActive(activity), KEYBOARD,
                "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew", "emoji.keyboard.emoticonkeyboard.ApplyTheme");
    }

    @Test
    public void applyForTypesLedByMessageCallerIdAndTextfunUsesTheirApps() {
        // Type MK asks first for the message app, with action 0, so the leading M makes the
        // message app the primary one.
        MainActivity activity = launchType("MK");
        assertNull(clickActive(activity));
        assertEquals(string(R.string.message_confirm_dialog_title), shownTitle(activity));
        assertEquals(0, activity.confirmDialog.getCancelAction());

        // C leads to the caller-id prompt and T to the textfun prompt, each as the first app asked
        // for.
        activity = launchType("CT");
        assertNull(clickActive(activity));
        assertEquals(string(R.string.caller_id_confirm_dialog_title), shownTitle(activity));

        activity = launchType("T");
        assertNull(clickActive(activity));
        assertEquals(string(R.string.textfun_confirm_dialog_title), shownTitle(activity));

        // With every app installed, each type opens the theme manager of its leading app.
        install(KEYBOARD, MESSAGE, CALLER_ID, TEXTFUN);
        assertThemeManager(clickActive(launchType("MK")), MESSAGE,
                "com.link.messages.sms.ui.settings.theme.ThemeManagerNew", "com.link.messages.sms.ApplyTheme");
        assertThemeManager(clickActive(launchType("CT")), CALLER_ID,
                "com.mavl.theme.ThemeManagerNew", "caller.id.phone.number.block.ApplyTheme");
        // Textfun is reached through the same theme-manager class name as the message app, only
        // inside its own package.
        assertThemeManager(clickActive(launchType("T")), TEXTFUN,
                "com.link.messages.sms.ui.settings.theme.ThemeManagerNew", "com.textfun.text.free.call.ApplyTheme");
    }

    @Test
    public void promptConfirmOpensTheStorePageOfThePromptedApp() {
        MainActivity activity = launch();
        clickActive(activity);

        // Confirming the keyboard prompt of a default launch opens that package's store page and
        // closes the prompt.
        activity.confirmDialog.findViewById(R.id.confirm_dialog_confirm).performClick();

        Intent store = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + KEYBOARD, store.getDataString());
        assertFalse(activity.confirmDialog.isShowing());
    }

    @Test
    public void promptCancelRunsItsActionFromTheButtonAndFromBack() {
        // Action 1, a companion app missing: the type's theme manager opens.
        install(KEYBOARD);
        // With the keyboard present, the default type prompts for the message app with action 1;
        // cancel then opens the keyboard's theme manager anyway.
        MainActivity activity = launch();
        clickActive(activity);
        activity.confirmDialog.findViewById(R.id.confirm_dialog_cancel).performClick();
        assertEquals(KEYBOARD, nextStarted(activity).getComponent().getPackageName());
        assertFalse(activity.confirmDialog.isShowing());

        // Back on the prompt runs the same action as its cancel button.
        clickActive(activity);
        pressBack(activity.confirmDialog);
        assertEquals(KEYBOARD, nextStarted(activity).getComponent().getPackageName());
        assertFalse(activity.confirmDialog.isShowing());

        // Action 0, the primary app missing: the keyboard's theme manager only with a keyboard.
        activity = launchType("M");
        // Type M misses the message app (action 0); the keyboard installed above is still there,
        // so cancel opens its theme manager.
        clickActive(activity);
        activity.confirmDialog.findViewById(R.id.confirm_dialog_cancel).performClick();
        assertEquals(KEYBOARD, nextStarted(activity).getComponent().getPackageName());

        activity = launchType("C");
        // With the keyboard removed, action 0 starts nothing but still closes the prompt.
        shadowOf(activity.getPackageManager()).deletePackage(KEYBOARD);
        clickActive(activity);
        pressBack(activity.confirmDialog);
        assertNull(nextStarted(activity));
        assertFalse(activity.confirmDialog.isShowing());

        // Action 2, the prompt of the back key: the exit path closes the screen.
        activity = launch();
        // Back on the main screen raises the exit prompt, action 2, and its cancel finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(2, activity.confirmDialog.getCancelAction());
        activity.confirmDialog.findViewById(R.id.confirm_dialog_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promotionOpensTheStoreSearchForThePublisher() {
        MainActivity activity = launch();

        // Only the store search is checked; the publisher name after pub: is not.
        activity.findViewById(R.id.promotion).performClick();

        Intent search = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertTrue(search.getDataString().startsWith("market://search?q=pub:"));
    }

    @Test
    public void backPromptsForAMissingAppWithNetworkAndClosesWithout() {
        MainActivity activity = launch();
        // An active network is present by default here, so back shows the keyboard prompt with its
        // back-key text and keeps the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(string(R.string.keyboard_confirm_dialog_back_description),
                ((TextView) activity.confirmDialog.findViewById(R.id.confirm_dialog_content)).getText().toString());
        assertEquals(2, activity.confirmDialog.getCancelAction());

        activity = launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, back finishes at once and no prompt is ever built, so
        // confirmDialog stays null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(activity.confirmDialog);
    }

    @Test
    public void openFromTheMessageNotificationPromptsForTheMessageAppWithoutSplash() {
        MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("from_message_notification", true)).get();

        // The notification extra skips the splash, so nothing is queued, and the message prompt
        // shows straight away with action 0.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string(R.string.message_confirm_dialog_title), shownTitle(activity));
        assertEquals(0, activity.confirmDialog.getCancelAction());
    }

    /**
     * NATIVE graphics make the Canvas draw real pixels, which circleColour reads back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagingMovesTheIndicatorAndSwipesOnTheContainerReachThePager() {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.preview_pager);
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.circle_page_indicator);
        assertEquals(5, pager.getAdapter().getCount());

        // Jumping to page 3 without animation repaints the indicator: the current page's circle is
        // white and the others are gray.
        pager.setCurrentItem(3, false);
        assertEquals(Color.WHITE, circleColour(indicator, 3));
        assertEquals(Color.GRAY, circleColour(indicator, 0));

        // A swipe to the left that starts on the container, left of the pager.
        View container = activity.findViewById(R.id.preview_pager_container);
        // The down event at x 10 must land on the container outside the pager, so the pager has to
        // start further right.
        assertTrue(pager.getLeft() > 10);
        long down = SystemClock.uptimeMillis();
        float y = container.getHeight() / 2f;
        // The gesture is a down at x 10, then ten moves 10 ms apart, 30 px left each, ending at x
        // -290: 300 px in 100 ms, a fast leftward fling.
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 10 - i * 30, y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, -290, y, 0));
        // Runs what the fling queued on the main looper before the page is read.
        shadowOf(Looper.getMainLooper()).idle();

        // One fling moves one page, from 3 to 4, which is the last of five.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(Color.WHITE, circleColour(indicator, 4));
    }

    /** The colour at the centre of the indicator's circle for a page, as it draws itself. */
    private static int circleColour(CirclePageIndicator indicator, int page) {
        // Draws the indicator into an off-screen bitmap and samples one pixel per circle.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Five, matching the adapter count checked in the test.
        int count = 5;
        float gap = indicator.getHeight();
        // The circles are taken to sit one view height apart and be centred. For a 500 by 20 view,
        // left = (500 - 20 * 4) / 2 = 210, so page 3 is sampled at x 270, y 10.
        float left = (indicator.getWidth() - gap * (count - 1)) / 2f;
        return bitmap.getPixel(Math.round(left + page * gap), indicator.getHeight() / 2);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaNoAdsLoadAndTheTypeIsKeyboardOnly() {
        // Only the keyboard is installed; in China the type is keyboard only, so no message prompt
        // follows and apply opens the keyboard's theme manager directly.
        install(KEYBOARD);
        MainActivity activity = launch();

        // No banner load: its failure would hide the banner view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mopub_banner_view).getVisibility());
        assertThemeManager(clickActive(activity), KEYBOARD,
                "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew", "emoji.keyboard.emoticonkeyboard.ApplyTheme");
    }

    @Test
    public void resumeRemovesTheFlagFileAndPauseResumeRunOn() throws Exception {
        // A flag file on external storage, which onResume is expected to delete whenever it
        // exists.
        File flag = new File(Environment.getExternalStorageDirectory(), "kk_theme_notification_shown");
        flag.getParentFile().mkdirs();
        assertTrue(flag.createNewFile());
        // A bare ACTION_MAIN launch returns the controller, so the lifecycle can be driven
        // further.
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(flag.exists());
        // Outside CN the banner's no-fill answer hid it.
        assertEquals(View.GONE, controller.get().findViewById(R.id.mopub_banner_view).getVisibility());

        assertTrue(flag.createNewFile());
        // A second resume deletes a file created after the first one, so the check runs on every
        // resume, not just the first.
        controller.pause().resume();
        assertFalse(flag.exists());
        // Completes the lifecycle so the stop and destroy paths run without error.
        controller.pause().stop().destroy();

        // The boot extra before any prompt was built shows none.
        assertNull(launch(new Intent(Intent.ACTION_MAIN).putExtra("intent_extras_boot_completed", true)).get().confirmDialog);
    }
}
