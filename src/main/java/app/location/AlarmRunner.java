/*
 * Queues DurableTasks and runs them one per alarm firing while holding a wake lock from the
 * engine's WakeLockDataService. bindTask appends a PendingTask and re-arms all alarms for its
 * delay. runPending is reached from AlarmActionReceiver or from either listener class; it cancels
 * the alarms, runs the first runnable task and re-arms the broadcasts if tasks remain.
 * releaseHandle marks or drops queued tasks. close tears everything down and nulls the fields, so
 * later calls return early.
 */
package app.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.base.DurableTask;
import app.base.TimedProvider;
import app.clientstore.engine.EngineContext;
import app.db.LocationPermissions;
import app.sensors2.WakeLockDataService;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued tasks when one of four alarms set for the same moment fires: two PendingIntent
 * broadcasts (exact, and exact-and-allow-while-idle) and two listener alarms. The first to fire
 * cancels the rest and runs one task; tasks still queued get new broadcast alarms for now.
 */
public final class AlarmRunner implements TimedProvider {

    /**
     * Broadcast for the plain exact alarm, built from the pool-key action string with that
     * string's hashCode as request code.
     */
    public PendingIntent exactPendingIntent;
    public PendingIntent idlePendingIntent;
    /**
     * Shared by bindTask, releaseHandle and runPending. The two iterating methods lock the queue
     * itself, so a release and a run never walk it at the same time.
     */
    public ConcurrentLinkedQueue<PendingTask> queue = new ConcurrentLinkedQueue<>();

    public AlarmManager alarmManager;
    public Context context;
    public WakeLockDataService tracker;

    public AlarmActionReceiver receiver; // PendingIntent BroadcastReceiver
    /**
     * Listener alarms; each entry's state lets cancelAlarms skip listeners that are not currently
     * set.
     */
    public AlarmEntry exactAlarmEntry;
    public AlarmEntry exactIdleEntry;

    public AlarmRunner(EngineContext engineContext, Context context, String poolKey) {
        this.context = context;

        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        tracker = engineContext.getWakeLockDataService();

        registerAlarms(poolKey);
        initAlarmEntries(poolKey);
    }

