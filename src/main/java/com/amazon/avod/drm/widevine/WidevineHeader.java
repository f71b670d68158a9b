package com.amazon.avod.drm.widevine;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The Widevine PSSH data message (the protobuf schema of Widevine's content protection headers),
 * with the members the player uses: parsing a header and reading its key ids.
 */
public final class WidevineHeader {
    private WidevineHeader() {
    }

    /**
     * A Widevine CENC header. Its repeated {@code key_id} bytes field is number 2; every other
     * field is skipped.
     */
    public static final class WidevineCencHeader {
        private static final int KEY_ID_FIELD_NUMBER = 2;

        private final List<ByteString> mKeyIds;

        private WidevineCencHeader(@Nonnull final List<ByteString> keyIds) {
            mKeyIds = Collections.unmodifiableList(keyIds);
        }

        /**
         * @throws InvalidProtocolBufferException when the data is not a valid protobuf message.
         */
        @Nonnull
        public static WidevineCencHeader parseFrom(@Nonnull final byte[] data) throws InvalidProtocolBufferException {
            final CodedInputStream input = CodedInputStream.newInstance(data);
            final List<ByteString> keyIds = new ArrayList<>();
            try {
                for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
                    if (WireFormat.getTagFieldNumber(tag) == KEY_ID_FIELD_NUMBER
                            && WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                        keyIds.add(input.readBytes());
                    } else if (!input.skipField(tag)) {
                        break;
                    }
                }
            } catch (final InvalidProtocolBufferException e) {
                throw e;
            } catch (final IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return new WidevineCencHeader(keyIds);
        }

        /**
         * @throws IndexOutOfBoundsException when the header has no key id at {@code index}.
         */
        @Nonnull
        public ByteString getKeyId(final int index) {
            return mKeyIds.get(index);
        }
    }
}
