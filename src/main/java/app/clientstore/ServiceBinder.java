/*
 * Binder carrying a reference to a LocationEngineService, so whoever holds it can reach that
 * service object directly.
 */
package app.clientstore;

import android.os.Binder;

import com.draradex.locationengine.apklib.LocationEngineService;

public final class ServiceBinder extends Binder {

    public final LocationEngineService service;

    public ServiceBinder(final LocationEngineService service) {
        super();
        this.service = service;
    }

}
