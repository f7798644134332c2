/*
 * Supplies the service notification and its id. An optional delegate is asked first, and defaults
 * are used when it returns 0 or null. The built notification is cached on the instance, so later
 * calls return the same object. When a default notification is needed, each text is taken from a
 * string resource named in the engine properties, then from a literal property, then from the
 * app's label. The notification channel is created with low importance if it doesn't exist yet.
 */
package app.clientstore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import app.clientstore.engine.EngineProperties;
import app.clientstore.engine.LocationEngine;
import app.db.LocationPermissions;
import app.log.ErrorLogger;

import com.draradex.locationengine.apklib.DefaultLocationEngineApplication;
import com.draradex.locationengine.apklib.LocationEngineService;

import java.util.Properties;

public final class DefaultNotificationFactory implements NotificationFactory {

    /**
     * May be null; every delegate call is guarded.
     */
    public final NotificationFactory delegate;
    /**
     * Holds the first non-null notification produced; it is not synchronized.
     */
    public android.app.Notification cachedNotification;

    public DefaultNotificationFactory(final NotificationFactory delegate) {
        super();

        this.delegate = delegate;
    }

    @Override
    public final int createLocationEngineNotificationId(final Context applicationContext) {
        final NotificationFactory delegate = this.delegate;
        // 0 means "use the default", as the interface states. Example: a delegate returning 0, or
        // no delegate at all, gives 1934339.
        final int notificationId = (delegate != null ? delegate.createLocationEngineNotificationId(applicationContext) : 0);
        return (notificationId != 0 ? notificationId : 1934339);
    }

    @Override
    public final android.app.Notification createLocationEngineNotification(final Context applicationContext) {
        android.app.Notification notification = this.cachedNotification;
        if (notification != null) {
            return notification;
        }
        final NotificationFactory delegate = this.delegate;
        notification = (delegate != null ? delegate.createLocationEngineNotification(applicationContext) : null);
        // A null result is also stored, but the check above treats null as a miss, so the delegate
        // is asked again on the next call.
        this.cachedNotification = notification;
        if (notification != null) {
            return notification;
        }

        // The delegate didn't supply a notification, so we create our own
        final DefaultLocationEngineApplication application = DefaultLocationEngineApplication.instance;
        // A null anywhere along application, engine or properties leaves locationEngineProperties
        // null, and then only the built-in defaults below apply.
        final LocationEngine engine = (application != null ? application.engine : null);
        final EngineProperties locationEngineProperties = (engine != null ? engine.locationEngineProperties : null);

        final Resources resources = applicationContext.getResources();
        final String packageName = applicationContext.getPackageName();
        final Properties properties = (locationEngineProperties != null ? locationEngineProperties.properties : null);
        // icon_name defaults to "drawable/draradex". It holds a full type/name, so getIdentifier
        // needs no type argument.
        final String iconName =
            (locationEngineProperties != null ?
                (properties != null ? properties.getProperty("icon_name", "drawable/draradex") : null) :
                "drawable/draradex");
        // These values are names of string resources, which are resolved to ids below.
        final String tickerTextName = (locationEngineProperties != null ? locationEngineProperties.getString("ticker_text_name") : null);
        final String contentTitleName = (locationEngineProperties != null ? locationEngineProperties.getString("content_title_name") : null);
        final String contentTextName = (locationEngineProperties != null ? locationEngineProperties.getString("content_text_name") : null);

        // getIdentifier returns 0 when the name matches no resource.
        final int iconId = resources.getIdentifier(iconName, null, packageName);
        // A name that is null or unresolved gives id 0, which sends the text lookup below to the
        // literal property.
        final int tickerTextId = (tickerTextName != null ? resources.getIdentifier(tickerTextName, "string", packageName) : 0);
        final int contentTitleId = (contentTitleName != null ? resources.getIdentifier(contentTitleName, "string", packageName) : 0);
        final int contentTextId = (contentTextName != null ? resources.getIdentifier(contentTextName, "string", packageName) : 0);

        // A resolved resource wins over the literal property. Example: ticker_text_name=my_ticker
        // with an existing R.string.my_ticker uses that string; otherwise ticker_text is read.
        String tickerText =
            (tickerTextId != 0 ? resources.getString(tickerTextId) :
                (locationEngineProperties != null ? locationEngineProperties.getString("ticker_text") : null));

        String contentTitle =
            (contentTitleId != 0 ? resources.getString(contentTitleId) :
                (locationEngineProperties != null ? locationEngineProperties.getString("content_title") : null));

        String contentText =
            (contentTextId != 0 ? resources.getString(contentTextId) :
                (locationEngineProperties != null ? locationEngineProperties.getString("content_text") : null));

        // The app-label fallback is computed only if at least one of the three texts is still
        // null, and it fills only the null ones.
        if (tickerText == null || contentTitle == null || contentText == null) {
            // Starts as the package name, so any failure below leaves the package name as the
            // display name.
            String applicationName = applicationContext.getPackageName();
            try {
                final PackageManager packageManager = applicationContext.getPackageManager();
                final ApplicationInfo applicationInfo =
                    (packageManager != null ? packageManager.getApplicationInfo(applicationName, PackageManager.GET_META_DATA) : null);
                if (applicationInfo != null) {
                    final CharSequence label = packageManager.getApplicationLabel(applicationInfo);
                    applicationName = (label != null ? label.toString() : null);
                    // A null or blank label falls back to the package name.
                    if (applicationName == null || applicationName.trim().length() == 0) {
                        applicationName = null;
                    }
                    applicationName = (applicationName != null ? applicationName : applicationContext.getPackageName());
                }
            }
            catch (Exception e) {
                // The error is logged, and the package name stays the display name.
                ErrorLogger.logError("ServiceUtils", e);
            }
            // Example: with label "Maps", the title becomes "Maps", and the ticker and content
            // text become "Maps" followed by the fixed " powered by" suffix.
            tickerText = tickerText != null ? tickerText : applicationName + " powered by Draradex";
            contentTitle = contentTitle != null ? contentTitle : applicationName;
            contentText = contentText != null ? contentText : applicationName + " powered by Draradex";
        }

        // Tapping the notification starts LocationEngineService. Because the request code is
        // fixed, FLAG_UPDATE_CURRENT updates the same PendingIntent rather than creating another
        // one.
        final PendingIntent contentIntent =
            PendingIntent.getService(
                applicationContext,
                123797696,
                new Intent(applicationContext, LocationEngineService.class),
                LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false));

