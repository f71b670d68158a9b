/*
 * Value type that names a stream by its type, language and FourCC so it can be matched across
 * periods and used as a map or set key; equals and hashCode use the same three fields.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * What makes a stream the same stream across the periods of a manifest: its type, language and
 * FourCC. Equal identities are the same stream.
 */
public class StreamIndexIdentity {
    private final StreamType mStreamType;
    private final String mLanguage;
    private final String mFourCC;

    public StreamIndexIdentity(@Nullable final StreamType streamType, @Nullable final String language, @Nullable final String fourCC) {
        mStreamType = streamType;
        mLanguage = language;
        mFourCC = fourCC;
    }

    @Nullable
    public StreamType getStreamType() {
        return mStreamType;
    }

    @Nullable
    public String getLanguage() {
        return mLanguage;
    }

    @Nullable
    public String getFourCC() {
        return mFourCC;
    }

    /**
     * All three fields may be null and two nulls match, so identities built from all nulls are
     * equal. The stream type is compared by reference, which is enough for an enum.
     */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof StreamIndexIdentity)) {
            return false;
        }
        final StreamIndexIdentity identity = (StreamIndexIdentity) other;
        return mStreamType == identity.mStreamType && Objects.equal(mLanguage, identity.mLanguage)
                && Objects.equal(mFourCC, identity.mFourCC);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mStreamType, mLanguage, mFourCC);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("streamType", mStreamType).add("language", mLanguage).add("fourCC", mFourCC).toString();
    }
}
