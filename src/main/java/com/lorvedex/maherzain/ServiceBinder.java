package com.lorvedex.maherzain;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service's onBind returns: a weak reference to the service, so a bound screen can
 * call it directly without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Cleared once the service is collected, so callers check get() for null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
