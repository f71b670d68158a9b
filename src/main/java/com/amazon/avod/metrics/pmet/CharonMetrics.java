package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonServerMetric;
import com.amazon.avod.service.charon.EntryStatus;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Charon metrics. Please keep the ordering of the enums alphabetical within metric type.
 */
public enum CharonMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Metric for when a page entry call to Charon succeeds.
     */
    ENTRY_SUCCESS(
                /* nameTemplate */ new MetricNameTemplate("Charon:Entry:",
                    /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            CharonApiName.class)),
                /* valueTemplates */ MetricValueTemplates.emptyBuilder()
                    .add("Success")
                    .build()
    ),

    /**
     * Metric for when a page entry call to Charon fails due to client code error.
     */
    ENTRY_CLIENT_FAILURE(
            /* nameTemplate */ new MetricNameTemplate("Charon:Entry:",
                    /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            CharonApiName.class)),
                 /* valueTemplates */ MetricValueTemplates.emptyBuilder()
                    .add("Failure:Client", ImmutableList.<Class<? extends MetricParameter>>of())
                    .add("Failure:Client:", ImmutableList.<Class<? extends MetricParameter>>of(
                            EntryStatus.ClientErrorCode.class))
                    .build()
    ),

    /**
     * Metric for when a page entry call to Charon fails due to server error.
     */
    ENTRY_SERVER_FAILURE(
            /* nameTemplate */ new MetricNameTemplate("Charon:Entry:",
                    /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            CharonApiName.class)),
                 /* valueTemplates */ MetricValueTemplates.emptyBuilder()
                    .add("Failure:Server", ImmutableList.<Class<? extends MetricParameter>>of())
                    .add("Failure:Server:", ImmutableList.<Class<? extends MetricParameter>>of(
                            CharonServerMetric.class))
                    .build()
    ),

    /**
     * Metric for populating the size from the download sync item.
     */
    DOWNLOAD_SYNC_ITEM_COUNT(
                /* name */ new MetricNameTemplate("Charon:ItemCount:", ImmutableList.<Class<? extends MetricParameter>>of(
                    /* parameters */ CharonApiName.class)),
                /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for tracking no-ops on sync items.
     */
    NO_ACTION_SYNC_ACTION_COUNT(
            /* name */ new MetricNameTemplate("Charon:NoAction:", ImmutableList.<Class<? extends MetricParameter>>of(
                    /* parameters */ CharonApiName.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for when a syncService succeeds.
     */
    CHARON_SYNC_SERVICE_SUCCESS(
            /* name */ new MetricNameTemplate("Charon:SyncService:",
                    /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            Result.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for when a syncService fails.
     */
    CHARON_SYNC_SERVICE_FAILURE(
            /* name */ new MetricNameTemplate("Charon:SyncService:",
                    /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            Result.class, Separator.class, CharonSyncErrorType.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for Charon Sync Error Type, failure reasons for Charon sync.
     */
    CHARON_SYNC_ERROR(
            /* name */ new MetricNameTemplate("Charon:SyncError:",
                    /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            CharonSyncErrorType.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for failed syncActions.
     */
    CHARON_SYNC_ACTION_ERROR(
    		/* name */ new MetricNameTemplate("Charon:SyncActionError:",
            /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            SyncEntryAction.ActionType.class, Separator.class, CharonSyncErrorType.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for Charon Sync reporting skipped sync workflow or actions.
     */
    CHARON_SYNC_SKIPPING(
    		/* name */ new MetricNameTemplate("Charon:SyncSkipping:",
            /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            CharonSyncSkippingType.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for reporting the start of a Charon sync workflow.
     */
    CHARON_SYNC_WORKFLOW_START(
    		/* name */ new MetricNameTemplate("Charon:SyncWorkflowStart:",
            /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            SyncTrigger.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    ),

    /**
     * Metric for reporting the end of a Charon sync workflow.
     */
    CHARON_SYNC_WORKFLOW_END(
    		/* name */ new MetricNameTemplate("Charon:SyncWorkflowEnd:",
            /* parameters */ ImmutableList.<Class<? extends MetricParameter>>of(
                            SyncTrigger.class)),
            /* counter */ MetricValueTemplates.counterOnly()
    );

    /**
     * ENTRY_SUCCESS, ENTRY_CLIENT_FAILURE and ENTRY_SERVER_FAILURE share the name prefix
     * Charon:Entry: plus a CharonApiName. Their value templates alone tell success from client or
     * server failure.
     */
    private final MetricNameTemplate mNameTemplate;
    /**
     * Holds either the fixed value strings of the ENTRY constants or counterOnly(). With
     * counterOnly() all detail lives in the name.
     */
    private final MetricValueTemplates mValueTemplates;

    CharonMetrics(final @Nonnull MetricNameTemplate nameTemplate, final @Nonnull MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                                         final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // Name parameters are passed as given, with no separators inserted, unlike AlexaMetrics.
        // Templates needing one between parameters list Separator.class, so for
        // CHARON_SYNC_SERVICE_FAILURE and CHARON_SYNC_ACTION_ERROR the caller supplies a Separator
        // value in that slot. valueParameters go to the constant's value templates.
        // ENTRY_CLIENT_FAILURE, for instance, has two value templates: Failure:Client with no
        // parameters, and Failure:Client: followed by a ClientErrorCode.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                                          mValueTemplates.format(valueParameters),
                                          MetricComponent.CHARON);
    }

    /**
     * Metric parameter that differentiates skipped sync actions from skipped sync workflows.
     */
    public enum CharonSyncSkippingType implements MetricParameter {
        /**
         * These strings fill the only parameter of CHARON_SYNC_SKIPPING, giving names such as
         * Charon:SyncSkipping:SyncAction.
         */
        SYNC_ACTION("SyncAction"),
        SYNC_WORKFLOW("SyncWorkflow");

        private final String mReportableName;

        private CharonSyncSkippingType(final String reportableName) {
            mReportableName = reportableName;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            return mReportableName;
        }
    }
}
