package fr.evdaro.ayatalkursi;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound in-process service back to the component that bound it.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
