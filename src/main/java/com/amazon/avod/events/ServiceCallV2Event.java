package com.amazon.avod.events;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.CancelledException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An event processed with a service call through ServiceClient.
 *
 * @param <T> the type of the response
 */
public abstract class ServiceCallV2Event<T> extends AbstractEvent {

    /**
     * List of exceptions that can be safely ignored. Exceptions are generally safe to ignore when there is already active code to handle it, or if prompting
     * re-try will just cause additional exceptions.
     */
    private static final ImmutableSet<Class<? extends Exception>> IGNORABLE_EXCEPTION_TYPES =
            ImmutableSet.<Class<? extends Exception>>builder()
                    .addAll(Retryability.AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS)
                    .add(MissingAuthTokenException.class)
                    .add(CancelledException.class)
                    .add(InterruptedException.class)
                    .build();

    protected final String mLogTag;
    protected final NetworkConnectionManager mNetworkConnectionManager;
    protected final ServiceClient mServiceClient;

    public ServiceCallV2Event(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        // Defaults to the process-wide singletons. The package-private constructor lets other
        // instances be supplied.
        this(eventData, policy, NetworkConnectionManager.getInstance(), ServiceClient.getInstance());
    }

    ServiceCallV2Event(@Nonnull final EventData eventData,
              @Nonnull final EventPolicy policy,
              @Nonnull final NetworkConnectionManager networkConnectionManager,
              @Nonnull final ServiceClient serviceClient) {
        super(eventData, policy);
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mLogTag = this.getClass().getSimpleName();
    }

    @Override
    public final EventResponse process(final EventPersistance datastore) {
        // Final so that subclasses customize processing through createRequest and the pre/post process hooks
        final EventResponse preProcessResponse = preProcessInternal(datastore);
        // A non-null response ends processing before any request is built. This includes the
        // skipped response returned when there is no full network access.
        if (preProcessResponse != null) {
            return preProcessResponse;
        }

        final Response<T> response;
        try {
            final Request<T> request = createRequest(datastore);
            // Only failures while building the request are caught. These become NON_RETRIABLE
            // because building the same request again is expected to fail the same way.
            response = mServiceClient.executeSync(request);
        } catch (final RequestBuildException e) {
            DLog.exceptionf(e, "%s: failed generating request", mLogTag);
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "BuildRequest");
        }

        return postProcessInternal(datastore, response);
    }

    @Nullable
    private EventResponse preProcessInternal(@Nonnull final EventPersistance datastore) {
        // Without full network access the event is skipped, and the subclass preProcess hook is
        // not called.
        if (mNetworkConnectionManager.getNetworkInfoSync().hasFullNetworkAccess()) {
            return preProcess(datastore);
        }

        return EventResponse.forSkipped();
    }

    /**
     * Executed before request is generated allowing for events early exit
     *
     * @param persistence the events persistence used for this event
     * @return the response to return if processing should stop. If null, processing will continue.
     */
    @Nullable
    protected EventResponse preProcess(@Nonnull final EventPersistance persistence) {
        return null;
    }

    @Nonnull
    private EventResponse postProcessInternal(@Nonnull final EventPersistance datastore, @Nonnull final Response<T> response) {
        // Child classes customize through postProcessSuccess and postProcessFailure instead
        if (!response.hasException()) {
            // A null result from postProcessSuccess means the default success response is used.
            return Optional.<EventResponse>fromNullable(postProcessSuccess(datastore, response.getValue()))
                    .or(EventResponse.forSuccess());
        }

        final BoltException exception = response.getException();
        // The subclass hook gets the first say on failures. Its response is still logged but
        // bypasses the default classification below.
        final EventResponse customResponse = postProcessFailure(datastore, exception);
        if (customResponse != null) {
            return logResponse(customResponse, exception);
        }

        // Matches the exact class of the component cause. A subclass of an ignorable exception
        // type is not treated as ignorable.
        if (IGNORABLE_EXCEPTION_TYPES.contains(exception.getComponentCause().getClass())) {
            return logResponse(EventResponse.forSkipped(), exception);
        }

        // Network-layer failures are retriable even when the exception was not marked retryable.
        if (exception.getComponent() == BoltException.Component.NETWORK || exception.wasRetryable()) {
            return createAndLogFailure(EventResponse.FailureType.RETRIABLE, exception);
        }

        return createAndLogFailure(EventResponse.FailureType.NON_RETRIABLE, exception);
    }

    @Nonnull
    protected EventResponse createAndLogFailure(@Nonnull final EventResponse.FailureType failureType, @Nonnull final BoltException exception) {
        final EventResponse failureResponse = EventResponse.forFailure(failureType, toFailureCategory(exception.getComponent()));
        return logResponse(failureResponse, exception);
    }

    @Nonnull
    protected EventResponse logResponse(@Nonnull final EventResponse response, @Nonnull final BoltException exception) {
        DLog.logf("%s: returning %s based on %s %s",
                mLogTag, response,
                exception.getComponentCause().getClass().getSimpleName(),
                exception.getComponentCause().getMessage());
        return response;
    }

    /**
     * Creates the request that will be sent to the service.
     *
     * @param datastore the events persistence used for this event
     * @return the BoltHttp Request.
     * @throws RequestBuildException if the request fails to be generated
     */
    @Nonnull
    protected abstract Request<T> createRequest(@Nonnull EventPersistance datastore) throws RequestBuildException;

    /**
     * Optionally include custom processing of an exception or response prior to default processing.
     * Default implementation returns null to indicate to continue with default processing.
     *
     * @param datastore the events persistence used for this event
     * @param exception failure exception
     * @return Return {link EventResponse} if logic is overridden and further processing should not happen, or return null for normal processing.
     */
    @Nullable
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance datastore, @Nonnull final BoltException exception) {
        return null;
    }

    /**
     * Optionally include custom processing with server response prior to default processing.
     * Default implementation returns null to indicate to continue with default processing.
     *
     * @param datastore the events persistence used for this event
     * @param response the successful response, may not represent the result
     * @return Return {link EventResponse} if logic is overridden and further processing should not happen, or return null for normal processing.
     */
    @Nullable
    protected EventResponse postProcessSuccess(@Nonnull final EventPersistance datastore, @Nullable final T response) {
        return null;
    }

    /**
     * Convert the BoltException failure component into a suitable subcategory string to return to an EventManager
     *
     * @param exceptionComponent exception component
     * @return the subcategory for the exception
     */
    @Nonnull
    protected static String toFailureCategory(@Nonnull final BoltException.Component exceptionComponent) {
        // Every component other than NETWORK is reported as "Parsing".
        return (exceptionComponent == BoltException.Component.NETWORK) ? "ServiceCall" : "Parsing";
    }
}
