/*
 * Counts app launches across runs and keeps the total in a private preferences file, keyed by
 * package name. The first getInstance call reads the stored value, adds one and writes the new
 * total back. Later calls in the same process return that same instance, so the count rises once
 * per process.
 */
package org.ixsaro.jandroid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Increments run counter in {@code SharedPreferences}.
 */
public class RunCount {
    private static final String KEY = "RunCount";

    private static volatile RunCount instance;

    @Keep
    @NonNull
    public static RunCount getInstance(@NonNull Context ctx) {
        // The field is read once into a local. The second check, made under the class lock, stops
        // two threads from each building an instance and counting the launch twice.
        RunCount tmp = instance;
        if (tmp == null) {
            synchronized (RunCount.class) {
                if ((tmp = instance) == null) {
                    instance = tmp = new RunCount(ctx);
                }
            }
        }
        return tmp;
    }

    private final int runCount;

    private RunCount(@NonNull Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        final String name = ctx.getPackageName();
        // A missing entry reads as 0, so the very first run yields 1, which is what isFirstRun
        // tests.
        this.runCount = prefs.getInt(name, 0) + 1;

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, runCount);
        editor.apply();
    }

    @Keep
    public int getRunCount() {
        return runCount;
    }

    @Keep
    public boolean isFirstRun() {
        return runCount == 1;
    }
}
