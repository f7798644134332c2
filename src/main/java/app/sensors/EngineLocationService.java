/*
 * Holds a queue of listeners and drives a LocationEngineService from it. Adding a listener that
 * lands at the queue head triggers onStart, and removing one that leaves the queue empty triggers
 * onStop. start switches the engine to its foreground notification and stop switches it to passive
 * tracking; both do nothing while engineService is null. release clears and drops the queue, after
 * which add and remove do nothing.
 */
package app.sensors;

import app.clientstore.engine.BaseListener;
import app.listeners.QueueUtil;

import com.draradex.locationengine.apklib.LocationEngineService;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class EngineLocationService extends BaseListener {
	public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
	public LocationEngineService engineService;
	
	public final void addListener(Object listener) {
		// Throws NullPointerException for a null listener before anything changes.
		listener.getClass();
		ConcurrentLinkedQueue listeners = this.listeners;
		if(listeners != null) {
			synchronized(listeners) {
				// The add, the head check and onStart all run under the queue lock, so the head
				// check sees the queue exactly as this add left it.
				boolean added = QueueUtil.addIfAbsent(listeners, listener);
				if(added) {
					Object head = listeners.peek();
					if(head == listener) {
						this.onStart(null);
					}
				}
			}
		}
	}
	
	public final void removeListener(Object listener) {
		// A null listener throws NullPointerException here, before the queue is touched.
		listener.getClass();
		ConcurrentLinkedQueue listeners = this.listeners;
		if(listeners != null) {
			synchronized(listeners) {
				boolean removed = QueueUtil.removeIfPresent(listeners, listener);
				if(removed) {
					Object head = listeners.peek();
					if(head == null) {
						this.onStop(null);
					}
				}
			}
		}
	}
	
	/**
	 * Flushing only stops through onStop; the listener queue is kept.
	 */
	@Override
	public final void flush() {
		this.onStop(null);
	}
	
	@Override
	public final void release() {
		ConcurrentLinkedQueue listeners = this.listeners;
		if(listeners != null) {
			listeners.clear();
			this.listeners = null;
		}		
	}
	
	@Override
	public final void start(Map params) {
		LocationEngineService engineService = this.engineService;
		if(engineService != null) {
			engineService.startForegroundNotification();
		}
	}
	
	@Override
	public final void stop(Map params) {
		LocationEngineService engineService = this.engineService;
		if(engineService != null) {
			engineService.startPassiveTracking();
		}
	}
}
