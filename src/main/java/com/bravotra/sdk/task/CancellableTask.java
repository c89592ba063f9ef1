/*
 * Runs a Callable once through GuardedRunnable unless cancel() came first. cancel, the run check
 * and the call all lock the instance, so a cancel issued during a call waits for it to finish.
 * isCalled reports whether the call began, and exceptions from the callable are dropped.
 */
package com.bravotra.sdk.task;

import android.content.Context;

import java.util.concurrent.Callable;

public class CancellableTask extends GuardedRunnable {
    boolean called=false;
    boolean cancelled=false;
    Callable callable;
    public CancellableTask(Context context, Callable callable) {
        super(context);

        this.callable =callable;
    }

    @Override
    protected boolean shouldRun() {
        synchronized (this) {
            return !cancelled;
        }
    }

    @Override
    public void doWork() {
        synchronized (this) {
            called = true;
            try {
                callable.call();
            }catch (Exception e) {}
        }
    }
    public boolean isCalled() {
        synchronized (this) {
            return called;
        }
    }
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }
}
