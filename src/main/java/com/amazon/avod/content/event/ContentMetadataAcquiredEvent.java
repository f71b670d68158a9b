/*
 * Delivers the content's protection header as a Base64 string, beside the content and session type
 * of the base event; the constructor rejects a null header, so the getter never returns null, and
 * the string is kept encoded as given.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

/**
 * Posted when the content's protection header has been read from its manifest.
 */
public class ContentMetadataAcquiredEvent extends ContentEventBase {
    @Nonnull private final String mBase64EncodedProtectionHeader;

    public ContentMetadataAcquiredEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType, @Nonnull final String base64EncodedProtectionHeader) {
        super(content, sessionType);
        mBase64EncodedProtectionHeader = Preconditions.checkNotNull(base64EncodedProtectionHeader, "base64EncodedProtectionHeader");
    }

    @Nonnull
    public String getBase64EncodedProtectionHeader() {
        return mBase64EncodedProtectionHeader;
    }
}
