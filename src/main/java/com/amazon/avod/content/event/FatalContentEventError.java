/*
 * Wraps a content error as an event whose isRetriable is always false, and carries the session's
 * consumption ID, which may be null. The short constructor passes null for the URL, fragment
 * descriptor and headers, so every instance is built through the full constructor.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class FatalContentEventError extends ContentEventErrorBase {
    private final String mConsumptionId;

    public FatalContentEventError(final PlayableContent content, final ContentSessionType contentSessionType, final ContentException exception,
                                  @Nullable final String consumptionId) {
        this(content, contentSessionType, exception, null, null, null, consumptionId);
    }

    public FatalContentEventError(final PlayableContent content, final ContentSessionType contentSessionType, final ContentException exception,
                                  final ContentUrl contentUrl, final SmoothStreamingURI fragmentDescriptor,
                                  @Nullable final Map<String, List<String>> headers, @Nullable final String consumptionId) {
        super(content, contentSessionType, exception, contentUrl, fragmentDescriptor, headers);
        // Stored unchecked, so a null consumption ID passes through to getConsumptionId.
        mConsumptionId = consumptionId;
    }

    /**
     * @return consumption ID of the session, may be null.
     */
    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    @Override
    public boolean isRetriable() {
        // The result is the same for every instance, whatever the wrapped exception's error code,
        // even codes that DownloadContentAccessor lists as retriable.
        return false;
    }
}
