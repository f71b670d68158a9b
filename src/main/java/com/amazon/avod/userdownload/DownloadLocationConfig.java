package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.util.Pair;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Config for where downloads are or will be stored, and helpers to build their storage paths.
 */
public class DownloadLocationConfig extends ConfigBase {
    /**
     * The public accessors call checkInitialized on this latch, so initialize() must run before
     * them.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final ConfigurationValue<Boolean> mIsDownloadToSDCard;
    private final ConfigurationValue<Boolean> mIsDownloadToSDCardDefault;
    /**
     * Copy-on-write lets notification iterate while other listeners register. Registering the same
     * listener twice keeps one entry.
     */
    private final Set<OnDownloadLocationSettingChangeListener> mOnSettingChangeListeners = new CopyOnWriteArraySet<>();
    private final StorageHelper mStorageHelper;
    private final DeviceProperties mDeviceProperties;

    /**
     * @return singleton instance of the DownloadLocationConfig.
     */
    @Deprecated
    public static @Nonnull DownloadLocationConfig getInstance() {
        return Downloads.getInstance().getLocationConfig();
    }

    /**
     * DownloadLocationConfig constructor. Prefer instead to use the Downloads singleton {@link Downloads#getLocationConfig()}.
     */
    public DownloadLocationConfig(final @Nonnull StorageHelper storageHelper,
                                  final @Nonnull DeviceProperties deviceProperties) {
        super("com.amazon.avod.userdownload.DownloadLocationConfig");
        mStorageHelper = checkNotNull(storageHelper, "storageHelper");

        mDeviceProperties = checkNotNull(deviceProperties, "deviceProperties");

        // Account-level user preference that defaults to the SD card.
        mIsDownloadToSDCard = newBooleanConfigValue("shouldDownloadToSDCard", true, ConfigType.ACCOUNT);
        // Internal flag recording that the third-party default has already been applied.
        mIsDownloadToSDCardDefault = newBooleanConfigValue("shouldDownloadToSDCardDefault", false, ConfigType.INTERNAL);
    }

    /**
     * Initializes this DownloadLocationConfig.
     */
    public void initialize() {
        // The default is applied before complete(). The log comes after complete() because
        // shouldDownloadToSDCard checks the latch.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        setDefaultDownloadLocationIfNeeded();

        mInitializationLatch.complete();

        DLog.logf("DWNLD Default download location is %s", shouldDownloadToSDCard() ? "SD card" : "Internal storage");
    }

    /**
     * @return whether or not use should download to the SD card for the current account, defaults to SD card, please see {@link #setShouldDownloadToSDCard}.
     */
    public boolean shouldDownloadToSDCard() {
        mInitializationLatch.checkInitialized();

        // Runs on every read. Once the default flag is set, this call changes nothing.
        setDefaultDownloadLocationIfNeeded();

        return mIsDownloadToSDCard.getValue();
    }

    private void setDefaultDownloadLocationIfNeeded() {
        // On third-party devices the preference is forced to internal storage once. After the flag
        // becomes true this never runs again, so a later user choice of SD card is kept.
        if (mDeviceProperties.isThirdParty()) {
            if (!mIsDownloadToSDCardDefault.getValue()) {
                mIsDownloadToSDCard.updateValue(false);
                mIsDownloadToSDCardDefault.updateValue(true);
            }
        }
    }

    /**
     * Can be used to set user preference to download to SD card.
     * @param shouldDownloadToSDCard should the user prefer to download to SD card, only respected when downloading to the SD card is supported on the device.
     */
    public void setShouldDownloadToSDCard(final boolean shouldDownloadToSDCard) {
        mInitializationLatch.checkInitialized();

        // Nothing is written and no listener is notified when the value is unchanged. The
        // comparison goes through the getter, so the third-party default is applied first.
        if (shouldDownloadToSDCard() == shouldDownloadToSDCard) {
            return;
        }

        mIsDownloadToSDCard.updateValue(shouldDownloadToSDCard);
        onSettingChanged();
    }

    private void onSettingChanged() {
        for (final OnDownloadLocationSettingChangeListener listener : mOnSettingChangeListeners) {
            listener.onSettingChanged();
        }
    }

    /**
     * To be notified when download location setting changes occur.
     * @param onSettingChangeListener instance of the OnDownloadLocationSettingChangeListener
     */
    public void registerOnSettingChangeListener(final @Nonnull OnDownloadLocationSettingChangeListener onSettingChangeListener) {
        checkNotNull(onSettingChangeListener, "onSettingChangeListener");

        mOnSettingChangeListeners.add(onSettingChangeListener);

        DLog.logf("DWNLD Registered OnDownloadLocationSettingChangeListener: %s", onSettingChangeListener.getClass().getSimpleName());
    }

    /**
     * @return the preferred download location SD card, over defaulting to Internal storage.
     */
    public @Nonnull UserDownloadLocation getPreferredDownloadLocation() {
        mInitializationLatch.checkInitialized();

        return shouldDownloadToSDCard() ? UserDownloadLocation.SD_CARD
                                        : UserDownloadLocation.INTERNAL_STORAGE;
    }

    /**
     * Uses the titleId and a random UUID to get the content relative path.
     * @param titleId will prefix the path.
     * @return relative path of the content, regardless of storage type.
     */
    public @Nonnull File getRelativePathFromTitleId(final @Nonnull String titleId) {
        // A null parent gives a bare relative path such as "B00X-" plus a random UUID. Each call
        // returns a different path, so the result has to be stored, not recomputed.
        return new File((String) null, checkNotNull(titleId, "titleId") + "-" + UUID.randomUUID());
    }

