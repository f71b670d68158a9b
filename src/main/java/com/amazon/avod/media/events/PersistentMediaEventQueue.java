package com.amazon.avod.media.events;

import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaEventRecord;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.events.model.MediaEventEnvelop;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * Persists all {@link MediaEvent} data to storage using provided DAO. Only reads value when requested.
 * Keeps track of an app instance ID set by external caller.
 */
@Singleton
public class PersistentMediaEventQueue implements MediaEventQueue {
    private final MediaEventDAO mMediaEventDAO;
    private final ObjectMapper mObjectMapper;
    private final Executor mExecutor;
    private String mAppInstanceId;
    private MediaEventQueueListener mMediaEventQueueListener;
    private final AloysiusConfig mAloysiusConfig;
    private boolean mAreConfigsCached = false;
    /**
     * Stays null until cacheConfigs runs. add calls cacheConfigs before reading it.
     */
    private Set<MediaEvent.MediaEventType> mMediaEventTypeBlacklist = null;
    private boolean mIsAloysiusEnabled = false;
    private long mMaxDBSearchSizeAtBootstrap;

    /*
     * Notes on null application instance id
     *
     * Persistent queue accepts events before an app instance id is set. The app instance id is
     * provided by the caller via {@link #setAppInstanceId(String)}, which back fills events
     * persisted with null application instance id with the app instance id provided by caller.
     * This is to recover events when app crashed out before the app instance id was set.
     */

    /*
     * Sequence number of the first used media event as per the latest mMediaEventDAO.getLatestId().
     * It is used to isolate media events of this session (aka super appInstanceId).
     */
    private long mMediaEventDAOSequenceStartID;

    /*
     * Local sequence number generator used to provide a unique and sequentially increasing id.
     */
    private final AtomicLong mSessionLocalSequenceGenerator;

    /**
     * Constructor
     *
     * @param mediaEventDAO  {@link MediaEventDAO} used to persist events
     * @param objectMapper   {@link ObjectMapper} used to map event from {@link MediaEvent}
     *                       object.
     * @param executor       executor used for storage work and listener notifications
     * @param aloysiusConfig {@link AloysiusConfig} for this class
     */
    public PersistentMediaEventQueue(@Nonnull final MediaEventDAO mediaEventDAO,
                                     @Nonnull final ObjectMapper objectMapper,
                                     @Nonnull final Executor executor,
                                     final AloysiusConfig aloysiusConfig) {
        mMediaEventDAO = Preconditions.checkNotNull(mediaEventDAO, "mediaEventDAO");
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");

        // Session sequences start at 1, so the first event gets the DAO's latest id + 1. For
        // example, with a latest id of 41, events get 42, 43, and so on.
        mSessionLocalSequenceGenerator = new AtomicLong(1);
        // -1 means the DAO's latest id has not been read yet. It is read on the executor when the
        // first enabled event is stored.
        mMediaEventDAOSequenceStartID = -1;
    }

    public PersistentMediaEventQueue(@Nonnull final MediaEventDAO mediaEventDAO,
                                     @Nonnull final ObjectMapper objectMapper) {
        // A single-thread executor runs inserts, backfill and listener notifications one at a
        // time, in submission order.
        this(mediaEventDAO, objectMapper, Executors.newSingleThreadExecutor(), AloysiusConfig.getInstance());
    }

    @Nonnull
    @Override
    public List<PersistentMediaEvent> bootstrap() {
        cacheConfigs();
        // Only records that already carry an app instance id are returned. Records with a null id
        // wait for setAppInstanceId to backfill them.
        return toMediaEventList(mMediaEventDAO.getNonNullAppInstanceId());
    }

    private void cacheConfigs() {
        if (!mAreConfigsCached) {
            mMediaEventTypeBlacklist = mAloysiusConfig.getMediaEventTypeBlacklist();
            mIsAloysiusEnabled = mAloysiusConfig.isAloysiusEnabled();
            mMaxDBSearchSizeAtBootstrap = mAloysiusConfig.getMaxDBSearchSizeAtBootstrap();
            mAreConfigsCached = true;
        }
    }

