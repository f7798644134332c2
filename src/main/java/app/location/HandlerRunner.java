/*
 * Runs DurableTasks on a given Looper's thread, holding a wake lock for each task. bindTask
 * acquires the lock, posts the task as a Message whose what is the task's hash code, and returns
 * that code as the handle. RunnerHandler runs the task and releases the lock. releaseHandle
 * removes messages with that code and calls release once. close drops all queued messages and
 * unlinks the handler, so messages already dispatched do nothing.
 */
package app.location;

import android.os.Looper;
import android.os.Message;

import app.base.DurableTask;
import app.base.PoolProvider;
import app.clientstore.engine.EngineContext;
import app.sensors2.WakeLockDataService;

public final class HandlerRunner implements PoolProvider {
    public RunnerHandler handler;
    public String name;

    public WakeLockDataService tracker;

    public HandlerRunner(EngineContext engineContext, Looper looper, String poolKey){
        this.name = poolKey;
        this.handler = new RunnerHandler(this, looper); // construct Handler with Looper
        this.tracker = engineContext.getWakeLockDataService();
    }

    @Override
    public final Object bindTask(DurableTask task){
        // add at the end of pending queue

        WakeLockDataService tracker = this.tracker;
        String tag = this.name;
        RunnerHandler handler = this.handler;

        if (tracker == null || tag == null || handler == null) {
            return null;
        }

        tracker.acquire(tag);

        Message message = Message.obtain();
        // Tasks with equal hash codes share a what value, so releaseHandle removes all of them
        // together.
        message.what = task.hashCode();
        message.obj = task;

        handler.sendMessage(message);
        return message.what;
    }


    @Override
    public final void close() {
        name = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.owner = null;
            handler = null;
        }
        tracker = null;
    }

    @Override
    public final void releaseHandle(Object handle) { // like cancel()
        RunnerHandler handler = this.handler;
        WakeLockDataService tracker = this.tracker;
        String tag = this.name;

        if (handler == null || tracker == null || tag == null) {
            return;
        }

        try {
            // release sits in finally, so the wake lock is let go even if removing the messages
            // throws.
            handler.removeMessages((int) handle);
        } finally {
            tracker.release(tag);
        }
    }

}
