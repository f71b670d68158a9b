/*
 * Builds an ordered list of renderer schemes for playback. getAvailableSchemes turns the device
 * type ID, emulator and ChromeOS detection, and caller overrides into four class-name entries,
 * each with an availability config, in preference order. resolveSchemes walks those entries and
 * drops any that its config disables, that RendererSchemeFactory cannot instantiate by reflection,
 * or that reports itself unavailable. Every outcome is appended to a shared resolution-chain
 * string. That string is logged, put into the failure message when nothing resolves, and exposed
 * through getResolutionChain.
 */
package com.amazon.avod.playback.renderer;

import android.content.Context;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * The RendererSchemeResolver determines the desired order of RendererScheme implementation classes
 * based on playback configuration and device capabilities.
 * </p>
 * <p>
 * Renderer integrations are specified using their fully qualified class names. They are connected
 * to playback by means of reflection.
 * </p>
 */
public class RendererSchemeResolver {
    /**
     * Result labels written into the resolution chain when the factory returns no instance (this
     * line) or the availability config rejects the device (next line).
     */
    private static final String NOT_FOUND_UPON_REFLECTION = "NotFoundUponReflection";
    private static final String OFF_BY_CONFIG = "OffByConfig";

    /**
     * Third-party Android devices on which MediaCodecMediaDrm is only used when forced or
     * enabled by emulator or auto scheme resolution.
     */
    private static final Set<String> ANDROID_3P_DEVICES_DTIDS = ImmutableSet.of(
        "A1MPSLFC7L5AFK",
        "A1PY8QQU9P0WJV",
        "A43PXU4ZN2AL1");

    /**
     * Devices that use the OMXIL renderer scheme.
     */
    private static final Set<String> OMXIL_RENDERER_SCHEME_DTIDS = ImmutableSet.of(
        "A2W5AJPLW5Q6YM",
        "A2MJ2WHF2K4V21",
        "AC5DXSR5G8JPX",
        "A2TR7IN2V8NATY",
        "ANDK8J66NR3L",
        "AX5Q0TWIKDVK1",
        "AXWOV4XZMCHP1",
        "A3KMUO14KJF686",
        "A831W44HZ8ZX9",
        "A1CJBQKTERGM4W",
        "A17PYKRA4ES6YB",
        "AFRP7VQQ7US69",
        "A2E50Q8IVZ79QG",
        "ANSTXZRNSPRXT",
        "A1KF4O3GA2MPZU",
        "A2XEBUI9EJ55OK",
        "A2VZ790DVVI91K",
        "A7YWW3KUHA54O",
        "A3DOA4P2WFIK9D",
        "ABJRG3JXAY5JL",
        "A2IK56KYGDHUVQ",
        "AI00TLC8V1PCT",
        "A2YWQEZX3UC3J1",
        "A1EXS4KWCX7GYC",
        "AM08S97P8ESGT",
        "A3MEKX9EL7SW8T",
        "A1GXILNJBV9CU7",
        "A2CBAN119017AE",
        "A3FO6QR7E7PFQX",
        "A2EOVT31LL6KPV",
        "A1FNA83TYYU3QK",
        "A27OOP63XLO9TI",
        "A3JB7490MR9K86",
        "ANHPQG9GCMO4A",
        "A234HDVPYTUVNS",
        "AJ3B6LDE2HP5J",
        "A2GZIBBOG0DCV4",
        "A2E0SNTXJVT7WK",
        "ADVBD696BHNV5",
        "A12GXV8XMS007S",
        "A2LWARUGJLBYEW",
        "A3SNN7STP3MAW9",
        "A2L2XAR79NB8LF",
        "A30CIFXHZJQA05",
        "A2RDJ5BI7KDD92",
        "A1AAU7AIFRCQMO",
        "AIEV7U38725PT",
        "AIQEAO9TPRZWG",
        "A2NX0Y9UV2GWHF",
        "A390CW53E1P0G4",
        "A2D0X18EHNKEOJ",
        "A3JN21B5ZOWUAN",
        "A1TG8VNKP4DSQR",
        "A2XZMRZUFPEDN4",
        "A2LJ4A527WOX9J",
        "A2TIAYXTNQWU3T",
        "ADP5BND5THPTX",
        "A1H8RTR0E3Y362",
        "AUNIXHOL9EVMI",
        "AZKAGPPWORIRY",
        "A324X3KDTS7NYA",
        "A25521KS9QCAMD",
        "AGQHFIWNI20PO",
        "A27XSKZJJPVQA4",
        "A1LCAPNEM1C36Z",
        "A31POKKHZJR1J4",
        "AOLDXB6WYN0UM",
        "A2RJLFEH0UEKI9",
        "AE5DW8GVLP9NX",
        "AIE8AMJ60B7OK",
        "A3ZKCWKG4097P",
        "A2H1I0AR67NWAC",
        "A3QXXOBP9MU5LY",
        "A1BSQJM6E77NJE",
        "AAJB0R7QJO84W",
        "AO4A5QLO9663Q",
        "A15MU3EQ4XZ3Y5",
        "A3IWJ2DYJQRA3T",
        "A1Q878J3NE8P81",
        "A2M1CHUCI6RHN8",
        "A6IUL9CVJZXRR",
        "A1FYY15VCM5WG1",
        "A1G2XVSR1VA5DI",
        "A3SSWQ04XYPXBH",
        "A2TX61L00VISA5",
        "A1S15DUFSI8AUG",
        "ALYWZPYF4JAIT",
        "A2M4YX06LWP8WI",
        "A3L0T0VL9A921N"
    );

