/*
 * Stand-in for a Play-services internal type under this name (it can't be had): the function
 * that ll applies when it is called.
 */
package com.google.android.gms.internal;

public interface zzme {

    Object zza(Object value);
}
