package app.base;

import app.clientstore.engine.ResourceHolder;

import java.util.Queue;

/**
 * Carries one message for a QueuedDispatcher and reuses itself. run passes code and payload to the
 * owner's handle. Afterwards, even if handle threw, it resets code to -1 and payload to null and
 * adds itself back to the owner's recycle queue.
 */
public final class RecyclableTask implements ResourceHolder, Runnable {
    public Object payload;
    public int code = -1;
    public QueuedDispatcher owner;

    @Override
    public final void run() {
        QueuedDispatcher dispatcher = owner;
        if (dispatcher != null) {
            try {
                dispatcher.handle(code, payload);
            } finally {
                // Return this task to the owner's recycle queue, if it still has one
                QueuedDispatcher current = owner;
                // recycled is read after handle returns, because a dispose message closes the
                // dispatcher and nulls recycled. In that case the task is dropped, not queued.
                Queue queue;
                if (current != null) {
                    queue = current.recycled;
                } else {
                    queue = null;
                }
                if (queue != null) {
                    code = -1;
                    payload = null;
                    queue.add(this);
                }
            }
        }
    }

    public RecyclableTask(QueuedDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public final void close() {
        owner = null;
        payload = null;
    }
}
