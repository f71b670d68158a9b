/*
 * Holds the string identifiers of the playback experiments and answers lookups over them through
 * static tables built once, when the class loads. WEBLABS registers each identifier with a default
 * treatment. getWeblabs turns it into a map from name to treatment code, and the static block
 * derives from it the set that shouldRestartAppOnChange consults. Per-device rollout maps let
 * getWeblabNameForPlaybackFeature pick the identifier a device type belongs to for a given
 * feature, while device-agnostic and device-specific tables drive shouldDoQosTagging and
 * getFeatureNameForQosTagging. isControl and isTreatment1 compare an experiment's current
 * treatment with the codes of the nested Treatment enum. No method here modifies the tables after
 * initialization, and the textual order of the static initializers matters.
 */
package com.amazon.avod.playback.weblabs;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.weblabs.PlaybackFeatureWeblab;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Centralizes information about the weblabs used by the playback library.
 */
@Deprecated
public class PlaybackWeblabs {
    // Playback Weblabs
    public static final String PLATFORM_METRICS_WEBLAB = "AIVPLAYERS_4727_50299";
    public static final String ENGAGEMENT_ERROR_RESOLUTION_MAYDAY_WEBLAB = "ATVANDROID_54927";
    public static final String AIVPLAYERS_DASH_HEURISTICS_WEBLAB = "AIVPLAYERS_5445_58983";
    public static final String AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB = "AIVPLAYERS_8_67923";
    /**
     * The MIYAGI and DAG constants below are the values stored in the per-device rollout maps
     * further down. A constant must also be added to WEBLABS for getWeblabs to report it.
     */
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_020_73719 = "AIVPLAYERS_1020_73719";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73724 = "AIVPLAYERS_1020_73724";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73725 = "AIVPLAYERS_1020_73725";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727 = "AIVPLAYERS_1020_73727";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728 = "AIVPLAYERS_1020_73728";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730 = "AIVPLAYERS_1020_73730";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735 = "AIVPLAYERS_1020_73735";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736 = "AIVPLAYERS_1020_73736";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737 = "AIVPLAYERS_1020_73737";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738 = "AIVPLAYERS_1020_73738";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73739 = "AIVPLAYERS_1020_73739";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73740 = "AIVPLAYERS_1020_73740";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73741 = "AIVPLAYERS_1020_73741";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73742 = "AIVPLAYERS_1020_73742";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73744 = "AIVPLAYERS_1020_73744";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73745 = "AIVPLAYERS_1020_73745";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73746 = "AIVPLAYERS_1020_73746";
    public static final String AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_80096 = "AIVPLAYERS_1020_80096";
    public static final String AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97029 = "AIVPLAYERS_3705_97029";
    public static final String AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97035 = "AIVPLAYERS_3705_97035";
    public static final String AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042 = "AIVPLAYERS_3705_97042";
    public static final String AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97043 = "AIVPLAYERS_3705_97043";

    /**
     * The constants from here on include the identifiers checked by the QoS tagging tables. A new
     * one takes part in tagging only once it is added to those tables, and appears in getWeblabs
     * only once it is added to WEBLABS.
     */
    public static final String AIVPLAYER_SYE_PLAYER_WEBLAB = "AIVPLAYERS_12263_177208";
    public static final String AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB = "AIVPLAYERS_FIRETV_MIRO_CAROUSELS_203132";
    public static final String AV_ANDROID_CHARON_SYNC = "AV_ANDROID_CHARON_SYNC_INTEGRATION_198672";
    public static final String ATVANDROID_PUSH_SCREEN_CHANGE_LANGUAGE = "ATVANDROID_PUSH_SCREEN_CHANGE_LANGUAGE_214549";
    public static final String AIVPLAYERS_LIVE_CACHE_WEBLAB = "AIVPLAYERS_LIVE_CACHE_218057";
    public static final String AV_ANDROID_AUTO_DOWNLOADS = "AV_ANDROID_AUTO_DOWNLOADS_CLIENT_INTEGRATION_232357";
    public static final String AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB = "AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986";

