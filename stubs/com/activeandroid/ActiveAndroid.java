// Stand-in for the ActiveAndroid ORM entry point: opens the configured SQLite database through
// android.database.sqlite and creates each model's table on first use.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static final Set<String> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        dispose();
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created lazily, see open(TableInfo).
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Tables use CREATE TABLE IF NOT EXISTS, so there is nothing to migrate.
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        createdTables.clear();
    }

    /** Returns the writable database with the model's table in place. */
    static synchronized SQLiteDatabase open(TableInfo table) {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize() has not been called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(table.name)) {
            db.execSQL(table.createSql());
        }
        return db;
    }
}
