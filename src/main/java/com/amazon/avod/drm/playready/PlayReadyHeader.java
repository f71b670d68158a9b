package com.amazon.avod.drm.playready;

import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * PlayReadyHeader is a class that parses, validates, and provides functionality for working
 * with PlayReady licenses and DRM headers.
 */
public class PlayReadyHeader {
    // Total number of bytes preceding first "<" char
    static final int BINARY_PREFIX_BYTES = 10;

    // Constants used for parsing XML files
    private static final String KID_START_TAG = "<KID>";
    private static final String KID_END_TAG = "</KID>";
    private static final int KID_START_TAG_LENGTH = KID_START_TAG.length();

    // Member variables for PlayReady object that are initialized during construction
    private final String mHeaderAsBase64;
    private final PlayReadyKeyID mKeyID;
    private final String mXMLString;

    /**
     * Return a PlayReady header object from the base64 representation of that header.
     *
     * @param base64Form base64 representation of the PlayReady header
     * @return PlayReady object built from the header passed in. NULL if unable to parse header.
     */
    public static PlayReadyHeader fromBase64(final String base64Form) {
        // Every failure path logs and returns null instead of throwing, so callers must null-check
        // the result.
        try {
            final byte[] bytes = Base64.decode(base64Form);

            // Handle small PlayReady headers
            if (bytes.length < BINARY_PREFIX_BYTES) {
                DLog.errorf("PlayReady header too small (%s bytes), base64Form: %s",
                        bytes.length,
                        base64Form);
                return null;
            }

            /*
            Layout of the PlayReady object:
            - bytes 0-3: Four bytes that represent the byte length of the PlayReady object
            - bytes 4-5: Two bytes that represent the number of PlayReady records
            - bytes 6-9: Two bytes indicating the record type (RecordType) followed by two bytes that represent
                         the byte length of the PlayReady record (RecordLength)
            - bytes 10 - ? : UTF-16LE XML string with KID tag containing the key id in base64
            */
            final String xmlString = new String(bytes, BINARY_PREFIX_BYTES, bytes.length - BINARY_PREFIX_BYTES, "UTF-16LE");

            // Extract the key ID from this header
            final int keyIDStart = xmlString.indexOf(KID_START_TAG);
            final int keyIDEnd = xmlString.indexOf(KID_END_TAG);
            // Rejects a missing tag, or an end tag found before the start tag ends. An empty
            // <KID></KID> passes here and is rejected by PlayReadyKeyID.fromBase64.
            if (keyIDStart < 0 || keyIDEnd < 0 || keyIDEnd < keyIDStart + KID_START_TAG_LENGTH) {
                // Can't parse the PlayReady header.
                DLog.errorf("Could not find Key ID in PlayReady header, base64Form: %s", base64Form);
                return null;
            }

            // Grab the XML tag contents which are base64 key ID
            final String keyIdBase64 = xmlString.substring(keyIDStart + KID_START_TAG_LENGTH, keyIDEnd);
            // Throws IllegalArgumentException unless the key ID decodes to exactly 16 bytes; the
            // catch below turns that into a null result.
            final PlayReadyKeyID keyID = PlayReadyKeyID.fromBase64(keyIdBase64);
            if (keyID == null) {
                DLog.errorf("Could not decode Key ID in PlayReady header, base64Form: %s", base64Form);
                return null;
            }

            // Keeps the caller's base64 string unchanged, so asBase64 and
            // getPlayreadyUriFromHeader return exactly that input.
            return new PlayReadyHeader(base64Form, keyID, xmlString);
        } catch (final UnsupportedEncodingException e) {
            // Shouldn't happen, UTF-16LE is a valid and commonly used encoding!
            DLog.exceptionf(e,
                    String.format("Impossible error (UTF-16LE is a valid encoding), base64Form: %s", base64Form));
            return null;
        } catch (final IOException | IllegalArgumentException e) {
            // Covers base64 decode failures as well as key IDs rejected by
            // PlayReadyKeyID.fromBase64.
            DLog.warnf("Error parsing PlayReady header object: %s, base64Form: %s", e.getMessage(), base64Form);
            return null;
        }
    }

    /**
     * Private constructor used only via fromBase64() interface.
     */
    private PlayReadyHeader(final String headerAsBase64, @Nonnull final PlayReadyKeyID keyID, final String xmlString) {
        mHeaderAsBase64 = headerAsBase64;
        mKeyID = keyID;
        mXMLString = xmlString;
    }

    /**
     * @return base64 representation of the PlayReady header
     */
    public String asBase64() {
        return mHeaderAsBase64;
    }

    /**
     * @return String of the XML portion of the PlayReady Header
     */
    public String asXMLString() {
        return mXMLString;
    }


    /**
     * @return Key ID in the PlayReady XML header
     */
    @Nonnull
    public PlayReadyKeyID getKeyID() {
        return mKeyID;
    }

    /**
     * @return The Key ID in the PlayReady XML header, in base64 format.
     */
    public String getKeyIDAsBase64() {
        return mKeyID.toBase64();
    }

    /**
     * @return Key ID string in the PlayReady XML header. The key ID is URL and JSON safe.
     */
    public String getKeyIDAsString() {
        return mKeyID.toString();
    }

    /**
     * Create a playready plug in URI from the KeyID in the PlayReady Header, such as:
     * (e.g., "playready://Dm6EcsxVoka9CU6CTzhnzA==.playready").
     *
     * @return A Playready plugin URI for this header's key id
     */
    public String getPlayreadyUriFromKeyID() {
        final String playreadyBase64KeyID = mKeyID.toPlayReadyPluginUri();
        DLog.devf("Generated DRM plugin URI from PlayReady key ID: %s", playreadyBase64KeyID);
        return playreadyBase64KeyID;
    }

    /**
     * Create a playready plugin URI from the base64 form of the whole PlayReady Header.
     * (e.g., "playready://AAA...QJwAA...AAAAAA.playready")
     *
     * @return A Playready plugin URI wrapping the base64 header
     */
    public String getPlayreadyUriFromHeader() {
        // Wraps the entire header, not just the key ID. PlayReadyKeyID.fromPlayReadyPluginUri
        // accepts both URI forms.
        final String playreadyBase64EncodedXMLHeader = "playready://" + this.asBase64() + ".playready";
        DLog.devf("Generated DRM plugin URI from PlayReady header: %s", playreadyBase64EncodedXMLHeader);
        return playreadyBase64EncodedXMLHeader;
    }

    /**
     * @return String representation of the PlayReady header. This is the XML payload of the license request header.
     */
    @Override
    public String toString() {
        // Same value as asXMLString.
        return mXMLString;
    }
}
