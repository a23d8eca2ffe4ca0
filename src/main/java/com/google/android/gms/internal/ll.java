package com.google.android.gms.internal;

import java.util.concurrent.Callable;

final class ll implements Callable {
    private zzmm b;
    private zzme a;

    ll(zzmm transformedResultImpl, zzme pendingResultUtil) {
        b = transformedResultImpl;
        a = pendingResultUtil;
    }

    @Override
    public final Object call() {
        // Defers the zza call on b.d until the callable runs.
        return a.zza(b.d);
    }
}
