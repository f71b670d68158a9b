/*
 * Wraps a byte buffer holding one MP4 fragment and answers each sample query by passing that
 * buffer and the behavior flags to Mp4FragmentJni. Call initialize() after construction: for video
 * with signed composition offsets enabled, it records the first sample's presentation time, which
 * getPresentationTime later subtracts from each sample time. PSSH boxes come back Base64-encoded
 * inside a DashProtectionHeader. release() frees the native fragment and hands the optional direct
 * buffer back to a pool.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Fragment} for Dash streaming
 */
public class DashFragment implements Fragment {

    /**
     * The first sample of the fragment is taken to be the IDR frame whose time anchors the offset.
     */
    private static final int IDR_SAMPLE_INDEX = 0;

    private final Mp4FragmentJni mFragmentJni;
    private final ByteBuffer mByteBuffer;
    private final boolean mIsAudio;
    private final int mBehaviorFlags;
    @Nullable
    private final DirectBuffer mDirectBuffer;
    private final boolean mShouldSupportSignedCompositionTimeOffset;
    /**
     * Remains 0 until initialize() reads it, and 0 turns off the shift in getPresentationTime.
     */
    private long mIDRCompositionTimeOffset;

    public DashFragment(@Nonnull final Mp4FragmentJni fragmentJni, 
                        @Nonnull final ByteBuffer buffer, 
                        final boolean audioOnly,
                        final int behaviorFlag, 
                        @Nullable final DirectBuffer directBuffer, 
                        final boolean shouldSupportSignedCompositionTimeOffset) {
        // Null arguments fail here with a NullPointerException carrying the argument name, so
        // later calls can use these fields without checks.
        mFragmentJni = Preconditions.checkNotNull(fragmentJni, "fragmentJni");
        mByteBuffer = Preconditions.checkNotNull(buffer, "byteBuffer");
        mIsAudio = audioOnly;
        mBehaviorFlags = behaviorFlag;
        mDirectBuffer = directBuffer;
        mShouldSupportSignedCompositionTimeOffset = shouldSupportSignedCompositionTimeOffset;
        mIDRCompositionTimeOffset = 0L;
    }

    /**
     * Allow extra initialization steps for the fragment.
     * 
     * @return A fully initialized {@link Fragment}
     */
    public DashFragment initialize() {
        // CompositionTimeOffset for signaling support does not apply to audio framework.
        if (mShouldSupportSignedCompositionTimeOffset && !mIsAudio) {
            // A failed lookup is only logged, which leaves the offset at 0 so the fragment still
            // works with unshifted times.
            try {
                // First sample time is IDR frame time i.e. time offset value from playback for Signed Composition dash stream
                mIDRCompositionTimeOffset = mFragmentJni.getPresentationTime(mByteBuffer, IDR_SAMPLE_INDEX, mBehaviorFlags);
            } catch (final Exception e) {
                DLog.warnf("Unable to getPresentationTime for %s : %s", mFragmentJni, e.getMessage());
            }
        }
        // Returns the same instance so construction and initialization can be chained in one
        // expression.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSampleCount() {
        return mFragmentJni.getSampleCount(mByteBuffer, mBehaviorFlags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSampleSize(final int index) {
        return mFragmentJni.getSampleSize(mByteBuffer, index, mBehaviorFlags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSampleDuration(final int index) {
        return mFragmentJni.getSampleDuration(mByteBuffer, index, mBehaviorFlags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getFragmentPresentationTime() {
        return mFragmentJni.getFragmentPresentationTime(mByteBuffer, mBehaviorFlags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getPresentationTime(final int index) {
        // The shift applies only when support is enabled, the recorded offset is positive and the
        // sample is not earlier than it. With an offset of 2000, a sample at 5000 becomes 3000 and
        // one at 1500 stays 1500. Audio fragments never record an offset, so their times pass
        // through unchanged.
        long presentationTime = mFragmentJni.getPresentationTime(mByteBuffer, index, mBehaviorFlags);
        // Handle playback timestamp for Signed Composition dash stream for video. Audio only use base timestamp.
        if (mShouldSupportSignedCompositionTimeOffset && mIDRCompositionTimeOffset > 0
                && presentationTime >= mIDRCompositionTimeOffset) {
            presentationTime -= mIDRCompositionTimeOffset;
        }
        return presentationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer getSampleData(final int index) {
        return mFragmentJni.getSampleData(mByteBuffer, index, mBehaviorFlags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SampleEncryptionInfo getEncryptionInfo(final int index) {
        return mFragmentJni.getEncryptionInfo(mByteBuffer, index, mBehaviorFlags);
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public ProtectionHeader getPssh(final boolean isPlayReady) {
        // When no matching box is present, the result is null and so is the header.
        ByteBuffer psshBox = mFragmentJni.getPssh(mByteBuffer, isPlayReady, mBehaviorFlags);
        if (psshBox == null) {
            return null;
        }
        // Copies limit() bytes from the returned box, then encodes them as Base64 and tags them
        // PlayReady or Widevine from the same flag used in the lookup.
        final int bufferSize = psshBox.limit();
        byte[] rawData = new byte[bufferSize];
        psshBox.get(rawData, 0, bufferSize);
        return new DashProtectionHeader(Base64.encodeBytes(rawData), isPlayReady ? DrmScheme.PLAYREADY : DrmScheme.WIDEVINE);
    }

    @Nonnull
    @Override
    public Collection<EventMessage> getEventMessages() {
        return mFragmentJni.getEventMessages(mByteBuffer, mBehaviorFlags);
    }

    @Nullable
    @Override
    public String getCodecPrivateData() {
        return mFragmentJni.getCodecPrivateData(mByteBuffer,
                mIsAudio, mBehaviorFlags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release(@Nullable final SurgingResourcePool<DirectBuffer> bufferPool) {
        // The native fragment is always freed. The direct buffer goes back to the pool only when
        // both a pool and a buffer exist, and this method never returns it anywhere else.
        mFragmentJni.releaseFragment();

        if (bufferPool != null && mDirectBuffer != null) {
            bufferPool.releaseResource(mDirectBuffer);
        }
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public DirectBuffer getDirectBuffer() {
        return mDirectBuffer;
    }
}
