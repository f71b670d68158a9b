package com.amazon.avod.identity;

import android.app.IntentService;
import android.content.Intent;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * {@link IntentService} that processes broadcast intents from MAP.
 */
public class AVODMAPBroadcastProcessingIntentService extends IntentService {
    private final Identity mIdentity;

    /**
     * The system creates services through this public no-argument constructor, which uses the
     * shared Identity.
     */
    public AVODMAPBroadcastProcessingIntentService() {
        this(Identity.getInstance());
    }
    
    AVODMAPBroadcastProcessingIntentService(@Nonnull final Identity identity) {
        super(AVODMAPBroadcastProcessingIntentService.class.getSimpleName());
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        setIntentRedelivery(true); // Redeliver the intent if the process is killed before it is handled
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent reaches the delegate as null extras.
        AVODMAPBroadcastProcessingDelegate.processBroadcast(intent != null ? intent.getExtras() : null, mIdentity);
    }
}