    /**
     * Creates scheme instances from class names; another factory can be supplied through the
     * package-private constructor.
     */
    private final RendererSchemeFactory mFactory;
    /**
     * Holds one Name:result> segment per examined scheme. It is never cleared, so a second
     * resolveSchemes call on the same instance appends after the first call's segments.
     */
    private final StringBuilder mResolutionChain;
    private final RendererSchemeResolverConfig mConfig;
    private final boolean mIsMultiRendererSchemeResolutionEnabled;
    private final boolean mIsChromeOsDetectionEnabled;
    private final boolean mIsEmulator;
    private final boolean mIsAutoSchemeResolutionEnabled;

    /**
     * Uses the default reflection factory and the shared resolver config.
     */
    public RendererSchemeResolver() {
        this(new RendererSchemeFactory(), RendererSchemeResolverConfig.getInstance());
    }

    RendererSchemeResolver(@Nonnull final RendererSchemeFactory factory, @Nonnull final RendererSchemeResolverConfig config) {
        mFactory = Preconditions.checkNotNull(factory, "factory");
        mResolutionChain = new StringBuilder();
        mConfig = Preconditions.checkNotNull(config, "config");
        // These four flags are read from the config once, here, so this instance does not see
        // later config changes. isChromeOs, by contrast, is queried on every resolution.
        mIsMultiRendererSchemeResolutionEnabled = mConfig.isMultiRendererSchemeResolutionEnabled();
        mIsChromeOsDetectionEnabled = mConfig.isChromeOsDetectionEnabled();
        mIsEmulator = mConfig.isEmulator();
        mIsAutoSchemeResolutionEnabled = mConfig.isAutoSchemeResolutionEnabled();
    }

