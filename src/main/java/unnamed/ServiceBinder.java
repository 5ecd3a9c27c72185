package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that the app's services hand to the screens that bind them. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
