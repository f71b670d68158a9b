package com.amazon.avod.content;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.Base64;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods for checking whether key rotation occurred during a session.
 */
public class KeyRotationState {

    private volatile String mVideoPsshIdentifier;
    private volatile String mAudioPsshIdentifier;
    private volatile boolean mIsInitialized = false;

    public void initialize(@Nullable final ProtectionHeader videoPssh,
                           @Nullable final ProtectionHeader audioPssh) throws IOException {
        // May run only once; a second call throws IllegalStateException.
        Preconditions.checkState(!mIsInitialized, "initialize has already been invoked previously.");
        // A null header is stored as a null identifier, so any later non-null header for that
        // track counts as a rotation.
        mVideoPsshIdentifier = videoPssh == null ? null : getIdentifierFromPSSH(videoPssh);
        mAudioPsshIdentifier = audioPssh == null ? null : getIdentifierFromPSSH(audioPssh);
        mIsInitialized = true;
    }

    /**
     * @return an identifier that is consistent if the PSSH entries are for the same content item.
     */
    String getIdentifierFromPSSH(@Nonnull final ProtectionHeader pssh) throws IOException {
        Preconditions.checkNotNull(pssh, "pssh");
        final DrmScheme scheme = pssh.getDrmScheme();
        // Any other scheme throws IllegalArgumentException.
        Preconditions.checkArgument(scheme == DrmScheme.WIDEVINE || scheme == DrmScheme.PLAYREADY,
                String.format("Unrecognized DrmScheme:%s", scheme));
        String identifier;
        if (scheme == DrmScheme.PLAYREADY) {
            identifier = extractPlayReadyKeyId(pssh);
        } else {
            final WidevineHeader.WidevineCencHeader widevinePsshHeader =
                    WidevineHeader.WidevineCencHeader.parseFrom(Base64.decode(pssh.getBase64EncodedData()));
            // Only the first key id is compared. It is turned into lowercase hex, two digits per
            // byte.
            final byte[] keyIdBytes = widevinePsshHeader.getKeyId(0).toByteArray();
            identifier = bytesToHexString(keyIdBytes);
        }
        return identifier;
    }

    private String bytesToHexString(final byte[] byteArray) {
        StringBuilder hexString = new StringBuilder();

        for (byte b : byteArray) {
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    /**
     * @return {@code true} if the key rotated, or a PSSH is given where none was stored for
     * {@code isVideo}; {@code false} otherwise.
     */
    public boolean checkKeyRotated(@Nullable final ProtectionHeader pssh, final boolean isVideo) throws IOException {

        // This implies we haven't yet set the initial PSSH values, so we can't possibly know if they have changed.
        if (!mIsInitialized) {
            // Before initialize runs, nothing counts as rotated.
            return false;
        }

        String previousIdentifier = isVideo ? mVideoPsshIdentifier : mAudioPsshIdentifier;
        // A null pssh never counts as rotated when an identifier is stored.
        return (previousIdentifier == null)? pssh != null :
               (pssh != null && !previousIdentifier.equals(getIdentifierFromPSSH(pssh)));
    }

    String extractPlayReadyKeyId(final ProtectionHeader pssh) {
        try {
            final String rawXml = new String(
                    BaseEncoding.base64().decode(pssh.getBase64EncodedData()),
                    "UTF-16LE");
            // Takes the text between the first <KID> and the next </KID>. If there is no <KID>
            // tag, the whole base64 data is used, so equal headers still compare equal.
            return rawXml.split("<KID>")[1].split("</KID>")[0];
        } catch (IllegalStateException | UnsupportedEncodingException | IndexOutOfBoundsException ex) {
            return pssh.getBase64EncodedData();
        }
    }
}
