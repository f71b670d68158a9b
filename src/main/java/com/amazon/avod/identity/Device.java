/*
 * Identifies which kind of device the app runs on from a device type id. Each constant wraps a
 * resolver that holds a set of ids and may add a runtime check. resolve walks the constants in
 * declaration order and returns the first whose resolver both contains the id and accepts the
 * context. If none match, it falls back on the build manufacturer, so it never returns an absent
 * result. ThirdParty and ThirdParty_GroverPreInstall share THIRD_PARTY_DTID and are told apart
 * only by whether Grover is installed.
 */
package com.amazon.avod.identity;

import android.content.Context;
import android.os.Build;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * A list of known devices, identified by their device type ids (DTIDs). Used to identify the currently
 * running device.
 */
public enum Device {
    /**
     * A constant built from one id string goes through the constructor chain to a set of one id
     * with the default resolver, which accepts any context.
     */
    ThirdParty_AndroidTV("A3EFHJ9BGBJ8L2"),
    /**
     * Matches THIRD_PARTY_DTID only when Grover is not installed.
     */
    ThirdParty(new StandaloneThirdPartyResolver()),
    /**
     * Matches THIRD_PARTY_DTID only when Grover is installed; the two checks are complementary, so
     * for a given install state at most one of these two constants matches.
     */
    ThirdParty_GroverPreInstall(new GroverThirdPartyResolver()),
    ThirdParty_Positano("A2Z1NVLU6LCAUO"),
    Roku("A3VN4E5F7BBC7S"),
    PS3("A28RQHJKHM2A2W"),
    PS4("AFOQV1TK6EU6O"),
    Samsung_TV("A1IJNVP3L4AY8B"),

    /**
     * An id in this set resolves to FirstPartyDTIDS only if no constant declared earlier also
     * lists it, since resolve stops at the first match.
     */
    FirstPartyDTIDS(ImmutableSet.of(
            "A2E50Q8IVZ79QG",
            "A17PYKRA4ES6YB",
            "AFRP7VQQ7US69",
            "A2VZ790DVVI91K",
            "A2IK56KYGDHUVQ",
            "A1EXS4KWCX7GYC",

            "ANSTXZRNSPRXT",
            "A1KF4O3GA2MPZU",
            "A2XEBUI9EJ55OK",
            "A7YWW3KUHA54O",
            "A3DOA4P2WFIK9D",
            "ABJRG3JXAY5JL",
            "AI00TLC8V1PCT",
            "A2YWQEZX3UC3J1",
            "AM08S97P8ESGT",
            "A234HDVPYTUVNS",
            "AJ3B6LDE2HP5J",
            "A2GZIBBOG0DCV4",

            "A3MEKX9EL7SW8T",
            "A1GXILNJBV9CU7",
            "ANHPQG9GCMO4A",
            "A2CBAN119017AE",
            "A3FO6QR7E7PFQX",
            "A27OOP63XLO9TI",
            "A2EOVT31LL6KPV",
            "A1FNA83TYYU3QK",
            "A3JB7490MR9K86",
            "A2TIAYXTNQWU3T",
            "ADP5BND5THPTX",
            "A1H8RTR0E3Y362",

            "AUNIXHOL9EVMI",
            "AZKAGPPWORIRY",
            "A324X3KDTS7NYA",
            "A390CW53E1P0G4",
            "A2D0X18EHNKEOJ",
            "A3JN21B5ZOWUAN",
            "A1TG8VNKP4DSQR",
            "A2XZMRZUFPEDN4",
            "A2LJ4A527WOX9J",
            "A2RJLFEH0UEKI9",
            "AE5DW8GVLP9NX",
            "AIE8AMJ60B7OK",
            "A3ZKCWKG4097P",
            "A2H1I0AR67NWAC",
            "A3QXXOBP9MU5LY",
            "A25521KS9QCAMD",
            "AGQHFIWNI20PO",
            "A27XSKZJJPVQA4",
            "A1LCAPNEM1C36Z",
            "A31POKKHZJR1J4",
            "AOLDXB6WYN0UM",
            "A3SSWQ04XYPXBH",
            "A1BSQJM6E77NJE",
            "A2TX61L00VISA5",
            "AO4A5QLO9663Q",
            "A15MU3EQ4XZ3Y5",
            "A3IWJ2DYJQRA3T",
            "A1Q878J3NE8P81",
            "AAJB0R7QJO84W",
            "A2M1CHUCI6RHN8",
            "A6IUL9CVJZXRR",
            "A1FYY15VCM5WG1",
            "A1G2XVSR1VA5DI",
            "A1S15DUFSI8AUG",
            "ALYWZPYF4JAIT",
            "A2M4YX06LWP8WI",
            "A2O85NMVNLPKVN",
            "A3L0T0VL9A921N",

            "A1J16TEDOYCZTN",
            "A1Q7QCGNMXAKYW",
            "A38EHHIB10L47V",
            "A3R9S4ZZECZ6YL",

            "A1C66CX2XD756O",
            "A1ZB65LA390I4K",
            "AVU7CPPF2ZRAS",
            "A2E0SNTXJVT7WK",
            "ADVBD696BHNV5",
            "A12GXV8XMS007S",
            "A2LWARUGJLBYEW",
            "A2GFL5ZMWNE0PX",
            "AKPGW064GI9HE",

            "A3HF4YRA2L7XGC",
            "AGHZIK8D6X7QR",
            "A1F8D55J0FWDTN",

            "A1P7E7V3FCZKU6",
            "A1NL4BVLQ4L3N3",
            "A10A33FOX2NUBK",
            "AWZZ5CVHX2CD",
            "A4ZP7ZC4PI6TO",

            "A1Z88NGR2BK6A2",
            "A2MDL5WTJIU8SZ",
            "AP4RS91ZQ0OOI",
            "AFF5OAL5E3DIU",
            "A8460TGQE1FL7",
            "A3SUJTTQGF9GNF",
            "A346DYAAR4WSNS",
            "A93SQJNJQLDSS",
            "A2JKHJ0PX4J3L3",
            "A2WJI2JG7UW2O1",
            "ARJHEDRXLP6DM",
            "A1AGU0A4YA5RF9",
            "A2WV8TTM37P2CB",
            "AN630UQPG2CA4",

            "A30OJ8LMIAF6GP",
            "A8MCGN45KMHDH",
            "A33S43L213VSHQ",
            "A2NYIDFQSJW39B",
            "A31DTMEEVDDOIV",
            "A2FDUYD6UQ1BQ",
            "A3MTL1JKF2IXY3"));

