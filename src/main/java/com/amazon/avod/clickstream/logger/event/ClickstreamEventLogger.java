package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.api.ClickstreamData;
import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.clickstream.logger.ClickstreamLogger;
import com.amazon.avod.clickstream.logger.ClickstreamProfiler;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Clickstream logger.
 * <p>
 * It checks the enabled state of {@link ClickstreamConfig} to determine whether clickstream is enabled or disabled.
 * <p>
 * Queues the events with {@link EventManager} with details from ClickstreamData, request audit data,
 * and TokenKey
 *
 */
public class ClickstreamEventLogger implements ClickstreamLogger {

    /**
     * The {@link NetworkConnectionManager} to be used by the logger to determine
     * whether a data connection is available or not.
     */
    private final NetworkConnectionManager mConnectionManager;

    /**
     * The {@link ClickstreamConfig} to be used by the logger to retrieve runtime
     * configuration information related to clickstream.
     */
    private final ClickstreamConfig mClickstreamConfig;

    /**
     * The {@link EventManager} to be used by the logger to queue clickstream events.
     */
    private final EventManager mEventManager;

    /**
     * The {@link ClickstreamEventDebugger} to be used by the logger to send
     * {@link ClickstreamData} objects to a registered client listener.
     */
    private final ClickstreamEventDebugger mEventDebugger;

    /**
     * The {@link ClickstreamProfiler} to be used by the logger to send calls to onLoggerSuccess or
     * onLoggerSkip as clickstream event reports succeed (to be queued) or are skipped.
     */
    private final ClickstreamProfiler mProfiler;

    /**
     * The timestamp associated with the creation of this logger. Used in the audit data to indicate
     * the start time of reporting on which event requests/reports are based.
     */
    private final long mAuditCreateTimeMillis = System.currentTimeMillis();

    /**
     * The request sequence number associated with this logger. This number monotonically increases
     * with each clickstream report request received by the logger. This number is part of the
     * audit data for each clickstream event report that is queued. It is used to indicate the number
     * of clickstream event reports that are received by the logger after mAuditCreateTimeMillis.
     */
    private final AtomicLong mAuditRequestedSequence = new AtomicLong(0L);

    /**
     * The reported sequence number associated with this logger. This number monotonically
     * increases with each clickstream event report that is queued by the logger. This number is part of the
     * audit data for each clickstream event report that is queued. This number is compared against
     * the request sequence number to determine how many clickstream events requested by the client were
     * not actually queued because the clickstream logger was disabled or offline.
     */
    private final AtomicLong mAuditReportedSequence = new AtomicLong(0L);

    /**
     * May be given mock objects for individual dependencies for testing purposes.
     *
     * @param connectionManager The NetworkConnectionManager to be used.
     * @param eventManager The EventManager to be used.
     * @param clickstreamConfig The ClickstreamConfig to be used.
     * @param eventDebugger The ClickstreamEventDebugger to be used.
     * @param profiler The ClickstreamProfiler to be used.
     */
    public ClickstreamEventLogger(@Nonnull final NetworkConnectionManager connectionManager,
                                  @Nonnull final EventManager eventManager,
                                  @Nonnull final ClickstreamConfig clickstreamConfig,
                                  @Nonnull final ClickstreamEventDebugger eventDebugger,
                                  @Nonnull final ClickstreamProfiler profiler) {

        // Every dependency is required; a null argument throws NullPointerException here.
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
        mEventDebugger = Preconditions.checkNotNull(eventDebugger, "eventDebugger");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
    }

    /**
     * Create a ClickstreamEventLogger using the shared instances of its dependencies.
     */
    public ClickstreamEventLogger() {
        // Uses the shared singletons, so all loggers built this way report through the same
        // EventManager and profiler.
        this(NetworkConnectionManager.getInstance(),
             EventManager.getInstance(),
             ClickstreamConfig.getInstance(),
             ClickstreamEventDebugger.getInstance(),
             ClickstreamProfiler.getInstance());
    }

