/*
 * Works out PlayReady's system directory and license store paths under the file system's license
 * store root. On first use it provisions the DRM system before handing back those paths.
 * initialize checks for the prinit.dat sentinel in the system directory; only when the sentinel is
 * absent does it create the directory, copy every asset under "PlayReady" into it, and delete any
 * old keyfile.dat and license store. Any SecurityException or IOException during this work is
 * rethrown as PlayReadyException with SOFTWARE_PLAYREADY_INITIALIZATION. The returned instance
 * only holds the two computed paths.
 */
package com.amazon.avod.drm.playready;

import android.content.Context;
import android.content.res.AssetManager;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Initializes software playready.
 * License store path and drm system path can be retrieved
 */

public class SoftwarePlayReadyInitialization {
    private final String mSystemDirectoryPath;
    private final String mLicenseStorePath;
    private static final String DRM_STORE_COMMON_DIRECTORY = "playready";
    private static final String DRM_KEY_FILE_NAME = "keyfile.dat";
    private static final String DRM_STORE_NAME = "aivdatastore.hds";
    private static final String DRM_SYSTEM_DIRECTORY = "system";

    private static final String DRM_INITIALIZATION_SENTINEL_FILE = "prinit.dat";
    /**
     * This asset folder is both listed and opened by name, so the two calls must use the same
     * prefix.
     */
    static final String DRM_ASSET_PATH = "PlayReady";

    private SoftwarePlayReadyInitialization(final String systemDirectoryPath, final String licenseStorePath) {
        mSystemDirectoryPath = systemDirectoryPath;
        mLicenseStorePath = licenseStorePath;
    }

    public static SoftwarePlayReadyInitialization initialize(@Nonnull final Context applicationContext,
                              @Nonnull final FileSystem fileSystem) throws PlayReadyException {
        // Both paths sit under <root>/playready: the system directory is <root>/playready/system,
        // and the license store is the file <root>/playready/aivdatastore.hds.
        final String licenseStoreRootPath = fileSystem.getLicenseStoreRootDir().getAbsolutePath();
        final String systemDirectoryPath = getDrmSystemPath(licenseStoreRootPath);
        final String licenseStorePath = getLicensePath(licenseStoreRootPath);

        DLog.logf("DRM sub-system initializing with system path: %s", systemDirectoryPath);
        DLog.logf("Initializing license store: %s", licenseStorePath);

        final SoftwarePlayReadyInitialization softwarePlayReadyInitialization =
                new SoftwarePlayReadyInitialization(systemDirectoryPath, licenseStorePath);

        // When the sentinel exists, all provisioning is skipped and the paths are returned without
        // touching the file system further.
        File provisionedSentinelFile = new File(systemDirectoryPath, DRM_INITIALIZATION_SENTINEL_FILE);
        // If sentinel file exists then DRM has been provisioned.
        if (!provisionedSentinelFile.exists()){
            try {

                // Ensure the system directory exists, by first extracting a file & ensuring its parent exists.
                final File restTimeFile = new File(systemDirectoryPath, DRM_INITIALIZATION_SENTINEL_FILE);
                // The parent of a file placed in the system directory is the system directory
                // itself. mkdirs also creates the playready folder above it if that is missing.
                final File systemDirectory = restTimeFile.getParentFile();
                if (!systemDirectory.exists()) {
                    if(!systemDirectory.mkdirs()){
                        throw new IOException(String.format("Failed to create directory %s at path %s",
                                systemDirectory.getName(),systemDirectory.getAbsolutePath()));
                    }
                }

                // Copy all entries in the asset path to the system path
                final AssetManager assetManager = applicationContext.getAssets();
                // The listed names are relative to the asset folder, and copyFile puts that prefix
                // back when it opens each one. An empty listing copies nothing.
                final String[] playReadyDrmAssets = assetManager.list(DRM_ASSET_PATH);
                for (String drmAsset : playReadyDrmAssets) {
                    copyFile(systemDirectoryPath, drmAsset, assetManager);
                }

                // Delete any existing key file and license store
                final File licenseFile = new File(systemDirectoryPath, DRM_KEY_FILE_NAME);
                if (licenseFile.exists()) {
                    if (!licenseFile.delete()) {
                        throw new IOException(String.format("Failed to delete key file at %s", licenseFile.getAbsolutePath()));
                    }
                }

                final File licenseStoreFile = new File(licenseStorePath);
                if (licenseStoreFile.exists()) {
                    if (!licenseStoreFile.delete()) {
                        throw new IOException(String.format("Failed to delete license file at %s", licenseStoreFile.getAbsolutePath()));
                    }
                }
            } catch (final SecurityException exception) {
                // The underlying exception's message carries over, and the partly built instance
                // is dropped.
                final PlayReadyException cause = new PlayReadyException(exception.getMessage(), LicenseError.SOFTWARE_PLAYREADY_INITIALIZATION);
                DLog.exceptionf(cause, "Failed to provision PlayReady DRM system.");
                throw cause;
            } catch (final IOException exception) {
                final PlayReadyException cause = new PlayReadyException(exception.getMessage(), LicenseError.SOFTWARE_PLAYREADY_INITIALIZATION);
                DLog.exceptionf(cause, "Failed to provision PlayReady DRM system.");
                throw cause;
            }
        }

        return softwarePlayReadyInitialization;
    }

    private static void copyFile(final String destinationPath, final String assetFileName, final AssetManager assetManager) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Each asset is written under its own name straight into the system directory; an
            // existing file of that name is overwritten.
            final StringBuilder destinationFile = new StringBuilder(destinationPath).append(File.separator).append(assetFileName);
            outputStream = new FileOutputStream(destinationFile.toString());
            inputStream = assetManager.open(DRM_ASSET_PATH + File.separator + assetFileName);
            ByteStreams.copy(inputStream, outputStream);
            DLog.devf("Provisioning the DRM sub-system. Copied file %s", assetFileName);
        } finally {
            // Input close errors are ignored. For the output, flush comes first, and then close
            // swallows and logs any IOException, so only a flush failure can escape this method
            // from the finally block.
            Closeables.closeQuietly(inputStream);
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } finally {
                    Closeables.close(outputStream, true);
                }
            }
        }
    }

    public String getSystemDirectoryPath() {
        return mSystemDirectoryPath;
    }

    public String getLicenseStorePath() {
        return mLicenseStorePath;
    }

    private static String getLicensePath(final String licenseStoreRootPath) {
        // The root path is taken as given; the separators are added here, so the root should not
        // end with one.
        final StringBuilder licenseFile = new StringBuilder(licenseStoreRootPath)
                .append(File.separator)
                .append(DRM_STORE_COMMON_DIRECTORY).append(File.separator).append(DRM_STORE_NAME);

        return licenseFile.toString();
    }
    private static String getDrmSystemPath(final String licenseStoreRootPath) {
        final StringBuilder systemDirectory = new StringBuilder(licenseStoreRootPath)
                .append(File.separator)
                .append(DRM_STORE_COMMON_DIRECTORY).append(File.separator).append(DRM_SYSTEM_DIRECTORY);
        return systemDirectory.toString();
    }
}
