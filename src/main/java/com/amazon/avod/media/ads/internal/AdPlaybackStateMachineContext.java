package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdBreakBufferContext;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.UserLaunchedPlaybackListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared state used by the {@link AdPlaybackStateMachine}.
 */
public abstract class AdPlaybackStateMachineContext
{
    /**
     * The listener for this state machine. Defaults to {@link NoopAdEnabledVideoEventListener}. Use {@link #getListener()} instead of
     * accessing this directly.
     */
    private AdEnabledVideoEventListener mEventListener = NoopAdEnabledVideoEventListener.INSTANCE;

    /**
     * Null until initialize runs. getStateMachine returns this field as it is, so it returns null
     * before that call.
     */
    private AdPlaybackStateMachine mStateMachine;

    private final AdTransitioner mAdTransitioner;

    private final VideoPlayer mPrimaryVideoPlayer;
    /**
     * Also assigned only by initialize, so getVideoPlayerProxy returns null until then.
     */
    private VideoPlayerProxy mVideoPlayerProxy;
    private final DiagnosticsController mPrimaryDiagnosticsController;
    private final AdUriProxy mUriProxy;

    private VideoRenderingSettings mRenderingSettings;
    /**
     * The current break and clip are replaced only through their setters, which fire the end and
     * begin callbacks.
     */
    private AdBreak mCurrentBreak;
    private AdManagerBasedAdClip mCurrentAdClip;

    /**
     * Holds a registry of ad plan update listeners. Not intended to be accessed directly. Instead, call
     * {@link AdPlaybackStateMachineContext#addAdPlanUpdateListener(AdPlanUpdateListener)} or
     * {@link AdPlaybackStateMachineContext#removeAdPlanUpdateListener(AdPlanUpdateListener)}.
     */
    private final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners = new CopyOnWriteArraySet<>();

    private boolean mIsPrimaryContentComplete = false;

    private final VideoSpecification mVideoSpecification;

    private boolean mIsPrimaryContentStarted = false;

    // The rendering settings for the ad enabled state
    private VideoRenderingSettings mAdEnabledRenderingSettings;

    /**
     * Zoom level saved by hidePrimaryContent before it switched the view to INVISIBLE. It stays
     * null until a hide happens, and while null showPrimaryContent does nothing.
     */
    private PlaybackZoomLevel mPrimaryContentZoomLevel = null;

    private final AdBreakBufferContext mAdBreakBufferContext;

    /**
     * Constructs an instance of {@link AdPlaybackStateMachineContext}.
     *
     * @param uriProxy
     *            To be used for handling ad clip URIs. Must not be {@code null}.
     * @param adTransitioner
     *            A {@link AdTransitioner} instance that is used by this context to perform transitions to and from ads content. Must not be
     *            {@code null}.
     * @param primaryVideoPlayer
     *            The primary player. Must not be {@code null}.
     * @param primaryDiagnosticsController
     *            The primary diagnostics controller. Must not be {@code null}.
     * @param videoSpecification
     *            The video specification. Must not be {@code null}.
     * @param adBreakBufferContext
     *            The ad break buffer context. Must not be {@code null}.
     */
    public AdPlaybackStateMachineContext(@Nonnull final AdUriProxy uriProxy,
                                         @Nonnull final AdTransitioner adTransitioner,
                                         @Nonnull final VideoPlayer primaryVideoPlayer,
                                         @Nonnull final DiagnosticsController primaryDiagnosticsController,
                                         @Nonnull final VideoSpecification videoSpecification,
                                         @Nonnull final AdBreakBufferContext adBreakBufferContext)
    {
        // Each check throws NullPointerException naming the argument, so a missing dependency
        // fails at construction rather than on first use.
        mUriProxy = Preconditions.checkNotNull(uriProxy, "uriProxy");
        mAdTransitioner = Preconditions.checkNotNull(adTransitioner, "adTransitioner");
        mPrimaryVideoPlayer = Preconditions.checkNotNull(primaryVideoPlayer, "primaryVideoPlayer");

        mPrimaryDiagnosticsController = Preconditions.checkNotNull(primaryDiagnosticsController, "primaryDiagnosticsController");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mAdBreakBufferContext = Preconditions.checkNotNull(adBreakBufferContext, "adBreakBufferContext");
    }

