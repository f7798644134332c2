/*
 * Tracks whether the device is on external power and reports each change. start registers two
 * PowerReceiver instances, one per power broadcast, and each calls dispatchPowerState with its
 * fixed flag. onStart first reads the sticky battery-changed broadcast to seed the state, then
 * calls start. dispatchPowerState keeps the last state in batteryState and walks the listener
 * queue only when that state flips. stop unregisters both receivers, while release also clears the
 * queue and drops the context, after which start does nothing.
 */
package app.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.core.content.ContextCompat;

import app.clientstore.engine.BaseListener;
import app.log.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class BatteryService extends BaseListener {
	/**
	 * Starts at -1 and is never set back to it, so only the very first dispatch is unconditional.
	 */
	public int batteryState = -1;
	public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
	public PowerReceiver powerDisconnectedReceiver;
	public PowerReceiver powerConnectedReceiver;
	public Context context;
	
	public BatteryService(Context context) {
		this.context = context;
		context.getSystemService(Context.BATTERY_SERVICE);
	}
	
	/**
	 * Suppresses repeats. With batteryState 1, a call with powered true is skipped, while a call
	 * with false passes and sets the state to 0. The first call after construction always passes.
	 * Does nothing once release has set the queue to null.
	 */
	public final void dispatchPowerState(boolean powered) {
		ConcurrentLinkedQueue listeners = this.listeners;
		if(listeners != null) {
			int batteryState = this.batteryState;
			// 1 while powered, 0 while not, -1 before the first report
			if(batteryState == -1 || ((batteryState == 1) ^ powered)) {
				// The new state is stored before any listener runs, so a nested or concurrent call
				// compares against it rather than against the old value.
				this.batteryState = (powered) ? 1 : 0;
				// The lock serializes this walk with any other code that synchronizes on the same
				// queue.
				synchronized(listeners) {
					Iterator iterator = listeners.iterator();
					while(iterator.hasNext()) {
						try {
							// Every entry fails: a null one with NullPointerException, any other with ClassCastException
							Object callback = iterator.next();
							if(callback == null) {
								throw null;
							}
							else {
								throw new ClassCastException();
							}
						}
						catch(Exception exception) {
							// Each entry's failure is printed and logged, and the loop moves on to
							// the next entry.
							exception.printStackTrace();
							ErrorLogger.logError("BatteryDataService", exception);
						}
					}
				}
			}
		}
	}
	
	@Override
	public final void onStart(Map map) {
		Context context = this.context;
		boolean charging = false;
		if(context != null) {
			// Passing a null receiver registers nothing and only returns the current sticky
			// ACTION_BATTERY_CHANGED intent, so the state is read once and there is nothing to
			// unregister.
			Intent intent = ContextCompat.registerReceiver(context, null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
					ContextCompat.RECEIVER_EXPORTED);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// Charging and full both count as powered. Any other status, including the -1 default
			// for a missing extra, counts as unpowered.
			charging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
					(status == BatteryManager.BATTERY_STATUS_FULL);
		}
		// Seeds the state before the receivers exist. With a null context this reports unpowered.
		this.dispatchPowerState(charging);
		// Registration follows the seed report, so later broadcasts are compared against that
		// initial state.
		this.start(null);
	}
	
	/**
	 * Unlike stop, this unregisters without catching errors, and it also empties and drops the
	 * listener queue and the context. Each receiver's back-reference is cleared, so a broadcast
	 * already in flight reaches no service.
	 */
	@Override
	public final void release() {
		ConcurrentLinkedQueue listeners = this.listeners;
		if(listeners != null) {
			listeners.clear();
			this.listeners = null;
		}
		PowerReceiver powerDisconnectedReceiver = this.powerDisconnectedReceiver;
		if(powerDisconnectedReceiver != null) {
			Context context = this.context;
			if(context != null) {
				context.unregisterReceiver(powerDisconnectedReceiver);
			}
			powerDisconnectedReceiver.service = null;
			this.powerDisconnectedReceiver = null;
		}
		PowerReceiver powerConnectedReceiver = this.powerConnectedReceiver;
		if(powerConnectedReceiver != null) {
			Context context = this.context;
			if(context != null) {
				context.unregisterReceiver(powerConnectedReceiver);
			}
			powerConnectedReceiver.service = null;
			this.powerConnectedReceiver = null;
		}
		this.context = null;
	}
	
	/**
	 * Unregisters both receivers if they are registered. An unregister failure is logged, and the
	 * receiver is still detached and dropped, so a later start registers fresh ones. The listener
	 * queue and batteryState are left as they are.
	 */
	@Override
	public final void stop(Map map) {
		Context context = this.context;
		if(context != null) {
			PowerReceiver powerConnectedReceiver = this.powerConnectedReceiver;
			if(powerConnectedReceiver != null) {
				try {
					context.unregisterReceiver(powerConnectedReceiver);
				}
				catch(Exception exception) {
					exception.printStackTrace();
					ErrorLogger.logError("DefaultBatteryDataService", exception);
				}
				powerConnectedReceiver.service = null;
				this.powerConnectedReceiver = null;
			}
			PowerReceiver powerDisconnectedReceiver = this.powerDisconnectedReceiver;
			if(powerDisconnectedReceiver != null) {
				try {
					context.unregisterReceiver(powerDisconnectedReceiver);
				}
				catch(Exception exception) {
					exception.printStackTrace();
					ErrorLogger.logError("DefaultBatteryDataService", exception);
				}
				powerDisconnectedReceiver.service = null;
				this.powerDisconnectedReceiver = null;
			}
		}
	}
	
	/**
	 * Creates and registers a new receiver pair on each call. With a null context, as after
	 * release, it does nothing.
	 */
	@Override
	public final void start(Map map) {
		Context context = this.context;
		if(context != null) {
			// The receiver held in powerConnectedReceiver listens for ACTION_POWER_CONNECTED
			// and reports powered. The other reports unpowered on ACTION_POWER_DISCONNECTED.
			this.powerConnectedReceiver = new PowerReceiver(this, true);
			ContextCompat.registerReceiver(context, this.powerConnectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED),
					ContextCompat.RECEIVER_EXPORTED);
			this.powerDisconnectedReceiver = new PowerReceiver(this, false);
			ContextCompat.registerReceiver(context, this.powerDisconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED),
					ContextCompat.RECEIVER_EXPORTED);
		}
	}
}
