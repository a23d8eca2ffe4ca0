package com.sydarex.emoji.keyboard.theme.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class GooglePlayWrapper {

    /**
     * No instances; the single method is static.
     */
    private GooglePlayWrapper() {
    }

    /**
     * Opens the store page of the given package. Devices without a store app throw
     * ActivityNotFoundException, which is only logged.
     */
    public static void findApplicationFromGooglePlay(Context context, String pkgName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