    /**
     * Initializes the context with the given objects.
     *
     * @param stateMachine
     *            The state machine which owns this context. Must not be {@code null}.
     * @param videoPlayerProxy
     *            Proxy that controls when to switch video and audio players between Ads Enabled Video Player
     */
    public void initialize(@Nonnull final AdPlaybackStateMachine stateMachine, @Nonnull final VideoPlayerProxy videoPlayerProxy)
    {
        // A second call replaces both references.
        mStateMachine = Preconditions.checkNotNull(stateMachine, "stateMachine");
        mVideoPlayerProxy = Preconditions.checkNotNull(videoPlayerProxy, "videoPlayerProxy");
    }

    public AdBreakBufferContext getAdBreakBufferContext()
    {
        return mAdBreakBufferContext;
    }

    /**
     * Gets a reference to the {@link AdPlaybackStateMachine} which owns this context.
     */
    @Nonnull
    public AdPlaybackStateMachine getStateMachine()
    {
        return mStateMachine;
    }

    /**
     * Gets the event listener that receives state transition notifications. By default an empty
     * implementation is used that ignores all events. While you should not use this method to update the
     * field, you can safely call methods on the instance from the finite state machine implementation.
     *
     * @return An event listener that processes state machine transitions for this state machine. If not
     * specified will return {@link NoopAdEnabledVideoEventListener}. Will never return {@code null}.
     */
    @Nonnull
    public AdEnabledVideoEventListener getListener()
    {
        // Covers setListener(null), so callers never need a null check and passing null restores
        // the no-op behavior.
        return mEventListener == null ? NoopAdEnabledVideoEventListener.INSTANCE : mEventListener;
    }

    /**
     * Sets the event listener that will receive state transition notifications.
     *
     * @param listener The listener to use for this machine. Can be {@code null}.
     */
    public void setListener(@Nullable final AdEnabledVideoEventListener listener)
    {
        mEventListener = listener;
    }

    /**
     * Gets the ad clip block that represents the currently active ad break.
     *
     * @return The currently active ad break or {@code null} if there is no active ad break.
     */
    @Nullable
    public AdBreak getCurrentAdBreak()
    {
        return mCurrentBreak;
    }

    /**
     * Sets the active ad clip block.
     * <p>
     * Calling this method will result in {@link AdEnabledVideoEventListener#onEndAdBreak(com.amazon.avod.media.ads.AdBreak)}
     * being called with the previous ad break reference (if there was one) and
     * {@link AdEnabledVideoEventListener#onBeginAdBreak(AdBreak)} being called with the new reference (if
     * there is one).
     *
     * @param adBreak The new ad clip block. Can be {@code null}.
     */
    public void setCurrentAdBreak(@Nullable final AdBreak adBreak)
    {
        // The old break is ended before the field changes, so onEndAdBreak runs while it is still
        // current; onBeginAdBreak runs after the assignment. Passing the same break again ends and
        // re-begins it, and passing null only ends the old one.
        if (mCurrentBreak != null)
        {
            getListener().onEndAdBreak(mCurrentBreak);
        }

        mCurrentBreak = adBreak;

        if (mCurrentBreak != null)
        {
            getListener().onBeginAdBreak(mCurrentBreak);
        }
    }

    /**
     * Sets the active ad clip.
     * <p>
     * Calling this method will result in {@link AdEnabledVideoEventListener#onEndAdClip} being called with the previous
     * clip reference (if there was one) and {@link AdEnabledVideoEventListener#onBeginAdClip} being called with the
     * new reference (if there is one).
     *
     * @param adClip The new ad clip. Can be {@code null}.
     */
    public void setCurrentAdClip(@Nullable final AdManagerBasedAdClip adClip)
    {
        // Same ordering as setCurrentAdBreak: the old clip is ended while still current, then the
        // new one begins. Setting the same clip again fires both callbacks for it.
        if (mCurrentAdClip != null)
        {
            getListener().onEndAdClip(mCurrentAdClip);
        }

        mCurrentAdClip = adClip;

        if (mCurrentAdClip != null)
        {
            getListener().onBeginAdClip(mCurrentAdClip);
        }
    }