    /**
     * Persists {@link MediaEvent} to storage associated with the current app instance id
     *
     * @param event Must not be null
     */
    @Override
    public void add(@Nonnull final MediaEvent event) {
        Preconditions.checkNotNull(event, "mediaEvent");

        cacheConfigs();

        // This check comes before the sequence is taken, so blacklisted events use up no sequence
        // number.
        if (mMediaEventTypeBlacklist.contains(event.getMediaEventType())) {
            DLog.devf("Discarding blacklisted aloysius event type: %s", event.getMediaEventType());
            return;
        }

        // The sequence and timestamp are taken on the caller's thread. Ids therefore follow the
        // order of add calls even though the insert is asynchronous.
        final long sequence = mSessionLocalSequenceGenerator.getAndIncrement();
        final long timestamp = System.currentTimeMillis();

        // This will be called many times, so we don't log by default.
        DLog.devf("new event, type: %s, timestamp: %d", event.getMediaEventType(), timestamp);

        // This check comes after the sequence is taken. When reporting is off, each discarded
        // event still uses up a sequence number, which leaves a gap in the ids.
        if (mIsAloysiusEnabled) {
            mExecutor.execute(() -> {
                // Cache this session's first sequence id
                if (mMediaEventDAOSequenceStartID < 0) {
                    // This is needed to ensure we are sequential even for recovery mode.
                    mMediaEventDAOSequenceStartID = mMediaEventDAO.getLatestId();
                }

                final MediaEventEnvelop envelop = new MediaEventEnvelop(
                    mMediaEventDAOSequenceStartID + sequence, timestamp, event);

                // toMediaEventRecord reads mAppInstanceId when this task runs, not when add was
                // called. An event queued before setAppInstanceId can therefore pick up the id.
                final MediaEventRecord persistedRecord = mMediaEventDAO.insert(toMediaEventRecord(envelop));

                DLog.devf("inserted aloysius payload: %s", persistedRecord.getPayload());

                notifyListener(persistedRecord);
            });
        } else {
            DLog.devf("aloysius is off, discarding event, type: %s", event.getMediaEventType());
        }
    }

    /**
     * Will notify {@link MediaEventQueueListener} of new event. Note that notifications only occur
     * when application instance id is non-null, if this instance is in bootstrap mode, notifications
     * will not be sent.
     *
     * @param mediaEventRecord the persisted record to notify about
     */
    private void notifyListener(final MediaEventRecord mediaEventRecord) {
        // Records inserted before an app instance id was set are not announced here. They are
        // announced after backfill in setAppInstanceId.
        if (mediaEventRecord.getAppInstanceId() != null && mMediaEventQueueListener != null) {
            // Posted as a separate task, so the listener runs after the current storage task
            // finishes and on the same executor.
            mExecutor.execute(() -> mMediaEventQueueListener.newEvent(toPersistentMediaEvent((mediaEventRecord))));
        }
    }

    /**
     * Fetches events from oldest to newest.
     *
     * @param desiredSize Desired number of events to fetch.
     * @return list of events, may be empty
     */
    @Nonnull
    @Override
    public List<PersistentMediaEvent> peek(final long desiredSize) {
        // Returns events without removing them. Callers remove them with remove once they are
        // handled.
        return toMediaEventList(mMediaEventDAO.getOldestEvents(desiredSize));
    }

    /**
     * Delegates to DAO implementation to remove the given events of the given app instance id.
     */
    @Override
    public void remove(@Nonnull final String appInstanceID, @Nonnull final List<Long> sequenceIds) {
        Preconditions.checkNotNull(appInstanceID, "mAppInstanceId");
        Preconditions.checkNotNull(sequenceIds, "sequenceIds");

        mMediaEventDAO.remove(appInstanceID, sequenceIds);
    }

