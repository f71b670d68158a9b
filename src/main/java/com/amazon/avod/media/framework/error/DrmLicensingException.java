package com.amazon.avod.media.framework.error;

import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Strings;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an internal MediaException for DRM Licensing errors.
 */
public class DrmLicensingException extends MediaException {
    
    /** Used for java object serialization. */
    private static final long serialVersionUID = 5313725342780500186L;
    
    /** Additional information about the error condition. */
    private final String mNote;
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param message A loggable message with details about the error.
     * @param cause The root cause of the error condition.
     * @param note Additional information about the error that occurred.
     * @param scheme The Drm Scheme type of Licenser.
     * @param drmRequestUrl the URL being queried at the moment when exception occurs
     */
    public DrmLicensingException(
            @Nonnull final LicenseError errorCode, final String message, final Throwable cause,
            final String note, final DrmScheme scheme, final URL drmRequestUrl) {
        // With a scheme, the message is prefixed. For example, scheme S and "timeout" give
        // "DrmScheme: S, timeout". If message is null, the text reads "DrmScheme: S, null".
        super(errorCode, scheme == null ? message :
                String.format("DrmScheme: %s, %s", scheme, message)
                , cause, drmRequestUrl);
        // Normalized so that getNote never returns null.
        mNote = Strings.nullToEmpty(note);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param message A loggable message with details about the error.
     * @param cause The root cause of the error condition.
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode, final String message,
            final Throwable cause) {
        this(errorCode, message, cause, null, null, null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param message A loggable message with details about the error.
     * @param cause The root cause of the error condition.
     * @param scheme The Drm Scheme type of Licenser.
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode, final String message,
            final Throwable cause, final DrmScheme scheme) {
        this(errorCode, message, cause, null, scheme, null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param message A loggable message with details about the error.
     * @param cause The root cause of the error condition.
     * @param scheme The Drm Scheme type of Licenser.
     * @param drmRequestUrl the URL used for acquiring DRM License
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode, final String message,
            final Throwable cause, final DrmScheme scheme, final URL drmRequestUrl) {
        this(errorCode, message, cause, null, scheme, drmRequestUrl);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param message A loggable message with details about the error.
     */
    public DrmLicensingException(final String message) {
        // With no error code given, the code defaults to UNKNOWN_PLAYREADY_ERROR whatever the DRM
        // scheme.
        this(LicenseError.UNKNOWN_PLAYREADY_ERROR, message, null, null, null, null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param cause The root cause of the error condition.
     */
    public DrmLicensingException(final Throwable cause) {
        this(LicenseError.UNKNOWN_PLAYREADY_ERROR, null, cause, null, null, null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode) {
        // The casts state which parameters the nulls fill. This resolves to the (code, message,
        // cause, scheme) constructor.
        this(errorCode, (String) null, (Throwable) null, (DrmScheme) null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param cause The root cause of the error condition.
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode, final Throwable cause) {
        this(errorCode, (String) null, cause, (DrmScheme) null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param message A loggable message with details about the error.
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode, final String message) {
        this(errorCode, message, (Throwable) null, (DrmScheme) null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param cause The root cause of the error condition.
     * @param note Additional information about the error that occurred.
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode, final Throwable cause,
            final String note) {
        this(errorCode, null, cause, note, null, null);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param errorCode An internal error code representing the error condition.
     * @param cause The root cause of the error condition.
     * @param drmRequestUrl the URL being queried at the moment when exception occurs
     */
    public DrmLicensingException(@Nonnull final LicenseError errorCode, final Throwable cause,
            final URL drmRequestUrl) {
        this(errorCode, null, cause, null, null, drmRequestUrl);
    }
    
    /**
     * Constructor for DrmLicensingException.
     *
     * @param otherException exception to be copied
     * @param note Additional information about the error that occurred.
     */
    public DrmLicensingException(final DrmLicensingException otherException,
            final String note) {
        // The notes are concatenated with no separator: "abc" and "def" give "abcdef". Scheme and
        // URL are not carried over. Any "DrmScheme: ..." prefix survives inside the copied
        // message, and because the scheme passed here is null, no second prefix is added.
        this(otherException.getErrorCode(), otherException.getMessage(), 
                otherException.getCause(), otherException.getNote() + Strings.nullToEmpty(note), null, null);
    }
    
    /**
     * @return additional information about the error, never null.
     */
    @Nonnull
    public String getNote() {
        return mNote;
    }
    
    @Override
    public LicenseError getErrorCode() {
        // The cast holds because every constructor in this class passes a LicenseError up.
        return (LicenseError) super.getErrorCode();
    }
    
    @Override
    public int getIntegerErrorCode() {
        // Replaces the base class's -1 with the license error's own integer code.
        return getErrorCode().getIntegerErrorCode();
    }
    
    /**
     * Creates a LicenseQueryException from this exception, preferring the message if non-null, or
     * defaulting to this object's message if not.
     *
     * @param message message to use; if null, this exception's message is used.
     * @return A LicenseQueryException with details back-propagated from this exception.
     */
    @Nonnull
    public LicenseQueryException toLicenseQueryException(@Nullable final String message) {
        
        // Falls back to this exception's message, which can itself be null. This exception becomes
        // the cause of the new one.
        final String defaultMessage = message == null? getMessage() : message;
        
        return new LicenseQueryException(getErrorCode().getExternalCode(), defaultMessage, this);
    }
}
