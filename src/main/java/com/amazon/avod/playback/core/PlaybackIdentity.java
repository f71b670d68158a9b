package com.amazon.avod.playback.core;

import android.content.Context;

import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.AppStartupConfigCache;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeBroadcaster;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.identity.Users;
import com.amazon.avod.identity.VideoRegion;
import com.amazon.avod.identity.appstartup.AppStartupConfigRequest;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Special simplified PlaybackIdentity for Android Rothko Player
 */
public class PlaybackIdentity implements AndroidIdentity {

    /** Rothko Customer Id */
    public static final String ROTHKO_ACCOUNTID = "xxaivxx";
    /**
     * Fixed name that getCustomerName returns for every user.
     */
    public static final String ROTHO_CUSTOMER = "ROTHKO_USER";

    /** Notifier for identity changes */
    private final IdentityChangeBroadcaster mIdentityChangeBroadcaster;

    private AppStartupConfigCache mAppStartupConfigCache;
    /**
     * Gates the token cache and must complete before initializeFull can pass its first check. The
     * latch below gates the startup config and the household data.
     */
    private final InitializationLatch mInitializationTokenConnectionLatch = new InitializationLatch(this);
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Stays null until initializeTokenCache assigns it.
     */
    private TokenCache mTokenCache = null;

    /**
     * To be lazy loaded.
     */
    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which getInstance triggers. JVM class
         * initialization makes this creation thread-safe.
         */
        private static volatile PlaybackIdentity sInstance = new PlaybackIdentity();
    }

    /**
     * Creates a new instance of {@link PlaybackIdentity} with the given broadcaster.
     */
    PlaybackIdentity(@Nonnull IdentityChangeBroadcaster identityChangeBroadcaster) {
        mIdentityChangeBroadcaster = Preconditions.checkNotNull(identityChangeBroadcaster, "identityChangeBroadcaster");
    }

    /**
     * Creates a new instance of {@link PlaybackIdentity}.  Used by {@link SingletonHolder}
     * to create the singleton.
     */
    PlaybackIdentity() {
        this(new IdentityChangeBroadcaster());
    }

    /** Enum to indicate source of new tokens upon account refresh */
    public enum RefreshSource {
        /** Tokens fetched from a remote call */
        NETWORK,
        /** Tokens from a local cache */
        LOCAL
    }

    /**
     * Get the singleton.
     * @return the singleton {@link PlaybackIdentity} instance.
     */
    @Nonnull
    public static PlaybackIdentity getInstance() {
        return SingletonHolder.sInstance;
    }

    public void initializeTokenCache(@Nonnull TokenCache tokenCache)
            throws com.amazon.avod.core.InitializationException {
        // Started with a 120-second timeout at CRITICAL trace level. complete() comes only after
        // mTokenCache is assigned.
        mInitializationTokenConnectionLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        mTokenCache =  tokenCache;
        mInitializationTokenConnectionLatch.updateProgress("InitTokenCache");
        mInitializationTokenConnectionLatch.complete();
    }

    /**
     * Initializes core dependencies and loads the app startup config.
     *
     * @param context {@link Context} used to create the app startup config cache.
     * @param terminatorId optional terminator id passed to the app startup config cache.
     * @throws com.amazon.avod.core.InitializationException if an error occurs
     */
    public void initializeFull(@Nonnull Context context, @Nullable String terminatorId)
            throws com.amazon.avod.core.InitializationException {
        // initializeTokenCache must already have completed; this check runs before the
        // full-initialization latch starts.
        this.mInitializationTokenConnectionLatch.checkInitialized();
        this.mInitializationLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        // Replaced on every call. terminatorId may be null.
        this.mAppStartupConfigCache = new AppStartupConfigCache(context, terminatorId);

        try {
            // Loaded eagerly so a failure surfaces here. A DataLoadException exits before
            // complete(), so the latch stays incomplete.
            this.mAppStartupConfigCache.get(new AppStartupConfigRequest(RequestPriority.CRITICAL, null));
        } catch (final DataLoadException e) {
            throw new com.amazon.avod.core.InitializationException(
                    com.amazon.avod.core.InitializationErrorCode.INITIALIZATION_ERROR,
                    "Failed to load appStartupConfig");
        }
        this.mInitializationLatch.complete();
    }


    /**
     * Waits on token connection library initialization.
     */
    public void waitOnInitTokenConnectionUninterruptibly() {
        this.mInitializationTokenConnectionLatch.waitOnInitializationUninterruptibly();
    }

    @Override
    public void waitOnInitializationUninterruptibly() {
        // Waits on the full-initialization latch. Callers that need only tokens use
        // waitOnInitTokenConnectionUninterruptibly.
        this.mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    @Override
    public boolean isInitialized() {
        return this.mInitializationLatch.isInitialized();
    }

    @Override
    @Nonnull public IdentityChangeBroadcaster getIdentityChangeBroadcaster() {
        return mIdentityChangeBroadcaster;
    }


    @Override
    public HouseholdInfo getHouseholdInfo() {
        // Builds a new single-user household on each call: one ADULT user keyed by
        // ROTHKO_ACCOUNTID, with profiles turned off and no video region.
        this.mInitializationLatch.checkInitialized();
        String personId = ROTHKO_ACCOUNTID;
        User unknownUser = new User(User.Role.ADULT, personId, 1);
        final Map<String, User> userHashMap = new HashMap<String, User>();
        userHashMap.put(personId, unknownUser);
        final Users users =
                new Users(unknownUser, unknownUser, unknownUser, ImmutableMap.copyOf(userHashMap), new Users.MarketplaceInfo(null, null));
        return new HouseholdInfo(users, Profiles.Factory.UNAVAILABLE_FEATURE_TURNED_OFF, VideoRegion.NOT_RETRIEVED);
    }

    public String getCustomerName(Optional<User> user) {
        this.mInitializationLatch.checkInitialized();
        // Returns the same fixed name whatever user is given.
        return ROTHO_CUSTOMER;
    }

    @Nonnull
    @Override
    public TokenCache getBearerTokenCache() {
        // Only the token latch is checked, so this works before initializeFull.
        this.mInitializationTokenConnectionLatch.checkInitialized();
        return this.mTokenCache;
    }
}
