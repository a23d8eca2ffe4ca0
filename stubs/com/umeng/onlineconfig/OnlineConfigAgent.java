/*
 * Stand-in for the online-config service (not served). There is no config server: the
 * parameters are the strings stored in the app's SharedPreferences file "online_config", which
 * stands for the server's last answer; an absent one is "". updateOnlineConfig keeps them as
 * they are.
 */
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

    private static final String PREFERENCES_NAME = "online_config";

    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public void updateOnlineConfig(Context context) {
    }

    public String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
