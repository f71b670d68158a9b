/*
 * Turns a hex string of codec private data into raw bytes, plus SPS and PPS pieces cut out at the
 * "00000001" start code, each kept with its start code. Two instances are equal when all three
 * arrays match. The hash and text form come only from the raw bytes.
 */
package com.amazon.avod.playback.sampling;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;

public class SampleCodecData {

    private static final String NAL_STRING = "00000001";

    private final byte[] mData;
    private final byte[] mSpsBytes;
    private final byte[] mPpsBytes;

    public byte[] getRawBytes() {
        return mData;
    }

    public byte[] getSpsBytes() {
        return mSpsBytes;
    }

    public byte[] getPpsBytes() {
        return mPpsBytes;
    }

    public SampleCodecData(@Nonnull final byte[] data, @Nonnull final byte[] spsBytes,
            @Nonnull final byte[] ppsBytes) {
        mData = Preconditions.checkNotNull(data, "rawData");
        mSpsBytes = Preconditions.checkNotNull(spsBytes, "spsBytes");
        mPpsBytes = Preconditions.checkNotNull(ppsBytes, "ppsBytes");
    }

    public static SampleCodecData fromHexString(@Nonnull final String codecPrivateData) {
        Preconditions.checkNotNull(codecPrivateData, "codecPrivateData");

        final byte[] data = convertHexStringToByteArray(codecPrivateData);

        final byte[] sps;
        final byte[] pps;

        final String[] spsPpsStrings = codecPrivateData.split(NAL_STRING);

        // Fewer than three pieces means fewer than two start codes, so SPS and PPS are left empty.
        // Example: "0000000167AA0000000168BB" splits into "", "67AA" and "68BB", giving SPS 00 00
        // 00 01 67 AA and PPS 00 00 00 01 68 BB.
        if (spsPpsStrings.length < 3) {
            sps = new byte[0];
            pps = new byte[0];
        } else {
            // The SPS and PPS follow the first and second NAL start codes
            final String spsHexString = NAL_STRING + spsPpsStrings[1];
            final String ppsHexString = NAL_STRING + spsPpsStrings[2];

            sps = convertHexStringToByteArray(spsHexString);
            pps = convertHexStringToByteArray(ppsHexString);
        }

        return new SampleCodecData(data, sps, pps);
    }

    private static byte[] convertHexStringToByteArray(@Nonnull final String codecPrivateData) {
        // Each pair of hex characters becomes one byte, and an odd trailing character is dropped.
        // For example, "0a1" yields the single byte 0x0a.
        final byte[] result = new byte[codecPrivateData.length() / 2];

        for (int i = 1; i < codecPrivateData.length(); i += 2) {
            // The high nibble is shifted left by four before the low nibble is added, so "7f"
            // becomes 0x70 + 0x0f = 0x7f.
            final int firstByteValue = Character.digit(codecPrivateData.charAt(i - 1), 16) << 4;
            final int secondByteValue = Character.digit(codecPrivateData.charAt(i), 16);
            result[i / 2] = (byte)(firstByteValue + secondByteValue);
        }

        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof SampleCodecData)) {
            return false;
        }

        final SampleCodecData otherData = (SampleCodecData) other;

        return Arrays.equals(mData, otherData.getRawBytes())
                && Arrays.equals(mPpsBytes, otherData.getPpsBytes())
                && Arrays.equals(mSpsBytes, otherData.getSpsBytes());
    }

    @Override
    public int hashCode() {
        // Equal objects share identical raw bytes and so produce the same hex string, which keeps
        // this hash consistent with equals.
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder(mData.length * 2);

        for (int i = 0; i < mData.length; i++) {
            // Two lowercase hex digits per byte, so a byte of -1 prints as "ff".
            output.append(String.format("%02x", mData[i]));
        }

        return output.toString();
    }
}
