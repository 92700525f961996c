/*
 * Picks one analytics implementation per process on first use: the Firebase-backed one if its
 * class loads, otherwise one that only logs. Double-checked locking makes concurrent first calls
 * create a single instance.
 */
package org.ixsaro.jandroid.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

public abstract class OptionalFirebaseAnalyticsSupport {
    private static OptionalFirebaseAnalyticsSupport instance;

    public abstract void firebaseAnalyticsEvent (@NonNull @Size(min = 1L, max = 40L) String name, @Nullable Bundle params);

    /**
     * The context matters only on the first call; later calls return the stored instance and
     * ignore it.
     */
    public static OptionalFirebaseAnalyticsSupport getInstance (Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (OptionalFirebaseAnalyticsSupport.class) {
            if (instance != null) {
                return instance;
            }

            try {
                // Probes for the class by name, so a missing library ends in
                // ClassNotFoundException instead of a failure to load this class.
                Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
                instance = new FirebaseAnalyticsOptionalFirebaseSupport(context);
                return instance;

            } catch (ClassNotFoundException e) {
                instance = new NullOptionalFirebaseSupport();
                return instance;
            }
        }
    }

    private static class NullOptionalFirebaseSupport extends OptionalFirebaseAnalyticsSupport {
        private static final String TAG = OptionalFirebaseAnalyticsSupport.class.getSimpleName() + "$NullOptionalFirebaseSupport";

        @Override
        public void firebaseAnalyticsEvent (@NonNull @Size(min = 1L, max = 40L) String name, Bundle params) {
            // Events are only written to the verbose log.
            Log.v(TAG, "Ignored FirebaseAnalytics event " + name);
        }
    }
}
