package com.amazon.avod.events.db;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * The database that keeps the queued events: one table, {@link EventsTable}.
 */
public class DBEvent extends ADatabaseInstance {
    public static final String DATABASE_NAME = "events.db";
    public static final int DATABASE_VERSION = 1;

    public DBEvent() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.USER_PRIVATE);
        addTable(EventsTable.getInstance());
    }
}
