// Stand-in for the ActiveAndroid ORM query builder: the FROM/WHERE part shared by Select and Delete,
// run against SQLite with bound arguments.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final TableInfo table;
    private final boolean delete;
    private String where;
    private String[] args;

    From(Class<? extends Model> type, boolean delete) {
        this.table = TableInfo.of(type);
        this.delete = delete;
    }

    public From where(String clause, Object... whereArgs) {
        where = clause;
        args = new String[whereArgs.length];
        for (int i = 0; i < whereArgs.length; i++) {
            args[i] = String.valueOf(whereArgs[i]);
        }
        return this;
    }

    /** Select: all matching rows as models. Delete: removes the matching rows and returns an empty list. */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = table.database();
        List<T> result = new ArrayList<>();
        if (delete) {
            db.delete(table.name, where, args);
            return result;
        }
        Cursor cursor = db.query(table.name, null, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(table.load(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
