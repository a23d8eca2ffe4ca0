/*
 * Stand-in for a Play-services internal class under this name (it can't be had): only the value
 * that ll hands to zzme.
 */
package com.google.android.gms.internal;

public class zzmm {

    public Object d;
}
