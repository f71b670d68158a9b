package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.Base64;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A protection header that was checked before use: its data is valid base64 and not empty, and a PlayReady header
 * is a well-formed PlayReady object (its little-endian length field matches the data and it holds at least one
 * record) or a whole 'pssh' box.
 */
public final class ProtectionHeaderWithValidation implements ProtectionHeader {
    /** A PlayReady object starts with a 4-byte length and a 2-byte record count. */
    private static final int PLAYREADY_OBJECT_HEADER_BYTES = 6;
    private static final int PSSH_BOX_HEADER_BYTES = 8;
    /** The box type 'pssh' read as a big-endian int. */
    private static final int PSSH_BOX_TYPE = 0x70737368;

    private final ProtectionHeader mProtectionHeader;

    private ProtectionHeaderWithValidation(@Nonnull final ProtectionHeader protectionHeader) {
        mProtectionHeader = protectionHeader;
    }

    /**
     * @param rawProtectionHeader the header as read from the manifest or the init fragment
     * @return the checked header
     * @throws ContentException CANNOT_GET_PROTECTION_HEADER when there is no header or it is malformed,
     *                          INVALID_BASE64_DATA when its data is not base64
     */
    @Nonnull
    public static ProtectionHeader fromRawProtectionHeader(@Nullable final ProtectionHeader rawProtectionHeader)
            throws ContentException {
        if (rawProtectionHeader == null) {
            throw new ContentException(ContentException.ContentError.CANNOT_GET_PROTECTION_HEADER,
                    "No protection header to validate");
        }
        final byte[] data;
        try {
            data = Base64.decode(rawProtectionHeader.getBase64EncodedData());
        } catch (final IOException | IllegalArgumentException e) {
            throw new ContentException(ContentException.ContentError.INVALID_BASE64_DATA,
                    "Protection header is not base64", e);
        }
        if (data.length == 0) {
            throw new ContentException(ContentException.ContentError.CANNOT_GET_PROTECTION_HEADER,
                    "Protection header is empty");
        }
        if (rawProtectionHeader.getDrmScheme() == DrmScheme.PLAYREADY && !isPlayReadyObject(data)) {
            throw new ContentException(ContentException.ContentError.CANNOT_GET_PROTECTION_HEADER,
                    "Protection header is not a PlayReady object");
        }
        return new ProtectionHeaderWithValidation(rawProtectionHeader);
    }

    private static boolean isPlayReadyObject(@Nonnull final byte[] data) {
        if (data.length < PLAYREADY_OBJECT_HEADER_BYTES) {
            return false;
        }
        // A whole 'pssh' box (big-endian size, then its type) carrying the object is accepted too.
        final ByteBuffer boxBuffer = ByteBuffer.wrap(data);
        if (data.length >= PSSH_BOX_HEADER_BYTES && (boxBuffer.getInt(0) & 0xFFFFFFFFL) == data.length
                && boxBuffer.getInt(4) == PSSH_BOX_TYPE) {
            return true;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        final long length = buffer.getInt() & 0xFFFFFFFFL;
        final int recordCount = buffer.getShort() & 0xFFFF;
        return length == data.length && recordCount > 0;
    }

    @Override
    @Nonnull
    public String getBase64EncodedData() {
        return mProtectionHeader.getBase64EncodedData();
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mProtectionHeader.getDrmScheme();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("header", mProtectionHeader).toString();
    }
}
