package com.amazon.avod.weblabs;

import com.amazon.avod.experiments.MobileWeblab;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Centralized location to track all Active Weblabs for Android
 */
public class ActiveWeblabs {

    // AV Profiles Gating
    public static final String AV_PROFILES_GATING = "AV_PROFILES_V1_214292";

    // AV Profile Experiment
    public static final String AV_PROFILES_EXPERIMENT = "AV_PROFILES_V1_EXPERIMENT_237810";

    // Purchase Out of Box Auth Model
    public static final String ATV_PURCHASE_OOB_AUTH_MODEL_SUPPORTED = "ATV_PURCHASE_OOB_AUTH_MODEL_SUPPORTED_202495";

    // Purchase WebView URLs
    public static final String ATVANDROID_WEBVIEW_PURCHASING = "ATVANDROID_WEBVIEW_PURCHASING_215259";

    // Aloysius Refactor
    public static final String AV_ANDROID_ALOYSIUS_REFACTOR = "AV_ANDROID_ALOYSIUS_228110";

    // Disable long press on browse items
    public static final String ATVANDROID_DISABLE_LONG_PRESS = "ATVANDROID_DISABLE_LONG_PRESS_229691";

    // Independent Video Rolls and Image carousels
    public static final String ATVANDROID_HOME_PAGE_VIDEO_ROLLS = "ATVANDROID_PREVIEW_ROLLS_CAROUSELS_231343";

    // AV Android Auto downloads client integration on ATV.
    public static final String AV_ANDROID_AUTO_DOWNLOADS = "AV_ANDROID_AUTO_DOWNLOADS_CLIENT_INTEGRATION_232357";

    // Charon Sync
    public static final String AV_ANDROID_CHARON_SYNC= "AV_ANDROID_CHARON_SYNC_INTEGRATION_198672";

    // Badging updates
    public static final String ATVANDROID_BADGING_UPDATES = "ATVANDROID_BADGING_UPDATES_221536";

    // Enables pull to shuffle on my stuff
    public static final String ATVANDROID_PULL_TO_SHUFFLE = "ATVANDROID_PULL_TO_SHUFFLE_V2_231978";

    // 3P Aviator HFR launch
    public static final String AIVPLAYERS_3P_AVIATOR_HFR_LAUNCH_WEBLAB = "AIVPLAYERS_3P_AVIATOR_HFR_223619";

    // Playback Sessions PMET Reporting
    public static final String AIVPLAYERS_PLAYBACK_SESSIONS_PMET_REPORTING_LAUNCH_WEBLAB = "AIVPLAYERS_240262";
    /**
     * Feature names are the short tokens written into the running-experiments string. The mnemonic
     * itself is not part of that string.
     */
    private static final String FEATURE_NAME_PLAYBACK_SESSIONS_PMET_REPORTING = "PlSesRep";

    // postManifest
    public static final String AIVPLAYERS_POSTMANIFEST_ALL_CUSTOMERS = "AIVPLAYERS_232514";
    private static final String FEATURE_NAME_POSTMANIFEST = "PostManifest";

    public static final String AIVPLAYERS_POSTMANIFEST_BUFFER_WEBLAB = "AIVPLAYERS_243004";
    private static final String FEATURE_NAME_POSTMANIFEST_BUFFER = "PManifestBuffer";

    // PM Fatal Feature Usage in QoS
    public static final String AIVPLAYERS_POSTMANIFEST_FATAL_WEBLAB = "AIVPLAYERS_250630";
    private static final String FEATURE_NAME_POSTMANIFEST_FATAL = "PManifestFatal";

    // MLF V2
    public static final String AIVPLAYERS_MLFV2_WEBLAB = "AIVPLAYERS_250245";
    private static final String FEATURE_NAME_MLFV2 = "MLFv2";

    // Live cache
    public static final String AIVPLAYERS_LIVE_CACHE_WEBLAB = "AIVPLAYERS_LIVE_CACHE_218057";

    // AndroidTV NG Experience V2 (follow feature)
    public static final String ATVANDROID_FOLLOWING_EXPERIMENT = "ATVANDROID_FOLLOWING_V2_241750";
    public static final String ATVANDROID_FOLLOWING_LAUNCH = "ATVANDROID_FOLLOWING_LAUNCH_241752";

    // To enable AUTO_SCHEME resolution
    public static final String AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB = "AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986";

    /**
     * Lookups use the string value, not the constant's name, so only the value has to match the
     * MobileWeblab name.
     */
    public static final String PVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_LAUNCH_WEBLAB = "AIVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_245364";
    private static final String FEATURE_NAME_LIVE_SLIDING_WINDOW_POLICY = "LiveWindow";