    public final void registerAlarms(String poolKey) {
        Context context = this.context;

        IntentFilter intentFilter = new IntentFilter();
        {
            String exactAlarm = poolKey + "_EXACT_ALARM";
            intentFilter.addAction(exactAlarm);

            int exactAlarmFlag = LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, /*mutable*/false);
            Intent intent = new Intent(exactAlarm);
            exactPendingIntent = PendingIntent.getBroadcast(context, exactAlarm.hashCode(), intent, exactAlarmFlag);
        }
        {
            String exactAndAllowWhileIdleAlarm = poolKey + "_EXACT_AND_ALLOW_WHILE_IDLE_ALARM";
            intentFilter.addAction(exactAndAllowWhileIdleAlarm);

            int exactAndAllowWhileIdleAlarmFlag = LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, /*mutable*/false);
            Intent intent = new Intent(exactAndAllowWhileIdleAlarm);
            idlePendingIntent = PendingIntent.getBroadcast(context, exactAndAllowWhileIdleAlarm.hashCode(), intent, exactAndAllowWhileIdleAlarmFlag);
        }

        receiver = new AlarmActionReceiver(this);
        // Not exported, so other apps cannot send these actions to it. Both broadcast actions
        // share this one receiver and differ only in the tag handed to runPending.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public final void initAlarmEntries(String poolKey) {

        exactAlarmEntry = new AlarmEntry();
        exactAlarmEntry.tag = poolKey + "_EXACT_LISTENER";
        exactAlarmEntry.listener = new ExactAlarmListener(this);

        exactIdleEntry = new AlarmEntry();
        exactIdleEntry.tag = poolKey + "_EXACT_AND_ALLOW_WHILE_IDLE_LISTENER";
        exactIdleEntry.listener = new ExactIdleAlarmListener(this);
    }

    @Override
    public final Object bindTask(DurableTask task) {
        // A delay of 0 sets every alarm for the current elapsedRealtime, so the queue runs as soon
        // as the first alarm is delivered.
        return bindTask(task, 0L);
    }

    /**
     * delayMillis is added to elapsedRealtime; for example, 5000 fires 5 s from now. Each
     * call resets all four alarms, so the latest bind sets when the queue next runs. Returns null,
     * never a handle.
     */
    @Override
    public final Object bindTask(DurableTask task, long delayMillis) { // add at the end of pending queue

        ConcurrentLinkedQueue<PendingTask> queue = this.queue;
        AlarmManager alarmManager = this.alarmManager;
        PendingIntent exactPendingIntent = this.exactPendingIntent;

        if (queue != null && alarmManager != null && exactPendingIntent != null) {
            PendingTask pending;
            // A new PendingTask starts in state 0, the only state runPending will run.
            pending = new PendingTask();
            pending.task = task;
            queue.add(pending);

            // The fields are read again so arming uses their current values; after close they are
            // null and no alarm is set.
            alarmManager = this.alarmManager;
            exactPendingIntent = this.exactPendingIntent;

            if (alarmManager != null && exactPendingIntent != null) {

                // Cancelling first drops alarms from any earlier bind, so only this time applies.
                // It also resets both entry states to 0 before they are marked 1 below.
                cancelAlarms();

                long elapsedTime = SystemClock.elapsedRealtime() + delayMillis;

                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, exactPendingIntent);

                PendingIntent idlePendingIntent = this.idlePendingIntent;
                if (idlePendingIntent != null) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, idlePendingIntent);
                }

                AlarmEntry entry = exactAlarmEntry;
                if (entry != null) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, entry.tag, entry.listener, null);
                    // State 1 tells cancelAlarms this listener alarm is set and must be cancelled.
                    entry.state = 1;
                }

                entry = exactIdleEntry;
                if (entry != null) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, entry.tag, entry.listener, null);
                    entry.state = 1;
                }
            }
        }

        return null;
    }

    @Override
    public final void releaseHandle(Object handle) { // cancel waiting threads
        ConcurrentLinkedQueue<PendingTask> queue = this.queue;

        if (queue == null) {
            return;
        }

        // Release cancels every alarm even when tasks stay queued; nothing fires again until the
        // next bindTask re-arms.
        cancelAlarms();

        synchronized (queue) {
            Iterator<PendingTask> iterator = queue.iterator();

            while (iterator.hasNext()) {
                PendingTask pending = iterator.next();

                // A task already marked 1 is removed, and a DurableTask with no pool or no inner
                // task is removed at once. Any other task is only marked 1, and runPending drops
                // it without running. So a live task takes two releases to leave the queue here:
                // the first marks it, the second removes it.
                boolean canRelease = pending.state != 0;

                if (!canRelease && pending.task instanceof DurableTask) {
                    DurableTask task = (DurableTask)pending.task;
                    if (task.pool == null || task.task == null) {
                        canRelease = true;
                    }
                }

                if (canRelease) {
                    iterator.remove();
                } else {
                    pending.state = 1;
                }
            }
        }
    }

    /**
     * Called from bindTask, releaseHandle, runPending and close, so each of them starts from no
     * pending alarms. The broadcasts are cancelled unconditionally; the listeners only while
     * marked set.
     */
    public final void cancelAlarms() {
        AlarmManager alarmManager = this.alarmManager;

        if (alarmManager != null) {

            PendingIntent exactPendingIntent = this.exactPendingIntent;
            if (exactPendingIntent != null) {
                alarmManager.cancel(exactPendingIntent);
            }

            PendingIntent idlePendingIntent = this.idlePendingIntent;
            if (idlePendingIntent != null) {
                alarmManager.cancel(idlePendingIntent);
            }

            AlarmEntry entry = exactAlarmEntry;
            if (entry != null && entry.state == 1) {
                alarmManager.cancel(entry.listener);
                entry.state = 0;
            }

            entry = exactIdleEntry;
            if (entry != null && entry.state == 1) {
                alarmManager.cancel(entry.listener);
                entry.state = 0;
            }
        }

    }

    /**
     * tag is the action or listener tag that fired and names the wake lock held for the run. An
     * empty queue returns before the lock is taken.
     */
    public final void runPending(String tag) {

        ConcurrentLinkedQueue<PendingTask> queue = this.queue;
        WakeLockDataService tracker = this.tracker;

        if (queue == null || tracker == null || queue.size() == 0) {
            return;
        }

        // Release is in the finally block, so a task that throws still lets the wake lock go.
        tracker.acquire(tag);

        try {
            cancelAlarms();

            synchronized (queue) {

                int runCount = 0;

                for (Iterator<PendingTask> iterator = queue.iterator(); iterator.hasNext(); ) {
                    PendingTask pending = iterator.next();

                    // A task runs only in state 0 and, for a DurableTask, only while it still has
                    // both its pool and its inner task.
                    boolean canRun = pending.state == 0;
                    if (canRun && pending.task instanceof DurableTask) {
                        DurableTask task = (DurableTask)pending.task;
                        canRun = task.pool != null && task.task != null;
                    }

                    // run the first runnable task, keep the other runnable ones and drop the rest
                    if (!canRun || runCount == 0) {
                        // For example, with a queue of [released A, runnable B, runnable C], A is
                        // removed unrun, B runs and is removed, and C stays and gets the fresh
                        // alarms below.
                        if (canRun) {
                            pending.task.run();
                            ++runCount;
                        }
                        iterator.remove();
                    }
                }
            }

            // The runnable tasks kept get the next round of alarms, set for now.
            if (queue.size() > 0 && alarmManager != null && exactPendingIntent != null) {
                // Only the two broadcasts are re-armed here, not the listener alarms, so the
                // listener entries stay at state 0 until the next bindTask.
                long elapsedTime = SystemClock.elapsedRealtime();
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, exactPendingIntent);
                if (idlePendingIntent != null) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, idlePendingIntent);
                }
            }
        } finally {
            tracker.release(tag);
        }
    }

    @Override
    public final void close() {
        // Alarms are cancelled while the entries and PendingIntents still exist, since
        // cancelAlarms needs them to cancel anything.
        cancelAlarms();
        
        exactAlarmEntry = null;
        exactIdleEntry = null;

        if (receiver != null) {
            Context context = this.context;

            if (context != null) {
                context.unregisterReceiver(receiver);
            }

            // Unlinking the runner makes any broadcast still in flight a no-op in
            // AlarmActionReceiver.
            receiver.runner = null;
            receiver = null;
        }

        exactPendingIntent = null;
        idlePendingIntent = null;

        if (queue != null) {
            queue.clear();
            // With the queue null, later bindTask, runPending and releaseHandle calls return
            // without effect.
            queue = null;
        }

        tracker = null;
        context = null;
        alarmManager = null;
    }

}