    @Override
    public long sizeIncludingNullAppInstanceId() {
        cacheConfigs();
        // true counts records with a null app instance id as well. The search is bounded by
        // mMaxDBSearchSizeAtBootstrap.
        return mMediaEventDAO.fastGetDBSize(mMaxDBSearchSizeAtBootstrap, true);
    }

    @Override
    public long size() {
        cacheConfigs();
        return mMediaEventDAO.fastGetDBSize(mMaxDBSearchSizeAtBootstrap, false);
    }

    @Override
    public void setMediaEventQueueListener(@Nonnull final MediaEventQueueListener mediaEventQueueListener) {
        mMediaEventQueueListener = Preconditions.checkNotNull(mediaEventQueueListener, "mediaEventQueueListener");
    }

    @Override
    public void setAppInstanceId(@Nonnull final String appInstanceId) {
        // The id is set on the caller's thread. Backfill runs on the executor after any inserts
        // already queued.
        mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        mExecutor.execute(() -> {
            // Each record the backfill updates now has an id, so it passes the null check in
            // notifyListener.
            final List<MediaEventRecord> mediaEventRecords = mMediaEventDAO.backfillAppInstanceId(appInstanceId);
            for (final MediaEventRecord record : mediaEventRecords) {
                notifyListener(record);
            }
        });
    }

    /*
     * Clear all records in the underlying database
     */
    @Override
    public int clear() {
        return mMediaEventDAO.clear();
    }

    @Nonnull
    private List<PersistentMediaEvent> toMediaEventList(final List<MediaEventRecord> records) {
        final List<PersistentMediaEvent> persistentMediaEventList = Lists.newLinkedList();

        for (final MediaEventRecord record : records) {
            persistentMediaEventList.add(toPersistentMediaEvent(record));
        }

        return persistentMediaEventList;
    }

    private PersistentMediaEvent toPersistentMediaEvent(final MediaEventRecord record) {
        return new RecordBasedMediaEvent(
            record.getAppInstanceId(),
            record.getSequence(),
            record.getTimeStamp(),
            MediaEvent.MediaEventType.valueOf(record.getType()),
            record.getPayload());
    }

    private MediaEventRecord toMediaEventRecord(final MediaEventEnvelop envelop) {
        try {
            final String payload = mObjectMapper.writeValueAsString(envelop);
            // The payload is the JSON of the whole envelope, sequence and timestamp included. The
            // record's app id may be null before setAppInstanceId.
            return new MediaEventRecord(envelop.getSequence(), mAppInstanceId,
                envelop.getTimestamp(), envelop.getType().name(), payload);
        } catch (final JsonProcessingException e) {
            // Thrown on the executor thread inside add's task, so that event is never inserted and
            // no listener is notified.
            throw new IllegalArgumentException("error while converting event to json", e);
        }
    }

    private static class RecordBasedMediaEvent implements PersistentMediaEvent {
        private final String mAppInstanceId;
        private final long mSequence;
        private final long mTimestamp;
        private final MediaEvent.MediaEventType mType;
        private final String mPayload;

        private RecordBasedMediaEvent(@Nonnull final String appInstanceId,
                                      final long sequence,
                                      final long timestamp,
                                      @Nonnull final MediaEvent.MediaEventType type,
                                      @Nonnull final String payload) {
            // A null app instance id throws here. notifyListener skips records with a null id so
            // that they never reach this conversion.
            mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
            mSequence = sequence;
            mTimestamp = timestamp;
            mType = Preconditions.checkNotNull(type, "type");
            mPayload = Preconditions.checkNotNull(payload, "payload");
        }

        @Override
        public long getSequence() {
            return mSequence;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Nonnull
        @Override
        public MediaEvent.MediaEventType getEventType() {
            return mType;
        }

        @Nonnull
        @Override
        public String getAppInstanceId() {
            return mAppInstanceId;
        }

        @Nonnull
        @Override
        public String getPayload() {
            return mPayload;
        }
    }
}