    // To enable originals carousel artwork
    public static final String ATVANDROID_ORIGINALS_CAROUSEL_ARTWORK = "ATVANDROID_ORIGINALS_CAROUSEL_ARTWORK_239261";

    // To enable cast notifications
    public static final String ATVANDROID_2S_ENABLE_CAST_NOTIFICATIONS = "ATVANDROID_2S_ENABLE_CAST_NOTIFICATIONS_259573";

    // To enable moving bottom nav bar into a row
    public static final String ATVANDROID_MY_STUFF_ROW_BOTTOM_NAVIGATION_BAR = "ATVANDROID_BOTTOM_NAVIGATION_MY_STUFF_ROW_251876";

    // First time downloader
    public static final String ATVANDROID_FIRST_TIME_DOWNLOADER = "ATVANDROID_FIRST_TIME_DOWNLOADER_248439";

    // Find page
    public static final String ATVANDROID_FIND_PAGE = "ATVANDROID_FIND_PAGE_242240";
    public static final String ATVANDROID_FIND_PAGE_LAUNCH = "ATVANDROID_FIND_PAGE_LAUNCH_240984";

    // Download quality dialog frequency
    public static final String ATVANDROID_DOWNLOAD_QUALITY_DIALOG_FREQUENCY = "ATVANDROID_DOWNLOAD_QUALITY_DIALOG_FREQUENCY_251595";

    // Preview rolls for the Japan marketplace
    public static final String ATVANDROID_PREVIEW_ROLLS_JAPAN = "ATVANDROID_PREVIEW_ROLLS_JP_252486";

    // Preview rolls transform V2
    public static final String ATVANDROID_PREVIEW_ROLLS_TRANSFORM_V2 = "ATVANDROID_PREVIEW_ROLLS_TRANSFORM_V2_252717";

    /*
     * Contains a mapping of Weblab Mnemonic to the name of a PV Player Enum we send to QoSAgent
     * based on ABTestVariantID
     */
    private static ImmutableMap<String, String> CLIENT_SDK_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING =
            ImmutableMap.<String, String>builder()
                    .put(AIVPLAYERS_POSTMANIFEST_ALL_CUSTOMERS, FEATURE_NAME_POSTMANIFEST)
                    .put(AIVPLAYERS_PLAYBACK_SESSIONS_PMET_REPORTING_LAUNCH_WEBLAB, FEATURE_NAME_PLAYBACK_SESSIONS_PMET_REPORTING)
                    .put(AIVPLAYERS_POSTMANIFEST_BUFFER_WEBLAB, FEATURE_NAME_POSTMANIFEST_BUFFER)
                    .put(PVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_LAUNCH_WEBLAB,
                            FEATURE_NAME_LIVE_SLIDING_WINDOW_POLICY)
                    .put(AIVPLAYERS_POSTMANIFEST_FATAL_WEBLAB, FEATURE_NAME_POSTMANIFEST_FATAL)
                    .put(AIVPLAYERS_MLFV2_WEBLAB, FEATURE_NAME_MLFV2)
                    .build();

    /**
     * Every key of the QoS map must also be listed here, or getRunningExperimentsString leaves it
     * out without notice. Names must be unique, because uniqueIndex below throws on a duplicate
     * and that fails loading this class.
     */
    private static final ImmutableSet<MobileWeblab> CLIENT_SDK_WEBLABS = ImmutableSet.of(
            new MobileWeblab(ATVANDROID_MY_STUFF_ROW_BOTTOM_NAVIGATION_BAR),
            new MobileWeblab(ATVANDROID_ORIGINALS_CAROUSEL_ARTWORK),
            new MobileWeblab(AIVPLAYERS_LIVE_CACHE_WEBLAB),
            new MobileWeblab(AIVPLAYERS_AUTO_SCHEME_RESOLUTION_WEBLAB),
            new MobileWeblab(ATVANDROID_FOLLOWING_EXPERIMENT),
            new MobileWeblab(ATVANDROID_FOLLOWING_LAUNCH),
            new MobileWeblab(ATV_PURCHASE_OOB_AUTH_MODEL_SUPPORTED),
            new MobileWeblab(ATVANDROID_WEBVIEW_PURCHASING),
            new MobileWeblab(AV_ANDROID_CHARON_SYNC),
            new MobileWeblab(AV_ANDROID_AUTO_DOWNLOADS),
            new MobileWeblab(ATVANDROID_HOME_PAGE_VIDEO_ROLLS),
            new MobileWeblab(ATVANDROID_BADGING_UPDATES),
            new MobileWeblab(ATVANDROID_FIND_PAGE),
            new MobileWeblab(ATVANDROID_FIND_PAGE_LAUNCH),
            new MobileWeblab(ATVANDROID_DOWNLOAD_QUALITY_DIALOG_FREQUENCY),
            new MobileWeblab(ATVANDROID_PULL_TO_SHUFFLE),
            new MobileWeblab(ATVANDROID_DISABLE_LONG_PRESS),
            new MobileWeblab(AV_ANDROID_ALOYSIUS_REFACTOR),
            new MobileWeblab(AIVPLAYERS_3P_AVIATOR_HFR_LAUNCH_WEBLAB),
            new MobileWeblab(AIVPLAYERS_POSTMANIFEST_ALL_CUSTOMERS),
            new MobileWeblab(AIVPLAYERS_PLAYBACK_SESSIONS_PMET_REPORTING_LAUNCH_WEBLAB),
            new MobileWeblab(AV_PROFILES_GATING),
            new MobileWeblab(AV_PROFILES_EXPERIMENT),
            new MobileWeblab(AIVPLAYERS_POSTMANIFEST_BUFFER_WEBLAB),
            new MobileWeblab(PVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_LAUNCH_WEBLAB),
            new MobileWeblab(ATVANDROID_FIRST_TIME_DOWNLOADER),
            new MobileWeblab(AIVPLAYERS_MLFV2_WEBLAB),
            new MobileWeblab(AIVPLAYERS_POSTMANIFEST_FATAL_WEBLAB),
            new MobileWeblab(ATVANDROID_PREVIEW_ROLLS_JAPAN),
            new MobileWeblab(ATVANDROID_PREVIEW_ROLLS_TRANSFORM_V2),
            new MobileWeblab(ATVANDROID_2S_ENABLE_CAST_NOTIFICATIONS)
    );