    /**
     * This method does the following:
     * <p>
     * Sends {@link ClickstreamData} to the listener of the {@link ClickstreamEventDebugger}, if one is attached.
     * <p>
     * Checks the enabled and online state of the {@link ClickstreamConfig}
     * in determining whether to queue the event. If either enabled or online
     * state of {@link ClickstreamConfig} indicates disabled, the event is not queued.
     * If the configuration indicates that the event should be queued, then it is queued.
     * <p>
     * Causes a profiler to profile an intentionally skipped event or a successful
     * event.
     * <p>
     * Generates audit data that is added to additionalData of the queued event's body in the event.
     * It includes the following:
     * <ul>
     * <li><b>appSt</b>: This is the epoch time captured when this object was constructed and corresponds
     * to when the logger started reporting clickstream events.</li>
     * <li><b>seq</b>: This is the sequence number of the events reported and includes two numbers:
     * <ul>
     * <li><em>First</em>: This is the sequence number of the events that have been
     * requested for reporting by the time the event is to be queued.</li>
     * <li><em>Second</em>: This is the sequence number of the events that have been
     * queued for reporting by the time the event is queued.</li>
     * </ul>
     * It should be expected that the <em>First</em> number is always greater than or equal to
     * the <em>Second</em> number.</li>
     * </ul>
     * Constructs the event from the inputted {@link ClickstreamData} with the
     * audit data, and a {@link TokenKey} if available.
     * <p>
     * Queues the event in the {@link EventManager}.
     * <p>
     * Profiles a successfully queued event.
     * @param requestedData The clickstream data to be sent to {@link ClickstreamEventDebugger}
     *                      and for constructing the queued clickstream event.
     * @param tokenKeyOptional The {@link TokenKey} to be associated with the queued clickstream event, if any.
     * @see ClickstreamProfiler
     */
    @Override
    public void report(@Nonnull final ClickstreamData requestedData,
                       @Nullable TokenKey tokenKeyOptional) {

        // The debug listener sees every request, including ones skipped below because clickstream
        // is disabled or offline.
        ClickstreamEventDebugger.ClickstreamEventListener clientListener = mEventDebugger.getListener();
        if (clientListener != null) {
            clientListener.onEvent(requestedData);
        }

        // Signal that a clickstream request has been received by the logger for later
        // use in auditing for any dropped events.
        long requestSeq = mAuditRequestedSequence.getAndIncrement();

        // Check whether clickstream has been enabled in configuration parameters before
        // reporting event.
        if (!mClickstreamConfig.isEnabled()) {
            // Checked before connectivity, so a disabled logger counts as "not enabled" even when
            // it is also offline.
            mProfiler.onLoggerSkipNotEnabled();

            DLog.devf("Skipping (disabled) %s", requestedData);
            return;
        }

        // Check whether clickstream should be reporting when offline. If not, it also
        // checks whether currently offline before allowing event reporting to continue.
        if (!mClickstreamConfig.isEnabledOffline() && !mConnectionManager.hasDataConnection()) {
            mProfiler.onLoggerSkipOffline();

            DLog.devf("Skipping (offline) %s", requestedData);
            return;
        }

        // Having reached this point, we intend to actually report the clickstream event

        // Generate audit data to attach to the event's additionalData attribute
        String auditData = createAuditData(requestSeq, mAuditReportedSequence.getAndIncrement());

        // Create a clickstream event with the audit data and token key if available
        // and queue it with the EventManager.
        EventData eventData = ClickstreamEventFactory.createEventData(requestedData,
                                                                      auditData,
                                                                      tokenKeyOptional);

        // The QA log receives the final body, with the audit data already merged in.
        QALog.newQALog(QALog.QAEvent.CLICKSTREAM_EVENT)
             .addMetric(QALog.QAMetric.DATA, eventData.getBody())
             .send();

        // Queued asynchronously, so the success recorded below means the event was queued, not
        // that it was delivered.
        mEventManager.queueEventAsync(eventData);

        mProfiler.onLoggerSuccess();

        DLog.devf("Reporting Clickstream Data: %s", requestedData);
    }

    /**
     * Creates audit data (to be attached to the additionalData attribute of a queued event's body)
     * based on the current <em>appSt</em> and inputted <em>seq</em> number/s at the time
     * the clickstream event is queued.
     * @param requestSeq <em>First</em> sequence number of clickstream event reports (requested)
     *                    from the client. See method {@link #report(ClickstreamData, TokenKey) report}
     *                    for more details.
     * @param reportSeq <em>Second</em> sequence number of clickstream event reports (actually queued).
     *                    See method {@link #report(ClickstreamData, TokenKey) report} for more details.
     */
    private String createAuditData(final long requestSeq, final long reportSeq) {
        // For example, appSt 1000, requestSeq 4 and reportSeq 2 give "appSt:1000;seq:4/2".
        return "appSt:" + mAuditCreateTimeMillis + ";seq:" + requestSeq + "/" + reportSeq;
    }
}
