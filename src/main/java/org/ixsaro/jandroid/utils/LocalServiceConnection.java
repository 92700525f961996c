/*
 * Tracks a binding to a same-process service and the pending work for when it connects.
 * bindIfNeeded calls bindService and sets bound from its result. onServiceConnected unwraps the
 * LocalBinder, stores the service and runs the pending operation; onServiceDisconnected clears
 * both fields and notifies the listener. Fields are volatile because callers and the framework
 * callbacks may run on different threads.
 */
package org.ixsaro.jandroid.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class LocalServiceConnection<S extends Service> implements ServiceConnection {
    private final Context context;
    private final Class<S> serviceClass;
    private final ServiceDisconnectedListener serviceDisconnectedListener;

    private volatile S service;
    private volatile boolean bound;

    /**
     * Run in onServiceConnected; it is set by the constructor or bindIfNeeded and chained when
     * requests arrive before the connection completes.
     */
    private volatile ServiceOperation<S> onBindCall;

    /**
     * Package-private; instances come from LocalServiceConnectionBuilder.
     */
    LocalServiceConnection (Context context, @NonNull Class<S> serviceClass, @Nullable ServiceOperation<S> onBindCall, @Nullable ServiceDisconnectedListener serviceDisconnectedListener) {
        this.context = context;
        this.onBindCall = onBindCall;
        this.serviceClass = serviceClass;
        this.serviceDisconnectedListener = serviceDisconnectedListener;
    }

    @Override
    public void onServiceConnected (ComponentName name, IBinder service) {
        //noinspection unchecked
        this.service = (S) ((LocalBinder<?>) service).getService();
        bound = true;

        // Not cleared after running, so it runs again on every reconnection.
        if (this.onBindCall != null) {
            this.onBindCall.doWork(this.service);
        }
    }

    @Override
    public void onServiceDisconnected (ComponentName name) {
        this.bound = false;
        this.service = null;
        if (this.serviceDisconnectedListener != null) {
            this.serviceDisconnectedListener.serviceDisconnected();
        }
    }

    @Nullable
    public S getService () {
        // bound turns true when bindService accepts, before this callback, so this returns null
        // until the connection completes.
        return this.bound ? this.service : null;
    }

    public boolean isBound () {
        return bound;
    }

    /**
     * Runs the operation once if the service is bound.
     *
     * @return <code>TRUE</code> if the operation was run
     */
    public boolean doIfBound (@NonNull ServiceOperation<S> serviceBindedOperation) {
        // Reads the volatile field once, so the check and the call use the same reference even if
        // a disconnect clears the field meanwhile.
        S localServiceLocalAssign = this.service;

        if (this.bound && localServiceLocalAssign != null) {
            serviceBindedOperation.doWork(localServiceLocalAssign);
            return true;
        }

        return false;
    }

    public void unbindService () {
        this.context.unbindService(this);
    }

    /**
     * @see #unbindIfBound
     */
    @Override
    public void onBindingDied (ComponentName name) {
        // Releases a binding that the system reports as dead.
        unbindIfBound();
    }

    /**
     * Safe to call if the service was never bound.
     */
    public void unbindIfBound () {
        // Clears the fields here because unbinding does not trigger onServiceDisconnected.
        if (this.bound) {
            this.context.unbindService(this);
            this.bound = false;
            this.service = null;
        }
    }

    public void bindIfNeeded (@LocalServiceConnectionBuilder.BindServiceFlags int bindFlags, @Nullable ServiceOperation<S> serviceBindedOperation) {
        if (!this.bound) {
            Intent serviceIntent = new Intent(this.context, this.serviceClass);
            // Replaces any earlier pending operation, which is then never run.
            this.onBindCall = serviceBindedOperation;

            // If bindService returns false, the connection stays unbound, and the next call tries
            // again.
            this.bound = this.context.bindService(serviceIntent, this, bindFlags);

        } else if (serviceBindedOperation != null && !doIfBound(serviceBindedOperation)) {
            // Bind accepted but not yet connected: the operation runs in onServiceConnected,
            // after the one already waiting there.
            final ServiceOperation<S> waiting = this.onBindCall;
            this.onBindCall = new ServiceOperation<S>() {
                @Override
                public void doWork (@NonNull S service) {
                    if (waiting != null) {
                        waiting.doWork(service);
                    }
                    serviceBindedOperation.doWork(service);
                }
            };
        }
    }

    /**
     * Leaves onBindCall as it is, so an operation given to the builder still runs on connect.
     */
    public void bindIfNeeded (@LocalServiceConnectionBuilder.BindServiceFlags int bindFlags) {
        if (!this.bound) {
            Intent serviceIntent = new Intent(this.context, this.serviceClass);
            this.bound = this.context.bindService(serviceIntent, this, bindFlags);
        }
    }


    public interface ServiceOperation<S extends Service> {
        void doWork (@NonNull S service);
    }

    public interface ServiceDisconnectedListener {
        void serviceDisconnected ();
    }
}
