/*
 * Runs an Android location service that builds one EngineListener session, creates a module for
 * each factory the application lists, and keeps location updates alive. The static start methods
 * launch it; onStartCommand then picks one of three paths: the foreground path, the heartbeat
 * action sent back to it, or, with no session yet, either background mode or a hand-over to
 * LocationEngineHeartbeatService. The modules map and the session are shared state: initModules
 * fills them, shutdown and onDestroy empty them, and each reader copies the map into a local and
 * checks it for null first. Passive updates go to LocationEngineServiceHeartbeatBroadcastReceiver
 * through a PendingIntent, and the request, remove and destroy steps must rebuild that
 * PendingIntent from the same component, flags and request code so that they find the same one.
 */
package com.draradex.locationengine.apklib;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import app.clientstore.ClientRegistry;
import app.clientstore.ClientRegistryFactory;
import app.clientstore.DefaultNotificationFactory;
import app.clientstore.PreferenceStore;
import app.clientstore.ServiceBinder;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.EngineProperties;
import app.clientstore.engine.LocationEngine;
import app.log.ErrorLogger;
import app.sensors.EngineLocationService;
import app.db.ForegroundController;
import app.db.LocationPermissions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hosts the engine modules, keyed by their concrete class, under at most one EngineListener
 * session. Whether it runs in the foreground, as a background service or through the heartbeat
 * service depends on LocationPermissions.useForegroundService() and the "background_service" property.
 */
public class LocationEngineService extends Service {
    /**
     * Set by initModules and cleared only in onDestroy; while it is non-null, initModules does
     * nothing and onStartCommand skips its no-session branch.
     */
    EngineListener session;
    /**
     * Keys are each module's runtime class and values are ClientRegistry instances; the field is
     * null after onDestroy.
     */
    ConcurrentHashMap modules = new ConcurrentHashMap<>();
    ServiceBinder binder = new ServiceBinder(this);
    /**
     * Set on the first onCreate and cleared in onDestroy; onCreate does its setup only while this
     * is null.
     */
    LocationEngineService instance;
    LocationManager locationManager;
    /**
     * Created lazily in startPassiveTracking; startForegroundNotification clears the messages
     * queued on its handler.
     */
    ForegroundController heartbeat;

    /**
     * True only when the application, its engine and properties all exist,
     * LocationPermissions.useForegroundService() is false, and "background_service" is true. Any missing link
     * gives false, which sends the service down the foreground or heartbeat path.
     */
    static boolean isBackgroundService() {
        boolean backgroundService = false;
        DefaultLocationEngineApplication defaultLocationEngineApplication = DefaultLocationEngineApplication.instance;
        LocationEngine locationEngine = defaultLocationEngineApplication != null ? defaultLocationEngineApplication.engine : null;
        EngineProperties properties = (locationEngine != null) ? locationEngine.locationEngineProperties : null;
        if ((defaultLocationEngineApplication != null) &&
            (locationEngine != null) &&
            (properties != null) &&
            !LocationPermissions.useForegroundService() &&
            (properties.properties != null))
        {
            String isEnabled = properties.properties.getProperty("background_service");
            if (isEnabled != null && isEnabled.trim().length() > 0 && Boolean.parseBoolean(isEnabled)) {
                backgroundService = true;
            }
        }
        return backgroundService;
    }

