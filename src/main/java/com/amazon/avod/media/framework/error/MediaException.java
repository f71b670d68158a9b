package com.amazon.avod.media.framework.error;

import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * Abstract base class used to describe error conditions occurring internally within media components. Strongly typed
 * derived classes should extend this class and utilize the type system to distinguish error conditions from distinct components.
 */
public abstract class MediaException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * Error codes are provided for details concerning reason this Exception was thrown.
     */
    private final MediaInternalErrorCode mErrorCode;
    
    /**
     * URL associated with this exception, may be null.
     */
    private final URL mURL;
    
    /**
     * @param errorCode internal error code representing cause of a MediaException.
     * @param message A programmer readable String describing the condition causing this exception to be generated.
     * @param cause the originating {@link Throwable} putting this media exception into a broken state.
     */
    public MediaException(final MediaInternalErrorCode errorCode, 
            final String message, 
            final Throwable cause) {
        this(errorCode, message, cause, null);
    }
    
    /**
     * @param errorCode internal error code representing cause of a MediaException.
     * @param message A programmer readable String describing the condition causing this exception to be generated.
     * @param cause the originating {@link Throwable} putting this media exception into a broken state.
     * @param url the URL associated with this exception, which can be null.
     */
    public MediaException(final MediaInternalErrorCode errorCode, 
            final String message, 
            final Throwable cause,
            @Nullable final URL url) {
        super(message, cause);
        // Runs after super because Java requires the super call first. A null error code is
        // rejected with IllegalArgumentException.
        Preconditions.checkArgument(errorCode != null);
        mErrorCode = errorCode;
        mURL = url;
    }
    
    /**
     * @return {@link MediaInternalErrorCode} attached to this MediaException at time of creation.
     */
    public MediaInternalErrorCode getErrorCode() {
        return mErrorCode;
    }
    
    /**
     * @return A reportableString of the form:
     * <p>
     * {@code className of type: <errorCode>. Message: <message>}, followed by
     * {@code  | Caused by: <cause>} when a cause is present
     * </p>
     */
    @Override
    public String toString() {
        final String messageFormat = "%s of type: %s. Message: %s";
        
        String result = String.format(messageFormat,
                getClass().getSimpleName(),
                getErrorCode(),
                getMessage());
        
        final Throwable cause = getCause();
        if (cause != null) {
            
            // Sanitize the cause message before including it.
            String causeMessage = DLog.sanitize_avod_message(cause.getMessage());
            if (causeMessage == null) {
                // If there isn't a cause message just use the class name
                causeMessage = cause.getClass().getSimpleName();
            }
            
            // For example: "DrmLicensingException of type: X. Message: m | Caused by:
            // IOException".
            result = String.format("%s | Caused by: %s", result, causeMessage);
        }
        return result;
    }
    
    /**
     * @return the URL associated with this {@link MediaException}, or null.
     */
    @Nullable
    public java.net.URL getUrl() {
        return mURL;
    }
    
    @Override
    public boolean equals(final Object obj) {
        
        if (this == obj) {
            return true;
        }
        
        // Any two MediaException subclasses can compare equal if their error code and URL match.
        if (!(obj instanceof MediaException)) {
            return false;
        }
        
        final MediaException otherException = (MediaException) obj;
        
        // Message and cause take no part in equality or the hash code.
        if (!this.mErrorCode.equals(otherException.mErrorCode)) {
            return false;
        }
        
        boolean equal = true;
        if (this.mURL != null) {
            // URLs are compared by their string form.
            equal = otherException.mURL != null && this.mURL.toString().equals(otherException.mURL.toString());
        } else if (otherException.mURL != null) {
            equal = false;
        }
        return equal;
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(mErrorCode, mURL);
    }
    
    /**
     * @return An integer representation of the error code. This default implementation returns -1.
     */
    public int getIntegerErrorCode() {
        // Subclasses with numeric codes override this, as DrmLicensingException does.
        return -1;
    }
    
}
