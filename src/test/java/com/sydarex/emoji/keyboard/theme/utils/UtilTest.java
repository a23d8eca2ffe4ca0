/*
 * Robolectric test of Util.fetchSwitchStatus. It copies the online_config values into the default
 * preferences under pref_ names, upper-casing the theme type and keeping a stored keyboard package
 * when the fetched one is empty. MainActivity then uses these values: type CK prompts first for
 * the fetched caller-id package, whose store page the confirm button opens.
 */
package com.sydarex.emoji.keyboard.theme.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void switchStatusBecomesThePreferencesThatTheMainScreenUses() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored beforehand so the test can show that the empty keyboard_pkg_name fetched below
        // does not replace it.
        prefs.edit().putString("pref_keyboard_pkg_name", "kept.keyboard").commit();
        context.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                .putString("theme_type", "ck")
                .putString("keyboard_pkg_name", "")
                .putString("message_pkg_name", "my.messages")
                .putString("caller_id_pkg_name", "my.callerid")
                .putString("textfun_id_pkg_name", "my.textfun").commit();

        Util.fetchSwitchStatus(context);

        assertEquals("CK", prefs.getString("pref_theme_type", null));
        assertEquals("kept.keyboard", prefs.getString("pref_keyboard_pkg_name", null));
        assertEquals("my.messages", prefs.getString("pref_message_pkg_name", null));
        assertEquals("my.callerid", prefs.getString("pref_caller_id_pkg_name", null));
        assertEquals("my.textfun", prefs.getString("pref_textfun_id_pkg_name", null));

        // Type CK prompts for the fetched caller-id package first.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the splash intent that every launch starts, so the next read is the store page.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.active).performClick();
        // The latest dialog is the caller-id prompt raised by the apply click.
        ShadowDialog.getLatestDialog()
                .findViewById(R.id.confirm_dialog_confirm).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=my.callerid", store.getDataString());
    }
}
