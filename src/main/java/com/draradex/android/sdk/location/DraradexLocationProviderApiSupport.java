package com.draradex.android.sdk.location;

import ads.AdxEndpoint;
import ads.SupportConfig;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import app.clientstore.ServiceBinder;
import app.clientstore.model.Client;
import app.clientstore.model.Response;
import app.db.LocationPermissions;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.LocationEngineService;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for apis that talk to the location engine service<br>
 */
public abstract class DraradexLocationProviderApiSupport {

    static final String TAG = DraradexLocationProviderApiSupport.class.getName();

    /**
     * Reserved api type that dispatch routes to shutdownLocationEngineService; it never reaches
     * invoke.
     */
    static final int API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE  = Integer.MAX_VALUE - 1;

    Context mContext;

    ConnectivityManager mConnectivityManager;

    AdxEndpoint mAppAuthenticator;

    boolean mInternetPermission;

    /**
     * 0 while live. Shutdown sets it to 1 as its last step, and from then on submit throws.
     */
    final AtomicInteger mDestroyed = new AtomicInteger(0);

    InternalServiceConnection mServiceConnection;

    LocationEngineService mLocationEngineService;

    /**
     * Holds requests submitted before the service is bound. setLocationEngineService drains it in
     * FIFO order. Shutdown empties it and sets it to null, so later submits return silently.
     */
    Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<InternalHolder>();

    /**
     * Checks that the connectivity manager and the authenticator are available
     *
     * @return false if either is missing, else true
     */
    final boolean authenticate() {

        // The fields are read once into locals, so a shutdown that nulls them between the check
        // and the use cannot cause a null dereference here.
        ConnectivityManager connectivity = mConnectivityManager;
        AdxEndpoint authenticator = mAppAuthenticator;

        // Returning false makes submit drop the request without an error.
        if (connectivity == null || authenticator == null) return false;

        if (mInternetPermission) {

            NetworkInfo active = connectivity.getActiveNetworkInfo();

            // the connection state is queried but not used
            if (active != null) active.isConnectedOrConnecting();

            // only acquires the authenticator's lock
            synchronized (authenticator) {
            }
        }

        return true;
    }

    /**
     * Delegate to subclass
     *
     * @param service the remote service
     * @param client the callback client
     * @param apiType the client bound api type
     */
    final void dispatch(LocationEngineService service, Client client, int apiType) {

        if (apiType == API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE) {

            shutdownLocationEngineService(service);

            return;
        }

        Response result = invoke(service, client, apiType);

        if (result != null) {

            int resultCode = result.code;

            // A result code of exactly 500 is treated as a failure and raised with the result
            // message. Any other value, or a null result, passes through.
            if (resultCode == 500) throw new DraradexSdkRuntimeException(resultCode, result.message);
        }
    }

    /**
     * @param service the location engine service instance
     * @param client the callback client implementation (null for single request operations)
     * @param apiType the client bound api type
     * @return the dispatch request result
     */
    abstract Response invoke(LocationEngineService service, Client client, int apiType);

    final void submit(int apiType, boolean asyncAuthenticate) {

        submit(null, apiType, asyncAuthenticate);
    }

    /**
     * 1. if instance destroyed, throw<br>
     * 2. if the submit queue is gone, return silently<br>
     * 3. if auth required and authentication failed, return silently<br>
     * 4. if bound, dispatch<br>
     * 5. if the same request is already queued, return silently<br>
     * 6. otherwise queue and bind<br>
     *
     * @param client the callback client or null
     * @param apiType the client bound api type
     * @param asyncAuthenticate true to call authenticate
     */
    final void submit(Client client, int apiType, boolean asyncAuthenticate) {

        int destroyed = mDestroyed.get();

        // Destroyed is checked before the queue, so calls after shutdown throw instead of
        // returning silently.
        if (destroyed == 1) throw new DraradexSdkRuntimeException(500, "instance destroyed");

        Queue<InternalHolder> holders = mHolders;

        if (holders == null) return;

        try {

            if (asyncAuthenticate && authenticate() == false) return;

            LocationEngineService service = mLocationEngineService;

            // When already bound, the request is dispatched at once and never queued.
            if (service != null) {

                dispatch(service, client, apiType);

                return;
            }

            synchronized (holders) {

                // The drain stores the service under this lock: once it is stored, dispatch.
                service = mLocationEngineService;

                if (service != null) {

                    dispatch(service, client, apiType);

                    return;
                }

                // A request with the same apiType and an equal client is a duplicate. A null
                // client matches any queued entry of that apiType.
                for (InternalHolder holder : holders) {

                    if (apiType == holder.apiType && (client == null || client.equals(holder.client)))
                        return;
                }

                holders.add(new InternalHolder(client, apiType));
            }

            // This is a no-op once a service is set.
            bind();

        } catch (Exception e) {

            // Every failure, including the 500 raised by dispatch, leaves through this helper.
            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Set up and start location engine service dependencies<br>
     * <br>
     * 1. save app context and assigned authenticator<br>
     * 2. check location permissions and location services where required<br>
     * 3. check internet permission for authentication<br>
     * 4. connect to connectivity service for authentication<br>
     * 5. start location engine service<br>
     * 6. bind to location engine service if not already bound<br>
     * 7. activate boot broadcast receiver<br>
     *
     * @param context the app context
     * @param authenticator the app authenticator
     * @param config the configuration (not used here)
     */
    DraradexLocationProviderApiSupport(Context context, AdxEndpoint authenticator, SupportConfig config) {

        try {

            mContext = context.getApplicationContext();

            mAppAuthenticator = authenticator;

            // where required, the location foreground service needs location permissions and enabled location services
            if (!LocationPermissions.isAndroid14OrNewer()) {
            } else if (!LocationPermissions.hasBackgroundLocationPermission(context)) {
                throw new DraradexSdkRuntimeException(500, "Trying to start FOREGROUND_SERVICE_TYPE_LOCATION without location permissions");
            } else if (!LocationPermissions.isLocationEnabled(context)) {
                throw new DraradexSdkRuntimeException(500, "Trying to start FOREGROUND_SERVICE_TYPE_LOCATION with location services OFF");
            }

            int permission = mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET);

            mInternetPermission = permission == PackageManager.PERMISSION_GRANTED;

            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // set up engine

            LocationEngineService.start(mContext);

            // Binding happens right after the start request. BIND_AUTO_CREATE creates the service
            // if it is not yet running.
            bind();

            // activate boot receiver

            ComponentName bootReceiver = new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class);

            // Shutdown disables this receiver again.
            mContext.getPackageManager().setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        } catch (Exception e) {

            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }

    }

