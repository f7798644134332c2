package app.listeners;

import java.util.Iterator;
import java.util.Queue;

public abstract class QueueUtil  {

    /**
     * Compares by identity, not equals, and returns whether obj was added. The check and the add
     * are separate steps, so callers hold the queue's lock.
     */
    public static boolean addIfAbsent(Queue queue, Object obj) {
        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (obj == iterator.next()) {
                return false;
            }
        }
        queue.add(obj);
        return true;
    }

    /**
     * Removes only the first identical entry and reports whether one was found.
     */
    public static boolean removeIfPresent(Queue queue, Object obj) {
        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (obj == iterator.next()) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }
}
