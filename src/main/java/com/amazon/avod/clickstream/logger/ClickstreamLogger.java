package com.amazon.avod.clickstream.logger;

import com.amazon.avod.clickstream.api.ClickstreamData;
import com.amazon.avod.http.internal.TokenKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Receives built clickstream entries for reporting.
 */
public interface ClickstreamLogger {
    /**
     * @param data the entry to report.
     * @param tokenKey the profile the entry is reported for, or null for none.
     */
    void report(@Nonnull ClickstreamData data, @Nullable TokenKey tokenKey);
}
