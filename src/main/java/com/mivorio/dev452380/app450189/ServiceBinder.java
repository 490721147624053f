package com.mivorio.dev452380.app450189;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services: clients read the bound service from serviceRef.
 */
public class ServiceBinder<T> extends android.os.Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
