/*
 * Binder that holds a direct reference to a service, so a client in the same process, such as
 * LocalServiceConnection, can fetch it.
 */
package org.ixsaro.jandroid.utils;

import android.app.Service;
import android.os.Binder;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class LocalBinder<S extends Service> extends Binder {
    private final S service;

    public LocalBinder (@NonNull S service) {
        this.service = service;
    }

    @NonNull
    public S getService () {
        return service;
    }
}
