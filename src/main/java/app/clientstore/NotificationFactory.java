package app.clientstore;

import android.app.Notification;
import android.content.Context;

/**
 * Supplies the {@link Notification} and the notification id that the
 * Location Engine uses for its service.
 */
public interface NotificationFactory {

    /**
     * The Location Engine calls this to obtain the notification it shows
     * for its service.
     * 
     * @param applicationContext The context of the application hosting the
     *            Location Engine service.
     * 
     * @return The Notification to show, or null to let a default be used.
     * 
     * @see #createLocationEngineNotificationId(Context)
     */
    Notification createLocationEngineNotification(final Context applicationContext);

    /**
     * The Location Engine calls this to obtain the id of the notification
     * it shows for its service.
     * 
     * @param applicationContext The context of the application hosting the
     *            Location Engine Service.
     * 
     * @return The notification identifier, or 0 to let a default be used.
     * 
     * @see #createLocationEngineNotification(Context)
     */
    int createLocationEngineNotificationId(final Context applicationContext);
}
