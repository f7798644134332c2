/*
 * Supplies the tile store's directory after checking whether external storage may be used and is
 * writable. configure must run before getDirectory, because it sets the error listener, and
 * without that listener getDirectory returns null. configure also reads the external-storage flag
 * from the engine properties. Failures are written to the error log and also sent as ErrorData to
 * the engine's error service.
 */
package app.location2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;

import app.clientstore.engine.EngineContext;
import app.location3.ErrorData;
import app.log.ErrorLogger;
import app.matching.GeomContext;
import app.matching.GeomStorageService;
import app.sensors2.ErrorDataService;
import geom.loader.TileStore;

import java.io.File;
import java.util.Properties;

/**
 * Storage service that may use external storage when the engine properties allow it.
 */
public final class ExternalStorageService extends TileStore implements GeomStorageService
{
   public final Context context;

   public ConnectivityManager connectivityManager;

   public ErrorDataService errorListener;

   public boolean externalStorageAllowed;

   // The engine properties, kept so the tile server URL (in_vehicle_location_provider_url) is
   // read at each download.
   public Properties properties;

   /**
    * Gets the storage directory.
    */
   @Override
   public final File getDirectory()
   {
      Context c = context;
      ErrorDataService el = errorListener;

      if (c != null && el != null)
      {
         // if external storage disabled...
         if (externalStorageAllowed == false)
         {
            return super.getDirectory();
         }

         // if external storage available...
         boolean writable = (c.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) && (Environment.getExternalStorageDirectory().canWrite());

         // Both the runtime write permission and a writable external storage root are needed. If
         // either is missing, an ErrorData naming the permission is dispatched and the method
         // returns null.
         if (writable == true)
         {
            try
            {
               return super.getDirectory();
            }
            catch (Exception x)
            {
               // An exception from the parent lookup is logged and dispatched instead of thrown,
               // so the caller just gets null.
               ErrorLogger.logError("DefaultMulticastStorageService", x);

               el.dispatch(new ErrorData(x));
            }
         }
         else
         {
            el.dispatch(new ErrorData("Permission not granted: " + Manifest.permission.WRITE_EXTERNAL_STORAGE));
         }
      }

      return null;
   }

   /**
    * Configures the service.
    */
   public final void configure(EngineContext context)
   {
      GeomContext c = (GeomContext) context;
      Context x = this.context;

      // Without an Android context nothing is configured, so external storage stays off and the
      // error listener stays unset.
      if (x != null)
      {
         this.connectivityManager = (ConnectivityManager) x.getSystemService(Context.CONNECTIVITY_SERVICE);

         // work out if using external storage is allowed.
         Properties p = c.engine.locationEngineProperties.properties;
         properties = p;

         boolean b = false;

         if (p != null)
         {
            String s = p.getProperty("in_vehicle_location_provider_external_storage");

            // A missing or blank value keeps the default of false. parseBoolean gives true only
            // for "true" in any letter case, so "TRUE" turns external storage on and "yes" does
            // not.
            if (s != null && s.trim().length() > 0)
            {
               b = Boolean.parseBoolean(s);
            }
         }

         externalStorageAllowed = b;
         errorListener = c.engine.errorDataService;
      }
   }

   public ExternalStorageService(Context context)
   {
      this.context = context;
   }

}
