/*
 * Holds the state shared by the ad playback states of the player-lifecycle based machine. This
 * covers the collaborators given at construction, the current ad plan, the primary presentation's
 * playback status and whether the user has launched playback. Mutable fields are volatile and plan
 * listeners sit in a copy-on-write set, so a write made on one thread is seen by states running on
 * another. Updating the plan notifies every registered plan listener, and a listener added after a
 * non-empty plan was set is told of that plan at once. The primary event reporter is taken from
 * the state machine that getStateMachine returns.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Context shared by the states of the player-lifecycle based {@link AdEnabledPlaybackStateMachine}: besides the
 * common context it keeps the primary presentation's playback status and whether the user launched playback.
 */
@Deprecated
public class AdEnabledPlaybackSharedContext extends AdPlaybackStateMachineContext {
    private final VideoPlayerLifecyleEventHandler mPresentationEventListener;
    private final ExecutorService mExecutor;
    private final String mOfferType;
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Because it is a set, a listener added twice is refused. Copy-on-write lets updatePlan
     * iterate while listeners are added or removed without a ConcurrentModificationException.
     */
    private final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners = new CopyOnWriteArraySet<>();

    /**
     * Stays null until setPrimaryPresentationPlaybackStatus runs, so the getter returns null
     * before then.
     */
    private volatile PlaybackDataSource mPrimaryPlaybackStatus;
    private volatile boolean mHasUserLaunchedPlayback = false;
    private volatile UserLaunchedPlaybackListener mUserLaunchedPlaybackListener;
    // Kept here: the player-lifecycle session context this machine runs with holds no ad plan (it throws).
    private volatile AdPlan mPlan = EmptyAdPlan.INSTANCE;

    public AdEnabledPlaybackSharedContext(@Nonnull final VideoPlayerLifecyleEventHandler presentationEventListener,
                                          @Nonnull final AdUriProxy uriProxy,
                                          @Nonnull final AdTransitioner adTransitioner,
                                          @Nonnull final ExecutorService executor,
                                          @Nonnull final VideoPlayer primaryPlayer,
                                          @Nonnull final DiagnosticsController diagnosticsController,
                                          @Nonnull final VideoSpecification videoSpecification,
                                          @Nonnull final String offerType,
                                          @Nonnull final PlaybackSessionContext playbackSessionContext) {
        // Each shared context gets a new buffer context, so the buffering counts belong to this
        // playback only.
        super(uriProxy, adTransitioner, primaryPlayer, diagnosticsController, videoSpecification, new AdBreakBufferContext());
        mPresentationEventListener = Preconditions.checkNotNull(presentationEventListener, "presentationEventListener");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    @Nonnull
    public AdPlan getPlan() {
        return mPlan;
    }

    @Override
    public void updatePlan(@Nonnull final AdPlan adPlan) {
        // A null plan throws before the field changes, so listeners are never handed null.
        Preconditions.checkNotNull(adPlan, "AdPlan");
        // The field is stored before notifying, so a listener that calls getPlan sees the new
        // plan.
        mPlan = adPlan;
        for (final AdPlanUpdateListener listener : mAdPlanUpdateListeners) {
            listener.onPlanUpdated(adPlan);
        }
    }

    @Override
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        // A listener that is already registered gets false and is not told of the plan again.
        if (!mAdPlanUpdateListeners.add(listener)) {
            return false;
        }
        // The identity check skips the empty placeholder, so a new listener is only told of a real
        // plan. For example, after updatePlan(plan), a listener added later gets
        // onPlanUpdated(plan) straight away.
        if (getPlan() != EmptyAdPlan.INSTANCE) {
            listener.onPlanUpdated(getPlan());
        }
        return true;
    }

    @Override
    public boolean removeAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        return mAdPlanUpdateListeners.remove(listener);
    }

    @Override
    @Nonnull
    public AdsConfig getAdsConfig() {
        // Nothing is stored, and each call asks AdsConfig.getInstance.
        return AdsConfig.getInstance();
    }

    @Override
    public void setPrimaryPresentationPlaybackStatus(@Nonnull final PlaybackDataSource playbackDataSource) {
        mPrimaryPlaybackStatus = Preconditions.checkNotNull(playbackDataSource, "playbackDataSource");
    }

    @Override
    @Nonnull
    public PlaybackDataSource getPrimaryPresentationPlaybackStatus() {
        return mPrimaryPlaybackStatus;
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        // The flag is set before the listener runs, so the listener already sees
        // hasUserLaunchedPlayback as true. The volatile field is read once into a local, so a
        // removal between the null check and the call cannot cause a NullPointerException.
        mHasUserLaunchedPlayback = true;
        final UserLaunchedPlaybackListener listener = mUserLaunchedPlaybackListener;
        if (listener != null) {
            listener.userLaunchedPlayback();
        }
    }

    @Override
    public boolean hasUserLaunchedPlayback() {
        return mHasUserLaunchedPlayback;
    }

    /**
     * The primary presentation's reporter, which the state machine owns.
     */
    @Override
    @Nonnull
    public PlaybackEventReporter getPrimaryEventReporter() {
        return getStateMachine().getPrimaryPlayerEventReporter();
    }

    @Override
    public void setUserLaunchedPlaybackEventListener(final UserLaunchedPlaybackListener listener) {
        // Only one listener is kept, and setting another replaces it.
        mUserLaunchedPlaybackListener = listener;
    }

    @Override
    public void removeUserLaunchedPlaybackEventListener() {
        mUserLaunchedPlaybackListener = null;
    }

    @Override
    @Nonnull
    public VideoPlayerLifecyleEventHandler getPresentationEventListener() {
        return mPresentationEventListener;
    }

    @Override
    @Nonnull
    public ExecutorService getSharedExecutorService() {
        return mExecutor;
    }

    @Override
    @Nonnull
    public PlaybackSessionContext getPlaybackSessionContext() {
        return mPlaybackSessionContext;
    }

    @Override
    @Nonnull
    public String getOfferType() {
        return mOfferType;
    }
}
