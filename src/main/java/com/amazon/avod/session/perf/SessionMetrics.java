/*
 * Defines four state-machine metrics for client-side session retrieval, one for each pairing of
 * retriever type (DCM or cookie) with result (success or failure), and hands them to the profiler
 * through addMetrics. Each metric takes its name from SessionTags.fullName. Its condition comes
 * from retrievalConditional: a RETRIEVAL_START marker, then the type marker, then the result
 * marker. One shared instance is reached through getInstance.
 */
package com.amazon.avod.session.perf;

import com.amazon.avod.perf.Conditional;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.MarkerMetric;
import com.amazon.avod.perf.RegistrableProfilerMetric;
import com.amazon.avod.perf.StateMachineMetric;
import com.amazon.avod.session.SessionRetrieverType;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metrics for client-side session retrieval.
 */
public class SessionMetrics extends RegistrableProfilerMetric {
    /**
     * The holder class is initialized only on the first call, so the instance is built lazily and
     * just once, with no explicit locking.
     */
    public static SessionMetrics getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Named "SessionMetric-RetrievalSuccess-DCM". It matches START, then the DCM type marker, then
     * SUCCESS. The other three constants differ only in their type and result markers.
     */
    private static final MarkerMetric DCM_RETRIEVAL_SUCCESS = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_SUCCESS,
            SessionRetrieverType.DCM,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_DCM, SessionTags.RETRIEVAL_SUCCESS));

    private static final MarkerMetric DCM_RETRIEVAL_FAILURE = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_FAILURE,
            SessionRetrieverType.DCM,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_DCM, SessionTags.RETRIEVAL_FAILURE));

    private static final MarkerMetric COOKIE_RETRIEVAL_SUCCESS = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_SUCCESS,
            SessionRetrieverType.COOKIE,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_COOKIE, SessionTags.RETRIEVAL_SUCCESS));

    private static final MarkerMetric COOKIE_RETRIEVAL_FAILURE = new PrefixedMetric(
            SessionTags.METRIC_RETRIEVAL_FAILURE,
            SessionRetrieverType.COOKIE,
            retrievalConditional(SessionTags.RETRIEVER_TYPE_COOKIE, SessionTags.RETRIEVAL_FAILURE));

    @Nonnull
    @Override
    protected ImmutableList.Builder<MarkerMetric> addMetrics(@Nonnull final ImmutableList.Builder<MarkerMetric> metrics) {
        // Adds all four metrics to the builder passed in by the base class and returns that same
        // builder so calls can chain.
        return metrics
                .add(DCM_RETRIEVAL_SUCCESS)
                .add(DCM_RETRIEVAL_FAILURE)
                .add(COOKIE_RETRIEVAL_SUCCESS)
                .add(COOKIE_RETRIEVAL_FAILURE);
    }

    /**
     * The type marker must fall between START and the result marker. The whole sequence is wrapped
     * in a reset condition keyed on another RETRIEVAL_START.
     */
    private static final Conditional retrievalConditional(@Nonnull final Marker marker, @Nonnull final  Marker resultMarker) {
        return Conditional.reset(Conditional.sequence(
                Conditional.is(SessionTags.RETRIEVAL_START),
                Conditional.is(marker),
                Conditional.is(resultMarker)), Conditional.is(SessionTags.RETRIEVAL_START));
    }

    private static class PrefixedMetric extends StateMachineMetric {

        PrefixedMetric(@Nonnull final String name, @Nonnull final SessionRetrieverType type, @Nonnull final Conditional conditional) {
            super(SessionTags.fullName(name, type), conditional);
        }
    }

    private static final class SingletonHolder {
        public static final SessionMetrics INSTANCE = new SessionMetrics();
    }
}
