/*
 * Static failure reporter that logs under the BravoTraCrash tag and supplies a default message
 * when none is given.
 */
package com.bravotra.sdk.crash;

import android.content.Context;
import android.util.Log;

public class CrashReporter {
    /** Writes the failure, with its stack trace, to the Android log at error level. */
    public static void report(Context context, Throwable t, String message) {
        Log.e("BravoTraCrash", message != null ? message : "unhandled exception", t);
    }
}
