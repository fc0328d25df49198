// Stand-in for the ActiveAndroid ORM base class: a row of the table named by @Table, whose
// @Column fields are saved to SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    /** Row id; transient so that Serializable subclasses carry no database state. */
    transient Long id;

    public Model() {
    }

    /** Inserts the row, or updates it by id when it was loaded or saved before. */
    public final void save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.open(table);
        ContentValues values = table.toValues(this);
        if (id != null) {
            if (db.update(table.name, values, table.idName + "=?", new String[]{String.valueOf(id)}) > 0) {
                return;
            }
            values.put(table.idName, id);
        }
        long rowId = db.insert(table.name, null, values);
        if (rowId != -1) {
            id = rowId;
        }
    }
}
