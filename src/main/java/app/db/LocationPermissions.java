/*
 * Platform helpers that pick permission names and PendingIntent flags by Android version, and
 * report whether location is switched on and whether location permissions are granted.
 */
package app.db;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public abstract class LocationPermissions
{
	public static String getActivityRecognitionPermission()
	{
		// Android 10 and newer use the platform runtime permission; older versions use the Play
		// services one.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "android.permission.ACTIVITY_RECOGNITION" : "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
	}

	public static boolean isAndroid14OrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
	}

	public static boolean useForegroundService()
	{
		return true;
	}

	public static boolean isLocationEnabled(Context context)
	{
		return ((LocationManager)context.getSystemService("location")).isLocationEnabled();
	}

	public static int withPendingIntentFlags(int flags, boolean mutable)
	{
		// From Android 12 every PendingIntent must declare its mutability, so one of the two flags
		// is ORed in; FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Older
		// versions get the flags unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			return flags | (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
		}
		return flags;
	}

	public static boolean hasBackgroundLocationPermission(Context context)
	{
		// True only when background, fine and coarse location are all granted; the checks stop at
		// the first denial.
		int checkSelfPermission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION");

		if(checkSelfPermission == PackageManager.PERMISSION_GRANTED)
		{
			if(ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
			{
				return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
			}
		}

		return false;
	}
}
