package com.mivorio.dev519044.app753594;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns; clients reach the service through serviceRef. */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep a destroyed service alive. get() may return null.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
