package com.amazon.avod.util;

/**
 * Units of data amounts and rates. Bit units are decimal (1 kilobit = 1000 bits, as in bitrates);
 * byte units are binary (1 kilobyte = 1024 bytes, 1 megabyte = 1024 kilobytes, as in storage).
 * Conversions to bits and bytes give whole numbers (the fraction is dropped); conversions to the
 * larger units keep the fraction.
 */
public enum DataUnit {
    BITS(1),
    BYTES(8),
    KILOBITS(1000),
    KILOBYTES(8 * 1024),
    MEGABYTES(8 * 1024 * 1024);

    private final long mBits;

    DataUnit(final long bits) {
        mBits = bits;
    }

    public long toBits(final double amount) {
        return (long) (amount * mBits);
    }

    public long toBytes(final double amount) {
        return (long) (amount * mBits / BYTES.mBits);
    }

    public double toKiloBits(final double amount) {
        return amount * mBits / KILOBITS.mBits;
    }

    public double toKiloBits(final int amount) {
        return toKiloBits((double) amount);
    }

    public double toKiloBytes(final double amount) {
        return amount * mBits / KILOBYTES.mBits;
    }

    public double toMegaBytes(final double amount) {
        return amount * mBits / MEGABYTES.mBits;
    }
}