    /** The DTID matched by the third party resolvers. */
    public static final String THIRD_PARTY_DTID = "A43PXU4ZN2AL1";

    /**
     * Holds the ids for this constant and decides whether it matches; every constructor ends by
     * setting it.
     */
    private final DeviceResolver mDeviceResolver;

    private Device(@Nonnull final String deviceTypeId) {
        this(ImmutableSet.of(deviceTypeId));
    }

    private Device(@Nonnull final ImmutableSet<String> deviceTypeIds) {
        this(new DeviceResolver(deviceTypeIds));
    }

    private Device(@Nonnull final DeviceResolver deviceResolver) {
        mDeviceResolver = deviceResolver;
    }

    /**
     * @return true if the DTID is a known member of this set and the resolver accepts the device.
     */
    boolean isDevice(@Nonnull final Context context, @Nonnull final String dtid) {
        // True only when the id is in the resolver's set and its runtime check also passes.
        return mDeviceResolver.isDevice(context, dtid);
    }

    /**
     * @return the device's DTIDs
     */
    @Nonnull
    public ImmutableSet<String> getDeviceTypeIds() {
        return mDeviceResolver.getDeviceTypeIds();
    }

    /**
     * Attempt to map a dtid to an expected Device.
     *
     * @param dtid The device type id.
     *
     * @return A resolved Device.
     */
    @Nonnull
    public static Optional<Device> resolve(@Nonnull final Context context, @Nonnull final String dtid) {
        // Declaration order decides the winner, so reordering constants whose sets overlap would
        // change the result.
        for (final Device device : Device.values()) {
            if (device.isDevice(context, dtid)) {
                return Optional.of(device);
            }
        }

        // Unlisted DTIDs fall back by manufacturer.
        if ("Amazon".equals(android.os.Build.MANUFACTURER)) {
            // Reached only when Build.MANUFACTURER equals "Amazon" exactly, compared
            // case-sensitively.
            DLog.logf("No explicit DTID list for %s, choosing 1P Device", dtid);
            return Optional.of(FirstPartyDTIDS);
        }

        DLog.logf("No explicit DTID list for %s, choosing 3P Device", dtid);
        // Any other manufacturer value, including null since equals is called on the literal,
        // falls back to ThirdParty without running its Grover check.
        return Optional.of(ThirdParty);
    }

    /**
     * A third party resolver that resolves to {@link Device#ThirdParty} only when the grover
     * APK is not installed.
     */
    private static class StandaloneThirdPartyResolver extends ThirdPartyResolver {
        @Override
        protected boolean resolveDevice(@Nonnull final Context context) {
            // Rejects the id when Grover is installed, which lets ThirdParty_GroverPreInstall
            // claim it instead.
            return !GroverUtils.isGroverInstalled(context);
        }
    }

    private static class GroverThirdPartyResolver extends ThirdPartyResolver {
        @Override
        protected boolean resolveDevice(@Nonnull final Context context) {
            return GroverUtils.isGroverInstalled(context);
        }
    }

    /**
     * Base resolver for devices using {@link #THIRD_PARTY_DTID}. Subclasses decide from runtime
     * conditions whether the device resolves.
     */
    private abstract static class ThirdPartyResolver extends DeviceResolver {
        /**
         * Every subclass matches the single THIRD_PARTY_DTID and differs only in resolveDevice.
         */
        public ThirdPartyResolver() {
            super(ImmutableSet.of(THIRD_PARTY_DTID));
        }
    }

    /**
     * A resolver for a device with a type id.
     */
    private static class DeviceResolver {
        private final ImmutableSet<String> mDeviceTypeIds;

        public DeviceResolver(@Nonnull final ImmutableSet<String> deviceTypeIds) {
            // A null set throws NullPointerException while the enum constant is being created.
            mDeviceTypeIds = Preconditions.checkNotNull(deviceTypeIds, "deviceTypeIds");
        }

        public boolean isDevice(@Nonnull final Context context, @Nonnull final String dtid) {
            // The && short-circuits, so resolveDevice runs only when the id is in the set; the
            // Grover lookup therefore happens only for THIRD_PARTY_DTID.
            return mDeviceTypeIds.contains(dtid) && resolveDevice(context);
        }

        @Nonnull
        private ImmutableSet<String> getDeviceTypeIds() {
            // Private, yet still reachable from Device because it sits in a nested class of
            // Device.
            return mDeviceTypeIds;
        }

        /**
         * @return true if the device should be resolved, otherwise false. By default,
         * the device always resolves.
         */
        protected boolean resolveDevice(@Nonnull final Context context) {
            return true;
        }
    }
}
