package com.amazon.avod.media.framework.util;

/**
 * Bit-level helpers for writing packed binary headers.
 */
public final class BitUtils {
    private BitUtils() {
    }

    /**
     * Takes {@code numBits} bits of {@code value}, starting {@code sourceBitOffset} bits above its lowest bit, and
     * places them {@code targetBitOffset} bits above the lowest bit of a byte. For example
     * {@code createMaskedByte(3, 1, 0, 3)} is 0x01 and {@code createMaskedByte(3, 0, 7, 1)} is 0x80.
     */
    public static byte createMaskedByte(final int value, final int sourceBitOffset, final int targetBitOffset, final int numBits) {
        final int bits = (value >>> sourceBitOffset) & ((1 << numBits) - 1);
        return (byte) (bits << targetBitOffset);
    }
}
