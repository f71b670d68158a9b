package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * An {@link ADatabaseInstance} for download data including download records.
 */
public class DownloadsDatabase extends ADatabaseInstance {

    /**
     * The database name.
     */
    private static final String DATABASE_NAME = "downloads";

    /**
     * The database version.
     */
    static final int DATABASE_VERSION = 24;

    /**
     * The database scope.
     */
    private static final Scope DATABASE_SCOPE = Scope.GLOBAL;

    /**
     * Constructor for Download Database Instance
     */
    public DownloadsDatabase() {
        // Raising DATABASE_VERSION needs a matching upgrade action registered in
        // DownloadsDatabaseUpgradeManager, whose last step runs from 23 to 24. The tables also
        // build their columns and constraints from this version.
        super(DATABASE_NAME, DATABASE_VERSION, DATABASE_SCOPE);
         
        // Add tables
        addTable(new DownloadsTable());
        addTable(new DrmTable());

        // Metadata/Offer tables
        addTable(new TitleMetadataTable());
        addTable(new TitleOffersTable());
        addTable(new SeasonMetadataTable());
        addTable(new SeasonOffersTable());
        addTable(new SeriesMetadataTable());
        addTable(new SeriesOffersTable());
        
        // Display Message tables
        addTable(new DownloadDisplayMessagesTable());
    }
}
