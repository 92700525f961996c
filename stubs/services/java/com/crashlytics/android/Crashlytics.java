/*
 * Stand-in for Crashlytics, a crash-report service that this host does not have: a logged
 * exception is written to the log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    public static void logException(Throwable throwable) {
        // Only logged; nothing is reported.
        Log.e("Crashlytics", "logException", throwable);
    }
}