    /**
     * Gets the current ad clip, or null if there is none.
     *
     * @return the current ad clip or null.
     */
    @Nullable
    public AdManagerBasedAdClip getCurrentAdClip()
    {
        return mCurrentAdClip;
    }

    /**
     * Gets the primary video player configured for the state machine.
     *
     * @return The {@link VideoPlayer} instance. Will never be {@code null}.
     */
    @Nonnull
    public VideoPlayer getPrimaryPlayer()
    {
        return mPrimaryVideoPlayer;
    }

    /**
     * Gets the proxy player configured for the state machine.
     *
     * @return The {@link VideoPlayerProxy} instance.
     */
    @Nonnull
    public VideoPlayer getVideoPlayerProxy()
    {
        return mVideoPlayerProxy;
    }

    /**
     * Gets the rendering settings configured for the state machine.
     *
     * @return The {@link VideoRenderingSettings} instance. Can be {@code null}.
     */
    @Nullable
    public VideoRenderingSettings getRenderingSettings()
    {
        return mRenderingSettings;
    }

    /**
     * Sets the rendering settings configured for the state machine.
     *
     * @param val The {@link VideoRenderingSettings} instance.
     */
    public void setRenderingSettings(VideoRenderingSettings val)
    {
        // The primary settings are always stored, even when they are not pushed to the current
        // clip.
        mRenderingSettings = val;

        // Without ad enabled rendering settings, the current ad clip follows the primary rendering settings.
        if (null != mCurrentAdClip && null == mAdEnabledRenderingSettings)
        {
            // Throws NullPointerException if the current clip has no presentation.
            Preconditions.checkNotNull(mCurrentAdClip.getPresentation(), "presentation").setRenderingSettings(mRenderingSettings);
        }
    }
    /**
     * Gets the ads enabled rendering settings for ad presentation configured for the state machine.
     *
     * @return The {@link VideoRenderingSettings} instance. Can be {@code null}.
     */
    public VideoRenderingSettings getAdEnabledRenderingSettings()
    {
        return mAdEnabledRenderingSettings;
    }

    /**
     * Sets the ads enabled rendering settings for ad presentation configured for the state machine.
     *
     * @param val The {@link VideoRenderingSettings} instance.
     */
    public void setAdEnabledRenderingSettings(VideoRenderingSettings val)
    {
        // Ad enabled settings take precedence: whenever a clip is current they are pushed to it,
        // whatever the primary settings are.
        mAdEnabledRenderingSettings = val;
        if (null != mCurrentAdClip)
        {
            // Throws NullPointerException if the current clip has no presentation.
            Preconditions.checkNotNull(mCurrentAdClip.getPresentation(), "presentation").setRenderingSettings(mAdEnabledRenderingSettings);
        }
    }


    /**
     * Gets the URI proxy used by this state machine for fetching clips from remote URIs.
     */
    public AdUriProxy getUriProxy()
    {
        return mUriProxy;
    }

    /**
     * Indicates whether the content in the primary player has been played already.
     *
     * @return {@code true} to indicate that the content has already been played. {@code false}
     * otherwise.
     */
    public boolean isPrimaryContentComplete()
    {
        return mIsPrimaryContentComplete;
    }


    public void setPrimaryContentComplete(final boolean isPrimaryContentComplete)
    {
        mIsPrimaryContentComplete = isPrimaryContentComplete;
    }


    /**
     * Updates the ad plan used by the state machine.
     *
     * @param adPlan The new ad plan. Must not be {@code null}.
     */
    @Deprecated
    public abstract void updatePlan(@Nonnull final AdPlan adPlan);

    /**
     * Gets the current ad plan.
     *
     * @return The {@link AdPlan} instance. Will not be {@code null}.
     */
    @Nonnull
    public abstract AdPlan getPlan();