    /**
     * Closes every module and removes it through the iterator while holding the map's lock, so the
     * map is empty afterwards; an empty or null map does nothing.
     */
    final void stopModules() {
        ConcurrentHashMap locationEngineModules = modules;
        if (locationEngineModules != null) {
            Collection items = locationEngineModules.values();
            synchronized (locationEngineModules) {
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    ClientRegistry item = (ClientRegistry)iterator.next();
                    item.close();
                    iterator.remove();
                }
            }
        }
    }
    /**
     * Returns true as soon as one module has a non-empty clientsByType map; a null or empty module
     * map gives false, which callers treat as a signal to drop to passive tracking.
     */
    final boolean hasActiveModules() {
        boolean result = false;
        ConcurrentHashMap locationEngineModules = modules;
        if (locationEngineModules != null) {
            Collection items = locationEngineModules.values();
            synchronized (locationEngineModules) {
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    ClientRegistry item = (ClientRegistry)iterator.next();
                    ConcurrentHashMap clients = item.clientsByType;
                    if ((clients != null) && (clients.size() > 0)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does nothing unless both the application instance and its notification factory exist;
     * otherwise it cancels heartbeat work, goes foreground unless background mode is on, and
     * always requests passive updates.
     */
    public final void startForegroundNotification() {

        DefaultLocationEngineApplication defaultLocationEngineApplication = DefaultLocationEngineApplication.instance;
        DefaultNotificationFactory defaultNotificationFactory = (defaultLocationEngineApplication != null)? defaultLocationEngineApplication.notificationFactory : null;
        if ((defaultLocationEngineApplication != null) && (defaultNotificationFactory != null)) {
            // cancel heartbeat callbacks
            if ((this.heartbeat != null) && (this.heartbeat.handler != null)) {
                // Passing null removes every pending callback and message on that handler, so
                // heartbeat work queued earlier cannot run after the service comes back to the
                // foreground.
                this.heartbeat.handler.removeCallbacksAndMessages(null);
            }
            // show notification
            if (!isBackgroundService()) {
                Notification notification = defaultNotificationFactory.createLocationEngineNotification(this);
                // A null notification skips startForeground, but passive updates are still
                // requested below.
                if (notification != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q/*29*/) {
                        // android 10 has a new FOREGROUND_SERVICE_TYPE_LOCATION
                        startForeground(defaultNotificationFactory.createLocationEngineNotificationId(this), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    } else {
                        startForeground(defaultNotificationFactory.createLocationEngineNotificationId(this), notification);
                    }
                }
            }
            requestPassiveLocationUpdates();
        }
    }

    /**
     * Needs a location manager and ACCESS_FINE_LOCATION; with either missing it returns silently,
     * and any exception from enabling the receiver or registering updates is logged, not thrown.
     */
    final void requestPassiveLocationUpdates() {
        if (this.locationManager != null) {
            // check permissions
            boolean permission = ((checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())) == PackageManager.PERMISSION_GRANTED);
            if (permission) {
                try {
                    // enable broadcast receiver
                    ComponentName broadcastReceiverName = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
                    // The receiver is enabled before updates are registered so the broadcasts can
                    // be delivered; shutdown disables it again.
                    this.getPackageManager().setComponentEnabledSetting(broadcastReceiverName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    int flags = LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true);
                    Intent intent = new Intent(LocationEngineService.this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(LocationEngineService.this, 123797697, intent, flags);
                    // PASSIVE_PROVIDER with a minimum time and distance of 0 delivers every fix
                    // that other requesters cause, without the service turning on a provider
                    // itself.
                    this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, pendingIntent);
                }
                catch (Exception e) {
                    ErrorLogger.logError("LocationEngineService", e);
                }
            }
        }
    }
    /**
     * With FLAG_NO_CREATE the lookup returns null when no matching PendingIntent exists, so
     * nothing is removed if updates were never requested.
     */
    final void removeLocationUpdates() {
        if (this.locationManager != null) {
            int flags = LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_NO_CREATE, true);
            Intent intent = new Intent(LocationEngineService.this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(LocationEngineService.this, 123797697, intent, flags);
            if (pendingIntent != null) {
                // check permissions
                boolean permission = ((checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())) == PackageManager.PERMISSION_GRANTED);
                if (permission) {
                    try {
                        this.locationManager.removeUpdates(pendingIntent);
                    }
                    catch (Exception e) {
                        ErrorLogger.logError("LocationEngineService", e);
                    }
                }
            }
        }
    }
    @Override
    public final void onCreate() {
        getApplication().hashCode();
        if (this.instance == null) {
            super.onCreate();
            // The location helpers do nothing while this is null, so they have no effect before
            // onCreate or after onDestroy clears it.
            this.locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
            this.instance = this;

            // Success is judged by whether the static instance became non-null, not by whether the
            // constructor threw, so both failure cases are logged.
            if (DefaultLocationEngineApplication.instance == null) {
                try {
                    new DefaultLocationEngineApplication(this);
                }
                catch (Exception e) {
                    Log.e("LocationEngineService", "Initialization error: cannot instantiate com.draradex.locationengine.apklib.DefaultLocationEngineApplication", e);
                }
                if (DefaultLocationEngineApplication.instance == null) {
                    Log.e("LocationEngineService", "Initialization error: com.draradex.locationengine.apklib.LocationEngineApplication not loaded");
                } else {
                    Log.i("LocationEngineService", "com.draradex.locationengine.apklib.DefaultLocationEngineApplication loaded");
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        getApplication().hashCode();
        super.onDestroy();

        // From here on onBind returns null.
        this.binder = null;

        EngineListener session = this.session;
        if (session != null) {
            // The session is stopped and released before it is dropped, so modules created with it
            // are torn down against a still-valid listener.
            session.stop(null);
            session.release();
            this.session = null;
        }

        instance = null;

        // The modules are closed before the map is nulled; nulling it first would leave them
        // unclosed and unreachable.
        if (this.modules != null) {
            stopModules();
            this.modules = null;
        }

        if (this.heartbeat != null) {
            this.heartbeat.release();
            this.heartbeat = null;
        }

        // This looks up the PendingIntent used for passive updates without creating one; null
        // means there is nothing to clean up.
        int flags = LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_NO_CREATE, true);
        Intent intent = new Intent(LocationEngineService.this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(LocationEngineService.this, 123797697, intent, flags);
        if (pendingIntent != null) {
            // Updates are removed before cancel because removeLocationUpdates finds the
            // PendingIntent again with FLAG_NO_CREATE, and after cancel that lookup would return
            // null.
            removeLocationUpdates();
            pendingIntent.cancel();
        }

        // Cleared last because removeLocationUpdates above still needs it.
        this.locationManager = null;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned whenever the application instance exists, so the system may
        // restart the service with a null intent, which initModules records as a killed process;
        // without the instance the service is not restarted.
        getApplication().hashCode();

        DefaultLocationEngineApplication defaultLocationEngineApplication = DefaultLocationEngineApplication.instance;
        if (defaultLocationEngineApplication != null) {
            // When useForegroundService() is true, startWithProcessKilled launched the service
            // with startForegroundService, so startForegroundNotification must run first.
            if (LocationPermissions.useForegroundService()) {
                startForegroundNotification();
                // initialize modules
                initModules(intent);
                if (!hasActiveModules()) {
                    // no active module: stop active tracking
                    startPassiveTracking();
                }
            }
            else {
                // Only the exact heartbeat action counts; a null intent or any other action falls
                // through to the no-session check.
                boolean doInit = (null != intent && "LocationEngineServiceaction.HEARTBEAT".equals(intent.getAction()));
                if (doInit) {
                    // make sure we went to the foreground
                    startForegroundNotification();
                    initModules(intent);
                    boolean activeModules = hasActiveModules();
                    if (!activeModules) {
                        // no active module: stop active tracking
                        startPassiveTracking();
                    }

                    // call heartbeat service to shutdown service
                    Intent heartbeatIntent = new Intent(LocationEngineService.this, LocationEngineHeartbeatService.class);
                    heartbeatIntent.setAction("LocationEngineServiceaction.SHUTDOWN");
                    // shut down at once when no module is active
                    heartbeatIntent.putExtra("LocationEngineServiceextra.NOW", !activeModules);
                    startService(heartbeatIntent);
                }
                else if (null == this.session) {
                    if (isBackgroundService()) {
                        // In background mode updates are requested before the modules are built
                        // and removed again when none of them has clients.
                        requestPassiveLocationUpdates();
                        initModules(intent);
                        if (!hasActiveModules()) {
                            // no active module: stop location updates
                            removeLocationUpdates();
                        }
                    } else {
                        // hand over to the heartbeat service
                        Intent heartbeatIntent = new Intent(LocationEngineService.this, LocationEngineHeartbeatService.class);
                        heartbeatIntent.setAction("LocationEngineServiceaction.HEARTBEAT");
                        heartbeatIntent.putExtra("LocationEngineServiceextra.PROCESS_KILLED",
                                (null == intent) ? false : intent.getBooleanExtra("LocationEngineServiceextra.PROCESS_KILLED", false));
                        startService(heartbeatIntent);
                    }
                }
            }
            return START_STICKY;
        }
        else {
            return START_NOT_STICKY;
        }
    }

    /**
     * Matches only the exact runtime class used as the key in initModules, so a superclass or
     * interface type returns null; it also returns null once onDestroy has cleared the map.
     */
    public final ClientRegistry getModule(Class moduleType) {
        ConcurrentHashMap locationEngineModules = modules;
        if (null != locationEngineModules) {
            return (ClientRegistry) locationEngineModules.get(moduleType);
        }
        return null;
    }

    /**
     * Builds the session and the modules only when the application, engine, factory list and
     * module map exist and there is no session yet; an empty factory list leaves the session null,
     * so a later call can try again.
     */
    final void initModules(Intent intent) {
        DefaultLocationEngineApplication defaultLocationEngineApplication = DefaultLocationEngineApplication.instance;
        LocationEngine engine = (defaultLocationEngineApplication != null)? defaultLocationEngineApplication.engine : null;
        List modulesList = (defaultLocationEngineApplication != null)? defaultLocationEngineApplication.modules : null;
        ConcurrentHashMap locationEngineModules = modules;
        if ((defaultLocationEngineApplication != null) &&
            (engine != null) &&
            (modulesList != null) &&
            (locationEngineModules != null) &&
            (null == session)
            ) {
            int count = modulesList.size();
            if (count > 0) {
                // check if process has been killed
                boolean processKilled = (intent == null || intent.getBooleanExtra("LocationEngineServiceextra.PROCESS_KILLED", false)) ? true : false;
                // update preferences
                PreferenceStore store = engine.locationEngineSimpleDataStore;
                String processKilledValue = String.valueOf(processKilled ? 1 : 0);
                SharedPreferences preferences = store.prefs;
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("processKilled", processKilledValue);
                    // commit writes synchronously, so the stored value is in place before any
                    // module is created.
                    editor.commit();
                }
                EngineLocationService engineLocationService = engine.foregroundServiceDataService;
                // instanceof is false for null, so a missing data service is skipped without a
                // null check.
                if (engineLocationService instanceof EngineLocationService) {
                    engineLocationService.engineService = this;
                }

                // The session is created before the modules because every factory receives it.
                session = new EngineListener(engine);

                // Leftover modules are closed and removed so the map holds only the ones built in
                // this pass.
                stopModules();

                for (int i = 0; i < count; i++) {
                    ClientRegistryFactory factory = (ClientRegistryFactory)modulesList.get(i);
                    EngineComponent component = factory.component;
                    ClientRegistry module = null;
                    // A factory whose component is null creates no module and is skipped.
                    if (null != component) {
                        // create module
                        module = factory.create(
                                component,
                                this,
                                session);
                    }

                    if (null != module) {
                        // If two factories produce modules of the same class, the later one
                        // replaces the earlier in the map.
                        locationEngineModules.put(module.getClass(), module);
                    }
                }
            }
        }
    }
    public static void start(Context context) {
        LocationEngineService.startWithProcessKilled(context, false);
    }
    /**
     * On Android 14 and newer the start is refused, with only a log entry, when background
     * location permission is missing or location services are off.
     */
    public static void startWithProcessKilled(Context context, final boolean processKilled) {
        if (LocationPermissions.isAndroid14OrNewer()) {
            if (!LocationPermissions.hasBackgroundLocationPermission(context)) {
                Log.e("LocationEngineService", "Trying to start FOREGROUND_SERVICE_TYPE_LOCATION without location permissions");
                return;
            }
            if (!LocationPermissions.isLocationEnabled(context)) {
                Log.e("LocationEngineService", "Trying to start FOREGROUND_SERVICE_TYPE_LOCATION with location services OFF");
                return;
            }
        }
        Intent intent = new Intent(context, LocationEngineService.class);
        intent.putExtra("LocationEngineServiceextra.PROCESS_KILLED", processKilled);

        if (LocationPermissions.useForegroundService()) {
            // startForegroundService requires the service to call startForeground soon after.
            // onStartCommand does so through startForegroundNotification on this same useForegroundService
            // condition.
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Acts only while both the module map and the session exist; each module's onStop runs before
     * any module is closed. The session itself is left in place here and cleared by onDestroy.
     */
    public final void shutdown() {
        EngineListener session = this.session;
        ConcurrentHashMap modules = this.modules;
        if ((null != modules) && (null != session)) {
            if (modules.size() > 0) {
                // The one "shutdown"="1" entry is shared by every module's onStop call.
                final Map<String, String> arguments = new HashMap<>(1);
                arguments.put("shutdown", "1");
                Collection items = modules.values();
                synchronized (modules) {
                    Iterator iterator = items.iterator();
                    while (iterator.hasNext()) {
                        ClientRegistry item = (ClientRegistry)iterator.next();
                        // notify modules before shutdown
                        item.onStop(arguments);
                    }
                }
            }
            stopModules();
            ComponentName broadcastReceiverName = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
            // Disabling the receiver undoes the enable done in requestPassiveLocationUpdates.
            this.getPackageManager().setComponentEnabledSetting(broadcastReceiverName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            startPassiveTracking();
            // stopSelf leads to onDestroy, which releases the session, the heartbeat controller
            // and the PendingIntent.
            stopSelf();
        }
    }

    /**
     * Asks the heartbeat controller to schedule leaving the foreground and stops passive updates;
     * the controller is created on first use and reused afterwards.
     */
    public final void startPassiveTracking() {
        if (this.heartbeat == null) {
            this.heartbeat = new ForegroundController(this);
        }
        this.heartbeat.scheduleStopForeground();

        removeLocationUpdates();
    }
}
