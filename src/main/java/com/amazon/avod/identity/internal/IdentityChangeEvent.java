/*
 * Each constant of this enum handles one kind of identity change by calling the matching callback
 * on every listener in the given iterable. Every implementation follows the same order: reject
 * null arguments, check with checkState a condition the caller's change-detection logic must
 * already have ensured (throwing IllegalStateException otherwise), increment one profiler counter
 * for the event, then call each listener inside its own INFO trace so each listener's time is
 * measured separately. Listeners are called one after another, in iteration order, on the calling
 * thread.
 */
package com.amazon.avod.identity.internal;

import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Defines a set of events that may be issued when changes to the current identity state are discovered.
 */
public enum IdentityChangeEvent {
    /**
     * Triggered when the previously persisted user is no longer valid.
     */
    OLD_USER_INVALIDATED {
        // Reports the invalidated user's directed ID taken from the persisted data;
        // currentHousehold is only null-checked here and is not passed to listeners.
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
            Preconditions.checkNotNull(accountChangeListeners, "accountChangeListeners");
            Preconditions.checkNotNull(currentHousehold, "currentHousehold");
            Preconditions.checkNotNull(persistedData, "persistedData");

            // Without a persisted directed ID, listeners would be handed null as the invalidated
            // user, so the call fails before any listener or counter is touched.
            Preconditions.checkState(persistedData.getDirectedId() != null,
                    "Identity change logic should have ensured that the persisted ID is present before triggering a deregister");

            // The counter is bumped once per event rather than once per listener, so an empty
            // listener iterable still counts the event.
            Profiler.incrementCounter("IdentityChangeEvent:OldUserInvalidated");
            for (final IdentityChangeListener accountChangeListener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "IdentityChangeListener:onUserInvalidated");
                // getDirectedId is read again for each listener instead of being cached, so
                // listeners see whatever the persisted data returns at that moment.
                accountChangeListener.onUserInvalidated(persistedData.getDirectedId());
                Profiler.endTrace(trace);
            }
        }
    },
    /** Triggered when a new current user is acquired. */
    NEW_USER_ACQUIRED {
        // Unlike the other events, listeners receive only the current household; persistedData is
        // null-checked but otherwise unused.
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
            Preconditions.checkNotNull(accountChangeListeners, "accountChangeListeners");
            Preconditions.checkNotNull(currentHousehold, "currentHousehold");
            Preconditions.checkNotNull(persistedData, "persistedData");

            // The current household must already hold a current user; an absent user means the
            // caller raised this event in error, and no listener runs.
            Preconditions.checkState(currentHousehold.getCurrentUser().isPresent(),
                    "Identity change logic should have ensured that a current user is present before triggering a register");
            Profiler.incrementCounter("IdentityChangeEvent:NewUserAcquired");
            for (final IdentityChangeListener accountChangeListener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "IdentityChangeListener:onNewUserAcquired");
                accountChangeListener.onNewUserAcquired(currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /** Triggered when the current profile is switched. */
    PROFILE_SWITCHED {
        // Listeners get the profile ID from the persisted data together with the current
        // household, so they can compare what was stored with what is now current.
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
            Preconditions.checkNotNull(accountChangeListeners, "accountChangeListeners");
            Preconditions.checkNotNull(currentHousehold, "currentHousehold");
            Preconditions.checkNotNull(persistedData, "persistedData");

            // Only the household's current profile is required to be present; the persisted
            // profile ID is passed on without any check.
            Preconditions.checkState(currentHousehold.getCurrentProfile().isPresent(),
                    "Identity change logic should have ensured there was a current profile before triggering a profile switch event");

            Profiler.incrementCounter("IdentityChangeEvent:ProfileSwitch");
            for (final IdentityChangeListener accountChangeListener : accountChangeListeners) {
                final TraceKey trace =
                        Profiler.beginTrace(Profiler.TraceLevel.INFO, "IdentityChangeListener:onCurrentProfileSwitched");
                accountChangeListener.onCurrentProfileSwitched(persistedData.getProfileId(), currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /** Triggered when the user's AV marketplace is changed. */
    AV_MARKETPLACE_CHANGE {
        // The new marketplace passed to listeners is read from the persisted data, not from the
        // household, which is passed alongside as context.
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
            Preconditions.checkNotNull(accountChangeListeners, "accountChangeListeners");
            Preconditions.checkNotNull(currentHousehold, "currentHousehold");
            Preconditions.checkNotNull(persistedData, "persistedData");

            // fromNullable turns a null persisted marketplace into Optional.absent(), so listeners
            // always get a non-null Optional.
            final Optional<String> newAvMarketplace = Optional.fromNullable(persistedData.getAvMarketplace());
            // The check requires the wrapped persisted value to differ from the household's
            // marketplace; for example, persisted "A" against a household value of
            // Optional.of("A") throws, while a null persisted value against Optional.of("A")
            // passes because absent() does not equal a present Optional.
            Preconditions.checkState(!Objects.equal(newAvMarketplace, currentHousehold.getAvMarketplace()),
                    "Identity change logic should have ensured that marketplaces don't match before triggering a marketplace change event");
            Profiler.incrementCounter("IdentityChangeEvent:AvMarketplaceChange");
            for (final IdentityChangeListener accountChangeListener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "IdentityChangeListener:onAvMarketplaceUpdated");
                accountChangeListener.onAvMarketplaceUpdated(newAvMarketplace, currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /** Triggered when the user's current country is changed. */
    CURRENT_COUNTRY_CHANGE {
        // Follows the same pattern as the marketplace event, but for the current country.
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
            Preconditions.checkNotNull(accountChangeListeners, "accountChangeListeners");
            Preconditions.checkNotNull(currentHousehold, "currentHousehold");
            Preconditions.checkNotNull(persistedData, "persistedData");

            // A missing persisted country reaches listeners as Optional.absent() rather than null.
            final Optional<String> newCurrentCountry = Optional.fromNullable(persistedData.getCurrentCountry());
            // Compares against the household's country in string form, so two values only match if
            // their text is identical.
            Preconditions.checkState(!Objects.equal(newCurrentCountry, currentHousehold.getCurrentCountryString()),
                "Identity change logic should have ensured that current country doesn't match before triggering a current country change event");
            // The counter name here differs in pattern from the other events (it ends in "Event"),
            // so metric queries must use this exact string.
            Profiler.incrementCounter("IdentityChangeEvent:CurrentCountryChangeEvent");
            for (final IdentityChangeListener accountChangeListener : accountChangeListeners) {
                final TraceKey trace =
                        Profiler.beginTrace(Profiler.TraceLevel.INFO, "IdentityChangeListener:onCurrentCountryChanged");
                accountChangeListener.onCurrentCountryChanged(newCurrentCountry, currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /**
     * Triggered when the user's Video country of record is changed.
     */
    VIDEO_COUNTRY_OF_RECORD_CHANGE {
        // Follows the same pattern for the video country of record.
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
            Preconditions.checkNotNull(accountChangeListeners, "accountChangeListeners");
            Preconditions.checkNotNull(currentHousehold, "currentHousehold");
            Preconditions.checkNotNull(persistedData, "persistedData");

            // The persisted VCR is handled as a plain string, not as a CountryCode, so listeners
            // receive the raw stored text wrapped in an Optional.
            final Optional<String> newVideoCountryOfRecord = Optional.fromNullable(persistedData.getVideoCountryOfRecord());
            // The check uses the household's string form of the VCR, matching the string read from
            // persisted data; comparing against a parsed code instead would change when this check
            // passes.
            Preconditions.checkState(!Objects.equal(newVideoCountryOfRecord, currentHousehold.getVideoCountryOfRecordString()),
                    "Identity change logic should have ensured that VCR doesn't match before triggering a VCR change event");
            Profiler.incrementCounter("IdentityChangeEvent:VideoCountryOfRecordChange");
            for (final IdentityChangeListener accountChangeListener : accountChangeListeners) {
                final TraceKey trace =
                        Profiler.beginTrace(Profiler.TraceLevel.INFO, "IdentityChangeListener:onVideoCountryOfRecordChanged");
                // The value passed to listeners is the one just checked against the household, so
                // a listener never receives a VCR equal to the household's own string form.
                accountChangeListener.onVideoCountryOfRecordChanged(newVideoCountryOfRecord, currentHousehold);
                Profiler.endTrace(trace);
           }
        }
    };

    /**
     * Notifies the current set of {@link IdentityChangeListener}s of this event occurring,
     * with context based on the indicated parameters.
     * @param accountChangeListeners The listeners which should be notified of this event.
     * @param currentHousehold The most recent state about the current account / user / etc.
     * @param persistedData The currently persisted state about the current account / user / etc.
     */
    public abstract void notifyIdentityChangeListeners(@Nonnull Iterable<IdentityChangeListener> accountChangeListeners,
                                                       @Nonnull HouseholdInfo currentHousehold,
                                                       @Nonnull PersistenceStore.IdentityPersistenceData persistedData);
}
