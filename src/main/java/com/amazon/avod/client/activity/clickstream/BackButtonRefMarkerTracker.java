package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.ActivityLifecycleDispatcher;
import amazon.android.di.activity.BaseActivityLifecycleListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The sole purpose of this little class is to track any refmarker "received" when an activity
 * is launched via the back button and to allow any refmarker to be "sent" to the current
 * activity when the back button is pressed.
 * 
 * The general idea is that when an activity is launched via the back button, one should apply
 * rules to determine if the received refmarker is usable and should be used.
 * 
 * When the back button is pressed (or more precisely just before the next / target activity is 
 * launched when the back button is pressed), one should apply rules to determine if the
 * refmarker to be used is applicable and should be used.
 */
class BackButtonRefMarkerTracker extends ActivityLifecycleDispatcher {
    /**
     * Shared by every tracker made with the no-argument constructor, so the activity being left
     * can hand a ref marker to the one shown next. It holds at most one holder, and each mailing
     * replaces the last.
     */
    private static final AtomicReference<RefDataHolder> sRefMailbox = new AtomicReference<RefDataHolder>(null);
    private final Receiver mReceiver;
    private final Sender mSender;
    
    public BackButtonRefMarkerTracker() {
        this(ClickstreamConfig.getInstance(), sRefMailbox);
    }
    
    /**
     * Lets a caller pass its own config and mailbox in place of the shared static one.
     */
    BackButtonRefMarkerTracker(@Nonnull final ClickstreamConfig config, @Nonnull final AtomicReference<RefDataHolder> refMailbox) {
        mSender = new Sender(refMailbox);
        mReceiver = new Receiver(config, refMailbox);
        this.register(mSender);
        this.register(mReceiver);
    }
    
    public void onBackPressed(@Nonnull final RefData refData) {
        mSender.onBackPressed(refData);
    }
    
    @Nullable
    public RefData getReceivedRefData() {
        return mReceiver.getReceivedRefData();
    }
    
    static class RefDataHolder {
        
        public final RefData mRefData;
        public final long mTimestampMillis;
        
        public RefDataHolder(@Nullable final RefData refData, final long timestampMillis) {
            mRefData = refData;
            mTimestampMillis = timestampMillis;
        }
    }
    
    /**
     * This class is responsible for receiving the ref marker.
     * It reads the mailbox at most once per activity lifecycle; the received value is
     * discarded again in onPause.
     */
    private static class Receiver extends BaseActivityLifecycleListener {
        private final ClickstreamConfig mConfig;
        private final AtomicReference<RefDataHolder> mRefMailbox;
        /**
         * Three states: null means the mailbox has not been read in this lifecycle, absent means
         * it was read but gave nothing usable, and present holds the received ref marker.
         */
        private Optional<RefData> mReceivedRefData = null;
        
        public Receiver(@Nonnull final ClickstreamConfig config, @Nonnull final AtomicReference<RefDataHolder> refMailbox) {
            mConfig = Preconditions.checkNotNull(config);
            mRefMailbox = Preconditions.checkNotNull(refMailbox);
        }
        
        @Nullable
        public RefData getReceivedRefData() {
            // Throws IllegalStateException before the first retrieving callback or after onPause.
            Preconditions.checkState(mReceivedRefData != null, "This method should only be called between onResume() and onPause()");
            return mReceivedRefData.orNull();
        }
        
        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            retrieveRefDataOnce("onCreate");
        }
        
        @Override
        public void onRestart(final Activity activity) {
            retrieveRefDataOnce("onRestart");
        }
        
        @Override
        public void onNewIntent(final Activity activity, final Intent intent) {
            retrieveRefDataOnce("onNewIntent");
        }
        
        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
            retrieveRefDataOnce("onActivityResult");
        }
        
        @Override
        public void onStart(final Activity activity) {
            retrieveRefDataOnce("onStart");
        }
        
        @Override
        public void onResume(@Nonnull final Activity activity) {
            retrieveRefDataOnce("onResume");
        }
        
        @Override
        public void onPause(@Nonnull final Activity activity) {
            // Back to the unread state, so the next start or resume reads the mailbox again.
            mReceivedRefData = null;
        }
        
        private void retrieveRefDataOnce(final String desc) {
            if(mReceivedRefData != null) {
                return;
            }
            
            // getAndSet empties the mailbox in the same step, so only one receiver consumes a
            // mailed holder.
            RefData refData = readRefData(mRefMailbox.getAndSet(null));
            mReceivedRefData = Optional.fromNullable(refData);
            DLog.devf("%s: received ref marker [%s]", desc, refData);
        }
        
        private RefData readRefData(@Nullable final RefDataHolder refDataHolder) {
            if(refDataHolder == null) {
                DLog.devf("Nothing in mailbox - likely a first or external launch.");
                return null;
            }
            
            // Both ends use elapsedRealtime, a monotonic clock, so wall-clock changes do not skew
            // the age. Example: mailed at 10000 and read at 10600 gives an age of 600ms.
            final long age = SystemClock.elapsedRealtime() - refDataHolder.mTimestampMillis;
            long maxAge = mConfig.getBackButtonMaxAgeMillis();
            // An age equal to the maximum still counts as fresh. With a 500ms maximum, an age of
            // 600ms is discarded.
            boolean tooOld = age > maxAge;
            RefData refData = tooOld ? null : refDataHolder.mRefData;
            
            if(refData != null) {
                DLog.devf("Ref age %dms, max allowed age %dms. %s.", age, maxAge, tooOld ? "Discarding"  : "Keeping");
            }
            return refData;
        }
    }
    
    /**
     * This class is responsible for managing outgoing ref markers.
     * The ref marker set on back press is mailed when the activity pauses.
     */
    private static class Sender extends BaseActivityLifecycleListener {
        private final AtomicReference<RefDataHolder> mRefMailbox;
        private RefData mOutgoingRefData = null;
        private RefDataHolder mMailedRefData = null;
        
        public Sender(@Nonnull final AtomicReference<RefDataHolder> refMailbox) {
            mRefMailbox = Preconditions.checkNotNull(refMailbox);
        }
        
        public void onBackPressed(@Nonnull final RefData refData) {
            mOutgoingRefData = Preconditions.checkNotNull(refData);
        }
        
        @Override
        public void onPause(@Nonnull final Activity activity) {
            // Every pause mails, even without a back press. The holder then carries null, which
            // replaces any older marker in the mailbox.
            RefDataHolder refDataHolder = new RefDataHolder(mOutgoingRefData, SystemClock.elapsedRealtime());
            mRefMailbox.set(refDataHolder);
            mMailedRefData = refDataHolder;
            // Cleared so that one back press is mailed only once.
            mOutgoingRefData = null;
        }
        
        @Override
        public void onStop(@Nonnull final Activity activity) {
            // Only clear the mailbox if it still holds what this activity mailed.
            mRefMailbox.compareAndSet(mMailedRefData, null);
            mMailedRefData = null;
        }
    }
}
