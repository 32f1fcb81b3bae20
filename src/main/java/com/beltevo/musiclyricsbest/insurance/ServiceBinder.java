/*
 * Binder that holds its service weakly so bound clients can reach it.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. Clients read the service from serviceReference; the
 * weak reference lets a destroyed service be collected while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        // get() on this reference gives null once the service has been collected, so every reader
        // must check for null.
        serviceReference = new WeakReference<>(service);
    }
}
