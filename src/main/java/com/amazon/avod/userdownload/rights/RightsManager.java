package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * Use this to manage rights for downloaded content.
 */
@Singleton
public class RightsManager {
    private final EventManager mEventManager;
    private final SessionManager mSessionManager;
    private final AndroidIdentity mIdentity;
    private final ReleaseRightsEventCompletionListenerProxy mReleaseRightsListenerProxy;

    /**
     * Returns the singleton instance.
     */
    @Nonnull
    public static RightsManager getInstance() {
        // The holder class defers construction until the first call, and JVM class initialization
        // makes that creation happen once.
        return SingletonHolder.INSTANCE;
    }

    RightsManager() {
        this(
                EventManager.getInstance(),
                new RightsEventModelFactory(),
                SessionManager.getInstance(),
                MediaSystemSharedDependencies.getInstance().getIdentity(),
                new ReleaseRightsEventCompletionListenerProxy()
        );
    }

    RightsManager(
            final @Nonnull EventManager eventManager,
            final @Nonnull RightsEventModelFactory eventModelFactory,
            final @Nonnull SessionManager sessionManager,
            final @Nonnull AndroidIdentity identity,
            final @Nonnull ReleaseRightsEventCompletionListenerProxy releaseRightsListenerProxy
    ) {
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mReleaseRightsListenerProxy = Preconditions.checkNotNull(releaseRightsListenerProxy, "releaseRightsListenerProxy");

        // The factory is initialized before registration, so any Licensing event it creates
        // already has its policies.
        eventModelFactory.initialize(mReleaseRightsListenerProxy);
        mEventManager.registerEventType(EventType.Licensing, eventModelFactory);
    }

    /**
     * This needs to be called by client app when a user has removed a downloaded content.
     * It is an async operation. Priority will be set to high.
     *
     * @param titleId the title whose rights are released.
     * @param packageName the android package name of the application that requested this downloaded content.
     */
    public void releaseRights(final @Nonnull String titleId, final @Nonnull String packageName, final @Nonnull String customerId) {
        DLog.logf("DWNLD Releasing rights for titleId %s", titleId);
        QALog.newQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_QUEUED)
                .addMetric(QALog.QAMetric.TITLE_ID, titleId)
                .addMetric(QALog.QAMetric.OWNING_APPLICATION, packageName)
                .send();
        // The session id is captured when the event is queued.
        queueLicenseEventAndTryToSend(RightsEventModelFactory.createReleaseEventData(titleId, packageName, customerId, mSessionManager.getSessionId()));
    }

    /**
     * Bulk-releases rights for every registered user in the household.
     * It is an async operation. Priority will be set to high.
     */
    public void bulkReleaseRightsForAllUsers() {
        // Queues one bulk-release event per registered user; a household with no registered users
        // queues nothing.
        for (final User user : mIdentity.getHouseholdInfo().getAllRegisteredUsers()) {
            bulkReleaseRightsForUser(user.getAccountId());
        }
    }

    /**
     * Releases all rights held for the given customer.
     * It is an async operation. Priority will be set to high.
     */
    public void bulkReleaseRightsForUser(final @Nonnull String customerId) {
        // Unlike the title-based methods, this log does not include the customer id.
        DLog.logf("DWNLD Bulk-Releasing rights for customer");
        queueLicenseEventAndTryToSend(RightsEventModelFactory.createBulkReleaseEventData(customerId, mSessionManager.getSessionId()));
    }

    /**
     * This needs to be called when we are able to consume a download.
     * It is an async operation. Priority will be set to high.
     *
     * @param titleId the title whose download right is consumed.
     */
    public void consumeDownloadRight(final @Nonnull String titleId) {
        DLog.logf("DWNLD Reporting right consumption for titleId %s", titleId);
        queueLicenseEventAndTryToSend(RightsEventModelFactory.createConsumeEventData(titleId, mSessionManager.getSessionId()));
    }

    /**
     * Hands the event to the EventManager, which queues and sends it asynchronously.
     */
    private void queueLicenseEventAndTryToSend(final EventData eventData) {
        // Returns right away. Completion is reported to listeners only through the release policy.
        mEventManager.processEventAsync(eventData);
    }

    /**
     * Listeners can be added at any time, because the factory holds the proxy and not the
     * individual listeners.
     */
    public void addReleaseRightsEventCompletionListener(RightsManager.ReleaseRightsEventCompletionListener listener) {
        mReleaseRightsListenerProxy.addListener(listener);
    }

    public void removeReleaseRightsEventCompletionListener(RightsManager.ReleaseRightsEventCompletionListener listener) {
        mReleaseRightsListenerProxy.removeListener(listener);
    }

    public interface ReleaseRightsEventCompletionListener {
        /**
         * Called when a release rights event has completed.
         */
        void onReleaseRightsEventCompletion();
    }

    private static class ReleaseRightsEventCompletionListenerProxy extends SetListenerProxy<RightsManager.ReleaseRightsEventCompletionListener> implements RightsManager.ReleaseRightsEventCompletionListener {
        @Override
        public void onReleaseRightsEventCompletion() {
            // Notifies every listener registered at the time the event completes.
            for (final RightsManager.ReleaseRightsEventCompletionListener listener : getListeners()) {
                listener.onReleaseRightsEventCompletion();
            }
        }
    }

    private static class SingletonHolder {
        /**
         * Created on the first getInstance call, which also registers the Licensing event type
         * with EventManager.
         */
        private static final RightsManager INSTANCE = new RightsManager();
    }
}
