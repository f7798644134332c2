/*
 * Disk-backed store for tile archives: it resolves and caches a storage directory, downloads
 * archives into it over HTTP, and opens them for reading. The concrete object must also be an
 * ExternalStorageService, because serverUrl and getDirectory cast this to it. Keys being
 * downloaded sit in the synchronized inFlight set, and downloads run one at a time on the
 * single-thread executor.
 */
package geom.loader;

import android.content.Context;
import android.os.Environment;

import app.location2.ExternalStorageService;
import app.log.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings({"SameReturnValue"})
public abstract class TileStore implements TileStorage {

    public final String baseUrl;
    public final String pathPrefix;
    // Shared with DownloadTask and DownloadRunnable; iterating it requires holding its lock.
    public final Set<String> inFlight;
    // Stays null until getDirectory resolves it; a null result is stored as well, so the lookup
    // runs again on the next call.
    public File path;
    public final ExecutorService executor;

    // The tile server: in_vehicle_location_provider_url in the engine properties, else baseUrl.
    public final String serverUrl() {
        return ((ExternalStorageService) this).properties.getProperty("in_vehicle_location_provider_url", baseUrl);
    }

    // Returns null when there is no directory or no <quadkey>.zip. It reads through every entry
    // first, so a corrupt or truncated archive is deleted and gives null instead of a reader.
    public final ZipFileReader loadCached(String quadkey) {
        File dir = getDirectory();
        File toRead;
        if (dir == null) return null;
        if ((toRead = new File(dir, quadkey + ".zip")).exists()) {
            ZipFileReader zipFile = null;
            FileInputStream fis = null;
            ZipInputStream inputStream = null;
            try {
                fis = new FileInputStream(toRead);
                inputStream = new ZipInputStream(fis);
                ZipEntry entry;
                try {
                    while (true) {
                        entry = inputStream.getNextEntry();
                        if (entry == null) break;
                    }
                } catch (IOException e) {
                    // corrupt archive, drop it
                    toRead.delete();
                    return null;
                }
                zipFile = new ZipFileReader(toRead);
            } catch (Exception ex) {
                // Other failures, such as the file disappearing before it is opened, come out as
                // an unchecked BoundsException.
                throw new BoundsException(ex);
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                    if (fis != null) fis.close();
                } catch (IOException e) {
                    throw new BoundsException(e);
                }
            }
            return zipFile;
        }
        return null;
    }

    // Fetches serverUrl/<zip name> into <key>.part and renames it to the archive only after the
    // whole body is written. On an IOException it logs, waits one second and calls itself with
    // retry+1; the call at retry 5 rethrows.
    public final void download(File filePath, File zipFile, String key, int retry) throws IOException, InterruptedException {
        HttpURLConnection ucon = null;
        InputStream is;
        FileOutputStream fileOutput;
        File tmpFile;
        try {
            try {
                ucon = (HttpURLConnection) new URL(serverUrl() + "/" + zipFile.getName()).openConnection();
                ucon.setRequestMethod("GET");
                // Ten minutes, in milliseconds, for both the connect and read timeouts.
                ucon.setConnectTimeout(10 * 60 * 1000);
                ucon.setReadTimeout(10 * 60 * 1000);
                is = ucon.getInputStream();
                tmpFile = new File(filePath, key + ".part");
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                fileOutput = new FileOutputStream(tmpFile);
                try {
                    //create a buffer...
                    final byte[] b = new byte[1024 * 4];
                    int data;
                    while ((data = is.read(b)) != -1) {
                        fileOutput.write(b, 0, data);
                    }
                    fileOutput.flush();
                } finally {
                    fileOutput.close();
                    is.close();
                }
                //rename without .part
                tmpFile.renameTo(zipFile);
            } finally {
                if (ucon != null) ucon.disconnect();
            }
        } catch (IOException ex) {
            ErrorLogger.logError("MulticastStorageService", ex);
            if (retry < 5) {
                Thread.sleep(1000L);
                download(filePath, zipFile, key, retry + 1);
            } else {
                throw ex;
            }
        } finally {
            // Runs after every attempt, nested retries included, so a leftover part file is
            // removed whether the copy failed or succeeded; after a rename nothing is left to
            // delete.
            tmpFile = new File(filePath, key + ".part");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    // With external storage allowed, it creates and uses the external storage root plus
    // pathPrefix. Otherwise it builds the folders under private app storage, the first segment
    // through getDir and the rest through mkdir; "/tilevendor/proto/" splits into "",
    // "tilevendor", "proto". With no context it returns null.
    public File getDirectory() {
        if (path == null) {
            File file = null;
            String prefix = pathPrefix, path;
            ExternalStorageService service = (ExternalStorageService) this;
            Context ctx = service.context;
            if (ctx != null) {
                File parentFile;
                if (service.externalStorageAllowed) {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + prefix;
                    file = new File(path);
                    file.mkdirs();
                } else {
                    String parts[] = prefix.split("/");
                    String part = null;
                    int i = parts != null ? parts.length : 0;
                    for (int j = 0; j < i; j++) {
                        part = parts[j];
                        if (file == null) {
                            file = ctx.getDir(part, Context.MODE_PRIVATE);
                        } else {
                            parentFile = file;
                            file = new File(parentFile, part);
                            file.mkdir();
                        }
                    }
                }
            }
            this.path = file;
        }
        return this.path;
    }

    // serverUrl falls back to baseUrl, and pathPrefix names the folders under whichever storage
    // root is chosen.
    public TileStore() {
        executor = Executors.newSingleThreadExecutor();
        inFlight = Collections.synchronizedSet(new HashSet<>());
        pathPrefix = "/tilevendor/proto/";
        baseUrl = "https://geom.tiles.tilevendor.example/proto";
    }
}
