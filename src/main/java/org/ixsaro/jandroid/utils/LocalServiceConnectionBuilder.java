/*
 * Collects the context, service class, listeners and bind flags, then produces a
 * LocalServiceConnection and can bind it in one step.
 */
package org.ixsaro.jandroid.utils;

import android.app.Service;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class LocalServiceConnectionBuilder<S extends Service> {
    private final Context context;
    private final Class<S> serviceClass;

    /**
     * The default BIND_AUTO_CREATE starts the service if it is not running.
     */
    private int bindFlags = Context.BIND_AUTO_CREATE;

    private LocalServiceConnection.ServiceOperation<S> onBindListener;
    private LocalServiceConnection.ServiceDisconnectedListener serviceDisconnectedListener;

    public LocalServiceConnectionBuilder (Context context, Class<S> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /**
     * Keeps a single listener; a second call replaces the first.
     */
    public LocalServiceConnectionBuilder<S> addOnBindListener (LocalServiceConnection.ServiceOperation<S> serviceOperation) {
        this.onBindListener = serviceOperation;
        return this;
    }

    public LocalServiceConnectionBuilder<S> addOnDisconnectListener (LocalServiceConnection.ServiceDisconnectedListener serviceDisconnectedListener) {
        this.serviceDisconnectedListener = serviceDisconnectedListener;
        return this;
    }

    public LocalServiceConnectionBuilder<S> addBindFlag (@BindServiceFlags int bindFlag) {
        // Flags accumulate by OR; for example, the default BIND_AUTO_CREATE plus BIND_IMPORTANT
        // binds with both.
        this.bindFlags = bindFlag | this.bindFlags;
        return this;
    }

    /**
     * Reset flags.
     */
    public LocalServiceConnectionBuilder<S> bindFlags (@BindServiceFlags int bindFlags) {
        // Replaces everything, including the default BIND_AUTO_CREATE.
        this.bindFlags = bindFlags;
        return this;
    }

    public LocalServiceConnection<S> build () {
        return new LocalServiceConnection<>(this.context, this.serviceClass, this.onBindListener, this.serviceDisconnectedListener);
    }

    /**
     * Uses the given flags and ignores those gathered on the builder.
     */
    public LocalServiceConnection<S> buildAndBind (@BindServiceFlags int flags) {
        LocalServiceConnection<S> connection = build();
        connection.bindIfNeeded(flags);
        return connection;
    }

    public LocalServiceConnection<S> buildAndBind () {
        return buildAndBind(this.bindFlags);
    }

    /**
     * flag = true lets lint accept OR-ed combinations of these constants, and source retention
     * keeps the annotation out of the compiled class.
     */
    @IntDef(flag = true, value = {Context.BIND_AUTO_CREATE, Context.BIND_DEBUG_UNBIND, Context.BIND_NOT_FOREGROUND, Context.BIND_ABOVE_CLIENT, Context.BIND_ALLOW_OOM_MANAGEMENT, Context.BIND_WAIVE_PRIORITY, Context.BIND_IMPORTANT, Context.BIND_ADJUST_WITH_ACTIVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BindServiceFlags {
    }
}
