/*
 * Builds a sync-request launcher whose intent carries a flag marking the sync as started from the
 * QA hook; callers get instances only through the static factory.
 */
package com.amazon.avod.sync.syncadapter;

import android.content.Context;

import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class QARequestSyncServiceLauncher extends RequestSyncServiceLauncher {

    public static final String INITIATED_BY_QA = "initiated_by_qa_hook";
    
    private QARequestSyncServiceLauncher(@Nonnull final Context context) {
        super(Preconditions.checkNotNull(context, "context"));

        // The flag is added after the superclass constructor has set up mIntent, so every launcher
        // built here carries INITIATED_BY_QA set to true.
        mIntent.putExtra(INITIATED_BY_QA, true);
    }
    
    /**
     * @return a new instance of {@link QARequestSyncServiceLauncher}.
     */
    @Nonnull
    public static QARequestSyncServiceLauncher newLauncher(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");

        return new QARequestSyncServiceLauncher(context);
    }

}
