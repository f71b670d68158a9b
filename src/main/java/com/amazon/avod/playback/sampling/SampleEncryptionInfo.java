package com.amazon.avod.playback.sampling;

import com.amazon.avod.playback.drm.EncryptedBufferRegion;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * All of the data associated with encrypted sample data. This includes
 * the EncryptedBufferRegion array to indicate which bits are encrypted (if any),
 * and the initialization vector used to decrypt the sample (if any).
 */
public class SampleEncryptionInfo {

    /**
     * Zero initialization vector for clear text samples.
     */
    private static final byte[] ZERO_INITIALIZATION_VECTOR = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Every clear-text instance shares the same static eight-byte IV array. Writing into the array
     * returned by getInitializationVector changes it for all of them.
     */
    public static SampleEncryptionInfo generateClearTextEncryptionInfo(final int clearTextSize) {
        return new SampleEncryptionInfo(new EncryptedBufferRegion[]{new EncryptedBufferRegion(clearTextSize, 0)},
                ZERO_INITIALIZATION_VECTOR,
                ZERO_INITIALIZATION_VECTOR.length);
    }

    /**
     * The encrypted regions of the sample, may be null.
     */
    private EncryptedBufferRegion[] mEncryptedRegions;

    /**
     * The initialization vector - may be null for non-CENC samples.
     */
    private byte[] mInitializationVector;

    /**
     * The initialization vector length.
     */
    private int mInitializationVectorLength;

    /**
     * The byte buffer version of the initialization vector. Shouldn't be modified.
     */
    private ByteBuffer mInitializationVectorByteBuffer;

    /**
     * Until initialize is called, all fields stay null or 0, and toString reports the object as
     * uninitialized.
     */
    public SampleEncryptionInfo() { }

    public SampleEncryptionInfo(final EncryptedBufferRegion[] encryptedRegions,
            final byte[] initializationVector,
            final int initializationVectorLength) {
        initialize(encryptedRegions, initializationVector, initializationVectorLength);
    }

    /**
     * Can be called again to reuse an instance. The byte buffer wraps the same array, so changes
     * to the array show through the buffer.
     */
    public final void initialize(final EncryptedBufferRegion[] encryptedRegions,
                           final byte[] initializationVector,
                           final int initializationVectorLength) {
        setEncryptedRegions(encryptedRegions);
        mInitializationVector = initializationVector;
        // The length is stored as given and is not checked against the array's length.
        mInitializationVectorLength = initializationVectorLength;
        if (initializationVector != null) {
            mInitializationVectorByteBuffer = ByteBuffer.wrap(initializationVector);
        } else {
            mInitializationVectorByteBuffer = null;
        }
    }

    @Nullable
    public EncryptedBufferRegion[] getEncryptedRegions() {
        return mEncryptedRegions;
    }

    public void setEncryptedRegions(@Nullable final EncryptedBufferRegion[] encryptedRegions) {
        mEncryptedRegions = encryptedRegions;
    }

    public int getInitializationVectorLength() {
        return mInitializationVectorLength;
    }

    public ByteBuffer getInitializationVectorByteBuffer() {
        return mInitializationVectorByteBuffer;
    }

    public byte[] getInitializationVector() {
        return mInitializationVector;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        if (!hasInitializationVector()) {
            builder.append("Uninitialized SampleEncryptionInfo object!");
            return builder.toString();
        }
        builder.append("IV Data: ");

        // Print the initialization vector bytes in reverse order
        for (int i = mInitializationVector.length - 1; i >= 0 ; i--) {
            builder.append(String.format("%02X ", mInitializationVector[i]));
        }

        final int firstBit, secondBit;
        // Reads the top two bits of the last array byte, which is the first one printed. Only the
        // second bit decides the message. For example, 0x40 gives "01; may be rendered
        // insecurely".
        firstBit = (mInitializationVector[mInitializationVector.length - 1] & 0x80) >> 7;
        secondBit = (mInitializationVector[mInitializationVector.length - 1] & 0x40) >> 6;

        builder.append(String.format(Locale.US, "(top 2 bits %d%d; %s)", firstBit, secondBit,
                (secondBit == 0 ? "requires secure rendering" : "may be rendered insecurely")));
        builder.append(", encrypted regions:");
        if (mEncryptedRegions != null) {
            for (final EncryptedBufferRegion region : mEncryptedRegions) {
                builder.append(" ").append(region.toString());
            }
        }

        return builder.toString();
    }

    /**
     * A null or zero-length IV counts as absent. toString depends on this before it indexes length
     * - 1.
     */
    public boolean hasInitializationVector() {
        return (getInitializationVector() != null) && (getInitializationVector().length > 0);
    }
}
