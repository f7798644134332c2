package app.clientstore;

import com.draradex.locationengine.apklib.LocationEngineService;

import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineListener;

/**
 * Creates a ClientRegistry for a session; subclasses pick the concrete registry.
 */
public abstract class ClientRegistryFactory {
	public final EngineComponent session;
	
	public ClientRegistryFactory(EngineComponent session) {
		this.session = session;
	}

	public abstract ClientRegistry create(EngineComponent session, LocationEngineService context, EngineListener store);
}
