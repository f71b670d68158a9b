/*
 * Wraps Android MediaDrm to create offline license challenges, store the server's responses,
 * restore stored licenses into sessions for decryption, query their key status and release them.
 * Each licensing call takes mMutex, passes through ensureMediaDrmLoadedWithScheme (which rebuilds
 * MediaDrm when the scheme changes and opens a session for the slot), then works on that slot's
 * session id. Two slots, IMMEDIATE and CACHE, each keep a session id and the Base64 keySetId
 * restored in it; CACHE is used only when multi-session is configured and the call is not for
 * immediate playback. On failure a call closes its slot, and a MediaDrm reset,
 * IllegalStateException or empty output unloads MediaDrm so the next call builds a new one.
 * disableDrmClientCalls makes the licensing calls throw a busy error unless multi-session is
 * enabled.
 */
package com.amazon.avod.media.drm;

import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;

import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.pipeline.ConditionalLoggingTimer;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements a {@link DrmSession} through {@link MediaDrm}.
 */
public class MediaDrmSession implements DrmSession {
    /**
     * Held by the licensing calls while they use mMediaDrm, the slot maps and the scheme fields,
     * and by every write of mDrmCallsEnabled.
     */
    private final Object mMutex = new Object();
    /**
     * A single timer shared by all MediaDrm calls: each native call is wrapped in start/stop and
     * labelled at stop, so calls must not overlap, which the mutex provides.
     */
    private final ConditionalLoggingTimer mTimer = ConditionalLoggingTimer.create();

    private final MediaDefaultConfiguration mMediaConfig;
    private final MediaDrmConfig mMediaDrmConfig;
    private final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    /**
     * Read once at construction; when true, non-immediate calls get the CACHE slot,
     * throwIfDrmFrameworkBusy never throws and areDrmClientCallsEnabled always returns true.
     */
    private final boolean mIsMultiSessionEnabled;
    /**
     * Only one of the three conditions checked by supportsChallengeReplay.
     */
    private final boolean mIsMediaDrmChallengeReplayEnabled;
    /**
     * Built once at construction from the config and the device's support; never changes
     * afterwards.
     */
    private final List<DrmScheme> mSupportedDrmSchemes;
    /**
     * When true, getCurrentDrmScheme returns WIDEVINE whatever the config says.
     */
    private final boolean mForceWidevine;

    /**
     * Open session id per slot; a null value means the slot has no open session and openSession
     * will open one. closeDrmSession stores null, unloadMediaDrm clears the whole map.
     */
    private final EnumMap<SessionType, byte[]> mSessionIdMap = new EnumMap<>(SessionType.class);
    /**
     * Base64 keySetId whose keys are loaded in the slot's session; it is cleared with the session
     * because restored keys live only in that session.
     */
    private final EnumMap<SessionType, String> mKeySetIdMap = new EnumMap<>(SessionType.class);

    /**
     * Null until the first instantiateMediaDrm and again after unloadMediaDrm; closeDrmSession
     * does nothing while it is null.
     */
    @Nullable
    private MediaDrm mMediaDrm;
    /**
     * Scheme that mMediaDrm was built for; a call with another scheme forces an unload. It is also
     * put in error messages, where it is null once MediaDrm has been unloaded.
     */
    @Nullable
    private DrmScheme mCurrentDrmScheme;
    /**
     * First configured UUID the device supports for the current scheme; MediaCrypto must be built
     * with the same UUID as MediaDrm.
     */
    @Nullable
    private UUID mSchemeUUID;
    /**
     * Set on each instantiation; unloadMediaDrm does not reset it, so it keeps the last loaded
     * value.
     */
    @Nonnull
    private DrmSecurityLevel mDrmSecurityLevel = DrmSecurityLevel.UNKNOWN;
    /**
     * False while calls are disabled for playback; written only under mMutex.
     */
    private volatile boolean mDrmCallsEnabled = true;

    /**
     * Production entry point that takes the config and shared dependencies from their singletons.
     */
    public MediaDrmSession(final boolean forceWidevine) {
        this(MediaDefaultConfiguration.getInstance(),
             MediaDrmConfig.getInstance(),
             MediaSystemSharedDependencies.getInstance(),
             forceWidevine);
    }

    /**
     * Constructor that takes its collaborators directly; null arguments fail fast in checkNotNull.
     */
    MediaDrmSession(@Nonnull final MediaDefaultConfiguration mediaConfig,
         @Nonnull final MediaDrmConfig mediaDrmConfig,
         @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
         final boolean forceWidevine) {
        mMediaConfig = Preconditions.checkNotNull(mediaConfig, "mediaConfig");
        // Must follow the mMediaConfig assignment, because populateSupportedDrmSchemes reads the
        // crypto scheme UUIDs from it.
        mSupportedDrmSchemes = populateSupportedDrmSchemes();
        mMediaDrmConfig = Preconditions.checkNotNull(mediaDrmConfig, "mediaDrmConfig");
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mIsMultiSessionEnabled = mMediaDrmConfig.isMediaDrmMultiSessionEnabled();
        mIsMediaDrmChallengeReplayEnabled = mMediaDrmConfig.isMediaDrmChallengeReplayEnabled();
        mForceWidevine = forceWidevine;
    }

