/*
 * Keeps client records (type, package name, receiver class) and their key/value tags in a local
 * SQLite database. One lazily created shared instance owns the writable database opened through
 * DatabaseHelper, while the static helpers take any database as a parameter. Insert and update
 * first write the client row and then call replaceTags to swap that client's tag rows. findClient
 * joins each client to its tags, and readClients folds the one-row-per-tag result back into Client
 * objects keyed by ClientKey.
 */
package app.clientstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.clientstore.model.Client;
import app.clientstore.model.ClientKey;
import app.db.SqlBinder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ClientStore {

    /**
     * Set once by getInstance and never cleared, so every caller shares one store and one open
     * database.
     */
    public static ClientStore instance;

    /**
     * Synchronized so that concurrent first calls create a single store; the context passed on any
     * later call is ignored.
     */
    public synchronized static ClientStore getInstance(final Context applicationContext) {
        if (instance == null) {
            instance = new ClientStore(applicationContext);
        }
        return instance;
    }


    public final SQLiteDatabase database;

    public ClientStore(final Context applicationContext) {
        super();
        // Opening the writable database runs DatabaseHelper's create or upgrade step on first use
        // and can throw if the database can't be opened.
        this.database = new DatabaseHelper(applicationContext).getWritableDatabase();
    }

    public static void insertClient(
        final SQLiteDatabase db,
        final Client client) {

        SQLiteStatement stmt = null;
        try {
            // The unique index on (type, package_name) makes a second insert for the same pair
            // throw a constraint exception from execute, and in that case the tags are never
            // written.
            final String sql = "insert into client (type, package_name, receiver_class) values (?, ?, ?)";
            stmt = db.compileStatement(sql);

            SqlBinder.bindOptionalString(stmt, 1, client.type);
            SqlBinder.bindOptionalString(stmt, 2, client.packageName);
            SqlBinder.bindOptionalString(stmt, 3, client.receiverClass);

            stmt.execute();

            replaceTags(db, client);
        }
        finally {
            if (stmt != null) stmt.close();
        }
    }

    public static void updateClient(
        final SQLiteDatabase db,
        final Client client) {

        SQLiteStatement stmt = null;
        try {
            // Only receiver_class changes; if no row matches the type and package, nothing is
            // updated but replaceTags still runs.
            final String sql = "update client set receiver_class = ? where type = ? and package_name = ?";
            stmt = db.compileStatement(sql);

            SqlBinder.bindOptionalString(stmt, 1, client.receiverClass);
            SqlBinder.bindOptionalString(stmt, 2, client.type);
            SqlBinder.bindOptionalString(stmt, 3, client.packageName);

            stmt.execute();

            replaceTags(db, client);
        }
        finally {
            if (stmt != null) stmt.close();
        }
    }

    public static void replaceTags(
        final SQLiteDatabase db,
        final Client client
        ) {

        final Map<String, String> tags = client.tags;
        // A null or empty map returns early, so the client's stored tags are kept; passing an
        // empty map can't clear them.
        if (tags == null || tags.size() == 0) {
            // Nothing to do
            return;
        }

        SQLiteStatement stmt = null;
        try {
            final String type = client.type;
            final String package_name = client.packageName;
            // All old tags for the client are deleted first, so the stored set ends up exactly
            // matching the non-blank entries of the map.
            stmt = db.compileStatement("delete from tags where type = ? and package_name = ?");
            SqlBinder.bindOptionalString(stmt, 1, type);
            SqlBinder.bindOptionalString(stmt, 2, package_name);
            stmt.execute();
            // The delete statement is closed here because the variable is reused next; the finally
            // block only closes the insert statement.
            stmt.close();

            stmt = db.compileStatement("insert into tags(type, package_name, key, value) values (?, ?, ?, ?)");

            final Set<String> keys = tags.keySet();
            for (String key : keys) {
                final String value = tags.get(key);
                // Null or blank values are skipped, and since the old rows are already deleted
                // they disappear. Example: {"a":"1","b":"  "} leaves only a stored.
                if (value != null && value.trim().length() > 0) {
                    // The value must be non-empty
                    stmt.clearBindings();
                    SqlBinder.bindOptionalString(stmt, 1, type);
                    SqlBinder.bindOptionalString(stmt, 2, package_name);
                    SqlBinder.bindOptionalString(stmt, 3, key);
                    SqlBinder.bindOptionalString(stmt, 4, value);
                    stmt.execute();
                }
            }
        }
        finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Expects the columns in the order type, package_name, receiver_class, tag key, tag value,
     * with one row per tag. Rows for the same key merge into one Client, and receiver_class is
     * taken from that key's first row. Example: rows (t,p,r,k1,v1) and (t,p,r,k2,v2) give one
     * Client with tags {k1=v1, k2=v2}. The cursor is read to the end but not closed.
     */
    public static LinkedHashMap<ClientKey, Client> readClients(final Cursor cursor) {
        final LinkedHashMap<ClientKey, Client> clientsMap = new LinkedHashMap<ClientKey, Client>();
        while (cursor.moveToNext()) {
            String type = null;
            if (!cursor.isNull(0)) {
                type = cursor.getString(0);
            }

            String packageName = null;
            if (!cursor.isNull(1)) {
                packageName = cursor.getString(1);
            }

            final ClientKey key = new ClientKey(type, packageName);
            Client client = clientsMap.get(key);
            int i = 2;
            if (client == null) {
                client = new Client();
                client.type = type;
                client.packageName = packageName;

                String receiverClass = null;
                if (!cursor.isNull(i)) {
                    receiverClass = cursor.getString(i);
                }
                client.receiverClass = receiverClass;
                clientsMap.put(key, client);
            }
            // Tag columns follow the receiver class column on every row
            i++;

            String tagKey = null;
            if (!cursor.isNull(i)) {
                tagKey = cursor.getString(i);
            }
            i++;
            // A null tag key comes from a left-join row with no tag, so the client is kept with
            // tags left null.
            if (tagKey != null) {
                Map<String, String> tags = client.tags;
                if (tags == null) {
                    tags = new HashMap<String, String>();
                    client.tags = tags;
                }

                String tagValue = null;
                if (!cursor.isNull(i)) {
                    tagValue = cursor.getString(i);
                }

                // The value may be null; a repeated key on a later row overwrites the earlier
                // value.
                tags.put(tagKey, tagValue);
            }
        }
        return clientsMap;
    }

    public static Client findClient(final SQLiteDatabase db, final ClientKey key) {
        Cursor cursor = null;
        try {
            // The outer join still returns a client that has no tags, and distinct drops identical
            // rows.
            final String sql = "select distinct c.type, c.package_name, c.receiver_class, t.key, t.value from client c left outer join tags t on c.type = t.type and c.package_name = t.package_name where c.type = ? and c.package_name = ?";
            cursor = db.rawQuery(sql, new String[] { key.type, key.packageName });
            // Returns null when no client row matched the key.
            return readClients(cursor).get(key);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
