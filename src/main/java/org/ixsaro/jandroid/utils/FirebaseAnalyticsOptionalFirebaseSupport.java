/*
 * Analytics backend that OptionalFirebaseAnalyticsSupport picks when the Firebase Analytics class
 * can be loaded. It obtains the FirebaseAnalytics instance once, at construction, and forwards
 * each event name and parameter bundle unchanged to logEvent.
 */
package org.ixsaro.jandroid.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsOptionalFirebaseSupport extends OptionalFirebaseAnalyticsSupport {
    private final FirebaseAnalytics firebaseAnalytics;

    @SuppressLint ("MissingPermission")
    FirebaseAnalyticsOptionalFirebaseSupport (Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void firebaseAnalyticsEvent (@NonNull @Size(min = 1L, max = 40L) String name, Bundle params) {
        firebaseAnalytics.logEvent(name, params);
    }
}