    /**
     * Gets the ad break transitioner for use by the state machine.
     * This storage spot allows transitions to persist across states even as the ad clips are changing.
     *
     * @return The {@link AdTransitioner} instance. Will not be {@code null}.
     */
    @Nonnull
    public AdTransitioner getAdTransitioner()
    {
        return mAdTransitioner;
    }

    /**
     * Gets the ads configuration.
     *
     * @return The {@link AdsConfig} instance. Will not be {@code null}.
     */
    @Nonnull
    public abstract AdsConfig getAdsConfig();


    /**
     * Sets the {@link PlaybackDataSource} of the primary presentation.
     *
     * @param playbackDataSource
     *            The data source to set.
     */
    @Deprecated
    public abstract void setPrimaryPresentationPlaybackStatus(@Nonnull final PlaybackDataSource playbackDataSource);

    /**
     * Gets the currently set playback status of the primary presentation.
     *
     * @return The playback status. Will never be {@code null}.
     */
    @Deprecated
    @Nonnull
    public abstract PlaybackDataSource getPrimaryPresentationPlaybackStatus();

    /**
     * Records the fact that user intention to start playback has been recorded.
     */
    @Deprecated
    public abstract void notifyUserLaunchedPlayback();

    /**
     * Indicates whether user has launched the playback or not.
     *
     * @return {@code true} when user has launched playback. {@code false} otherwise.
     */
    @Deprecated
    public abstract boolean hasUserLaunchedPlayback();


    /**
     * For sending out playback events.
     *
     * @return The {@link com.amazon.avod.playback.PlaybackEventReporter} instance. Will not be {@code null}.
     */
    @Nonnull
    public abstract PlaybackEventReporter getPrimaryEventReporter();

    /**
     * Sets the {@link UserLaunchedPlaybackListener}.
     *
     * @param listener The {@link UserLaunchedPlaybackListener} implementation.
     */
    @Deprecated
    public abstract void setUserLaunchedPlaybackEventListener(final UserLaunchedPlaybackListener listener);

    /**
     * Removes the set {@link UserLaunchedPlaybackListener}.
     */
    @Deprecated
    public abstract void removeUserLaunchedPlaybackEventListener();


    /**
     * Gets the presentation event listener.
     *
     * @return The {@link VideoPlayerLifecyleEventHandler} instance. Will not be {@code null}.
     */
    @Nonnull
    @Deprecated
    public abstract VideoPlayerLifecyleEventHandler getPresentationEventListener();

    /**
     * Hides the primary presentation view by setting its zoom level to invisible, remembering the previous zoom level.
     */
    public void hidePrimaryContent()
    {
        // Only a level other than INVISIBLE is saved. A second hide therefore keeps the saved
        // level instead of overwriting it with INVISIBLE, which would leave show with nothing to
        // restore.
        final PlaybackZoomLevel playbackZoomLevel = getPrimaryPlayer().getPlaybackExperienceController().getZoomLevel();
        if (playbackZoomLevel != PlaybackZoomLevel.INVISIBLE)
        {
            mPrimaryContentZoomLevel = playbackZoomLevel;
            getPrimaryPlayer().getPlaybackExperienceController().setZoomLevel(PlaybackZoomLevel.INVISIBLE);
        }
    }

    /**
     * Restores the zoom level of the primary presentation view saved by {@link #hidePrimaryContent()}.
     */
    public void showPrimaryContent()
    {
        // The saved level is not cleared, so repeated calls restore the same level again.
        if (mPrimaryContentZoomLevel != null)
        {
            getPrimaryPlayer().getPlaybackExperienceController().setZoomLevel(mPrimaryContentZoomLevel);
        }
    }

    /**
     * This returns if the preroll is played.
     * @return bool - if the preroll is played.
     */
    public boolean isPrerollPlaying()
    {
        // Decided only by the current break's position type; with no active break the answer is
        // false.
        final AdBreak adBreak = getCurrentAdBreak();
        if (adBreak == null)
        {
            return false;
        }

        return adBreak.getAdPositionType() == AdPositionType.PRE_ROLL;
    }

