package com.allefen.atifaslam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed out by the app's services; holds its service weakly so a leaked binder keeps no service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