        final Notification.Builder builder =
            new Notification.Builder(applicationContext)
                .setSmallIcon(iconId)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent);


        // The channel id and name use the same order of lookup as the texts: resource name first,
        // then literal property, then the hard-coded default below.
        final String notificationChannelIdName =
            (locationEngineProperties != null ? locationEngineProperties.getString("notification_channel_id_name") : null);

        final String notificationChannelNameName =
            (locationEngineProperties != null ? locationEngineProperties.getString("notification_channel_name_name") : null);

        final int notificationChannelIdId =
            (notificationChannelIdName != null ? resources.getIdentifier(notificationChannelIdName, "string", packageName) : 0);

        final int notificationChannelNameId =
            (notificationChannelNameName != null ? resources.getIdentifier(notificationChannelNameName, "string", packageName) : 0);

        String notificationChannelId =
            (notificationChannelIdId != 0 ? resources.getString(notificationChannelIdId) :
                (locationEngineProperties != null ? locationEngineProperties.getString("notification_channel_id") : null));

        String notificationChannelName =
            (notificationChannelNameId != 0 ? resources.getString(notificationChannelNameId) :
                (locationEngineProperties != null ? locationEngineProperties.getString("notification_channel_name") : null));

        if (notificationChannelId == null) {
            notificationChannelId = "draradex_03022017";
        }
        if (notificationChannelName == null) {
            notificationChannelName = "Draradex";
        }

        final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null when no channel has that id, so the channel is
        // created only once and an existing channel is left unchanged.
        final NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);
        if (notificationChannel == null) {
            // Low importance posts the notification without sound, and the app icon shows no badge
            // for it.
            final NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }


        // On Android 8 and later, a notification posted without a valid channel id isn't shown.
        builder.setChannelId(notificationChannelId);


        // getNotification builds the same result as build; the result is cached, so later calls
        // skip all of the lookups above.
        notification = builder.getNotification();
        this.cachedNotification = notification;
        return notification;
    }
}
