package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;

import java.nio.ByteBuffer;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parsed media fragment: its samples with their sizes, durations, times, data and encryption,
 * its protection header, event messages and codec private data.
 */
public interface Fragment {
    int getSampleCount();

    long getSampleSize(int index);

    long getSampleDuration(int index);

    long getFragmentPresentationTime();

    long getPresentationTime(int index);

    ByteBuffer getSampleData(int index);

    SampleEncryptionInfo getEncryptionInfo(int index);

    @Nullable
    ProtectionHeader getPssh(boolean isPlayReady);

    @Nonnull
    Collection<EventMessage> getEventMessages();

    @Nullable
    String getCodecPrivateData();

    /**
     * Frees the parsed fragment, and gives its buffer back to the pool when there is one.
     */
    void release(@Nullable SurgingResourcePool<DirectBuffer> bufferPool);

    @Nullable
    DirectBuffer getDirectBuffer();
}
