/*
 * Finds which runtime permissions are not granted and can request them from an activity. Below
 * Android M, permissions are granted at install, so both methods return an empty array.
 */
package org.ixsaro.jandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Predict call methods of this and if all permission was require and allow, will be silent return results (blank array)
 */
@Keep
public class PermsHelper {
    /**
     * Shared zero-length result, returned whenever nothing is missing, so no new array is
     * allocated.
     */
    private static final String[] EMPTY = new String[0];

    private PermsHelper () {
    }

    /**
     * This call is not need if context same as acitivty ({@linkplain #requestMissingPermissionsOf(Activity, int, String[]) requestMissingPermissionsOf})
     */
    @NonNull
    public static String[] missingPermissionsOf (@NonNull Context context, @NonNull String[] permissionsToCheckStates) {
        String[] result = EMPTY;

        // checkSelfPermission exists only from M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = null;
            for (String permission : permissionsToCheckStates) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // The list is created on the first denial only, so when all permissions are
                    // granted the shared EMPTY array is returned.
                    if (deniedPermissions == null) {
                        deniedPermissions = new ArrayList<>();
                    }
                    deniedPermissions.add(permission);
                }
            }

            if (deniedPermissions != null) {
                // Keeps input order; for example, CAMERA granted and ACCESS_FINE_LOCATION denied
                // gives just ACCESS_FINE_LOCATION.
                result = deniedPermissions.toArray(new String[0]);
            }
        }

        return result;
    }

    /**
     * @return missing permissions
     */
    @NonNull
    public static String[] requestMissingPermissionsOf (@NonNull Activity activity, int requestCode, @NonNull String[] permissionsToCheckStates) {
        String[] result = EMPTY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] missing = missingPermissionsOf(activity, permissionsToCheckStates);
            if (missing.length > 0) {
                // The user's choice arrives later in the activity's onRequestPermissionsResult
                // under requestCode.
                activity.requestPermissions(missing, requestCode);
            }

            // Returns the permissions missing before the request, not the user's later decision.
            result = missing;
        }
        return result;
    }
}
