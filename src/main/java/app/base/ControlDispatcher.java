/*
 * Runs a ListenerComponent's lifecycle messages on the pool of that component's own dispatcher.
 * ListenerComponent posts three fixed codes from close, onStop and onStart, and handle turns them
 * into dispose, stop and start; every other code goes to the component's onMessage. Stopping a
 * non-sticky component pauses the same pool that carries these messages, so later posts are
 * dropped until onStart resumes it. onDetach clears target when the dispatcher is closed, and
 * after that handle does nothing.
 */
package app.base;

import app.clientstore.engine.EngineContext;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ControlDispatcher extends QueuedDispatcher {
    public ListenerComponent target;

    @Override
    public final void handle(int code, Object payload) {
        // Reading target once into a local keeps this message working on one component, even if a
        // concurrent close clears the field through onDetach.
        ListenerComponent component = target;
        if (component != null) {
            switch (code) {
                // Posted by ListenerComponent.close.
                case 2147483644: {
                    // Stop and dispose of the component
                    component.stop(null);
                    component.notifyListeners(false);
                    component.tag = null;
                    QueuedDispatcher dispatcher = component.dispatcher;
                    if (dispatcher != null) {
                        // Closing the dispatcher closes its pool and calls onDetach, so this
                        // ControlDispatcher no longer has a target for any later message.
                        dispatcher.close();
                        component.dispatcher = null;
                    }

                    ConcurrentLinkedQueue listeners = component.listeners;
                    if (listeners != null) {
                        listeners.clear();
                        component.listeners = null;
                    }

                    component.release();
                    break;
                }
                // Posted by onStop and by flush; the payload is the stop map, or null when it
                // comes from flush.
                case 2147483645: {
                    // Stop the component
                    QueuedDispatcher dispatcher = component.dispatcher;
                    if (dispatcher != null) {
                        component.stop((Map) payload);
                        component.notifyListeners(false);
                        // For non-sticky components this sets the pool state to 1, so obtainTask
                        // refuses new work and pending tasks are drained until onStart resumes
                        // it.
                        if (!component.sticky) {
                            DurableThreadPool pool = dispatcher.pool;
                            if (pool != null) {
                                pool.pause();
                            }
                        }
                    }
                    break;
                }
                // Posted by onStart, which has already resumed a paused pool before posting.
                case 2147483646:
                    // Start the component
                    component.start((Map) payload);
                    component.notifyListeners(true);
                    break;
                // Any other code, such as one sent through ListenerComponent.post, goes to the
                // subclass hook.
                default:
                    component.onMessage(code, payload);
                    break;
            }
        }
    }

    public ControlDispatcher(ListenerComponent target, EngineContext context) {
        // The pool is looked up by name. For a component of class app.x.Foo the name is
        // "app.x.Foo:handler", so all instances of one class ask for the same name.
        super(context, target.getClass().getName().concat(":handler"));
        this.target = target;
    }

    @Override
    public final void onDetach() {
        target = null;
    }
}
