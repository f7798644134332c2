/*
 * Creates and maintains the SQLite schema for the client store. There are two tables: client, with
 * a unique index on (type, package_name), and tags, which is indexed on the same pair and matched
 * to clients by those columns. Upgrading or downgrading the schema version drops and recreates
 * both tables, which deletes every stored client and tag.
 */
package app.clientstore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(final Context applicationContext) {
        // The helper keeps the application context rather than the one passed in. Changing the
        // version 3 makes onUpgrade or onDowngrade run on existing installs.
        super(applicationContext.getApplicationContext(), "DraradexLocationEngineDatabase.db", null, 3);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {

        db.execSQL("create table client (_id integer primary key autoincrement,type text,package_name text,receiver_class text);");
        // SQLite treats NULLs as distinct in a unique index, so rows with a null type or package
        // name are not kept unique.
        db.execSQL("create unique index client_type_package_name_idx on client(type, package_name);");

        db.execSQL("create table tags (_id integer primary key autoincrement,type text,package_name text,key text,value text);");
        db.execSQL("create index tags_type_package_name_idx on tags(type, package_name);");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // No migration is done; existing rows are discarded.
        db.execSQL("drop table if exists client");
        db.execSQL("drop table if exists tags");


        db.execSQL("create table client (_id integer primary key autoincrement,type text,package_name text,receiver_class text);");
        db.execSQL("create unique index client_type_package_name_idx on client(type, package_name);");

        db.execSQL("create table tags (_id integer primary key autoincrement,type text,package_name text,key text,value text);");
        db.execSQL("create index tags_type_package_name_idx on tags(type, package_name);");
    }

    @Override
    public final void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Overridden because SQLiteOpenHelper's default downgrade throws; this resets the schema
        // instead.
        db.execSQL("drop table if exists client");
        db.execSQL("drop table if exists tags");


        // This DDL repeats onCreate and must be kept in step with it.
        db.execSQL("create table client (_id integer primary key autoincrement,type text,package_name text,receiver_class text);");
        db.execSQL("create unique index client_type_package_name_idx on client(type, package_name);");

        db.execSQL("create table tags (_id integer primary key autoincrement,type text,package_name text,key text,value text);");
        db.execSQL("create index tags_type_package_name_idx on tags(type, package_name);");
    }

}
