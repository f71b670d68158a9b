package amazon.android.di.feature;

import android.app.Activity;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Class that models some standard global activity lifecycle tracking, such as the number of created
 * and destroyed activities, and a 'health mapping' for each activity type seen.
 * <p>
 * The class is singleton, with public access to the singleton instance.
 *
 */
public class LifecycleGlobalTracking {

    /**
     * Singleton access holder.
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call, and class initialization
         * guarantees exactly one instance even when threads race.
         */
        public static final  LifecycleGlobalTracking INSTANCE = new  LifecycleGlobalTracking();
    }

    /**
     * Retrieves the singleton instance.
     *
     * @return non-null singleton instance.
     */
    public static  LifecycleGlobalTracking getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Mapping between an activity type and its tracking record.
     */
    final  Map<Class<? extends  Activity>, ActivityTypeRecord> mActivityTypeRecordMap;

    /**
     * Private singleton constructor.
     */
    private  LifecycleGlobalTracking() {
        // This is a plain HashMap with no locking. The track methods and getActivityTypeRecord,
        // which may insert, must be called from one thread or under external locking.
        mActivityTypeRecordMap = Maps.newHashMap();
    }

    /**
     * Tracks an activity-typed onCreate.
     *
     * @param activityType - the type of the activity being tracked -- please pass a non-null value.
     */
    public void trackOnCreate(@Nonnull final  Class<? extends  Activity> activityType) {
        final ActivityTypeRecord record = ensureActivityRecord(activityType);
        // mNumberCreated only grows, while mNumberLive rises here and falls in trackOnDestroy. For
        // example, 3 creates and 1 destroy give 3 created and 2 live.
        record.mNumberCreated += 1;
        record.mNumberLive += 1;
    }

    /**
     * Tracks an activity-typed onDestroy.
     *
     * @param activityType - the type of the activity being tracked -- please pass a non-null value.
     */
    public void trackOnDestroy(@Nonnull final  Class<? extends  Activity> activityType) {
        final ActivityTypeRecord record = ensureActivityRecord(activityType);
        // There is no lower bound here. A destroy with no matching create makes live negative, for
        // example 0 created and -1 live for a type first seen here.
        record.mNumberLive -= 1;
    }

    /**
     * Retrieves the internal activity type record used for raw values of events seen so far.
     *
     * @param activityType - the type of record to retrieve -- please pass a non-null value.
     *
     * @return non-null activity type record.
     */
    public ActivityTypeRecord getActivityTypeRecord(@Nonnull final  Class<? extends  Activity> activityType) {
        // Even this read inserts an empty record for an unseen type. It returns the stored record
        // itself, so its counts keep changing after the call.
        return ensureActivityRecord(activityType);
    }

    /**
     * Ensures internal tracking mappings have records for the provided activity class.
     *
     * @param activityType - activity type to be used as key -- please pass a non-null value.
     *
     * @return non-null activity type record.
     */
    private ActivityTypeRecord ensureActivityRecord(@Nonnull final  Class<? extends  Activity> activityType) {
        // HashMap accepts a null key, so a null activityType gets a record, but that record's
        // toString throws NullPointerException.
        if (mActivityTypeRecordMap.containsKey(activityType)) {
            return mActivityTypeRecordMap.get(activityType);
        } else {
            final ActivityTypeRecord record = new ActivityTypeRecord(activityType);
            mActivityTypeRecordMap.put(activityType, record);
            return record;
        }
    }

    /**
     * Small structure container for holding useful values of the activity tracker.
     *
     */
    public static class ActivityTypeRecord {

        /**
         * Activity type being tracked.
         */
        private final  Class<? extends  Activity> mActivityType;

        /**
         * Raw number created.
         */
        private int mNumberCreated;

        /**
         * Raw number alive -- measured through creates and destructions.
         */
        private int mNumberLive;


        private ActivityTypeRecord(@Nonnull final  Class<? extends  Activity> activityType) {
            mActivityType = activityType;
            mNumberCreated = 0;
            mNumberLive = 0;
        }

        public Class<? extends  Activity> getType() {
            return mActivityType;
        }

        public int getNumberCreated() {
            return mNumberCreated;
        }

        public int getNumberLive() {
            return mNumberLive;
        }

        @Override
        public String toString() {
            // Locale.US keeps the %d digits the same on every device, for example "Totals for type
            // MainActivity: 3 created; 2 currently alive."
            return String.format(Locale.US,
                    "Totals for type %s: %d created; %d currently alive.",
                    mActivityType.getSimpleName(), mNumberCreated, mNumberLive);
        }
    }
}
