/*
 * A Robolectric driver without assertions that walks the app's startup path and reports it on
 * standard output. start() resolves and builds the launcher activity and takes the activity and
 * service intents that it queued. It then builds the activity that was started and advances time
 * until that one finishes, before inspecting the first activity again. show, findPager and
 * screenshot walk or render the decor view tree.
 */
package com.sydarex.emoji.keyboard.theme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its launcher icon does, under Robolectric: the launcher activity from the
 * manifest, then the activity it starts, run until that one closes. Prints what each screen shows
 * and writes target/splash.png and target/main.png. Not part of the test run:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity; the next line would then throw
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible, so views exist and the
        // started intents are already queued.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // getNextStartedActivity removes the intent from the shadow's queue, so later reads see
        // only what follows.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("It starts: " + next.getComponent().getClassName());
        Intent service = shadowOf(main).getNextStartedService();
        System.out.println("It starts the service: " + (service == null ? "none" : service.getComponent().getClassName()));
        Activity splash = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        show("Splash", splash);
        screenshot(splash, "target/splash.png");

        // The splash's timer ticks in real time; the main looper runs its messages.
        for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            // Runs the main-looper messages that fall due within the next 100 ms of simulated
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Splash closed: " + splash.isFinishing());

        show("Main screen", main);
        // findPager returns null when the layout has no ViewPager, and the next line then throws.
        ViewPager pager = findPager(main.getWindow().getDecorView());
        System.out.println("Preview pages: " + pager.getAdapter().getCount());
        // Drains what is left in the queue; the splash intent was already taken above.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            System.out.println("Started by the main screen: " + started);
        }
        screenshot(main, "target/main.png");
    }

    private static void show(String name, Activity activity) {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown is false under any hidden ancestor, so a hidden view skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses print too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static ViewPager findPager(View view) {
        // Depth-first: the first ViewPager in child order wins.
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist. PNG is lossless, so the
        // quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
