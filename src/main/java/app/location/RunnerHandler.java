package app.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.sensors2.WakeLockDataService;

/**
 * Runs tasks posted by HandlerRunner on its looper and releases the wake lock taken when each task
 * was posted.
 */
public final class RunnerHandler extends Handler {

    public HandlerRunner owner;

    public RunnerHandler(HandlerRunner owner, Looper looper) {
        super(looper); // construct Handler with Looper
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) { // run the next pending task

        HandlerRunner owner = this.owner;
        WakeLockDataService tracker = owner != null ? owner.tracker : null;
        String tag = owner != null ? owner.name : null;

        // After HandlerRunner.close() unlinks the owner, a delivered message is dropped without
        // running.
        if (owner == null || tracker == null || tag == null) {
            return;
        }

        // the wake lock was acquired when the task was posted
        try {
            Runnable task = (Runnable) message.obj;
            task.run();
        } finally {
            // Released in finally so a task that throws cannot keep the wake lock held.
            tracker.release(tag);
        }
    }
}
