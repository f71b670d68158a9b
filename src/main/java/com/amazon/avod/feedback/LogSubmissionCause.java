package com.amazon.avod.feedback;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enum of triggers for log submission and their log tag templates. These cover the current generic causes of log submission,
 * however any app-specific causes should be defined by the app.
 */
public enum LogSubmissionCause {
    /**
     * The timestamp always fills the last %s, so FEEDBACK takes no params and ERROR_DIALOG takes
     * one.
     */
    FEEDBACK("User:Feedback:%s"),
    ERROR_DIALOG("Auto:Error:%s:%s")
    ;

    final String mTemplate;

    private LogSubmissionCause(@Nonnull final String template) {
        mTemplate = template;
    }

    /**
     * Gets the log tag for this {@link LogSubmissionCause}.
     *
     * @param params Optional parameters to inject in to the log tag template. Can be omitted if the log tag template does not require parameters.
     * @return Log tag for this {@link LogSubmissionCause}.
     */
    @Nonnull
    public String getLogTag(@Nullable final String ... params) {
        final String currentTimestamp = Long.toString(System.currentTimeMillis());

        // Only an explicit null array reaches this branch. A call with no arguments passes an
        // empty array and goes to the else branch.
        if (params == null) {
            return String.format(mTemplate, currentTimestamp);
        } else {
            // Example: ERROR_DIALOG.getLogTag("404") gives "Auto:Error:404:" followed by the
            // millis. Too few params makes String.format throw, and extra ones are ignored.
            final List<Object> paramList = Lists.newArrayList(params);
            paramList.add(currentTimestamp); // All templates assume that the timestamp as the last parameter

            return String.format(mTemplate, paramList.toArray());
        }
    }
}