    /**
     * Map to retrieve a {@link com.amazon.avod.experiments.MobileWeblab} by mnemonic.
     */
    private static final ImmutableMap<String, MobileWeblab> CLIENT_SDK_WEBLABS_MAP =
            Maps.uniqueIndex(CLIENT_SDK_WEBLABS, new Function<MobileWeblab, String>() {
        @Override
        public String apply(final MobileWeblab mobileWeblab) {
            // The name becomes the lookup key. Two weblabs with the same name make uniqueIndex
            // throw IllegalArgumentException during class initialization.
            return mobileWeblab.getName();
        }
    });

    /**
     * @return the list of Weblabs {@link MobileWeblab} used by the client SDK.
     */
    @Nonnull
    public static ImmutableMap<String, MobileWeblab> getClientSdkWeblabs() {
        // The same immutable map is returned on every call, and callers cannot add or remove
        // weblabs.
        return CLIENT_SDK_WEBLABS_MAP;
    }

    /**
     * Provide the Weblab Mnemonics mapping along with enum represting Feature Flags to QoSAgent
     *
     * @return map with weblab mnemonic as keys and PV Player enums as values.
     */
    public static ImmutableMap<String, String> getClientSdkWeblabsToReportToQos() {
        // Keys are weblab mnemonics and values are the short feature tokens, in the order they
        // were put into the builder.
        return CLIENT_SDK_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING;
    }

    /**
     * @param clientSdkWeblabs list of weblab mnemonic's used by client SDK
     * @return String of runningExperiments in format
     * featureName_1:treatment_1,featureName_2:treatment_2,
     */
    public static String getRunningExperimentsString(final ImmutableMap<String, MobileWeblab> clientSdkWeblabs) {
        // Only the QoS map is walked, so a weblab without a feature token never appears, whatever
        // the argument holds.
        final ImmutableMap<String, String> runningExperimentsMap =
                ActiveWeblabs.getClientSdkWeblabsToReportToQos();

        final StringBuilder runningExperimentsStringBuilder = new StringBuilder();

        // ImmutableMap keeps insertion order, so the output order is always PostManifest,
        // PlSesRep, PManifestBuffer, LiveWindow, PManifestFatal, MLFv2.
        for (final Map.Entry<String, String> entry : runningExperimentsMap.entrySet()) {
            final String weblabMnemonic = entry.getKey();
            final String featureName = entry.getValue();
            // A mnemonic missing from the argument gives null, and its entry is skipped rather
            // than failing.
            final MobileWeblab weblab = clientSdkWeblabs.get(weblabMnemonic);
            if (weblab != null && featureName != null) {
                runningExperimentsStringBuilder.append(featureName);
                runningExperimentsStringBuilder.append(":");
                // The treatment is read each time this runs, so the string reflects the assignment
                // at call time.
                runningExperimentsStringBuilder.append(weblab.getCurrentTreatment().toReportableString());
                // Every entry ends with a comma, including the last. With two matches the result
                // looks like "PostManifest:<treatment>,MLFv2:<treatment>,".
                runningExperimentsStringBuilder.append(",");
            }
        }

        // Returns an empty string when no mapped weblab is present in the argument.
        return runningExperimentsStringBuilder.toString();
    }
}
