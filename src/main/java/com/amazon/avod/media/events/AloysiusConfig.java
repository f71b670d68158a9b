package com.amazon.avod.media.events;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Aloysius configuration
 */
public class AloysiusConfig extends MediaConfigBase {
    
    /**
     * These key strings are the stored setting names. Changing one reads a different setting and
     * falls back to the default shown.
     */
    private final ConfigurationValue<Boolean> mAloysiusEnabled = newBooleanConfigValue("isAloysiusEnabled", true);
    private final ConfigurationValue<Boolean> mLiveContentOnly = newBooleanConfigValue("playback.aloysius.live-content-only", true);
    private final ConfigurationValue<Boolean> mOldNetworkMediaEventSerialization = newBooleanConfigValue("playback.aloysius.old-network-media-event-serialization", false);
    /**
     * At most 3 records per dispatch by default. This limits how many records are serialized and
     * sent in one dispatch.
     */
    private final ConfigurationValue<Integer> mMaxRecordsToSendPerDispatch = newIntConfigValue("playback.aloysius.max-records-to-send-per-dispatch", 3);
    /**
     * Defaults: 200 events per serialization batch and 400 events loaded at bootstrap, so
     * bootstrap loading spans two full batches.
     */
    private final ConfigurationValue<Integer> mMaxEventsToSerializePerCall = newIntConfigValue("playback.aloysius.max-events-to-serialize-per-call", 200);
    private final ConfigurationValue<Integer> mMaxEventsToLoadAtBootstrap = newIntConfigValue("playback.aloysius.max-events-to-load-at-bootstrap", 400);
    private final ConfigurationValue<Boolean> mDeleteOversizeEventDB = newBooleanConfigValue("playback.aloysius.delete-oversized-event-db2", true);
    /**
     * By default the table holds up to 100 records, while up to 10000 are scanned at bootstrap
     * when choosing records to load.
     */
    private final ConfigurationValue<Integer> mMaxRecordsAllowedInDB = newIntConfigValue("playback.aloysius.max-records-allowed-in-db", 100);
    private final ConfigurationValue<Integer> mMaxDBSearchSizeAtBootstrap = newIntConfigValue("playback.aloysius.max-db-search-size-at-bootstrap", 10000);
    /**
     * Semicolon-delimited event type names. The default is an empty array, so nothing is
     * blacklisted.
     */
    private final ConfigurationValue<Set<String>> mMediaEventTypeBlacklist = newSemicolonDelimitedStringSetConfigurationValue("playback.aloysius.media-event-type-blacklist", new String[0]);
    private final ConfigurationValue<Boolean> mSendWeblabEventOncePerSession = newBooleanConfigValue("playback.aloysius.sendWeblabEventOncePerSession", true);
    private final ConfigurationValue<Boolean> mShouldDropDatabaseOnGiantRow = newBooleanConfigValue("playback.aloysius.shouldDropDatabaseOnGiantRow", true);
    private final ConfigurationValue<Boolean> mShouldDropGiantRowsInsteadOfInserting = newBooleanConfigValue("playback.aloysius.shouldDropGiantRowsInsteadOfInserting", true);
    private final ConfigurationValue<Boolean> mShouldUseInteractionStateLogic = newBooleanConfigValue("playback.aloysius.shouldUseInteractionStateLogic", true);
    /**
     * Default 900. It caps the number of variables placed in one SQLite statement.
     */
    private final ConfigurationValue<Integer> mSQLiteMaxVariableCount = newIntConfigValue("playback.aloysius.mSQLiteMaxVariableCount", 900);
    
    /**
     * If this flag is on, Aloysius will clear the Legacy Events database at startup
     * Otherwise it will not clear it.
     */
    private final ConfigurationValue<Boolean> mShouldClearLegacyMediaEventsDatabase = newBooleanConfigValue("playback.aloysius.shouldClearLegacyMediaEventsDatabase", true, ConfigType.SERVER);
    
    /**
     * Whether the Legacy Events database has already been cleared.
     */
    public final ConfigurationValue<Boolean> mIsLegacyMediaEventsDatabaseCleared = newBooleanConfigValue("playback.aloysius.isLegacyMediaEventsLegacyDatabaseCleared", false, ConfigType.INTERNAL);
    
    /**
     * Whether bootstrap info is reported with error status.
     */
    private final ConfigurationValue<Boolean> mReportBootstrapInfoAsErrors = newBooleanConfigValue("playback.aloysius.reportBootstrapInfoAsErrors", true, ConfigType.SERVER);

    /**
     * Single shared instance created lazily through the holder class.
     */
    public static AloysiusConfig getInstance() {
        return InstanceHolder.ALOYSIUS_CONFIG;
    }
    
