/*
 * A PoolProvider that can also bind a task with a delay. TimedThreadPool passes 60000 by default.
 */
package app.base;

public interface TimedProvider extends PoolProvider {
    Object bindTask(DurableTask task, long delay);
}
