package com.amazon.avod.media.events.dao;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * SQLite database for aloysius application.
 */
public class MediaEventsDatabase extends ADatabaseInstance {
    public static final String DATABASE_NAME = "mediaEvents";

    private static final int DATABASE_VERSION = 2;

    /* tables */
    public static final MediaEventTable MEDIA_EVENT_TABLE = new MediaEventTable();
    public static final MediaReportTable MEDIA_REPORT_TABLE = new MediaReportTable();

    private MediaEventsDatabase() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.USER_PRIVATE);

        // Every table registered here belongs to the one mediaEvents file, so the event and report
        // DAOs share it.
        addTable(MEDIA_EVENT_TABLE);
        addTable(MEDIA_REPORT_TABLE);
    }

    /**
     * The first call loads the holder class, so the database and its tables are built once, on
     * demand.
     */
    public static MediaEventsDatabase getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Lazy initialization.
     * Special class loading idiom allowing for lazy initialization.
     */
    private static final class SingletonHolder {
        // Because of initialization lock ensures thread-safety for this instance's initialization
        static final MediaEventsDatabase INSTANCE =  new MediaEventsDatabase();
    }
}