    /**
     * For a given ad position type, return whether the ad should be stored in a persistent cache.
     * @param adPositionType The current adPosition
     * @return {@code true} for pre-rolls when the persistent cache is enabled for the plan's kind of pre-rolls
     */
    public boolean shouldStoreInPersistentCache(final AdPositionType adPositionType)
    {
        // Any position other than PRE_ROLL is kept out of the persistent cache.
        if (adPositionType != AdPositionType.PRE_ROLL)
        {
            return false;
        }

        // Which flag applies depends on the plan kind; each kind of pre-roll has its own switch in
        // AdsConfig.
        if (getPlan().isDraper())
        {
            return getAdsConfig().isPersistentCacheForDraperPreRollsEnabled();
        }
        else
        {
            return getAdsConfig().isPersistentCacheForAvodPreRollsEnabled();
        }
    }

    /**
     * Registers an ad plan update listener.
     * <p>
     * When the listener is first added and the plan is not empty this method will immediately call back to
     * {@link AdPlanUpdateListener#onPlanUpdated(AdPlan)}.
     * <p>
     * It is strongly recommended that the listener be removed using
     * {@link #removeAdPlanUpdateListener(AdPlanUpdateListener)} when no longer in use to avoid memory leaks.
     *
     * @param listener The listener to add. Cannot be {@code null}.
     * @return {@code true} if the listener was added. {@code false} if the listener is already registered.
     */
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener listener)
    {
        // The set rejects duplicates, so a listener that is already registered gets no second
        // immediate callback.
        final boolean couldAdd = mAdPlanUpdateListeners.add(listener);
        if (couldAdd)
        {
            // If an ad plan is already available then notify the listener
            if (getPlan() != EmptyAdPlan.INSTANCE)
            {
                // Runs synchronously on the caller's thread before this method returns. The plan
                // is compared by identity with EmptyAdPlan.INSTANCE, so only that instance counts
                // as empty.
                listener.onPlanUpdated(getPlan());
            }
            return true;
        }

        return false;
    }

    /**
     * Unregisters an ad plan update listener.
     *
     * @param listener The listener to be removed. Can be {@code null}.
     * @return {@code true} if the listener has been removed. {@code false} if removal did not take place as
     * the listener was not previously added.
     */
    public boolean removeAdPlanUpdateListener(@Nullable final AdPlanUpdateListener listener)
    {
        // Returns false for a listener never added or already removed.
        return mAdPlanUpdateListeners.remove(listener);
    }

    /**
     * Provides the shared executor.
     *
     * @return The shared executor. Will not be {@code null}.
     */
    @Nonnull
    public abstract ExecutorService getSharedExecutorService();

    /**
     * Gets the primary diagnostics controller so that the state machine can push diagnostics metrics to the
     * main Android diagnostics interface.
     *
     * @return Controller that can be used to push metrics. Will not be {@code null}.
     */
    @Nonnull
    public DiagnosticsController getPrimaryDiagnosticsController()
    {
        return mPrimaryDiagnosticsController;
    }

    /**
     * Gets the video specification passed in during construction.
     *
     * @return The video specification passed in the construction. Will not be {@code null}.
     */
    @Nonnull
    public VideoSpecification getVideoSpecification()
    {
        return mVideoSpecification;
    }

    /**
     * Get the {@link PlaybackSessionContext} instance.
     *
     * @return The {@link PlaybackSessionContext} instance. Will not be {@code null}.
     */
    @Nonnull
    public abstract PlaybackSessionContext getPlaybackSessionContext();

    /**
     * Checks whether the primary content has been started.
     *
     * @return {@code true} if the primary content has been recorded as started. {@code false} otherwise.
     */
    public boolean isPrimaryContentStarted()
    {
        return mIsPrimaryContentStarted;
    }

    /**
     * Sets whether the primary content has been started.
     *
     * @param isPrimaryContentStarted
     *            pass in {@code true} to record the state.
     */
    public void setPrimaryContentStarted(final boolean isPrimaryContentStarted)
    {
        mIsPrimaryContentStarted = isPrimaryContentStarted;
    }

    /**
     * Gets the offer type for the current playback session.
     *
     * @return The offer type. Will not be {@code null}.
     */
    @Nonnull
    public abstract String getOfferType();
}