    /**
     * Adds each DrmScheme, in enum order, if any of its configured UUIDs is supported on this
     * device; the break keeps a scheme from being added twice. Example: a scheme whose first UUID
     * is unsupported but whose second is supported is added once; a scheme with no configured
     * UUIDs is never added.
     */
    @Nonnull
    private List<DrmScheme> populateSupportedDrmSchemes() {
        final ImmutableList.Builder<DrmScheme> drmSchemes = ImmutableList.builder();
        for (final DrmScheme drmScheme : DrmScheme.values()) {
            for (final UUID scheme : mMediaConfig.getCryptoSchemes(drmScheme)) {
                if (MediaDrm.isCryptoSchemeSupported(scheme)) {
                    drmSchemes.add(drmScheme);
                    DLog.logf("Adding %s to supported Drm scheme list", drmScheme);
                    break;
                }
            }
        }
        return drmSchemes.build();
    }

    /**
     * MediaDrm is created lazily by the first licensing call, or early by preLoadMediaDrm.
     */
    @Override
    public void initialize() {
        // Intentional no-op
    }

    /**
     * Builds MediaDrm ahead of time only when the config asks for it and none is loaded, using
     * getCurrentDrmScheme; an unsupported scheme is just logged. No session is opened here, so the
     * first licensing call still opens one.
     */
    public void preLoadMediaDrm() {
        if (mMediaDrmConfig.shouldPreLoadMediaDrmOnStartup() && mMediaDrm == null) {
            final DrmScheme defaultDrmScheme = getCurrentDrmScheme();
            try {
                instantiateMediaDrm(defaultDrmScheme);
            } catch (final UnsupportedSchemeException e) {
                DLog.warnf("Pre-loading MediaDrm with scheme %s failed with: %s", defaultDrmScheme, e);
            }
        }
    }

    @Nonnull
    @Override
    public List<DrmScheme> getSupportedDrmSchemes() {
        return mSupportedDrmSchemes;
    }

    /**
     * Closes the IMMEDIATE session only while calls are enabled and reports whether it did; with
     * calls disabled for playback it returns false and leaves the session open. MediaDrm itself
     * stays loaded either way.
     */
    @Override
    public boolean shutdownSession() {
        synchronized (mMutex) {
            if (mDrmCallsEnabled) {
                closeDrmSession(SessionType.IMMEDIATE);
                return true;
            }
            return false;
        }
    }

    /**
     * True only when replay is configured, the loaded scheme is PLAYREADY and the player is not
     * the SDK player; before any MediaDrm is loaded mCurrentDrmScheme is null, so this is false.
     */
    @Override
    public boolean supportsChallengeReplay() {
        return mIsMediaDrmChallengeReplayEnabled
                && mCurrentDrmScheme == DrmScheme.PLAYREADY
                && !mMediaSystemSharedDependencies.isSDKPlayer();
    }

    /**
     * Returns the raw offline key request for the given Base64 init data, built in the slot chosen
     * by immediatePlayback; processLicenseResponse must follow with the same slot and scheme to
     * consume it.
     */
    @Nonnull
    @Override
    public byte[] generateLicenseChallenge(@Nonnull final String initData, @Nonnull final DrmScheme drmScheme,
            final boolean immediatePlayback) throws DrmLicensingException {
        Preconditions.checkNotNull(initData, "header");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        synchronized (mMutex) {
            // Rejects the call before touching MediaDrm when playback holds the framework and
            // multi-session is off.
            throwIfDrmFrameworkBusy();

            final SessionType sessionType = getSessionType(immediatePlayback);
            try {
                // Closing first drops any session that already has keys restored, so the request
                // comes from a fresh session that ensureMediaDrmLoadedWithScheme then opens.
                closeDrmSession(sessionType);
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // Decoding happens inside the try so a malformed Base64 string maps to
                // GENERATE_CHALLENGE_FAILURE.
                final byte[] decodedInitData = Base64.decode(initData);
                final byte[] sessionId = mSessionIdMap.get(sessionType);
                // Offline key type, with no mime type and no optional parameters; the session is
                // the one just opened for this slot.
                final byte[] challenge = mMediaDrm.getKeyRequest(sessionId, decodedInitData, null, MediaDrm.KEY_TYPE_OFFLINE, null).getData();
                final int challengeLength = challenge.length;

                // An empty challenge is taken as a media server death: MediaDrm is unloaded so the
                // next call builds a new instance. Because the unload runs first, the exception
                // carries a null scheme.
                if (challengeLength == 0) {
                    final String errorMessage = "MediaDrm generated empty license challenge, perhaps mediaserver died";
                    DLog.warnf("We think the MediaServer has died because the generated challenge was empty, unloading MediaDrm.");
                    unloadMediaDrm();
                    throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, errorMessage, null, mCurrentDrmScheme);
                }

                logMediaDrmOperation(String.format("Generated license challenge, length: %s", challengeLength), sessionId, sessionType);
                return challenge;
            } catch (final IOException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "Failed to decode initialization data from Base64", e, mCurrentDrmScheme);
            } catch (final IllegalArgumentException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                handleNotProvisionedException();
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "Provisioning complete, try again", e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);
                handleMediaDrmResetException(e);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "MediaDrm threw unexpected MediaDrmResetException acquiring license", e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                closeDrmSession(sessionType);
                handleIllegalStateException(e);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "MediaDrm threw unexpected IllegalStateException acquiring license", e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    /**
     * Treats an IllegalStateException as a possible media server death and unloads MediaDrm so the
     * next call starts from a new instance.
     */
    private void handleIllegalStateException(@Nonnull final IllegalStateException e) {
        DLog.warnf("We think the MediaServer might have died because MediaDrm threw ISE %s, unloading MediaDrm.", e);
        unloadMediaDrm();
    }