    /**
     * Bind to an existing or started location engine service<br>
     */
    final void bind() {

        Context context = mContext;

        // Skipped when already bound.
        if (context != null && mLocationEngineService == null) {

            if (mServiceConnection == null) {

                // One connection is reused for every bind, so the single unbindService in shutdown
                // releases it.
                mServiceConnection = new InternalServiceConnection(this);
            }

            Intent intent = new Intent(context, LocationEngineService.class);

            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Save the service reference and process the submit queue<br>
     *
     * @param service the remote service
     */
    final synchronized void setLocationEngineService(LocationEngineService service) {

        Collection<InternalHolder> holders = mHolders;

        if (holders == null) return;

        try {

            // Each queued entry is removed only after its dispatch returns. If a dispatch throws,
            // that entry and the rest stay queued and the service is not stored.
            synchronized (holders) {

                if (service != null) {

                    Iterator<InternalHolder> it = holders.iterator();

                    while (it.hasNext()) {

                        InternalHolder holder = it.next();

                        dispatch(service, holder.client, holder.apiType);

                        it.remove();
                    }
                }

                // The service is stored only after the queue drains, so concurrent submits keep
                // queueing rather than overtaking queued requests, and before the queue lock is
                // released, so no submit queues behind a finished drain. A null service clears
                // the reference and leaves the queue alone.
                mLocationEngineService = service;
            }

        } catch (Exception e) {

            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }
    }

    protected void onDestroy() {
    }

    /**
     * The shutdown api dispatch target
     *
     * @param service the remote service
     */
    final void shutdownLocationEngineService(LocationEngineService service) {

        Context context = mContext;
        InternalServiceConnection connection = mServiceConnection;

        // Returns without effect, and without marking the instance destroyed, if it was never
        // bound or has already been shut down.
        if (context == null || connection == null) return;

        // service

        context.unbindService(connection);

        service.shutdown();

        // boot receiver

        ComponentName bootReceiver = new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class);

        context.getPackageManager().setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // members

        // mContext stays, so the public calls reach submit and throw "instance destroyed".
        mAppAuthenticator = null;
        mConnectivityManager = null;
        // Detaching the api makes later connection callbacks no-ops.
        connection.mApi = null;
        mServiceConnection = null;
        mLocationEngineService = null;

        // submit queue

        Collection<InternalHolder> holders = mHolders;

        if (holders != null) {

            synchronized (holders) {

                Iterator<InternalHolder> it = holders.iterator();

                while (it.hasNext()) {

                    InternalHolder holder = it.next();

                    // Client references are dropped so the queue no longer holds them.
                    holder.client = null;

                    it.remove();
                }
            }

            mHolders = null;
        }

        onDestroy();

        // Set last; submit throws from now on.
        mDestroyed.set(1);
    }

    /**
     * Bind to a started location engine service<br>
     */
    public static class InternalServiceConnection implements ServiceConnection {

        DraradexLocationProviderApiSupport mApi;

        InternalServiceConnection(DraradexLocationProviderApiSupport api) {
            mApi = api;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder ibinder) {

            DraradexLocationProviderApiSupport api = mApi;

            // Callbacks are ignored after detach or when a service is already held.
            if (api == null || api.mLocationEngineService != null) return;

            // Only an in-process ServiceBinder exposes the service object. Any other binder is
            // logged and ignored.
            if (ibinder instanceof ServiceBinder == false) {

                Log.e(TAG, "Cannot bind to remote process");

                return;
            }

            api.setLocationEngineService(((ServiceBinder)ibinder).service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            DraradexLocationProviderApiSupport api = mApi;

            if (api != null) {

                // A disconnect clears the reference, so later submits queue again and rebind.
                api.setLocationEngineService(null);
            }
        }
    }

    /**
     * One queued request. The client may be null.
     */
    public static class InternalHolder {

        Client client;
        int apiType;

        InternalHolder(Client client, int apiType) {
            this.client = client;
            this.apiType = apiType;
        }
    }
}