    /**
     * Private, so getInstance is the only way to obtain a configuration.
     */
    private AloysiusConfig(){
        super();
    }
    
    /**
     * @return whether Aloysius is enabled
     */
    public boolean isAloysiusEnabled() {
        return mAloysiusEnabled.getValue();
    }

    /**
     * @return whether Aloysius reports only for live content.
     */
    public boolean isLiveContentOnlyEnabled() {
        return mLiveContentOnly.getValue();
    }

    /**
     * @return whether MediaEvent serializing whether be done with adapters for Network Media Events
     */
    public boolean isOldNetworkMediaEventSerializationEnabled() {
        return mOldNetworkMediaEventSerialization.getValue();
    }

    /**
     * @return the maximum number of records Aloysius will serialize and send per dispatch
     * The higher the number the faster network media events are attempted to send.
     */
    public int getMaxRecordsToSendPerDispatch() {
        return mMaxRecordsToSendPerDispatch.getValue();
    }

    /**
     * @return the number of events which will be serialized in one batch. The batches continue list while individual batches
     * for loading remain full
     */
    public int getMaxEventsToSerializePerCall() {
        return mMaxEventsToSerializePerCall.getValue();
    }

    /**
     * @return the number of events which will be loaded from the database at startup
     */
    public int getMaxEventsToLoadAtBootstrap() {
        return mMaxEventsToLoadAtBootstrap.getValue();
    }

    /**
     * @return whether databases which seem to have Oversize events (bigger even than greedy SQLite will take) will be deleted whenever Aloysius is
     * created
     */
    public boolean shouldDeleteOversizedEventDB() {
        return mDeleteOversizeEventDB.getValue();
    }

    /**
     * @return the maximum number of records Aloysius will add to its table
     */
    public int getMaxRecordsAllowedInDB() {
        return mMaxRecordsAllowedInDB.getValue();
    }

    /**
     * @return maximum number of records Aloysius will scan through when looking for records to load into memory at startup
     */
    public int getMaxDBSearchSizeAtBootstrap() {
        return mMaxDBSearchSizeAtBootstrap.getValue();
    }

    /**
     * @return whether we'll only ever send a slate weblab event in any one play session
     */
    public boolean sendWeblabEventOncePerSession() {
        return mSendWeblabEventOncePerSession.getValue();
    }

    /**
     * @return a set of MediaEvent types for which Aloysius will never store these types of MediaEvents as NetworkMediaEvents
     */
    @Nonnull
    public Set<MediaEvent.MediaEventType> getMediaEventTypeBlacklist() {
        // A new mutable set is built on every call, so callers may modify it without affecting
        // later calls.
        final Set<MediaEvent.MediaEventType> eventBlackList = Sets.newHashSet();
        
        // Names are matched with valueOf, which requires the exact, case-sensitive constant name.
        for (final String eventName : mMediaEventTypeBlacklist.getValue()) {
            try {
                // The NullPointerException catch covers a null entry in the configured set.
                eventBlackList.add(MediaEvent.MediaEventType.valueOf(eventName));
            } catch (IllegalArgumentException | NullPointerException ex) {
                // don't need to handle this case. If the event can't be parsed its not blacklisted, but its a harmless coding error
            }
        }
        
        // Never null. It is empty when nothing is configured or no name matches a constant.
        return eventBlackList;
    }

    /**
     * @return whether the database should be dropped when a giant row is encountered
     */
    public boolean shouldDropDatabaseOnGiantRow() {
        return mShouldDropDatabaseOnGiantRow.getValue();
    }

    /**
     * @return whether we should skip inserting individual giant rows instead of the whole batch
     */
    public boolean shouldDropGiantRowsInsteadOfInserting() {
        return mShouldDropGiantRowsInsteadOfInserting.getValue();
    }

    /**
     * @return whether we should use interaction state logic
     */
    public boolean shouldUseInteractionStateLogic() {
        return mShouldUseInteractionStateLogic.getValue();
    }
    
    /**
     * @return the maximum number of variables SQLLite can accept in a statement
     */
    public int getSQLiteMaxVariableCount(){
        // The default of 900 limits how many bound parameters one statement may use.
        return mSQLiteMaxVariableCount.getValue();
    }
    
    /**
     * Reads the server-typed flag documented on the field above.
     */
    public boolean shouldClearLegacyMediaEventsDatabase() {
        return mShouldClearLegacyMediaEventsDatabase.getValue();
    }
    
    /**
     * True by default, so bootstrap info is reported with error status unless this is turned off.
     */
    public boolean shouldReportBootstrapInfoAsErrors() {
        return mReportBootstrapInfoAsErrors.getValue();
    }
    
    private static class InstanceHolder {
        private static final AloysiusConfig ALOYSIUS_CONFIG = new AloysiusConfig();
    }
}
