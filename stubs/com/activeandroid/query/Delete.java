// Stand-in for the ActiveAndroid ORM query builder: new Delete().from(Model.class).where(clause, args).execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
