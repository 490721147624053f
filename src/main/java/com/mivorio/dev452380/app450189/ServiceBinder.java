/*
 * Holds a service for binding clients, who read it through serviceRef and must handle get()
 * returning null.
 */
package com.mivorio.dev452380.app450189;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound in-process service to its clients. Only a weak reference is held, so the service
 * can come out null once it is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
