/*
 * Base for cache work. It holds the context and a Handler on the main looper, and runSafely calls
 * the subclass's execute2, passing any Exception to CrashReporter.
 */
package com.bravotra.sdk.cache;

import android.content.Context;
import android.os.Handler;

import com.bravotra.sdk.crash.CrashReporter;

public abstract class CacheTask {
    Context context;
    Handler handler;

    public CacheTask(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
    }

    public abstract void execute2();
    public void runSafely() {
        try {
            execute2();
        } catch (Exception e) {
            CrashReporter.report(context, e, null);
        }
    }
}