    /**
     * Blocks until the device identity is initialized, then returns an immutable list of
     * class-name to availability-config entries in the order MediaCodecMediaDrm,
     * MediaCodecSoftwarePlayReady, OMXIL, VisualOn. The entries only state whether a scheme may be
     * tried; resolveSchemes decides which ones are used.
     */
    @Nonnull
    private List<Map.Entry<String, WhitelistBlacklistAvailabilityConfig>> getAvailableSchemes(@Nonnull final Context appContext,
                                                                                              @Nonnull final DeviceIdentity identity,
                                                                                              @Nonnull final RendererSchemeOverrides rendererSchemeOverrides) {
        // Required to verify that DeviceIdentity is populated.
        identity.waitOnInitialized();

        final String deviceDTID = identity.getDeviceTypeId();
        // MediaCodecMediaDrm is allowed when forced by override, when the device type ID is in
        // neither the OMXIL set nor the third-party set, on an emulator, or with auto resolution
        // on. For example, take a device in the OMXIL set with no override, not an emulator and
        // auto resolution off. It gets false here and true for OMXIL on the next line, so OMXIL
        // becomes its first candidate.
        final boolean MediaCodecMediaDrmAvailable = rendererSchemeOverrides.getForceMediaCodecMediaDrm() ||
            (!OMXIL_RENDERER_SCHEME_DTIDS.contains(deviceDTID) && !ANDROID_3P_DEVICES_DTIDS.contains(deviceDTID)) ||
            mIsEmulator ||
            mIsAutoSchemeResolutionEnabled;
        final boolean tateAvailable = OMXIL_RENDERER_SCHEME_DTIDS.contains(deviceDTID);
        // Software PlayReady is offered only on a detected ChromeOS device while detection is
        // enabled, or when forced by override. Because of short-circuit evaluation, isChromeOs is
        // not called when detection is off.
        final boolean softwarePlayReadyAvailable = (mIsChromeOsDetectionEnabled && mConfig.isChromeOs(appContext))
            || rendererSchemeOverrides.getForceMediaCodecSwPlayReady();

        final ImmutableList.Builder<Map.Entry<String, WhitelistBlacklistAvailabilityConfig>> fullyQualifiedNameToConfigEntryBuilder = ImmutableList.builder();

        // Schemes are listed in order of preference.
        fullyQualifiedNameToConfigEntryBuilder.add(new AbstractMap.SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
            "com.amazon.avod.playback.renderer.mediacodec.MediaCodecMediaDrmRendererScheme",
            new WhitelistBlacklistAvailabilityProfileConfig("MediaCodecMediaDrm",
                ThirdPartyConfigurationProfile.getInstance(),
                "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                false,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                MediaCodecMediaDrmAvailable)));
        // The profile string here is ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY joined
        // to true with a colon, the same key:value form as the literal string used for
        // MediaCodecMediaDrm.
        fullyQualifiedNameToConfigEntryBuilder.add(new AbstractMap.SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
            "com.amazon.avod.playback.renderer.mediacodec.MediaCodecSoftwarePlayReadyRendererScheme",
            new WhitelistBlacklistAvailabilityProfileConfig("MediaCodecSoftwarePlayReady",
                ThirdPartyConfigurationProfile.getInstance(),
                String.format("%s:%s", ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY, "true"),
                false,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                softwarePlayReadyAvailable)));
        // OMXIL and VisualOn use the plain availability config with no third-party profile.
        // VisualOn is passed true on every device, which makes it the final entry offered.
        fullyQualifiedNameToConfigEntryBuilder.add(new AbstractMap.SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
            "com.amazon.avod.playback.renderer.tate.OMXILRendererScheme",
            new WhitelistBlacklistAvailabilityConfig("OMXIL", tateAvailable)));
        fullyQualifiedNameToConfigEntryBuilder.add(new AbstractMap.SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
            "com.amazon.avod.playback.renderer.visualon.VisualOnRendererScheme",
            new WhitelistBlacklistAvailabilityConfig("VisualOn", true)));

