/*
 * Holds the markers that session-retrieval code emits and the metric names that SessionMetrics
 * builds from them, each metric name prefixed through fullName.
 */
package com.amazon.avod.session.perf;

import com.amazon.avod.perf.Marker;
import com.amazon.avod.session.SessionRetrieverType;

import javax.annotation.Nonnull;

public class SessionTags {

    private static final String PREFIX = "SessionMetric-";

    static String fullName(@Nonnull final String name) {
        return PREFIX + name;
    }

    /**
     * Example: fullName("RetrievalFailure", COOKIE) gives "SessionMetric-RetrievalFailure-COOKIE",
     * using the enum constant's name.
     */
    static String fullName(@Nonnull final String name, @Nonnull final SessionRetrieverType type) {
        return fullName(name) + "-" + type.name();
    }

    public static final String TRACE_INITIALIZATION = fullName("Initialization");

    public static final Marker RETRIEVAL_START = new Marker("SESSION_RETRIEVAL_START");
    public static final Marker RETRIEVAL_SUCCESS = new Marker("SESSION_RETRIEVAL_SUCCESS");
    public static final Marker RETRIEVAL_FAILURE = new Marker("SESSION_RETRIEVAL_FAILURE");

    public static final Marker RETRIEVER_TYPE_DCM = new Marker("SESSION_RETRIEVER_TYPE_DCM");
    public static final Marker RETRIEVER_TYPE_COOKIE = new Marker("SESSION_RETRIEVER_TYPE_COOKIE");

    /**
     * Package-private bare names, which SessionMetrics turns into full names per retriever type.
     */
    static final String METRIC_RETRIEVAL_SUCCESS = "RetrievalSuccess";
    static final String METRIC_RETRIEVAL_FAILURE = "RetrievalFailure";
}
