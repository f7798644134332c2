/*
 * Abstract factory that keeps the EngineComponent it was built with and leaves subclasses to
 * create a ClientRegistry for a given component, service and engine listener.
 */
package app.clientstore;

import com.draradex.locationengine.apklib.LocationEngineService;

import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineListener;

public abstract class ClientRegistryFactory {
	public final EngineComponent component;
	
	public ClientRegistryFactory(EngineComponent component) {
		this.component = component;
	}

	public abstract ClientRegistry create(EngineComponent component, LocationEngineService service, EngineListener engineListener);
}
