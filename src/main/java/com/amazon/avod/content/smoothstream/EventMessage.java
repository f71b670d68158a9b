package com.amazon.avod.content.smoothstream;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * An event message ('emsg' box) carried in a media fragment: its scheme and value, the time it
 * applies at relative to the fragment (in timescale units), its duration, id and payload.
 */
public class EventMessage {
    private final String mSchemeIdUri;
    private final String mValue;
    private final long mTimescale;
    private final long mPresentationTimeDelta;
    private final long mEventDuration;
    private final long mId;
    private final byte[] mMessageData;

    public EventMessage(@Nullable final String schemeIdUri, @Nullable final String value, final long timescale,
            final long presentationTimeDelta, final long eventDuration, final long id, @Nullable final byte[] messageData) {
        mSchemeIdUri = schemeIdUri;
        mValue = value;
        mTimescale = timescale;
        mPresentationTimeDelta = presentationTimeDelta;
        mEventDuration = eventDuration;
        mId = id;
        mMessageData = messageData;
    }

    public long getPresentationTimeDelta() {
        return mPresentationTimeDelta;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("schemeIdUri", mSchemeIdUri)
                .add("value", mValue)
                .add("timescale", mTimescale)
                .add("presentationTimeDelta", mPresentationTimeDelta)
                .add("eventDuration", mEventDuration)
                .add("id", mId)
                .add("messageBytes", mMessageData == null ? 0 : mMessageData.length)
                .toString();
    }
}
