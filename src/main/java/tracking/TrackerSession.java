/*
 * Relays a location tracker's fixes to a parent channel and smooths runs of nearby fixes into one
 * merged point. TRACKER_START registers this session as a trace listener, starts the tracker and
 * remembers the sender as parent; TRACKER_END undoes that and passes the action back to its
 * source. While parent is set, onLocationUpdate enqueues each fix as TRACKER_UPDATE and then
 * merges it into the last kept fix or replaces it.
 */
package tracking;

import app.base.ListenerComponent;
import app.channel.MessageChannel;
import app.geo.TileMath;
import app.listeners.QueueUtil;
import app.location3.LocationData;
import app.matching.GeomContext;
import app.matching.LocationTrackerService;

import graph.ModelTrace;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class TrackerSession extends MessageChannel
{

	public ModelTrace lastLocation;

	public LocationTrackerService tracker;

	@Override
	public final void onMessage(MessageChannel processor, String action, Object message)
	{
		if(action == "TRACKER_START")
		{
			LocationTrackerService tracker = this.tracker;

			if(tracker != null)
			{
				this.lastLocation = null;

				ConcurrentLinkedQueue<MessageChannel> listeners = tracker.traceListeners;

				if(listeners != null)
				{
					synchronized(listeners)
					{
						// Registration runs under the queue's lock and skips a session already
						// present, so a repeated start does not add it twice.
						QueueUtil.addIfAbsent(listeners, this);
					}
				}

				tracker.onStart(null);

				this.parent = processor;
				this.tag    = action;
			}
		}
	}

	@Override
	public final void onRelay(MessageChannel source, String action, Object message)
	{
		if(action == "TRACKER_END")
		{
			LocationTrackerService tracker = this.tracker;

			if(tracker != null)
			{
				ConcurrentLinkedQueue<MessageChannel> listeners = tracker.traceListeners;

				if(listeners != null)
				{
					synchronized(listeners)
					{
						QueueUtil.removeIfPresent(listeners, this);
					}
				}

				tracker.onStop(null);

				// With parent cleared, later onLocationUpdate calls do nothing.
				this.parent = null;
				this.tag    = null;

				source.enqueue(source, action, null);
			}
		}
	}

	@Override
	public final void onRelease()
	{
		ListenerComponent tracker = this.tracker;

		if(tracker != null)
		{
			tracker.onStop(null);
			this.tracker = null;
		}

		this.lastLocation = null;
	}

	public final void onLocationUpdate(ModelTrace location)
	{
		MessageChannel dispatcher = this.parent;

		if(dispatcher != null)
		{
			// Forward callback to response handler
			dispatcher.enqueue(this, "TRACKER_UPDATE", location);

			LocationData lastLocation = this.lastLocation;

			if(lastLocation != null)
			{
				final double ax = lastLocation.latitude;
				final double ay = lastLocation.longitude;
				final double ar = lastLocation.altitude;
				final double bx = location.latitude;
				final double by = location.longitude;
				final double br = location.altitude;
				final double se = TileMath.distance(ax, ay, bx, by);
				final double sr = Math.sqrt(ar * ar + br * br);
				// Distance between the fixes divided by their combined radius; for radii 3 and 4
				// (combined 5), a distance of 12 gives 2.4, so the old fix is dropped and the new
				// one is kept.
				final double ss = se/sr;

				if(ss >= 2)
				{
					this.lastLocation = null;
				}
				else
				{
					// Merging never changes lastLocation.time, so the ten-minute limit counts from
					// the first fix of the merged run; at that limit the session ends itself
					// without storing the fix.
					final long time = location.time - lastLocation.time;

					if(!(time < TimeUnit.MINUTES.toMillis(10)))
					{
						this.enqueue(this, "TRACKER_END", null);
						return;
					}

					// Merge both fixes, weighted by the inverse of their squared uncertainty
					final double r = Math.sqrt(ar * ar * br * br / (ar * ar + br * br));
					// For radii 3 and 4, r is 2.4 and the weights are 0.64 and 0.36; the weights
					// always sum to 1, and the merged radius is smaller than either input radius.
					final double ra = (r * r) / (ar * ar);
					final double rb = (r * r) / (br * br);

					lastLocation.latitude = ra * ax + rb * bx;
					lastLocation.longitude = ra * ay + rb * by;
					lastLocation.altitude = r;

					return;
				}
			}

			// A copy, so merging later fixes into it leaves the trace already queued for the
			// receivers as it was.
			this.lastLocation = new ModelTrace(location);
		}
	}

	public TrackerSession(GeomContext processor)
	{
		super(processor);
		this.tracker = processor.getLocationEngineTrackerService();
	}
}
