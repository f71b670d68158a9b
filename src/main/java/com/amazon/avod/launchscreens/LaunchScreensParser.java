package com.amazon.avod.launchscreens;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parser for launch screens data. */
public class LaunchScreensParser {

    /** JSON key for launch screen response. */
    private static final String RESPONSE_KEY = "response";

    /** JSON key for launch screen app version. */
    private static final String APP_VERSION_KEY = "app_version";

    /** JSON key for launch screen auto transition delay. */
    private static final String AUTO_TRANSITION_DELAY_KEY = "auto_transition_delay";

    /** JSON key for launch screen group. */
    private static final String SCREENS_KEY = "screens";

    /** JSON key for launch screen welcome group. */
    private static final String WELCOME_KEY = "welcome";

    /** JSON key for launch screen push group. */
    private static final String PUSH_KEY = "push";

    /** JSON key for the location of the screen. */
    private static final String SCREEN_LINK_KEY = "screen_link";

    /** JSON key for the page type of the screen type. */
    private static final String PAGE_TYPE_KEY = "page_type";

    /** JSON key for whether or not the dismiss button should be secondary style. */
    private static final String DISMISS_BUTTON_SECONDARY_KEY = "dismiss_button_secondary";

    /** JSON key for the list of Weblab names that need to be active with a particular treatment in order for the screen to be shown. */
    private static final String WEBLAB_LIST_KEY = "weblabs";

    /** JSON key for the Weblab name that needs to be active in order for the screen to be shown. */
    private static final String WEBLAB_KEY = "weblab";

    /** JSON key for the Weblab treatment that is needed for every active weblab name in order for the screen to be shown. */
    private static final String WEBLAB_TREATMENT_KEY = "weblab_treatment";

    /** JSON key for whether or not to hide native button. */
    private static final String HIDE_NATIVE_BUTTON = "hide_native_button";

    private final DeviceProperties mDeviceProperties;

    /** Constructor for LaunchScreensParser */
    public LaunchScreensParser() {
        // The app major version from DeviceProperties selects which response entry is used.
        this(DeviceProperties.getInstance());
    }

