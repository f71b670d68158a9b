package com.amazon.avod.drm.playready;

import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * <p>A class to represent and manipulate PlayReady Key IDs. Handles conversion between various formats
 * including byte array, standard Hex String, and base64.
 */
public class PlayReadyKeyID {
    /*
    * Number of bytes used to represent a Key ID.
    */
    private static final int STANDARD_GUID_LENGTH = 16;

    /**
     * Kept exactly as passed in. Equality and hashing compare this string, not the decoded bytes.
     */
    private final String mBase64KeyID;

    /**
     * Private constructor used by factory methods
     */
    private PlayReadyKeyID(final String base64KeyID) {
        this.mBase64KeyID = base64KeyID;
    }

    /**
     * @param byteArrayKeyID byte[] representation of the PlayReady Key ID. This is typically found in a PlayReady
     *        header's XML contents as a base64 string and needs to be decoded to obtain the byte[].
     * @return a {@link PlayReadyKeyID}.
     */
    public static PlayReadyKeyID fromByteArray(final byte[] byteArrayKeyID) {
        Preconditions.checkNotNull(byteArrayKeyID);
        Preconditions.checkArgument(byteArrayKeyID.length == STANDARD_GUID_LENGTH);

        final String keyIDBase64 = Base64.encodeBytes(byteArrayKeyID);
        return new PlayReadyKeyID(keyIDBase64);
    }

    public static PlayReadyKeyID fromBase64(final String keyIDBase64) {
        Preconditions.checkNotNull(keyIDBase64);
        // Rejects anything that does not decode to exactly 16 bytes. The decoded bytes are
        // discarded and decoded again on each toByteArray call.
        Preconditions.checkArgument(base64ToByteArray(keyIDBase64) != null);
        return new PlayReadyKeyID(keyIDBase64);
    }

    /**
     * Builds a PlayReadyKeyID object from a PlugIn URI such as:
     * playready://Dm6EcsxVoka9CU6CTzhnzA==.playready
     *
     * @return {@link PlayReadyKeyID} or null if the URI couldn't be parsed.
     */
    public static PlayReadyKeyID fromPlayReadyPluginUri(final String playReadyURI) {
        Preconditions.checkNotNull(playReadyURI);
        // A non-matching string is returned unchanged, so an unchanged length means the affixes
        // were absent.
        final String playReadyURIWithoutPrefix = playReadyURI.replaceAll("^playready://(.+).playready$", "$1");
        if (playReadyURIWithoutPrefix.length() == playReadyURI.length()) {
            DLog.errorf("URI \"%s\" is missing the \"%s\" and \"%s\" affixes", playReadyURI, "playready://", ".playready");
            return null;
        }
        try {
            final int decodedKeyIDByteCount = Base64.decode(playReadyURIWithoutPrefix).length;
            // A 16-byte payload is a bare key ID. Any other length, or a decode failure, is
            // retried as a full PlayReady header.
            if (decodedKeyIDByteCount == STANDARD_GUID_LENGTH) {
                // Otherwise it may be a full PlayReady header; fall through to header parsing.
                return fromBase64(playReadyURIWithoutPrefix);
            }
        } catch (final IOException e) {
            DLog.devf("\"%s\" doesn't seem to represent a Key ID; interpreting it as a full PlayReady header",
                    playReadyURIWithoutPrefix);
        }
        // Returns null, rather than throwing, when the payload is neither a key ID nor a parsable
        // header.
        final PlayReadyHeader header = PlayReadyHeader.fromBase64(playReadyURIWithoutPrefix);
        return header == null ? null : header.getKeyID();
    }

    /**
     * Parses the string as a base 64 byte array.
     *
     * @param base64 The base 64 encoded string to decode into a byte array.
     * @return The base 64 decoded byte array, or null if the string does not contain a valid base 64 encoded 16 byte
     *         array.
     */
    private static byte[] base64ToByteArray(final String base64) {
        try {
            final byte[] decodedKeyID = Base64.decode(base64);
            if (decodedKeyID.length == STANDARD_GUID_LENGTH) {
                return decodedKeyID;
            }
            DLog.warnf("Base64 PlayReady Key ID \"%s\" decodes to %s bytes (should be %s)",
                    base64, decodedKeyID.length, STANDARD_GUID_LENGTH);
        } catch (final IOException e) {
            DLog.warnf("Decoding base64-encoded PlayReady Key ID \"%s\": %s", base64, e.getMessage());
        }
        return null;
    }