    /**
     * Extracts the titleId from the relative path string provided. The relative path string represents the path
     * without the downloads root. Note, this is an internal best effort method to help getting a titleId
     * when one isn't available.
     * @param relativePath the absolute path or download directory-relative path of a download.
     */
    @Deprecated
    public static @Nonnull String getBestEffortTitleIdFromRelativePath(final @Nonnull String relativePath) {
        checkNotNull(relativePath, "relativePath");

        // Expected format "<titleId>-<UUID>"; the UUID makes up the last five dash-separated pieces.
        final String[] titlePieces = relativePath.split("-");

        // Fewer than 6 pieces can't hold a titleId plus a UUID, so the path is returned as is.
        if (titlePieces.length < 6) {
            return relativePath;
        }
        else {
            // Example: a titleId of "a-b" plus a UUID splits into 7 pieces, and dropping the last
            // 5 leaves "a-b".
            return Joiner.on('-').join(Lists.newArrayList(titlePieces).subList(0, titlePieces.length - 5));
        }
    }

    /**
     * Combines the UserDownloadLocation, if it's currently available, with the given relative path to get the absolute path if possible or simply
     * returns the file if it's already an absolute path.
     * @param location unless it's available will not be returned.
     * @param relativePath used along with the location.
     * @return the absolute path if we are able to build it, absent otherwise.
     */
    public @Nonnull Optional<File> getAbsoluteStoragePathIfAvailable(final @Nonnull UserDownloadLocation location,
                                                                     final @Nullable File relativePath) {
        // An absolute path is returned before the location is checked, so location may be null in
        // that case.
        if (null == relativePath) {
            return Optional.absent();
        } else if (relativePath.isAbsolute()) {
            return Optional.of(relativePath);
        }

        checkNotNull(location, "location");

        // Absent for SD_CARD when no external download directory exists, and absent for any
        // location other than internal storage or SD card.
        final Optional<File> downloadRootOptional = getDownloadRoot(location);
        if (null == downloadRootOptional.orNull()) {
            DLog.warnf("DWNLD Unable to get absolute storage path for a download on %s", location.getPersistenceName());
            return Optional.absent();
        }

        final File absoluteStoragePath = new File(downloadRootOptional.orNull(),
                                                  relativePath.getPath());
        return Optional.of(absoluteStoragePath);
    }

    /**
     * This will combine the current UserDownloadLocation relativePath and use it with the current absolute path being used to store downloads.
     * If for some reason, the current absolute path being used does not exist, the next best root will be "found out". Note, the "next best root"
     * will always be the Device's internal storage. So calling this method assumes the traffic to disk will successfully occur.
     * @param location the current location stored, for which we will build a absolute path.
     * @param relativePath the current relative path stored.
     * @return A pair of the UserDownloadLocation appropriate to use given current availability paired with the absolute path.
     */
    public @Nonnull Pair<UserDownloadLocation, File> getBestAvailableAbsolutePath(final @Nonnull UserDownloadLocation location,
                                                                                  final @Nonnull File relativePath) {
        checkNotNull(location, "location");
        checkNotNull(relativePath, "relativePath");

        // Falls back to internal storage when the SD card is preferred but currently unavailable.
        final UserDownloadLocation availableLocation = getBestAvailableLocation(location);
        final Optional<File> downloadRootOptional = getDownloadRoot(location);
        // If the root is absent, the internal download directory is used.
        final File absoluteStoragePath = new File(downloadRootOptional.or(mStorageHelper.getInternalDownloadDir()),
                                                  relativePath.getPath());

        return new Pair<UserDownloadLocation, File>(availableLocation, absoluteStoragePath);
    }

    private @Nonnull UserDownloadLocation getBestAvailableLocation(final @Nonnull UserDownloadLocation preferredLocation) {
        checkNotNull(preferredLocation, "preferredLocation");
        // SD_CARD is returned only when it was requested and an external download directory exists
        // right now. Everything else maps to internal storage.
        final boolean isExternalAvailable = preferredLocation == UserDownloadLocation.SD_CARD && mStorageHelper.getExternalDownloadDir().isPresent();
        return (isExternalAvailable) ? UserDownloadLocation.SD_CARD : UserDownloadLocation.INTERNAL_STORAGE;
    }

    /**
     * @return the local non-temp storage directory given a user download location.
     */
    private @Nonnull Optional<File> getDownloadRoot(final @Nonnull UserDownloadLocation location) {
        if (location == UserDownloadLocation.INTERNAL_STORAGE) {
            return Optional.of(mStorageHelper.getInternalDownloadDir());
        }

        if (location == UserDownloadLocation.SD_CARD) {
            return mStorageHelper.getExternalDownloadDir();
        }

        return Optional.absent();
    }

    /**
     * @return the preferred top level download path.
     */
    public @Nonnull File getPreferredDownloadPath() {
        // When the SD card is preferred but no external download directory exists, the internal
        // download directory is returned.
        if (shouldDownloadToSDCard() && mStorageHelper.getExternalDownloadDir().isPresent()) {
            return mStorageHelper.getExternalDownloadDir().get();
        }

        return mStorageHelper.getInternalDownloadDir();
    }

    /**
     * To be notified of location setting changes.
     */
    public interface OnDownloadLocationSettingChangeListener {
        /**
         * To be notified of location settings change.
         */
        void onSettingChanged();
    }
}
