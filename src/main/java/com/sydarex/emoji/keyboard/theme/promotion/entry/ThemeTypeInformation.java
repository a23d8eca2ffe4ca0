/*
 * Plain mutable holder with public fields and no behaviour; callers fill and read it directly.
 */
package com.sydarex.emoji.keyboard.theme.promotion.entry;

/**
 * The theme's type name and the package name of each app it can be applied in.
 */
public class ThemeTypeInformation {
    public String type;
    public String keyboard;
    public String message;
    public String callerId;
    public String textFun;
}
