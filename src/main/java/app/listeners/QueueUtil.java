package app.listeners;

import java.util.Iterator;
import java.util.Queue;

public abstract class QueueUtil  {

    /**
     * Compares by identity, not equals, and returns whether it was added. The check and the add
     * are separate steps, so callers hold the queue's lock.
     */
    public static boolean addIfAbsent(Queue queue, Object element) {
        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (element == iterator.next()) {
                return false;
            }
        }
        queue.add(element);
        return true;
    }

    /**
     * Removes only the first identical entry and reports whether one was found.
     */
    public static boolean removeIfPresent(Queue queue, Object element) {
        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (element == iterator.next()) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }
}
