/*
 * Holds a partial wake lock between start and stop, keeping the CPU running while the screen may
 * be off.
 */
package app.sensors;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import app.sensors2.WakeLockDataService;

import java.util.Map;

public final class WakeLockService extends WakeLockDataService
{
    public PowerManager powerManager;
    public UsageStatsManager usageStatsManager;
    public PowerManager.WakeLock wakeLock;

    public WakeLockService(Context context)
    {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    @Override
    public void start(Map parameters)
    {
        UsageStatsManager usageStatsManager = this.usageStatsManager;
        PowerManager powerManager = this.powerManager;

        if (usageStatsManager != null)
        {
            // getAppStandbyBucket exists only from API 28, the level after O_MR1, so older devices
            // skip the call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
            {
                usageStatsManager.getAppStandbyBucket();
            }
        }

        if (powerManager == null) return;

        PowerManager.WakeLock lock;
        int type = PowerManager.PARTIAL_WAKE_LOCK;
        String TAG = "y";

        lock = this.wakeLock;
        if (lock == null)
        {
            lock = powerManager.newWakeLock(type, TAG);
            // With reference counting off, repeated start calls hold the lock only once, and a
            // single release frees it.
            lock.setReferenceCounted(false);
            this.wakeLock = lock;
        }

        lock.acquire();
    }

    @Override
    public void stop(Map parameters)
    {
        PowerManager.WakeLock lock = this.wakeLock;
        if (lock != null)
        {
            lock.release();
            // Dropping the reference makes the next start create a new wake lock.
            this.wakeLock = null;
        }
    }
}
