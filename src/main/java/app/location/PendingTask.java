package app.location;

/**
 * A queue entry in AlarmRunner. Entries with state 1 are removed at the next run or release pass.
 */
public final class PendingTask {
    public int state; // 0 while waiting to run, 1 once released
    public Runnable task;
}
