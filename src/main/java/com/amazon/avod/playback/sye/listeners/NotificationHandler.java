/*
 * Parses each Sye notification payload as JSON into a SyeMessage, drops it if its filter names a
 * vcid other than the session's, and turns a CLOSE_PLAYBACK signal into a completion callback on
 * the playback listener proxy. Unparsable payloads and other signals are logged and otherwise
 * ignored.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage;
import com.valvovik.sye.syeClient.playerListeners.INotificationListener;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Listens to notification messages and handles them.
 * If a notification's filter carries a vcid that doesn't match the vcid of the playback session,
 * the notification is ignored.
 */
public class NotificationHandler implements INotificationListener {

    private final ObjectMapper mObjectMapper;
    private final PlaybackListenerProxy mListenerProxy;
    private final String mVcid;

    public NotificationHandler(@Nonnull final PlaybackListenerProxy listenerProxy, @Nonnull final String vcid) {
        this(JacksonCache.OBJECT_MAPPER, listenerProxy, vcid);
    }

    /**
     * Package-private so a different ObjectMapper can be supplied; the public constructor passes
     * the shared one.
     */
    NotificationHandler(@Nonnull final ObjectMapper objectMapper,
                        @Nonnull final PlaybackListenerProxy listenerProxy, @Nonnull final String vcid) {
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        mListenerProxy = Preconditions.checkNotNull(listenerProxy, "listenerProxy");
        mVcid = Preconditions.checkNotNull(vcid, "vcid");
    }


    @Override
    public void onNotificationMessage(ISyeNotificationMessage notificationMessage) {
        Preconditions.checkNotNull(notificationMessage, "notificationMessage");

        // The raw bytes are kept so they can be logged as text when parsing fails or the signal is
        // unhandled.
        byte[] data = notificationMessage.getData();

        SyeMessage syeMessage;
        try {
            syeMessage = mObjectMapper.readValue(data, SyeMessage.class);
        } catch (IOException e) {
            DLog.warnf("Failed to handle notification: %s with error %s", new String(data), e.getMessage());
            return;
        }

        final SyeMessage.Signal signal = syeMessage.getSignal();
        final Optional<SyeMessage.Filter> filterOptional = syeMessage.getFilterOptional();
        // if the filter has a vcid, only handle the notification when the vcid is a match
        if(filterOptional.isPresent()) {
            SyeMessage.Filter filter = filterOptional.get();
            // Matching uses String.equals, so it is exact and case-sensitive: a filter vcid "ABC"
            // does not match a session vcid "abc", and the message is dropped.
            if(filter.getVcidOptional().isPresent() && !filter.getVcidOptional().get().equals(mVcid)) {
                return;
            }
        }
        // Switching on a null signal throws NullPointerException, because Java enum switches do
        // not accept null.
        switch (signal) {
            case CLOSE_PLAYBACK:
                // report the close as playback completion
                mListenerProxy.onCompletion();
                break;
            default:
                DLog.warnf("This command is new and not handled %s", new String(data));
        }
    }
}
