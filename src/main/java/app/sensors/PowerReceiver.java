/*
 * Forwards a power broadcast to BatteryService as a powered flag fixed at construction. The intent
 * is never read, and after stop or release clears the service reference, broadcasts are ignored.
 */
package app.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PowerReceiver extends BroadcastReceiver {
	public BatteryService service;
	public final boolean enabled;
	
	public PowerReceiver(BatteryService service, boolean enabled) {
		super();
		this.service = service;
		this.enabled = enabled;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		BatteryService service = this.service;
		if(service != null) {
			service.dispatchPowerState(this.enabled);
		}
	}
}
