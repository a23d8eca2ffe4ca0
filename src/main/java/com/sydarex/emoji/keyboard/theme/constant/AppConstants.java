/*
 * Holds app-wide constants; ThemeType has one constant per ordered combination of target apps that
 * a theme can be applied in.
 */
package com.sydarex.emoji.keyboard.theme.constant;

public final class AppConstants {

    /**
     * The apps a theme is for, by first letter: K keyboard, M message, C caller id, T textfun.
     * The first letter names the primary app, whose theme manager applies the theme.
     */
    public enum ThemeType {
        K, KM, KC, KMC, KCM, KT, KMT, KMCT, M, MK, MC, MT, MKC, MCK, C, CK, CM, CT, CKM, CMK, T
    }

    /**
     * No instances; only the nested enum is used.
     */
    private AppConstants() {
    }
}
