/*
 * Static Android helpers: a locale check, an install check, a drawable lookup, a connectivity
 * check, and copying online switch parameters into the default SharedPreferences. Only
 * fetchSwitchStatus has side effects. It writes preferences that other components read later, so
 * those readers see the new values only after it has run.
 */
package com.sydarex.emoji.keyboard.theme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.umeng.onlineconfig.OnlineConfigAgent;

public final class Util {

    /**
     * Online config parameters that become preferences under "pref_" + the parameter's name.
     */
    private static final String[] SWITCH_PARAMS = {
            "theme_type", "keyboard_pkg_name", "message_pkg_name", "caller_id_pkg_name", "textfun_id_pkg_name"
    };

    private Util() {
    }

    public static boolean isAppUsedInCN(Context context) {
        // Uses the country of the resources' configured locale, so a device set to zh-CN counts.
        // An empty country gives false.
        return "CN".equalsIgnoreCase(context.getResources().getConfiguration().locale.getCountry());
    }

    public static boolean isInstalled(Context context, String pkgName) {
        try {
            // Flag 0 asks for no extra details, so this is only a lookup. NameNotFoundException is
            // what signals "not installed".
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the id of the named drawable of this package, or 0 when there is none.
     */
    public static int getDrawableIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false. A network that is still
        // connecting also counts as unavailable, because isConnected is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Updates the online config and stores each non-empty switch parameter as the preference that
     * MainActivity and AnalyticService read. The theme type is upper-cased, as an enum name.
     */
    public static void fetchSwitchStatus(Context context) {
        OnlineConfigAgent agent = OnlineConfigAgent.getInstance();
        agent.updateOnlineConfig(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String param : SWITCH_PARAMS) {
            String value = agent.getConfigParams(context, param);
            // Empty or null values are skipped rather than cleared, so a parameter that comes back
            // empty keeps its last stored value.
            if (!TextUtils.isEmpty(value)) {
                // E.g. theme_type "kmc" is stored as pref_theme_type = "KMC"; the other four
                // parameters keep their case.
                editor.putString("pref_" + param, "theme_type".equals(param) ? value.toUpperCase() : value);
            }
        }
        // apply makes the values visible in memory at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
