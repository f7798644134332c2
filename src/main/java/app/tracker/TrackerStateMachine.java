/*
 * Runs a two-state loop between trip tracking and stationary detection, driven by messages it
 * queues to itself. Start queues TRACKER_START, which is forwarded to the tracker session.
 * TRACKER_END switches the label to STATIONARY_STATE and starts the stationary detector, and its
 * STATIONARY_END switches back and restarts tracking. TRACKER_UPDATE results go to listeners.
 */
package app.tracker;

import app.channel.ListenerChannel;
import app.channel.MessageChannel;
import app.matching.GeomContext;
import graph.ModelTrace;
import motion.stationary.StationaryDetector;
import tracking.TrackerSession;

/**
 * Switches between tracking and stationary detection and passes tracker updates on to listeners.
 */
public final class TrackerStateMachine extends ListenerChannel
{
   public StationaryDetector stationaryHandler;
   public TrackerSession trackerHandler;

   public TrackerStateMachine(GeomContext context)
   {
      super(context, "TRACKER_STATE");

      stationaryHandler = new StationaryDetector(context);
      trackerHandler = new TrackerSession(context);
   }

   @Override
   public final void onStart()
   {
      enqueue(this, "TRACKER_START", null);
   }

   @Override
   public final void onStop()
   {
      // Both handlers are closed and cleared, so a start message that arrives afterwards finds a
      // null handler and is dropped.
      MessageChannel t = stationaryHandler;

      if (t != null)
      {
         t.close();

         stationaryHandler = null;
      }

      t = trackerHandler;

      if (t != null)
      {
         t.close();

         trackerHandler = null;
      }
   }

   @Override
   public final void dispatch(MessageChannel sender, String messageType, Object messageData)
   {
      // Messages are handled only while a label is set. The label is not compared with the message
      // type, so any message is acted on in either state.
      if (label != null)
      {
         try
         {
            if (messageType == "TRACKER_START")
            {
               MessageChannel h = trackerHandler;

               if (h != null)
               {
                  h.enqueue(this, "TRACKER_START", null);
               }
            }
            else if (messageType == "TRACKER_UPDATE")
            {
               notifyListeners((ModelTrace) messageData);
            }
            else if (messageType == "TRACKER_END")
            {
               setLabel("STATIONARY_STATE");
               enqueue(this, "STATIONARY_START", null);
            }
            else if (messageType == "STATIONARY_START")
            {
               MessageChannel h = stationaryHandler;

               if (h != null)
               {
                  h.enqueue(this, "STATIONARY_START", null);
               }
            }
            else if (messageType == "STATIONARY_END")
            {
               setLabel("TRACKER_STATE");
               enqueue(this, "TRACKER_START", null);
            }
         }
         catch (Exception x)
         {
            // Any failure resets the label to tracking and queues a fresh TRACKER_START.
            x.printStackTrace();

            setLabel("TRACKER_STATE");

            onStart();
         }
      }
   }
}
