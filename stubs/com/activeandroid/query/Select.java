// Stand-in for the ActiveAndroid ORM query builder: new Select().from(Model.class)[.where(...)].execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
