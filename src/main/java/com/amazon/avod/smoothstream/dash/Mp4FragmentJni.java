package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;

import java.nio.ByteBuffer;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * The playback native library's MP4 fragment parser. Each call takes the fragment's bytes in a
 * direct buffer and the parser's behavior flags; the parser keeps the last parsed fragment until
 * {@link #releaseFragment()}.
 */
public class Mp4FragmentJni {
    /**
     * Native code reads buffers by address, so they must be direct and hold exactly the bytes to
     * parse (their capacity is passed as the length).
     *
     * @return {@code data} itself when it is null (no heuristics state) or already such a buffer,
     * else a direct copy of its remaining bytes.
     */
    @Nullable
    public static ByteBuffer getDirectByteBuffer(@Nullable final ByteBuffer data) {
        if (data == null || data.isDirect() && data.position() == 0 && data.limit() == data.capacity()) {
            return data;
        }
        final ByteBuffer direct = ByteBuffer.allocateDirect(data.remaining());
        direct.put(data.duplicate());
        direct.flip();
        return direct;
    }

    public native int getSampleCount(ByteBuffer fragment, int flags);

    public native long getSampleSize(ByteBuffer fragment, int sampleIndex, int flags);

    public native long getSampleDuration(ByteBuffer fragment, int sampleIndex, int flags);

    public native long getFragmentPresentationTime(ByteBuffer fragment, int flags);

    public native long getPresentationTime(ByteBuffer fragment, int sampleIndex, int flags);

    public native ByteBuffer getSampleData(ByteBuffer fragment, int sampleIndex, int flags);

    public native SampleEncryptionInfo getEncryptionInfo(ByteBuffer fragment, int sampleIndex, int flags);

    public native ByteBuffer getPssh(ByteBuffer fragment, boolean isPlayReady, int flags);

    public native Collection<EventMessage> getEventMessages(ByteBuffer fragment, int flags);

    public native String getCodecPrivateData(ByteBuffer fragment, boolean isAudio, int flags);

    public native void releaseFragment();
}
