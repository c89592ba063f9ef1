/*
 * A Runnable base that calls doWork only when shouldRun returns true, which it does unless a
 * subclass overrides it. Any Throwable from either call is logged instead of reaching the thread
 * that runs it.
 */
package com.bravotra.sdk.task;

import android.content.Context;
import android.util.Log;

public abstract class GuardedRunnable implements Runnable {
    Context context;

    public GuardedRunnable(Context context) {
        this.context = context;
    }

    protected boolean shouldRun() {
        return true;
    }

    public abstract void doWork();

    @Override
    public void run() {
        try {
            if (shouldRun()) {
                doWork();
            }
        } catch (Throwable t) {
            Log.d("", "bravoTraRunnable err " + t.toString());
        }
    }
}
