package com.google.android.gms.internal;

import java.util.concurrent.Callable;

final class ll implements Callable {
    private zzmm transformedResult;
    private zzme pendingResultUtil;

    ll(zzmm transformedResultImpl, zzme pendingResultUtil) {
        transformedResult = transformedResultImpl;
        this.pendingResultUtil = pendingResultUtil;
    }

    @Override
    public final Object call() {
        // Defers the zza call on transformedResult.d until the callable runs.
        return pendingResultUtil.zza(transformedResult.d);
    }
}
