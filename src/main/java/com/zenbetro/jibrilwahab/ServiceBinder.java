/*
 * Generic, so each service binds as its own type. reference is final and set once in the
 * constructor; a client that reads it must expect null.
 */
package com.zenbetro.jibrilwahab;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; a client in the same process reaches the service
 * through reference.get(). The reference is weak, so a client that keeps the binder does not keep a
 * destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
