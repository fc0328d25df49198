// Stand-in for the ActiveAndroid ORM table mapping: reads @Table/@Column from a model class and
// converts between model fields and SQLite rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> cache = new ConcurrentHashMap<>();

    public final String name;
    final String idName;
    private final Class<? extends Model> type;
    private final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : "Id";
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        TableInfo info = cache.get(type);
        if (info == null) {
            info = new TableInfo(type);
            cache.put(type, info);
        }
        return info;
    }

    /** The writable database, with this table created if needed. */
    public SQLiteDatabase database() {
        return ActiveAndroid.open(this);
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            Column column = f.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(f.getType()));
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == boolean.class || t == Boolean.class || t == int.class || t == Integer.class
                || t == long.class || t == Long.class || t == short.class || t == Short.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return "TEXT"; // String, and enums by name
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields) {
                String col = f.getAnnotation(Column.class).name();
                Object v = f.get(model);
                if (v == null) {
                    values.putNull(col);
                } else if (v instanceof Boolean) {
                    values.put(col, (Boolean) v ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(col, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(col, ((Number) v).longValue());
                } else if (v instanceof Enum) {
                    values.put(col, ((Enum<?>) v).name());
                } else {
                    // Other types, such as byte[] or a Model, are written as toString text into a
                    // TEXT column, and load never sets them back; ActiveAndroid instead stores
                    // byte[] as BLOB, a Model as its row id, and other types through its type
                    // serializers.
                    values.put(col, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Builds a model from the cursor's current row (public no-arg constructor, fields by reflection). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Model> T load(Cursor cursor) {
        try {
            Model model = type.getDeclaredConstructor().newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow(idName));
            for (Field f : fields) {
                int i = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
                if (i < 0) {
                    continue;
                }
                Class<?> t = f.getType();
                if (cursor.isNull(i)) {
                    if (!t.isPrimitive()) {
                        f.set(model, null);
                    }
                } else if (t == String.class) {
                    f.set(model, cursor.getString(i));
                } else if (t == int.class || t == Integer.class) {
                    f.set(model, cursor.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    f.set(model, cursor.getLong(i));
                } else if (t == short.class || t == Short.class) {
                    f.set(model, cursor.getShort(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(model, cursor.getInt(i) != 0);
                } else if (t == double.class || t == Double.class) {
                    f.set(model, cursor.getDouble(i));
                } else if (t == float.class || t == Float.class) {
                    f.set(model, cursor.getFloat(i));
                } else if (t.isEnum()) {
                    f.set(model, Enum.valueOf((Class) t, cursor.getString(i)));
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
