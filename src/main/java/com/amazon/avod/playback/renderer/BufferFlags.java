package com.amazon.avod.playback.renderer;

/**
 * Flags of an entry queued to a native renderer, with the values of android.media.MediaCodec's buffer flags.
 */
public class BufferFlags {
    public static final int NONE = 0;
    public static final int CODEC_CONFIG = 2;
    public static final int END_OF_STREAM = 4;
    /** Marks a sample whose entry carries encryption metadata. */
    public static final int ENCRYPTED = 1 << 16;

    private BufferFlags() {
    }

    public static int getFlags(final boolean isEncrypted) {
        return isEncrypted ? ENCRYPTED : NONE;
    }
}
