package com.draradex.android.sdk.location;

import android.app.Notification;
import android.content.Context;

import app.clientstore.NotificationFactory;

/**
 * The Draradex Location Engine foreground service notification provider api<br>
 */
public abstract class DraradexNotificationFactory implements NotificationFactory {

    /**
     * Creates the notification shown while the location engine runs in the foreground<br>
     *
     * @param context context
     * @return the foreground notification
     */
    abstract protected Notification createForegroundNotification(Context context);

    /**
     * {@inheritDoc}
     */
    @Override
    public final Notification createLocationEngineNotification(Context context) {

        // Final bridge from the engine's hook to the subclass method. Subclasses customise the
        // create methods instead.
        return createForegroundNotification(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int createLocationEngineNotificationId(Context context) {

        return createForegroundNotificationId(context);
    }

    /**
     * Override to supply an id other than 0<br>
     *
     * @param context context
     * @return notification id
     */
    protected int createForegroundNotificationId(Context context) {

        // The heartbeat service passes this id to startForeground.
        return 0;
    }
}