        return fullyQualifiedNameToConfigEntryBuilder.build();
    }

    /**
     * Resolve the supported rendering schemes and try creating them using java reflection.
     * @param appContext Application context
     * @param identity {@link DeviceIdentity} of the device that will play video
     * @param rendererSchemeOverrides Overrides for desired renderer scheme state
     * @return List<RendererScheme>
     */
    @Nonnull
    public ImmutableList<RendererScheme> resolveSchemes(@Nonnull final Context appContext,
                                                        @Nonnull final DeviceIdentity identity,
                                                        @Nonnull final RendererSchemeOverrides rendererSchemeOverrides) {
        // Any MediaException raised during resolution is logged and rethrown as an unchecked
        // IllegalStateException, so callers of this public overload handle no checked exception.
        try {
            return resolveSchemes(appContext, identity, getAvailableSchemes(appContext, identity, rendererSchemeOverrides));
        } catch (final MediaException e) {
            DLog.exceptionf(e, "Failed to resolve renderer scheme");
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resolve the supported rendering schemes and try creating them using java reflection.
     * @param appContext Application context
     * @param identity {@link DeviceIdentity} of the device that will play video
     * @param schemes to resolve
     * @return List<RendererScheme>
     * @throws MediaException
     *             When no RendererScheme can be resolved.
     */
    @Nonnull
    ImmutableList<RendererScheme> resolveSchemes(@Nonnull final Context appContext,
                                                 @Nonnull final DeviceIdentity identity,
                                                 @Nonnull final List<Map.Entry<String, WhitelistBlacklistAvailabilityConfig>> schemes) throws MediaException {
        Preconditions.checkNotNull(appContext, "appContext");
        Preconditions.checkNotNull(identity, "identity");
        Preconditions.checkNotNull(schemes, "schemes");

        final ImmutableList.Builder<RendererScheme> rendererSchemes = ImmutableList.builder();

        // Entries are processed in list order, so the returned list keeps the input's preference
        // order. Each entry passes three gates in turn: its availability config for the device,
        // creation by reflection, and the scheme's own isAvailable check. Whether an entry stops
        // at a gate or is added, it records a chain segment.
        for (int rendererSchemeIndex = 0; rendererSchemeIndex < schemes.size(); ++rendererSchemeIndex) {
            final Map.Entry<String, WhitelistBlacklistAvailabilityConfig> rendererSchemeClassNameToAvailabilityConfig = schemes.get(rendererSchemeIndex);
            final String currentRendererSchemeName = rendererSchemeClassNameToAvailabilityConfig.getKey();
            //check server config OR WL/BL
            if (!rendererSchemeClassNameToAvailabilityConfig.getValue().isAvailableForDevice(identity)) {
                DLog.logf("Skipping %s because it is disabled by server config or weblab", currentRendererSchemeName);
                appendToResolutionChainString(currentRendererSchemeName, OFF_BY_CONFIG);
                continue;
            }

            // A null result covers both a missing class and a failed construction, and both are
            // recorded with the same label.
            final RendererScheme rendererScheme = mFactory.createScheme(currentRendererSchemeName);

            if (rendererScheme == null) {
                DLog.logf("Skipping %s because it was not found via reflection", currentRendererSchemeName);
                appendToResolutionChainString(currentRendererSchemeName, NOT_FOUND_UPON_REFLECTION);
                continue;
            }

            final AvailabilityStatus rendererSchemeAvailability = rendererScheme.isAvailable(appContext, identity);

            if (rendererSchemeAvailability.isAvailable()) {
                final String currentRendererSchemeSimpleName = rendererScheme.getClass().getSimpleName();
                appendToResolutionChainString(currentRendererSchemeName, rendererSchemeAvailability.toString());
                DLog.logf("Adding %s to renderer scheme list", currentRendererSchemeSimpleName);
                rendererSchemes.add(rendererScheme);
                // With multi-scheme resolution disabled, the loop stops at the first available
                // scheme. The result then holds exactly one entry, and later entries are never
                // created or checked and leave no chain segment.
                if (!mIsMultiRendererSchemeResolutionEnabled) {
                    DLog.warnf("Multi renderer scheme resolution is disabled.");
                    break;
                }
            } else {
                DLog.logf("Skipping %s because it is unavailable: %s", currentRendererSchemeName, rendererSchemeAvailability);
                appendToResolutionChainString(currentRendererSchemeName, rendererSchemeAvailability.toString());
            }
        }

        // An empty result means every entry was skipped; the exception message then carries the
        // chain showing why each was rejected.
        final ImmutableList<RendererScheme> uniqueList = rendererSchemes.build();
        if (uniqueList.isEmpty()) {
            throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR, String.format("No supported rendering scheme found, Resolution chain: %s", mResolutionChain));
        }
        DLog.logf("Resolved %s renderer schemes: %s", uniqueList.size(), getResolutionChain());
        return uniqueList;
    }

    /**
     * Get the chain sequence for resolution.
     * @return String ResolutionChain.
     */
    @Nonnull
    public String getResolutionChain() {
        // Returns the chain accumulated so far, ending in > after the last segment; it is empty
        // before any resolution.
        return mResolutionChain.toString();
    }

    /**
     * Strips the package from the class name and appends Name:result>. For example,
     * com.amazon.avod.playback.renderer.tate.OMXILRendererScheme with OffByConfig adds
     * OMXILRendererScheme:OffByConfig>. A name with no dot is kept whole, because lastIndexOf
     * returns -1 and the substring starts at 0.
     */
    private void appendToResolutionChainString(@Nonnull final String fullyQualifiedSchemeName, @Nonnull final String prospectiveResult) {
        // Trim to leave class name without preceding package path.
        final String schemeName = fullyQualifiedSchemeName.substring(fullyQualifiedSchemeName.lastIndexOf('.') + 1);
        mResolutionChain.append(schemeName).append(":").append(prospectiveResult).append(">");
    }

    /**
     * Instantiates a scheme from its fully qualified class name by reflection, returning null
     * instead of throwing when it cannot.
     */
    public static class RendererSchemeFactory {

        @Nullable
        public RendererScheme createScheme(@Nonnull final String fullyQualifiedSchemeName) {
            Preconditions.checkNotNull(fullyQualifiedSchemeName, "fullyQualifiedSchemeName");
            Class<?> schemeClass;
            Object scheme;
            try {
                schemeClass = Class.forName(fullyQualifiedSchemeName);
            } catch (final ClassNotFoundException classNotFound) {
                return null;
            }
            // Calls the first public constructor reported by getConstructors with no arguments.
            // Any exception, such as from a class with no public constructor (an empty array) or a
            // constructor that needs parameters, yields null.
            try {
                scheme = schemeClass.getConstructors()[0].newInstance();
            } catch (final Exception e) {
                return null;
            }
            return CastUtils.castTo(scheme, RendererScheme.class);
        }
    }
}
