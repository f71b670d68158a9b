/*
 * Captures the state at the moment playback starts. Position and session id go to PlaybackEvent.
 * The DRM asset, device capability, renderer and DRM scheme strings, heuristics settings id, audio
 * adaptation context, stream selections, HDR flag and audio track details are stored here. All
 * fields are final and set once in the constructor, and the getters return them as stored. The
 * constructor null-checks only the renderer, DRM, heuristics, adaptation context and stream
 * selection arguments, so the other reference fields may be null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackStartEvent extends PlaybackEvent {

    private final String mDrmAssetId;
    /**
     * May be null, because the constructor takes it without a check.
     */
    private final DeviceCapability mDeviceCapability;
    /**
     * Stored as passed, with no range check; getRendererStatusFlags returns it unchanged.
     */
    private final int mRendererStatusFlag;
    /** Renderer scheme metadata */
    @Nonnull private final String mRendererScheme;
    /** Drm type metadata */
    @Nonnull private final String mDrmScheme;
    /** Renderer type and information metadata */
    @Nonnull private final String mRendererInfo;
    /** Name of bitrate heuristics settings.*/
    @Nonnull private final String mHeuristicsSettingsId;

    /** Audio adaptation set switch context {@link AudioAdaptationSetSwitchContext} */
    private final AudioAdaptationSetSwitchContext mAudioAdaptationSetSwitchContext;

    /** Selected streams.*/
    @Nonnull
    private final StreamSelections mStreamSelections;

    /** Selected HDR status, passed around as a boolean flag.*/
    private final boolean mIsHdr;

    /** Language code of the selected audio stream */
    @Nullable private final String mLanguageCode;

    /**
     * Id of the selected audio track; null is allowed here, unlike for the stream selections.
     */
    @Nullable private final String mAudioTrackId;

    /**
     * Arguments are checked in field order, so the first null among rendererScheme, drmScheme,
     * rendererInfo, heuristicsId, audioAdaptationSetSwitchContext and streamSelections is the one
     * named in the NullPointerException.
     */
    public PlaybackStartEvent(@Nonnull final TimeSpan playbackPosition,
            @Nullable final DeviceCapability deviceCapability,
            @Nullable final String drmAssetId,
            final int rendererStatusFlag,
            @Nonnull final String rendererScheme,
            @Nonnull final String drmScheme,
            @Nonnull final String rendererInfo,
            @Nonnull final String heuristicsId,
            @Nonnull final AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext,
            @Nonnull final StreamSelections streamSelections,
            final boolean isHdr,
            @Nullable final String playbackSessionId,
            @Nullable final String audioTrackId,
            @Nullable final String languageCode) {
        // Position and session id are handed to PlaybackEvent before any check here, so the
        // superclass constructor runs even when a later check throws.
        super(playbackPosition, playbackSessionId);
        mDrmAssetId = drmAssetId;
        mDeviceCapability = deviceCapability;
        mRendererStatusFlag = rendererStatusFlag;
        mRendererScheme = Preconditions.checkNotNull(rendererScheme, "rendererScheme");
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererInfo = Preconditions.checkNotNull(rendererInfo, "rendererInfo");
        // The exception message names heuristicsSettingsId, matching the field rather than the
        // parameter heuristicsId.
        mHeuristicsSettingsId = Preconditions.checkNotNull(heuristicsId, "heuristicsSettingsId");
        mAudioAdaptationSetSwitchContext = Preconditions.checkNotNull(audioAdaptationSetSwitchContext,
                                                                      "audioAdaptationSetSwitchContext");
        mStreamSelections = Preconditions.checkNotNull(streamSelections, "streamSelections");
        mIsHdr = isHdr;
        // The audio track id and language code are assigned in the reverse of their parameter
        // order, and neither is checked.
        mAudioTrackId = audioTrackId;
        mLanguageCode = languageCode;
    }

    /**
     * @return Id of the DRM asset, may return null
     */
    @Nullable public String getDrmAssetId() {
        return mDrmAssetId;
    }

    /**
     * Returns null when the caller passed none.
     */
    @Nullable public DeviceCapability getDeviceCapability() {
        return mDeviceCapability;
    }

    public int getRendererStatusFlags() {
        return mRendererStatusFlag;
    }

    @Nonnull public String getRendererScheme() {
        return mRendererScheme;
    }

    @Nonnull public String getDrmScheme() {
        return mDrmScheme;
    }

    @Nonnull public String getRendererInfo() {
        return mRendererInfo;
    }

    /**
     * @return id of bitrate heuristics settings used for the title.
     */
    @Nonnull public String getHeuristicsSettingsId() {
        return mHeuristicsSettingsId;
    }

    /**
     * @return Audio adaptation set switch context {@link AudioAdaptationSetSwitchContext}
     */
    @Nonnull
    public AudioAdaptationSetSwitchContext getAudioAdaptationSetSwitchContext() {
        return mAudioAdaptationSetSwitchContext;
    }

    /**
     * @return Selected streams.
     */
    @Nonnull
    public StreamSelections getStreamSelections() {
        return mStreamSelections;
    }

    /**
     * @return Selected HDR presence.
     */
    public boolean isHdr() {
        return mIsHdr;
    }

    @Nullable public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable public String getAudioTrackId() {
        return mAudioTrackId;
    }
}
