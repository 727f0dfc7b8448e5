package com.norbevel.adellamp3thebest;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to the screens bound to them, holding the service
 * weakly so a binding never keeps a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