    /**
     * @return byte[] representation of the PlayReady Key ID.
     */
    public byte[] toByteArray() {
        // Decodes again on every call. It is never null for instances built by the factories,
        // since both guarantee 16 bytes.
        return base64ToByteArray(mBase64KeyID);
    }

    /**
     * @return Base 64 representation of the PlayReady Key ID. The value returned is identical to the value passed into
     *         the constructor.
     */
    public String toBase64() {
        return mBase64KeyID;
    }

    /**
     * Create a playready plug in URI from the KeyID, such as:
     * (e.g., "playready://Dm6EcsxVoka9CU6CTzhnzA==.playready").
     *
     * @return A PlayReady plugin URI for this key id.
     */
    public String toPlayReadyPluginUri() {
        return "playready://" + mBase64KeyID + ".playready";
    }

    /**
     * @return GUID-style hex String of the PlayReady Key ID, with the first three groups read as Little Endian.
     */
    @Override
    public String toString() {
        /*
         * Use the byte[] rather than the base64 String because the byte[] is required for Little Endian conversion.
         * The last 8 bytes are printed in their stored order.
         */
        final byte[] byteArray = toByteArray();
        // Holds because every factory validated the 16-byte length.
        Preconditions.checkState(byteArray != null);

        // Turn bytes into unsigned longs since Java does not support unsigned bytes
        final long[] result = new long[STANDARD_GUID_LENGTH];
        for (int i = 0; i < byteArray.length; i++) {
            result[i] = byteArray[i] & 0xFF;
        }

        /*
         * The first 4 bytes and the next two groups of two bytes are each read as Little Endian values.
         * These are all combined as strings and returned.
         */
        String returnString = "";
        // Shift the bytes into place and combine into a long
        long firstEightBytes = 0;
        // Example: stored bytes 01 02 03 04 print as "04030201".
        firstEightBytes |= result[0];
        firstEightBytes |= result[1] << 8;
        firstEightBytes |= result[2] << 16;
        firstEightBytes |= result[3] << 24;
        returnString += String.format("%08X-", firstEightBytes);

        firstEightBytes = 0;
        firstEightBytes |= result[4];
        firstEightBytes |= result[5] << 8;
        returnString += String.format("%04X-", firstEightBytes);

        firstEightBytes = 0;
        firstEightBytes |= result[6];
        firstEightBytes |= result[7] << 8;
        returnString += String.format("%04X-", firstEightBytes);

        // Bytes 8 and 9 form the fourth group and are printed in stored order, as are the final
        // six bytes.
        returnString += String.format("%02X", result[8]);

        returnString += String.format("%02X-", result[9]);

        returnString += String.format("%02X", result[10]);
        returnString += String.format("%02X", result[11]);
        returnString += String.format("%02X", result[12]);
        returnString += String.format("%02X", result[13]);
        returnString += String.format("%02X", result[14]);
        returnString += String.format("%02X", result[15]);

        return returnString;
    }

    @Override
    public int hashCode() {
        // Because of the one-to-one mapping between the byte[] and the String we can evaluate equality based on
        // the String.
        return Objects.hashCode(mBase64KeyID);
    }

    @Override
    public boolean equals(final Object other) {
        /*
         * Compare content instead of references because of the one-to-one mapping between the byte[] and the String.
         */
        if (this == other) {
            return true;
        }
        // instanceof is already false for null, so this rejects null and foreign types.
        if (other == null || !(other instanceof PlayReadyKeyID)) {
            return false;
        }
        final PlayReadyKeyID otherKeyID = (PlayReadyKeyID) other;
        return Objects.equal(this.mBase64KeyID,
                             otherKeyID.mBase64KeyID);
    }
}
