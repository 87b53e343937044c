package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/*
 * Binder of the app's local services: it hands the service itself to the bound activity.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> service;

    public ServiceBinder(Service service) {
        this.service = new WeakReference<>(service);
    }
}
