/*
 * Invokes a Callable on a Handler every interval milliseconds, with the first call one interval
 * after start. start builds a GuardedRunnable that checks the stopped flag, runs the callable and
 * re-posts itself. stop sets the flag and removes the pending post.
 */
package com.bravotra.sdk.task;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Callable;

public class PeriodicTask {
    Handler handler;
    long interval;
    volatile boolean stopped = false;
    Callable callable;
    Context context;
    GuardedRunnable task;
    public PeriodicTask(Context context, Handler handler, long interval, Callable callable) {
        this.context = context;
        this.handler = handler;
        this.interval = interval;
        this.callable = callable;
    }
    public void start() {
        // Resetting the flag lets a stopped instance start again. Each start replaces task, so
        // stop removes only the latest runnable.
        stopped = false;
        task = new GuardedRunnable(context) {
            @Override
            public void doWork() {
                synchronized (PeriodicTask.this) {
                    if (stopped) {
                        return;
                    }
                }
                try {
                    callable.call();
                } catch (Exception e) {
                }
                // Re-post itself so the callable keeps running until stop() is called.
                handler.postDelayed(task, interval);
            }
        };
        handler.postDelayed(task, interval);
    }
    public void stop() {
        synchronized (this) {
            stopped=true;
        }
        handler.removeCallbacks(task);
    }
}
