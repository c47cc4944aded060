package com.valtavel.riad.asalehen;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Hands a bound in-process service to its client. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