    private LaunchScreensParser(@Nonnull final DeviceProperties deviceProperties) {
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    /**
     * Parses launch screen json data into a {@link LaunchScreensModel} object.
     * @param jsonData  Data to be parsed.
     * @return  {@link LaunchScreensModel}
     * @throws JSONException When there is a problem parsing the raw JSON data from Arcus.
     * @throws JsonContractException When the Json data does not meet the expected contract.
     */
    @Nonnull
    public LaunchScreensModel parseLaunchScreensData(@Nonnull final JSONObject jsonData)
            throws JSONException, JsonContractException {
        Preconditions.checkNotNull(jsonData, "jsonData");

        // If no entry matches the current app version, this throws JsonContractException, and the
        // caller keeps any earlier model.
        final Optional<JSONObject> dataToUse = getDataToUseForCurrentAppVersion(jsonData);

        if (!dataToUse.isPresent()) {
            throw new JsonContractException(
                    "Launch screens data not found for current app version: " + mDeviceProperties.getAppMajorVersion());
        }

        final JSONObject data = dataToUse.get();
        // A missing key defaults to 0 and negative values are clamped, so -500 becomes 0 and the
        // model's non-negative check cannot throw.
        final int autoTransitionDelayMillis = Math.max(0, data.optInt(AUTO_TRANSITION_DELAY_KEY, 0));

        // "screens" is required and throws JSONException if missing. The welcome and push groups
        // inside it are optional.
        final JSONObject screensData = data.getJSONObject(SCREENS_KEY);
        final ImmutableList<LaunchScreenItem> welcomeScreens = getScreenLinks(screensData, WELCOME_KEY);
        final ImmutableList<LaunchScreenItem> pushScreens = getScreenLinks(screensData, PUSH_KEY);
        // A missing key reads as false for both flags.
        final boolean isDismissButtonSecondary = data.optBoolean(DISMISS_BUTTON_SECONDARY_KEY);
        final boolean shouldHideNativeButton = data.optBoolean(HIDE_NATIVE_BUTTON);

        return new LaunchScreensModel(welcomeScreens, pushScreens, isDismissButtonSecondary, autoTransitionDelayMillis, shouldHideNativeButton);
    }

    /**
     * When multiple configs are sent down from Arcus, each entry carries an app version. This returns the
     * entry whose app version is at most the current app major version while the next entry's app version
     * is above it, or absent if the current app major version is below the first entry's app version.
     *
     * @param launchScreenData json object containing the list of entries with app versions.
     * @return optional containing the proper entry to be used
     */
    private Optional<JSONObject> getDataToUseForCurrentAppVersion(JSONObject launchScreenData) throws JSONException {
        // Entries must be in ascending app_version order. The last entry whose version is at most
        // the current one wins. Example: versions [3, 5, 8] with current 6 gives the 5 entry,
        // current 9 gives the 8 entry, and current 2 gives absent.
        final JSONArray appVersionEntriesJson = launchScreenData.getJSONArray(RESPONSE_KEY);

        // An empty response array yields absent, which the caller turns into an exception.
        if (appVersionEntriesJson.length() > 0) {
            final int currentAppVersion = mDeviceProperties.getAppMajorVersion();
            JSONObject currentEntry = appVersionEntriesJson.getJSONObject(0);

            // Only the first entry is compared with the lower bound; below it nothing applies.
            if (currentAppVersion < currentEntry.getInt(APP_VERSION_KEY)) {
                return Optional.absent();
            }

            for (int i = 1; i < appVersionEntriesJson.length(); i++) {
                JSONObject nextEntry = appVersionEntriesJson.getJSONObject(i);

                int currentEntryAppVersion = currentEntry.getInt(APP_VERSION_KEY);
                int nextEntryAppVersion = nextEntry.getInt(APP_VERSION_KEY);
                if (currentEntryAppVersion <= currentAppVersion && currentAppVersion < nextEntryAppVersion) {
                    return Optional.of(currentEntry);
                }
                currentEntry = nextEntry;
            }

            // Reached when the current version is at or above every later entry, so the last entry
            // applies.
            return Optional.of(currentEntry);
        }

        return Optional.absent();
    }

    /**
     * Take in data about a group of launch screens of a particular type (ex: Welcome, Push) and for each launch_screen,
     * make a launch screen object (ie, an object containing the screen url and page type for a given screen).
     * @param launchScreenGroupsData list of individual launch_screen objects.
     * @return ImmutableList of LaunchScreenItem objects which contain data about the url of the location for the screen
     *         and its page type.
     */
    @Nonnull
    private ImmutableList<LaunchScreenItem> createLaunchItemsFromJsonArray(@Nonnull final JSONArray launchScreenGroupsData) {
        final ImmutableList.Builder<LaunchScreenItem> launchItemsBuilder = ImmutableList.builder();

        for (int i = 0; i < launchScreenGroupsData.length(); i++) {

            // Each item is parsed on its own. A malformed item, including one with bad weblab
            // entries, is logged and skipped while the rest still load.
            try {
                final JSONObject launchItemDataJsonObject = launchScreenGroupsData.getJSONObject(i);
                final String screenUrl = launchItemDataJsonObject.getString(SCREEN_LINK_KEY);
                final String pageType = launchItemDataJsonObject.getString(PAGE_TYPE_KEY);

                // Items without a weblabs key are always kept.
                if ((launchItemDataJsonObject.has(WEBLAB_LIST_KEY)) && (!areWeblabsActive(launchItemDataJsonObject))) {
                    DLog.logf("Punting launch screen because all associated weblabs do not match the specified treatment.");
                    continue;
                }

                launchItemsBuilder.add(new LaunchScreenItem(screenUrl, pageType));
            } catch (JSONException e) {
                // i + 1 gives a 1-based item number in the log.
                DLog.warnf("Encountered parse error for launch screen item number %d while parsing %s. Exception: %s",
                        i + 1, launchScreenGroupsData, e.getMessage());
            }

        }

        return launchItemsBuilder.build();
    }

    /**
     * True only if at least one listed weblab is known on the client with a matching treatment.
     * Any known weblab with another treatment returns false at once. Unknown weblabs are ignored,
     * so an empty list or one with only unknown weblabs returns false. Example: [known match,
     * unknown] is true, [known match, known mismatch] is false.
     */
    private boolean areWeblabsActive(@Nonnull final JSONObject launchItemDataJsonObject) throws JSONException {
        final JSONArray weblabArray = launchItemDataJsonObject.getJSONArray(WEBLAB_LIST_KEY);
        boolean screenWeblabActive = false;

        for (int i = 0; i < weblabArray.length(); i++) {
            final JSONObject weblabEntry = weblabArray.getJSONObject(i);
            final String weblabName = weblabEntry.getString(WEBLAB_KEY);
            final String weblabTreatment = weblabEntry.getString(WEBLAB_TREATMENT_KEY);

            // Assumes every client SDK weblab is a MobileWeblab.
            final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get(weblabName);

            if (weblab == null) {
                DLog.logf("Ignoring weblab %s in Arcus response because it is not active on the client.", weblabName);
            } else if (weblab.getCurrentTreatment().getValue().equals(weblabTreatment)) {
                screenWeblabActive = true;
            } else {
                return false;
            }
        }
        return screenWeblabActive;
    }

    /**
     * Getter for ImmutableList of LaunchScreenItem for a particular group of launch screens.
     *
     * @param launchScreenGroupData JSONObject that contains the launch screens for a particular type.
     * @param launchScreenType key that represents the group of launch screens in the JSONObject.
     * @return ImmutableList of LaunchScreenItem objects which contain data about the url of the location for the screen
     * and its page type.
     */
    private ImmutableList<LaunchScreenItem> getScreenLinks(@Nonnull final JSONObject launchScreenGroupData,
                                                                  @Nonnull final String launchScreenType) throws JSONException {
        // A missing group gives an empty list, so that type has no screens and hasScreens is false
        // for it.
        if (launchScreenGroupData.has(launchScreenType)) {

            final JSONArray launchScreenGroupsData = launchScreenGroupData.getJSONArray(launchScreenType);
            return createLaunchItemsFromJsonArray(launchScreenGroupsData);
        }
        else {
            return ImmutableList.of();
        }
    }
}
