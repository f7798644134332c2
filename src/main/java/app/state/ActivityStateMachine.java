/*
 * Runs a message-driven switch between an activity label and a stationary label. ACTIVITY_END sets
 * the stationary label and queues STATIONARY_START, which is forwarded to the stationary detector.
 * STATIONARY_END reverses this through ACTIVITY_START, which goes to the inactivity monitor. Data
 * updates fan out to the registered recognition modules. onStart queues the first ACTIVITY_START,
 * and onStop releases and nulls the sub-machines and the listener queue, after which forwarding
 * and notification do nothing.
 */
package app.state;

import app.activity2.ActivityRecognitionModule;
import app.channel.ListenerChannel;
import app.channel.MessageChannel;
import app.activity2.ActivityServiceContext;
import app.inactivity.InactivityMonitor;
import app.log.ErrorLogger;
import app.model.ActivityDataArray;
import java.util.concurrent.ConcurrentLinkedQueue;
import motion.stationary.StationaryDetector;

public final class ActivityStateMachine extends ListenerChannel {
    public InactivityMonitor activityMachine;

    public StationaryDetector stationaryMachine;

    public ConcurrentLinkedQueue<ActivityRecognitionModule> listeners = new ConcurrentLinkedQueue<>();

    public ActivityStateMachine(ActivityServiceContext context) {
        super(context, "ACTIVITY_STATE");
        this.activityMachine = new InactivityMonitor(context);
        this.stationaryMachine = new StationaryDetector(context);
    }

    @Override
    public final void dispatch(MessageChannel sender, String dataId, Object data) {
        // Messages are handled only while the inherited label is non-null.
        if(label != null)
        try {
            // Message IDs are compared by reference, so senders must pass these same string
            // literals. An equal string built separately matches no branch.
            if(dataId == "ACTIVITY_DATA_UPDATE") {
                notifyListeners((ActivityDataArray) data);
            } else if("ACTIVITY_END" == dataId) {
                // The label changes and STATIONARY_START is queued to this channel; the dispatch
                // that handles it then forwards the message to the stationary detector.
                super.setLabel("STATIONARY_STATE");
                super.enqueue(this, "STATIONARY_START", null);
            } else if("STATIONARY_START" == dataId) {
                if(stationaryMachine != null) {
                    stationaryMachine.enqueue(this, "STATIONARY_START", null);
                }
            } else if("STATIONARY_END" == dataId) {
                super.setLabel("ACTIVITY_STATE");
                super.enqueue( this, "ACTIVITY_START", null);
            } else if("ACTIVITY_START" == dataId) {
                if(activityMachine != null) {
                    activityMachine.enqueue( this, "ACTIVITY_START", null);
                }
            }
        } catch(Exception e) {
            // Any failure, including a failed cast of the update data, resets the label to
            // ACTIVITY_STATE and queues ACTIVITY_START again, restarting the activity cycle.
            e.printStackTrace();
            super.setLabel("ACTIVITY_STATE");
            onStart();
        }
    }

    @Override
    public final void onStart() {
        super.enqueue(this, "ACTIVITY_START", null);
    }

    public final void notifyListeners(ActivityDataArray activityData) {
        // Ensure thread-safe iteration over listeners
        if (this.listeners != null) {
            // Locking the queue makes calls to notifyListeners deliver one at a time. An empty
            // queue skips the loop.
            synchronized (this.listeners) {
                if(this.listeners.peek() != null) {
                    for (ActivityRecognitionModule listener : this.listeners) {
                        // Each listener's exception is caught, so one failing listener does not
                        // stop delivery to the rest.
                        try {
                            listener.dispatchActivity(activityData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.logError("ActivityStateMachine", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onStop() {
        // Each sub-machine is released and then nulled. Later dispatches then skip forwarding
        // through their null checks, and a null listener queue makes notifyListeners a no-op.
        if (activityMachine != null) {
            activityMachine.onRelease();
            activityMachine = null;
        }
        if (stationaryMachine != null) {
            stationaryMachine.onRelease();
            stationaryMachine = null;
        }
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

}
