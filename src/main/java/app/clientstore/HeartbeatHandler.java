/*
 * Runs on a dedicated HandlerThread and, on each message, checks whether two named service classes
 * of one package are running and in the foreground. If both are found in the foreground, the
 * heartbeat service drops its own foreground notification and stops. If either one is missing, it
 * stops at once. If both exist but aren't both in the foreground yet, it checks again each second,
 * and after a minute past startTime it gives up and stops. Stopping always quits the thread and
 * calls stopSelf.
 */
package app.clientstore;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.apklib.LocationEngineHeartbeatService;

import java.util.List;

public final class HeartbeatHandler extends Handler {

    public final ActivityManager activityManager;
    public final LocationEngineHeartbeatService service;
    public final String packageName;
    public final String primaryClassName;
    public final String secondaryClassName;
    /**
     * Wall-clock milliseconds, compared with currentTimeMillis for the 60-second limit.
     */
    public final long startTime;
    /**
     * Quit whenever the check finishes, which ends this handler's looper.
     */
    public final HandlerThread thread;

    public HeartbeatHandler(
        final LocationEngineHeartbeatService service,
        final Looper looper,
        final ActivityManager activityManager,
        final String packageName,
        final String primaryClassName,
        final String secondaryClassName,
        final long startTime,
        final HandlerThread thread) {

        super(looper);
        this.service = service;
        this.activityManager = activityManager;
        this.packageName = packageName;
        this.primaryClassName = primaryClassName;
        this.secondaryClassName = secondaryClassName;
        this.startTime = startTime;
        this.thread = thread;
    }

    @Override
    public final void handleMessage(final Message message) {

        final ActivityManager activityManager = this.activityManager;

        final List<ActivityManager.RunningServiceInfo> runningServices =
            activityManager.getRunningServices(Integer.MAX_VALUE);

        final String packageName = this.packageName;
        final String primaryClassName = this.primaryClassName;
        final String secondaryClassName = this.secondaryClassName;

        // A null list counts as empty, so both services count as missing and the service stops.
        final int n = (runningServices != null ? runningServices.size() : 0);

        int[] primaryForeground = null;
        int[] secondaryForeground = null;
        boolean stop = false;
        for (int i = 0; i < n; i++) {
            final ActivityManager.RunningServiceInfo runningService = runningServices.get(i);

            final ComponentName componentName = runningService.service;

            final String componentPackageName = componentName.getPackageName();
            // Services from other packages are ignored.
            if (!packageName.equals(componentPackageName)) {
                continue;
            }

            final String componentClassName = componentName.getClassName();

            if (primaryClassName.equals(componentClassName)) {
                // A one-element array works as a tri-state value: null means not seen, 1 means in
                // the foreground, and 0 means running in the background.
                primaryForeground = new int[] { runningService.foreground ? 1 : 0 };
            }
            else if (secondaryClassName.equals(componentClassName)) {
                secondaryForeground = new int[] { runningService.foreground ? 1 : 0 };
            }

            // Once both services are seen, the scan stops; both must be in the foreground for the
            // success path.
            if (primaryForeground != null && secondaryForeground != null) {
                // Got what we need
                if (primaryForeground[0] == 1 && secondaryForeground[0] == 1) {
                    // Both are in the foreground, so this service's foreground notification is no
                    // longer needed and is removed.
                    this.service.stopForeground(true);
                    stop = true;
                }
                break;
            }
        }
        if (!stop) {
            // At least one of the two services isn't running, so there is nothing to wait for.
            if (!(primaryForeground != null && secondaryForeground != null)) {
                // Not both services are running
                this.thread.quit();
                this.service.stopSelf();
            }
            else {
                // Give the services a minute to move into the foreground, then give up
                if (System.currentTimeMillis() - this.startTime > 60000) {
                    if (secondaryForeground[0] == 1) {
                        this.service.stopForeground(true);
                    }
                    this.thread.quit();
                    this.service.stopSelf();
                }
                else {
                    // Posts the next check one second later on this handler's looper.
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
        // Handles the success path marked inside the loop.
        if (stop) {
            this.thread.quit();
            this.service.stopSelf();
        }
    }
}
