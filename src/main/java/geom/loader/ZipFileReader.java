/*
 * Wraps an archive file and loads one tile's geometry from it into a GeomDatabaseService.
 * readProto scans the entries until it reaches <key>.proto, then gives the stream, positioned at
 * that entry, to GeomParser. I/O errors become BoundsException, and both streams are closed at the
 * end.
 */
package geom.loader;

import app.matching.GeomDatabaseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipFileReader {

    public final File file;

    public final void readProto(final String key, final GeomDatabaseService db) {
        File from = this.file;
        // A reader built with a null file does nothing.
        if (from == null) return;
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        ZipEntry entry;
        try {
            fileInputStream = new FileInputStream(from);
            zipInputStream = new ZipInputStream(fileInputStream);
            final String protoname = key.concat(".proto");
            // If no entry matches, the loop ends after the last entry and the parser is still
            // called on the stream.
            while (true) {
                entry = zipInputStream.getNextEntry();
                if (entry == null) break;
                if (!protoname.equals(entry.getName())) continue;
                break;
            }
            new GeomParser(zipInputStream).parseGeoms(key, db);

        } catch (IOException e) {
            throw new BoundsException(e);
        } finally {
            try {
                if (zipInputStream != null) zipInputStream.close();
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
                throw new BoundsException(e);
            }
        }
    }

    public ZipFileReader(File file) {
        this.file = file;
    }
}