    /**
     * Feeds the server response into the slot's session, records the returned keySetId as Base64
     * for that slot and returns it. No session is closed first, so the response reaches the
     * session opened by generateLicenseChallenge; a different scheme would unload and hand it to a
     * new, empty session.
     */
    @Nonnull
    @Override
    public String processLicenseResponse(@Nonnull final String licenseResponse, @Nonnull final DrmScheme drmScheme,
            final boolean immediatePlayback) throws DrmLicensingException {
        Preconditions.checkNotNull(licenseResponse, "licenseResponse");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();

            final SessionType sessionType = getSessionType(immediatePlayback);
            try {
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // WIDEVINE responses arrive Base64 encoded and are decoded; other schemes pass the
                // string's bytes in the platform default charset.
                final byte[] keyResponse = drmScheme == DrmScheme.WIDEVINE
                        ? Base64.decode(licenseResponse)
                        : licenseResponse.getBytes();

                final byte[] sessionId = mSessionIdMap.get(sessionType);
                final byte[] keySetId = mMediaDrm.provideKeyResponse(sessionId, keyResponse);

                // A null or empty keySetId closes the slot and throws without a cause or scheme.
                if (keySetId == null || keySetId.length == 0) {
                    final String errorMessage = "MediaDrm returned null or empty keySetId on processing license response!";
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, errorMessage);
                }

                final String keySetIdAsBase64 = Base64.encodeBytes(keySetId);
                logMediaDrmOperation(String.format("Processed license response, got back keySetId: %s", keySetIdAsBase64), sessionId, sessionType);

                // Recording it lets openDrmCryptoSession and getRights see that these keys are
                // already loaded in this session and skip restoreKeys.
                mKeySetIdMap.put(sessionType, keySetIdAsBase64);
                return keySetIdAsBase64;
            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                handleNotProvisionedException();
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "Provisioning complete, try again", e, mCurrentDrmScheme);
            } catch (final DeniedByServerException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "Failed to process MediaDrm key response", e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);
                handleMediaDrmResetException(e);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "MediaDrm threw unexpected MediaDrmResetException processing license response", e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                closeDrmSession(sessionType);
                handleIllegalStateException(e);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "MediaDrm threw unexpected IllegalStateException processing license response", e, mCurrentDrmScheme);
            } catch (final IOException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "Failed to decode license response from Base64", e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    /**
     * Always works in the IMMEDIATE slot: makes sure the given keySetId is restored there, builds
     * a MediaCrypto over that session and picks the key ids the decrypter will use.
     */
    @Nonnull
    @Override
    public DrmCryptoSession openDrmCryptoSession(@Nonnull final byte[] initData,
            @Nullable final byte[] playbackKeyId, @Nullable final byte[] offlineKeyId,
            @Nullable final String keySetIdAsBase64, @Nonnull final DrmScheme drmScheme) throws DrmLicensingException {
        Preconditions.checkNotNull(initData, "encryptionInitData");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        final SessionType sessionType = SessionType.IMMEDIATE;
        // Checked before taking the lock; an empty keySetId closes the IMMEDIATE slot and fails
        // with OPEN_SESSION_FAILURE.
        if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
            final String errorMessage = "Cannot instantiate MediaCrypto with a null or empty keySetId!";
            closeDrmSession(sessionType);
            throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, errorMessage);
        }

        synchronized (mMutex) {
            try {
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                final String restoredKeySetId = mKeySetIdMap.get(sessionType);
                // A matching keySetId, for example one just returned by processLicenseResponse, is
                // reused; restoring it again would fail the checkState in restoreKeySetId.
                final boolean keySetIdAlreadyRestored = keySetIdAsBase64.equals(restoredKeySetId);
                if (keySetIdAlreadyRestored) {
                    final byte[] sessionId = mSessionIdMap.get(sessionType);
                    logMediaDrmOperation(String.format("KeySetId: %s already restored", keySetIdAsBase64), sessionId, sessionType);
                } else {
                    // A different keySetId already in the slot forces a close and reopen, because
                    // restoreKeySetId needs a slot with none restored; with none present the
                    // session opened by ensureMediaDrmLoadedWithScheme is used directly.
                    if (restoredKeySetId != null) {
                        closeDrmSession(sessionType);
                        openSession(sessionType);
                    }

                    restoreKeySetId(keySetIdAsBase64, sessionType);
                }

                // Read again because the session may have been reopened above.
                final byte[] sessionId = mSessionIdMap.get(sessionType);

                mTimer.start();
                final MediaCrypto mediaCrypto = new MediaCrypto(mSchemeUUID, sessionId);
                mTimer.stop(String.format("new MediaCrypto %s", mCurrentDrmScheme));

                logMediaDrmOperation("Instantiated new MediaCrypto", sessionId, sessionType);

                final byte[] keyId;
                final byte[] sessionKeyId;

                // WIDEVINE with multi-key decryption and a playback key id uses that id and the
                // offline key id, which may be null, as the session key id; otherwise the first
                // key id of the header is used for both. PLAYREADY takes both from the header's
                // KID element; any other scheme closes the slot and fails.
                if (drmScheme == DrmScheme.WIDEVINE) {
                    if (mMediaConfig.isWidevineMultiKeyDecryptionEnabled() && playbackKeyId != null) {
                        keyId = playbackKeyId;
                        sessionKeyId = offlineKeyId;
                    } else {
                        keyId = getWidevineKeyId(initData);
                        sessionKeyId = keyId;
                    }
                } else if (drmScheme == DrmScheme.PLAYREADY) {
                    keyId = getPlayReadyKeyId(initData);
                    sessionKeyId = keyId;
                } else {
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.AIV_DRM_SCHEME_NOT_SUPPORTED, String.format("Unsupported Drm Scheme: %s!", drmScheme));
                }

                return new MediaCryptoSession(keyId, sessionKeyId, mediaCrypto, mMediaDrmConfig.shouldGenerateCryptoInfoForClearSamples());
            } catch (final IOException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Failed to decode offline keySetId or decryption KeyId", e, mCurrentDrmScheme);
            } catch (final IllegalArgumentException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                handleNotProvisionedException();
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Provisioning complete, try again", e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);
                handleMediaDrmResetException(e);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "MediaDrm threw unexpected MediaDrmResetException", e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                // This also covers a failed checkState in restoreKeySetId, so such a failure
                // unloads MediaDrm as well.
                closeDrmSession(sessionType);
                handleIllegalStateException(e);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "MediaDrm threw unexpected IllegalStateException", e, mCurrentDrmScheme);
            } catch (final MediaCryptoException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    /**
     * Returns the key status of a stored license as a map, or null when no keySetId is given or
     * MediaDrm throws IllegalStateException while querying.
     */
    @Nullable
    @Override
    public Map<String, Object> getRights(@Nonnull final String protectionHeader, @Nullable final String keySetIdAsBase64,
            @Nonnull final DrmScheme drmScheme, final boolean immediatePlayback) throws DrmLicensingException {
        Preconditions.checkNotNull(protectionHeader, "uri");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        // No license stored means no rights; returns before locking and without the busy check.
        if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
            DLog.logf("MediaDrm no license available in the %s license store, keySetId is null, returning null rights.", mCurrentDrmScheme);
            return null;
        }

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();

            final SessionType sessionType = getSessionType(immediatePlayback);
            // Only reachable with calls disabled when multi-session is on, since
            // throwIfDrmFrameworkBusy throws otherwise; it then refuses to query the license that
            // the IMMEDIATE playback slot is using.
            if (!mDrmCallsEnabled && keySetIdAsBase64.equals(mKeySetIdMap.get(SessionType.IMMEDIATE))) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "Playback for this title is currently in progress, skipping cache licensing operation.");
            }

            try {
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                byte[] sessionId = mSessionIdMap.get(sessionType);
                final boolean keySetIdAlreadyRestored = keySetIdAsBase64.equals(mKeySetIdMap.get(sessionType));
                if (keySetIdAlreadyRestored) {
                    logMediaDrmOperation(String.format("KeySetId: %s already restored", keySetIdAsBase64), sessionId, sessionType);
                } else {
                    // Same rule as openDrmCryptoSession: another restored keySetId forces a fresh
                    // session before restoring.
                    if (mKeySetIdMap.get(sessionType) != null) {
                        closeDrmSession(sessionType);
                        openSession(sessionType);
                    }

                    restoreKeySetId(keySetIdAsBase64, sessionType);
                    // The session may have been reopened above
                    sessionId = mSessionIdMap.get(sessionType);
                }

                mTimer.start();
                final Map<String, String> queryResponse = mMediaDrm.queryKeyStatus(sessionId);
                mTimer.stop(String.format("MediaDrm.queryKeyStatus Scheme: %s SessionId: %s SessionType: %s KeySetId: %s",
                            mCurrentDrmScheme, new String(sessionId), sessionType, keySetIdAsBase64));

                if (queryResponse == null) {
                    final String errorMessage = "MediaDrm returned null on querying key status for the current session.";
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, errorMessage);
                }

                // Copied so the String values fit the Map of String to Object return type.
                final Map<String, Object> currentDeviceRights = new HashMap<>(queryResponse.size());
                currentDeviceRights.putAll(queryResponse);

                // Non-immediate queries close their slot afterwards; immediate ones keep the
                // restored session so openDrmCryptoSession can reuse it without restoring again.
                if (!immediatePlayback) {
                    closeDrmSession(sessionType);
                }
                return currentDeviceRights;
            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);
                handleNotProvisionedException();
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "Provisioning complete, try again", e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);
                handleMediaDrmResetException(e);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "MediaDrm threw unexpected MediaDrmResetException querying key status", e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                closeDrmSession(sessionType);
                DLog.warnf("Got exception: %s when querying key status from MediaDrm, returning null", e);
                return null;
            } catch (final IOException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "Failed to decode MediaDrm keySetId data from Base64", e, mCurrentDrmScheme);
            } catch (final IllegalArgumentException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);
                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE, "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    /**
     * Releases one stored offline license by making a KEY_TYPE_RELEASE request scoped to its
     * keySetId; the returned request is not used here. The IMMEDIATE slot is opened to load
     * MediaDrm and closed on every path in the finally block.
     */
    @Override
    public void removeRights(@Nonnull final String protectionHeader, @Nullable final String keySetIdAsBase64,
            @Nonnull final DrmScheme drmScheme) throws DrmLicensingException {
        Preconditions.checkNotNull(protectionHeader, "keyIdUri");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
            DLog.logf("Cannot remove rights through MediaDrm without a keySetId, returning.");
            return;
        }

        // Wildcard headers for all or expired licenses cannot be expressed as a keySetId, so they
        // are ignored.
        if (protectionHeader.equals("playready://AllLicenses.playready")
                || protectionHeader.equals("playready://AllExpiredLicenses.playready")) {
            DLog.warnf("MediaDrm doesn't support bulk deleting all/expired licenses though wildcards, returning.");
            return;
        }

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();

            final SessionType sessionType = SessionType.IMMEDIATE;
            try {
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                final byte[] keySetId = Base64.decode(keySetIdAsBase64);

                final byte[] sessionId = mSessionIdMap.get(sessionType);
                logMediaDrmOperation(String.format("Removing stored license for keySetId: %s", keySetIdAsBase64), sessionId, sessionType);
                mTimer.start();
                mMediaDrm.getKeyRequest(keySetId, null, null, MediaDrm.KEY_TYPE_RELEASE, null);
                mTimer.stop(String.format("MediaDrm removeRights %s", mCurrentDrmScheme));
            } catch (final NotProvisionedException e) {
                handleNotProvisionedException();
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Provisioning complete, try again", e, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);
            } catch (final IOException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to decode the Base64 keySetId", e, mCurrentDrmScheme);
            } catch (final IllegalArgumentException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException e) {
                handleMediaDrmResetException(e);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "MediaDrm threw unexpected MediaDrmResetException", e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                handleIllegalStateException(e);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to execute getKeyRequest", e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            } finally {
                closeDrmSession(sessionType);
            }
        }
    }

    /**
     * Releases each stored license in the set with the scheme from getCurrentDrmScheme, closing
     * the IMMEDIATE session after each so every release starts on a fresh session. Null or empty
     * entries are skipped, the first failure stops the loop, and the logged count is the set size
     * including skipped entries.
     */
    @Override
    public void removeAllRights(@Nonnull final Set<String> offlineKeyIdSet) throws DrmLicensingException {
        Preconditions.checkNotNull(offlineKeyIdSet, "offlineKeyIdSet");

        if (offlineKeyIdSet.isEmpty()) {
            DLog.logf("Mediadrm removeAllRights passed an empty offline KeySetId Set, returning.");
            return;
        }

        synchronized (mMutex) {
            throwIfDrmFrameworkBusy();

            final SessionType sessionType = SessionType.IMMEDIATE;
            try {
                // The scheme comes from the configuration, not from the entries, so licenses
                // stored under another scheme are released through this one.
                final DrmScheme drmScheme = getCurrentDrmScheme();

                for (final String keySetIdAsBase64 : offlineKeyIdSet) {
                    if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
                        continue;
                    }
                    ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                    final byte[] keySetId = Base64.decode(keySetIdAsBase64);

                    final byte[] sessionId = mSessionIdMap.get(sessionType);
                    logMediaDrmOperation(String.format("Removing stored license for keySetId: %s", keySetIdAsBase64), sessionId, sessionType);
                    mMediaDrm.getKeyRequest(keySetId, null, null, MediaDrm.KEY_TYPE_RELEASE, null);

                    closeDrmSession(sessionType);
                }

                DLog.logf("MediaDrm removed %d licenses from the license store.", offlineKeyIdSet.size());
            } catch (final NotProvisionedException e) {
                handleNotProvisionedException();
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Provisioning complete, try again", e, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);
            } catch (final IOException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to decode the Base64 keySetId", e, mCurrentDrmScheme);
            } catch (final IllegalArgumentException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException e) {
                handleMediaDrmResetException(e);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "MediaDrm threw unexpected MediaDrmResetException", e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                handleIllegalStateException(e);
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to execute getKeyRequest", e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE, "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            } finally {
                closeDrmSession(sessionType);
            }
        }
    }

    /**
     * After this, licensing calls throw AIV_DRM_FRAMEWORK_BUSY unless multi-session is on, and
     * shutdownSession returns false.
     */
    @Override
    public void disableDrmClientCalls() {
        synchronized (mMutex) {
            mDrmCallsEnabled = false;
        }
    }

    /**
     * Closing the IMMEDIATE session makes the next call start fresh instead of reusing the one
     * left by playback.
     */
    @Override
    public void enableDrmClientCalls() {
        synchronized (mMutex) {
            mDrmCallsEnabled = true;
            closeDrmSession(SessionType.IMMEDIATE);
        }
    }

    /**
     * With multi-session the answer is always true and the lock is not taken.
     */
    @Override
    public boolean areDrmClientCallsEnabled() {
        if (mIsMultiSessionEnabled) {
            return true;
        }

        synchronized (mMutex) {
            return mDrmCallsEnabled;
        }
    }

    /**
     * Releases native MediaDrm resources when the object is garbage collected.
     */
    @Override
    protected void finalize() {
        synchronized (mMutex) {
            unloadMediaDrm();
        }
    }

    /**
     * WIDEVINE when forced or enabled in config, otherwise PLAYREADY; it does not consult the
     * supported scheme list.
     */
    @Nonnull
    @Override
    public DrmScheme getCurrentDrmScheme() {
        if (mForceWidevine || mMediaConfig.isWidevineEnabled()) {
            return DrmScheme.WIDEVINE;
        } else {
            return DrmScheme.PLAYREADY;
        }
    }

    @Nonnull
    @Override
    public DrmSecurityLevel getDrmSecurityLevel() {
        return mDrmSecurityLevel;
    }

    /**
     * Brings MediaDrm and the slot's session to a usable state: unloads on a scheme switch,
     * creates MediaDrm if none is loaded and opens the slot's session if none is open. Example:
     * with WIDEVINE loaded, a PLAYREADY call unloads, which empties both slots, builds a PLAYREADY
     * MediaDrm and opens a new session.
     */
    private void ensureMediaDrmLoadedWithScheme(@Nonnull final DrmScheme drmScheme, @Nonnull final SessionType sessionType)
            throws UnsupportedSchemeException, NotProvisionedException, ResourceBusyException, IllegalStateException, DrmLicensingException {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(sessionType, "sessionType");

        if (mCurrentDrmScheme != null && mCurrentDrmScheme != drmScheme) {
            unloadMediaDrm();
        }

        if (mMediaDrm == null) {
            instantiateMediaDrm(drmScheme);
        }

        openSession(sessionType);
    }

    /**
     * Uses the first configured UUID the device supports, in config order; no UUIDs or none
     * supported raises UnsupportedSchemeException before any field changes.
     */
    private void instantiateMediaDrm(@Nonnull final DrmScheme drmScheme) throws UnsupportedSchemeException {
        UUID supportedScheme = null;

        for (final UUID schemeUuid : mMediaConfig.getCryptoSchemes(drmScheme)) {
            if (MediaDrm.isCryptoSchemeSupported(schemeUuid)) {
                supportedScheme = schemeUuid;
                break;
            }
        }

        if (supportedScheme == null) {
            throw new UnsupportedSchemeException("No supported scheme found for MediaDrm!");
        }
        mSchemeUUID = supportedScheme;

        mTimer.start();
        mMediaDrm = new MediaDrm(mSchemeUUID);
        // Set only after the constructor succeeds, so a failed construction leaves mMediaDrm and
        // mCurrentDrmScheme null.
        mCurrentDrmScheme = drmScheme;
        mTimer.stop(String.format("New MediaDrm %s", mCurrentDrmScheme));

        if (mCurrentDrmScheme == DrmScheme.WIDEVINE) {
            // The standard MediaDrm "securityLevel" property is read only for WIDEVINE.
            final String securityLevel = mMediaDrm.getPropertyString("securityLevel");
            DLog.logf("MediaDrm Widevine Security Level: %s", securityLevel);
            mDrmSecurityLevel = DrmSecurityLevel.fromSecurityLevelString(securityLevel);
        } else {
            // Other schemes get this fixed level without querying MediaDrm.
            mDrmSecurityLevel = DrmSecurityLevel.SL_2000;
            DLog.logf("MediaDrm assumed PlayReady Security Level: %s", mDrmSecurityLevel);
        }

        DLog.logf("Instantiated new MediaDrm, Scheme: %s SchemeUUID: %s", mCurrentDrmScheme, mSchemeUUID);

        // Clears any session ids still held in either slot so both start without sessions on the
        // new instance.
        closeDrmSession(SessionType.IMMEDIATE);
        closeDrmSession(SessionType.CACHE);
    }

    /**
     * Opens a session only when the slot has none, so repeated calls reuse it; an empty id from
     * openSession is rejected by verifyValidSession.
     */
    private void openSession(@Nonnull final SessionType sessionType)
            throws NotProvisionedException, ResourceBusyException, DrmLicensingException {
        if (mSessionIdMap.get(sessionType) == null) {
            mTimer.start();
            mSessionIdMap.put(sessionType, mMediaDrm.openSession());
            mTimer.stop(String.format("MediaDrm.openSession() %s", mCurrentDrmScheme));
            logMediaDrmOperation("Opened session", mSessionIdMap.get(sessionType), sessionType);
            verifyValidSession(mSessionIdMap.get(sessionType));
        }
    }

    /**
     * With multi-session enabled, non-immediate calls use the cache session; everything else uses the immediate session.
     */
    @Nonnull
    private SessionType getSessionType(final boolean immediatePlayback) {
        return mIsMultiSessionEnabled && !immediatePlayback
                ? SessionType.CACHE
                : SessionType.IMMEDIATE;
    }

    /**
     * A null id passes; only an empty id is treated as a media server death, which unloads
     * MediaDrm and throws OPEN_SESSION_FAILURE.
     */
    private void verifyValidSession(@Nullable final byte[] sessionId) throws DrmLicensingException {
        if (sessionId != null && sessionId.length == 0) {
            final String errorMessage = "Newly opened MediaDrm session is invalid! MediaServer probably died, unloading MediaDrm.";
            DLog.warnf(errorMessage);
            unloadMediaDrm();
            throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, errorMessage);
        }
    }

    /**
     * Closes both slots, releases MediaDrm and resets the scheme fields and slot maps in the
     * finally block even if release throws; nothing happens when no MediaDrm is loaded.
     */
    private void unloadMediaDrm() {
        if (mMediaDrm != null) {
            if (mSessionIdMap.get(SessionType.IMMEDIATE) != null) {
                closeDrmSession(SessionType.IMMEDIATE);
            }
            if (mSessionIdMap.get(SessionType.CACHE) != null) {
                closeDrmSession(SessionType.CACHE);
            }
            try {
                mTimer.start();
                mMediaDrm.release();
                mTimer.stop("MediaDrm.release()");
            } catch (final IllegalStateException e) {
                DLog.warnf("MediaDrm threw unexpected IllegalStateException calling release(): %s", e.getMessage());
            } finally {
                mSchemeUUID = null;
                mMediaDrm = null;
                mCurrentDrmScheme = null;
                mSessionIdMap.clear();
                mKeySetIdMap.clear();
            }
        }
    }

    @Nonnull
    private static byte[] getPlayReadyKeyId(@Nonnull final byte[] encryptionInitData) throws IOException, IllegalArgumentException {
        // The protection header data is UTF-16 XML; taking every other byte yields its ASCII text, which holds the
        // Base64 encoded KeyId.
        final StringBuilder encryptionBoxDataBuilder = new StringBuilder();
        for (int i = 0; i < encryptionInitData.length; i += 2) {
            encryptionBoxDataBuilder.append((char) encryptionInitData[i]);
        }

        final String encryptionBoxDataString = encryptionBoxDataBuilder.toString();

        // Adding 5 skips the "<KID>" tag itself; for "<KID>abc</KID>" start is 5 and end is 8,
        // giving "abc".
        final int playReadyKeyIdStart = encryptionBoxDataString.indexOf("<KID>") + 5;
        final int playReadyKeyIdEnd = encryptionBoxDataString.indexOf("</KID>");

        // We need to swap bytes to get KeyId in a usable format
        final byte[] playReadyKeyId = Base64.decode(encryptionBoxDataString.substring(playReadyKeyIdStart, playReadyKeyIdEnd));
        // The decoded id needs at least 8 bytes; bytes 0 to 7 are reordered, e.g.
        // [0,1,2,3,4,5,6,7] becomes [3,2,1,0,5,4,7,6], and later bytes keep their place.
        swap(playReadyKeyId, 0, 3);
        swap(playReadyKeyId, 1, 2);
        swap(playReadyKeyId, 4, 5);
        swap(playReadyKeyId, 6, 7);

        return playReadyKeyId;
    }

    private static void swap(@Nonnull final byte[] bytes, final int index1, final int index2) {
        final byte temp = bytes[index1];
        bytes[index1] = bytes[index2];
        bytes[index2] = temp;
    }

    /**
     * Parses the init data as a WidevineCencHeader and returns only its first key id; any further
     * key ids are ignored.
     */
    @Nonnull
    private static byte[] getWidevineKeyId(@Nonnull final byte[] encryptionInitData) throws IOException {
        final WidevineHeader.WidevineCencHeader cencHeader = WidevineHeader.WidevineCencHeader.parseFrom(encryptionInitData);
        return cencHeader.getKeyId(0).toByteArray();
    }

    /**
     * Loads a stored license into the slot's open session. The slot must have no keySetId yet,
     * otherwise checkState throws IllegalStateException.
     */
    private void restoreKeySetId(@Nonnull final String keySetIdAsBase64, @Nonnull final SessionType sessionType) throws IOException {
        Preconditions.checkNotNull(keySetIdAsBase64, "keySetIdAsBase64");

        byte[] sessionId = mSessionIdMap.get(sessionType);
        Preconditions.checkState(mKeySetIdMap.get(sessionType) == null,
                                 String.format("Attempted to restore keySetId: %s on SessionId: %s, SessionType: %s that already has keySetId: %s restored in it!",
                                               keySetIdAsBase64, new String(sessionId), sessionType, mKeySetIdMap.get(sessionType)));
        final byte[] keySetId = Base64.decode(keySetIdAsBase64);

        logMediaDrmOperation(String.format("Attempting to restore keySetId: %s", keySetIdAsBase64), sessionId, sessionType);
        mTimer.start();
        mMediaDrm.restoreKeys(sessionId, keySetId);
        mTimer.stop(String.format("MediaDrm.restoreKeys %s", mCurrentDrmScheme));
        logMediaDrmOperation(String.format("Restored keySetId: %s", keySetIdAsBase64), sessionId, sessionType);
        // Recorded only after restoreKeys succeeds, so a failed restore leaves the slot's keySetId
        // null.
        mKeySetIdMap.put(sessionType, keySetIdAsBase64);
    }

    /**
     * Does nothing without a loaded MediaDrm or an open session in the slot; the slot's session id
     * and keySetId are cleared even when closeSession throws, so the slot always counts as closed
     * afterwards.
     */
    private void closeDrmSession(@Nonnull final SessionType sessionType) {
        if (mMediaDrm != null) {
            final byte[] sessionId = mSessionIdMap.get(sessionType);
            if (sessionId != null) {
                try {
                    mTimer.start();
                    mMediaDrm.closeSession(sessionId);
                    mTimer.stop(String.format("MediaDrm.closeSession() %s", mCurrentDrmScheme));
                    logMediaDrmOperation("Closed session", sessionId, sessionType);
                } catch (final IllegalStateException e) {
                    logMediaDrmOperation(String.format("Close session threw: %s", e), sessionId, sessionType);
                } finally {
                    mSessionIdMap.put(sessionType, null);
                    mKeySetIdMap.put(sessionType, null);
                }
            }
        }
    }

    /**
     * The session id bytes are turned into a String only to label the log line.
     */
    private void logMediaDrmOperation(@Nonnull final String operationDescription, @Nonnull final byte[] sessionId,
                                      @Nonnull final SessionType sessionType) {
        DLog.logf("MediaDrm Operation: %s | SessionId: %s | SessionType: %s | Scheme: %s", operationDescription,
                  new String(sessionId), sessionType, mCurrentDrmScheme);
    }

    /**
     * Passes when multi-session is on or calls are enabled; only a single-session setup with calls
     * disabled throws AIV_DRM_FRAMEWORK_BUSY.
     */
    private void throwIfDrmFrameworkBusy() throws DrmLicensingException {
        if (mIsMultiSessionEnabled || mDrmCallsEnabled) {
            return;
        }

        throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                String.format("Playback is currently in progress and multi session is disabled, "
                              + "so the %s DRM framework plugin cannot be used", mCurrentDrmScheme));
    }

    /**
     * Hands the current MediaDrm instance to WidevineFieldProvisioner.
     */
    private void handleNotProvisionedException() throws DrmLicensingException {
        WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
    }

    /**
     * A MediaDrmResetException means the media server died, so the instance is unloaded.
     */
    private void handleMediaDrmResetException(final MediaDrmResetException e) {
        DLog.warnf("MediaServer died: %s! Unloading MediaDrm.", e);
        unloadMediaDrm();
    }

    /**
     * Kinds of MediaDrm session, each tracked with its own session id and restored keySetId.
     */
    private enum SessionType {
        /**
         * Used for playback, and for every call when multi-session is off.
         */
        IMMEDIATE,
        /**
         * Used only for non-immediate calls when multi-session is on.
         */
        CACHE
    }
}