    private static final boolean SHOULD_RESTART_APP_ON_CHANGE = true;
    /**
     * Maps a device type ID to the auto scheme resolution weblab. This one map is used both as an
     * element of DEVICE_SPECIFIC_WEBLABS_LIST_FOR_QOS_TAGGING and as a key of
     * DEVICE_SPECIFIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING, so the key lookup in
     * getFeatureNameForQosTagging depends on both tables referring to a map with the same
     * contents.
     */
    private static ImmutableMap<String, String> MAP_DEVICE_TO_WEBLAB_FOR_AUTO_SCHEME_RESOLUTION_ROLLOUT =
            ImmutableMap.<String, String>builder()
                .put("A43PXU4ZN2AL1", AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB)
                .build();

    /**
     * Maps each device type ID to the single MIYAGI rollout weblab it belongs to, and is read by
     * getWeblabNameForPlaybackFeature. Many devices may share one weblab, but a device ID may
     * appear only once. ImmutableMap.Builder.build() throws IllegalArgumentException on a
     * duplicate key, which would fail class initialization.
     */
    private static final ImmutableMap<String, String> MAP_DEVICE_TO_WEBLAB_FOR_MIYAGI_STAGED_ROLLOUT =
            ImmutableMap.<String, String>builder()
                .put("A43PXU4ZN2AL1", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_80096)
                .put("A234HDVPYTUVNS", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("AJ3B6LDE2HP5J", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A2GZIBBOG0DCV4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A3MEKX9EL7SW8T", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A1GXILNJBV9CU7", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("ANHPQG9GCMO4A", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A2CBAN119017AE", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A3FO6QR7E7PFQX", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A27OOP63XLO9TI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A2EOVT31LL6KPV", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A1FNA83TYYU3QK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A3JB7490MR9K86", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730)
                .put("A2E50Q8IVZ79QG", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727)
                .put("A17PYKRA4ES6YB", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727)
                .put("AFRP7VQQ7US69", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727)
                .put("A2VZ790DVVI91K", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A2IK56KYGDHUVQ", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A1EXS4KWCX7GYC", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("ANSTXZRNSPRXT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A1KF4O3GA2MPZU", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A2XEBUI9EJ55OK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A7YWW3KUHA54O", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A3DOA4P2WFIK9D", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("ABJRG3JXAY5JL", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("AI00TLC8V1PCT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A2YWQEZX3UC3J1", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("AM08S97P8ESGT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728)
                .put("A2TIAYXTNQWU3T", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("ADP5BND5THPTX", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A1H8RTR0E3Y362", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("AUNIXHOL9EVMI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("AZKAGPPWORIRY", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A324X3KDTS7NYA", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A390CW53E1P0G4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A2D0X18EHNKEOJ", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A3JN21B5ZOWUAN", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A1TG8VNKP4DSQR", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A2XZMRZUFPEDN4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A2LJ4A527WOX9J", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735)
                .put("A2RJLFEH0UEKI9", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("AE5DW8GVLP9NX", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("AIE8AMJ60B7OK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A3ZKCWKG4097P", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A2H1I0AR67NWAC", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A3QXXOBP9MU5LY", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A25521KS9QCAMD", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("AGQHFIWNI20PO", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A27XSKZJJPVQA4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A1LCAPNEM1C36Z", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A31POKKHZJR1J4", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("AOLDXB6WYN0UM", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736)
                .put("A3SSWQ04XYPXBH", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A1BSQJM6E77NJE", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A2TX61L00VISA5", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("AO4A5QLO9663Q", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A15MU3EQ4XZ3Y5", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A3IWJ2DYJQRA3T", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A1Q878J3NE8P81", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("AAJB0R7QJO84W", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A2M1CHUCI6RHN8", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A6IUL9CVJZXRR", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A1FYY15VCM5WG1", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A1G2XVSR1VA5DI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737)
                .put("A2M4YX06LWP8WI", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738)
                .put("A2O85NMVNLPKVN", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738)
                .put("ALYWZPYF4JAIT", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73739)
                .put("A1S15DUFSI8AUG", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73740)
                .put("A2E0SNTXJVT7WK", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73742)
                .put("ADVBD696BHNV5", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73741)
                .put("A12GXV8XMS007S", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73744)
                .put("A2LWARUGJLBYEW", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73745)
                .put("A3L0T0VL9A921N", AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73746)
                .build();

    /**
     * Same shape as the MIYAGI map but read for DAG_BASED_PLAYBACK, under the same duplicate-key
     * rule. A device type may appear in both maps, as every key here except the first does, and
     * then gets a separate answer per feature.
     */
    private static final ImmutableMap<String, String> MAP_DEVICE_TO_WEBLAB_FOR_DAG_STAGED_ROLLOUT =
            ImmutableMap.<String, String>builder()
                .put("A43PXU4ZN2AL1", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97029)
                .put("A2M4YX06LWP8WI", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042)
                .put("A2O85NMVNLPKVN", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042)
                .put("ADVBD696BHNV5", AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97043)
                .build();

    /**
     * Define our list of weblabs.
     */
    @Deprecated
    public static final ImmutableSet<Entry> WEBLABS = ImmutableSet.<Entry>builder()
            .add(new Entry(PLATFORM_METRICS_WEBLAB))
            .add(new Entry(ENGAGEMENT_ERROR_RESOLUTION_MAYDAY_WEBLAB))
            .add(new Entry(AIVPLAYERS_DASH_HEURISTICS_WEBLAB))
            .add(new Entry(AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_80096))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73724))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73725))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_020_73719))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73730))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73727))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73728))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73735))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73736))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73737))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73738))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73739))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73740))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73746))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73742))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73741))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73744))
            .add(new Entry(AIVPLAYERS_MIYAGI_STAGED_ROLLOUT_WEBLABS_1020_73745))
            .add(new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97029))
            .add(new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97035))
            .add(new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97042))
            .add(new Entry(AIVPLAYERS_DAG_STAGED_ROLLOUT_WEBLABS_3705_97043))
            .add(new Entry(AIVPLAYER_SYE_PLAYER_WEBLAB))
            .add(new Entry(AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB))
            .add(new Entry(ATVANDROID_PUSH_SCREEN_CHANGE_LANGUAGE))
            .add(new Entry(AV_ANDROID_CHARON_SYNC))
            .add(new Entry(AV_ANDROID_AUTO_DOWNLOADS))
            .add(new Entry(AIVPLAYERS_LIVE_CACHE_WEBLAB))
            .add(new Entry(AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB))
            .build();

    /**  Create the immutable weblabs set that should cause app restart on change. */
    private static final ImmutableSet<String> RESTART_ON_APP_CHANGE_WEBLABS;

    /** Creates a static block to generate an immutable set of weblabs that should relaunch the app on change. */
    static {
        // Reads WEBLABS, so this block must stay textually after that field's initializer; placed
        // above it, WEBLABS would still be null and the loop would throw during class
        // initialization. Every entry in WEBLABS is built with the one-argument constructor, whose
        // restart flag is false, so the resulting set is empty and shouldRestartAppOnChange
        // returns false for every experiment.
        ImmutableSet.Builder<String> builder =  ImmutableSet.builder();
        for (final Entry entry : WEBLABS) {
            if (entry.mShouldRestartInBackgroundOnChange) {
                builder.add(entry.getName());
            }
        }
        RESTART_ON_APP_CHANGE_WEBLABS = builder.build();
    }

    // Feature name constants
    public static final String FEATURE_NAME_LIVE_FRONT_BUFFER = "LvFrtBuf";
    /**
     * These short tags are what getFeatureNameForQosTagging returns. Each one is the value for
     * exactly one weblab in the two feature-name maps below: five in the device-agnostic map and
     * AutoRes in the device-specific one.
     */
    public static final String FEATURE_NAME_DASH_HEURISTICS = "DshHeu";
    public static final String FEATURE_NAME_SYE_PLAYER = "Sye";
    public static final String FEATURE_NAME_FIRETV_MIRO_CAROUSELS = "FtvMiro";
    public static final String FEATURE_NAME_AUTO_SCHEME_RESOLUTION = "AutoRes";
    public static final String FEATURE_NAME_LIVE_CACHE = "LiveCache";

    // set of device agnostic weblabs for QoS marker tagging.
    private static Set<String> DEVICE_AGNOSTIC_WEBLABS_SET_FOR_QOS_TAGGING = Sets.newHashSet(
            AIVPLAYERS_DASH_HEURISTICS_WEBLAB,
            AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB,
            AIVPLAYER_SYE_PLAYER_WEBLAB,
            AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB,
            AIVPLAYERS_LIVE_CACHE_WEBLAB);

    // Weblab to Feature name mapping for QoS tagging.
    private static ImmutableMap<String, String> DEVICE_AGNOSTIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING =
            ImmutableMap.<String, String>builder()
                    .put(AIVPLAYERS_DASH_HEURISTICS_WEBLAB, FEATURE_NAME_DASH_HEURISTICS)
                    .put(AIVPLAYERS_LIVE_FRONT_BUFFER_WEBLAB, FEATURE_NAME_LIVE_FRONT_BUFFER)
                    .put(AIVPLAYER_SYE_PLAYER_WEBLAB, FEATURE_NAME_SYE_PLAYER)
                    .put(AIVPLAYERS_FIRETV_MIRO_CAROUSEL_LAUNCH_WEBLAB, FEATURE_NAME_FIRETV_MIRO_CAROUSELS)
                    .put(AIVPLAYERS_LIVE_CACHE_WEBLAB, FEATURE_NAME_LIVE_CACHE)
                    .build();

    // List of device specific weblabs for QoS marker tagging.
    private static List<ImmutableMap<String, String>> DEVICE_SPECIFIC_WEBLABS_LIST_FOR_QOS_TAGGING =
            Lists.newArrayList(
                    MAP_DEVICE_TO_WEBLAB_FOR_AUTO_SCHEME_RESOLUTION_ROLLOUT);

    // Weblab to Feature name mapping for QoS tagging.
    private static ImmutableMap<ImmutableMap<String, String>, String> DEVICE_SPECIFIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING =
            ImmutableMap.<ImmutableMap<String, String>, String>builder()
            // Auto Scheme Res
            .put(MAP_DEVICE_TO_WEBLAB_FOR_AUTO_SCHEME_RESOLUTION_ROLLOUT,
                    FEATURE_NAME_AUTO_SCHEME_RESOLUTION)
            .build();

    /**
     * Are we performing tagging or not for the weblab related QosMetrics,
     * returns the consolidated boolean
     */
    @Nullable
    public static boolean shouldDoQosTagging(@Nonnull final String weblabName,
                                             @Nonnull final String deviceTypeId) {
        // Both arguments are required; a null throws NullPointerException before any lookup.
        Preconditions.checkNotNull(weblabName, "weblabName");
        Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");

        // A device-agnostic weblab is tagged on every device type, so the device ID is not
        // consulted. This set must list the same weblabs as
        // DEVICE_AGNOSTIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING, or a weblab could be tagged
        // here while getFeatureNameForQosTagging returns null for it.
        if (DEVICE_AGNOSTIC_WEBLABS_SET_FOR_QOS_TAGGING.contains(weblabName)) {
            return true;
        }

        // For device-specific rollouts, a weblab counts only if this device type is mapped to
        // exactly that weblab. Example: AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986 on device
        // A43PXU4ZN2AL1 returns true. On any other device, get returns null, equals(null) is
        // false, and the method falls through to false.
        for (ImmutableMap<String, String> deviceSpecificWeblabMap : DEVICE_SPECIFIC_WEBLABS_LIST_FOR_QOS_TAGGING) {

            // Compare weblabName with the deviceSpecificWeblabMap by validating if the deviceType exists, followed by
            // validating that the weblab name matches.
            if (weblabName.equals(deviceSpecificWeblabMap.get(deviceTypeId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get Feature name for the provided Weblab name.
     */
    @Nullable
    public static String getFeatureNameForQosTagging(@Nonnull final String weblabName) {
        // The lookup order mirrors shouldDoQosTagging: first the device-agnostic map, then the
        // device-specific rollout maps.
        Preconditions.checkNotNull(weblabName, "weblabName");
        final String featureNameForDeviceAgnosticWeblab = DEVICE_AGNOSTIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING.get(weblabName);

        if (featureNameForDeviceAgnosticWeblab != null) {
            return featureNameForDeviceAgnosticWeblab;
        }

        // Unlike shouldDoQosTagging, this scan ignores the device type: containsValue matches the
        // weblab whichever device it is mapped to. The matching rollout map itself is the key into
        // the feature-name map, so AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986 yields AutoRes.
        // ImmutableMap keys compare by contents, so two rollout maps with identical contents would
        // be a duplicate key when that map is built.
        for (ImmutableMap<String, String> deviceSpecificWeblabMap : DEVICE_SPECIFIC_WEBLABS_LIST_FOR_QOS_TAGGING) {
            if (deviceSpecificWeblabMap.containsValue(weblabName)) {
                // This gives null if a rollout map in the list has no entry in the feature-name
                // map, so each list element needs a matching key there.
                return DEVICE_SPECIFIC_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING.get(deviceSpecificWeblabMap);
            }
        }

        // Null means the weblab is in neither table, and callers must handle it, as the @Nullable
        // marks.
        return null;
    }

    public static ImmutableMap<String, String> getWeblabs() {
        // Builds a fresh map on each call, from weblab name to the code of its default treatment;
        // every current entry maps to C. Entry does not override equals, so WEBLABS would keep two
        // entries with the same name, and this builder would then throw IllegalArgumentException
        // on the duplicate key.
        final ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.builder();
        for (final Entry entry : WEBLABS) {
            mapBuilder.put(entry.getName(), entry.getDefaultTreatment().mValue);
        }
        return mapBuilder.build();
    }

    public static boolean shouldRestartAppOnChange(@Nonnull final Experiment experiment) {
        // Matches on the experiment name alone. There is no null check, so a null experiment
        // throws when getName() is called.
        return RESTART_ON_APP_CHANGE_WEBLABS.contains(experiment.getName());
    }

    public static boolean isControl(@Nonnull final Experiment experiment) {
        Preconditions.checkNotNull(experiment);
        // Compares the experiment's current treatment with the code C. The result is false for T1
        // and every other code, and a null treatment makes the equals call throw
        // NullPointerException.
        return experiment.getTreatment().equals(Entry.Treatment.CONTROL.mValue);
    }

    public static boolean isTreatment1(@Nonnull final Experiment experiment) {
        Preconditions.checkNotNull(experiment);
        // The same comparison against T1; control and every other treatment give false.
        return experiment.getTreatment().equals(Entry.Treatment.TREATMENT_1.mValue);
    }

    @Nullable
    public static String getWeblabNameForPlaybackFeature(@Nonnull final String deviceTypeId,
                                @Nonnull final PlaybackFeatureWeblab playbackFeatureWeblab) {
        // Both arguments are checked first; without this check, a switch on a null enum value
        // would throw anyway, only with a less specific message.
        Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");
        Preconditions.checkNotNull(playbackFeatureWeblab, "playbackFeatureWeblab");

        // Each case reads one device-to-weblab map, so a device type absent from that map gives
        // null. Any feature value without a case here also gives null.
        switch (playbackFeatureWeblab) {
            case MIYAGI:
                return MAP_DEVICE_TO_WEBLAB_FOR_MIYAGI_STAGED_ROLLOUT.get(deviceTypeId);
            case DAG_BASED_PLAYBACK:
                return MAP_DEVICE_TO_WEBLAB_FOR_DAG_STAGED_ROLLOUT.get(deviceTypeId);
            default:
                return null;
        }
    }

    /**
     * Definition of a weblab.
     */
    @Deprecated
    private static class Entry {
        private final String mName;
        /**
         * The mValue code of this treatment is what getWeblabs reports for the entry.
         */
        private final Treatment mDefaultTreatment;
        /**
         * Read directly by the outer class's static block to build RESTART_ON_APP_CHANGE_WEBLABS;
         * Java lets the enclosing class reach this private field.
         */
        private final boolean mShouldRestartInBackgroundOnChange;

        /** For weblabs that take control to trigger, and should not restart the app in the background on change. */
        Entry(@Nonnull final String name) {
            // Delegates with CONTROL as the default and no restart; every entry in WEBLABS is
            // created this way.
            this(name, Treatment.CONTROL, false);
        }

        /**
         * For weblabs that take control to trigger.
         * @param name weblab name.
         * @param shouldRestartInBackgroundOnChange Whether the app should restart in background or not.
         */
        Entry(@Nonnull final String name, final boolean shouldRestartInBackgroundOnChange) {
            this(name, Treatment.CONTROL, shouldRestartInBackgroundOnChange);
        }

        /**
         * Creates a weblab entry.
         * @param name weblab name.
         * @param defaultTreatment default treatment.
         * @param shouldRestartInBackgroundOnChange Whether the app should restart in background or not.
         */
        Entry(@Nonnull final String name, @Nonnull final Treatment defaultTreatment,
              final boolean shouldRestartInBackgroundOnChange) {
            // Name and default treatment are required. A null fails fast here, which for WEBLABS
            // entries means during class initialization.
            mName = Preconditions.checkNotNull(name, "name");
            mDefaultTreatment = Preconditions.checkNotNull(defaultTreatment, "defaultTreatment");
            mShouldRestartInBackgroundOnChange = shouldRestartInBackgroundOnChange;
        }

        @Nonnull
        public String getName() {
            return mName;
        }

        @Nonnull
        public Treatment getDefaultTreatment() {
            return mDefaultTreatment;
        }

        @Override
        public String toString() {
            // Lists all three fields, including the restart flag, which has no getter.
            return MoreObjects.toStringHelper(this)
                    .add("name", mName)
                    .add("defaultTreatment", mDefaultTreatment)
                    .add("shouldRestartInBackgroundOnChange", mShouldRestartInBackgroundOnChange)
                    .toString();
        }

        /**
         * Describes the treatments available in weblabs.
         */
        private enum Treatment {
            /**
             * These code strings are what getWeblabs reports as defaults and what isControl and
             * isTreatment1 compare against, so changing one changes those results.
             */
            CONTROL("C"),
            TREATMENT_1("T1"),
            TREATMENT_2("T2"),
            TREATMENT_3("T3"),
            TREATMENT_4("T4"),
            TREATMENT_5("T5"),
            TREATMENT_6("T6"),
            TREATMENT_7("T7"),
            TREATMENT_8("T8"),
            TREATMENT_9("T9"),
            TREATMENT_10("T10"),
            TREATMENT_11("T11"),
            TREATMENT_12("T12"),
            TREATMENT_13("T13"),
            TREATMENT_14("T14"),
            TREATMENT_15("T15");

            private final String mValue;

            Treatment(@Nonnull final String value) {
                // The code must be non-null, because isControl and isTreatment1 pass it to equals
                // and getWeblabs puts it into an ImmutableMap, which rejects null values.
                mValue = Preconditions.checkNotNull(value, "value");
            }
        }
    }
}
