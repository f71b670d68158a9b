package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * A MediaException built from a MediaErrorCode and any Throwable, for causes that do not already
 * carry an internal error code.
 */
public class GenericMediaException extends MediaException {
    
    private static final long serialVersionUID = -5457240451699040043L;
    
    public GenericMediaException(final Throwable cause, @Nonnull final MediaErrorCode errorCode) {
        /*
         * The message passed to the MediaException constructor conveys additional information
         * about the cause: its class name, localized message and top stack frame, since the
         * localized message alone may be null.
         */
        super(new MediaInternalErrorCode() {
            @Nonnull
            @Override
            public String toReportableString() {
                return String.format("GenericMediaException:%s", errorCode.getName());
            }

            @Override
            public MediaErrorCode getExternalCode() {
                return errorCode;
            }
        }, createMessageFromCause(cause), cause);
    }
    
    /**
     * Wraps cause in a MediaException if cause isn't already a MediaException.  Returns cause if it's already a MediaException.
     */
    public static MediaException wrapIfNeeded(final Throwable cause, @Nonnull final MediaErrorCode errorCode) {
        // If cause is already a MediaException, it is returned as is and errorCode is not used.
        MediaException mediaException = CastUtils.castTo(cause, MediaException.class);
        if (mediaException == null) {
            DLog.devf("Wrapping %s in a GenericMediaException", cause.getClass());
            mediaException = new GenericMediaException(cause, errorCode);
        }
        
        return mediaException;
    }

    private static String createMessageFromCause(final Throwable cause) {
        String causeMessage = null;

        if (cause != null) {
            final String causeExceptionName = cause.getClass().getSimpleName();
            final StackTraceElement[] stackTrace = cause.getStackTrace();
            final String topStackTrace = stackTrace.length > 0 ? stackTrace[0].toString() : "unknown";
            // Format "<SimpleName>:<localized message> at <top frame>". The localized message
            // prints as "null" when absent.
            causeMessage = String.format("%s:%s at %s", causeExceptionName, cause.getLocalizedMessage(), topStackTrace);
        }

        // A null cause yields a null message.
        return causeMessage;
    }

}
