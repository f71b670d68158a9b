/*
 * Runs, off the main thread, the second stage of an update, after the downloaded bundle has been
 * verified and saved. It records the new bundle's ids, build version and certificate base URL in
 * SessionSharedPrefs. It may also keep the old bundle as the previous stable one, and builds the
 * new bundle from the loaded bundle plus the unzipped diff if construction is not yet complete.
 * Only then does it mark the new bundle as the one to load and delete unused bundle directories.
 * Success is reported as (null, null) to the handler, and any failure as the exception message
 * with type "bundleConstruction".
 */
package com.amazon.amazonbundlestoreandroid;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.amazon.amazonbundlestoreandroid.BundleTransformer.BundleTransformer;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.io.File;

class BundleConstructor extends AsyncTask<Void, Void, Void> {

    private final GetMetadataResponse metadataResponse;
    private final String storageLocation;
    private final SessionSharedPrefs sessionSharedPrefs;
    private final UpdateCompletionHandler handler;

    BundleConstructor(@NonNull final GetMetadataResponse metadataResponse,
                      @NonNull final String storageLocation,
                      @NonNull final UpdateCompletionHandler handler) {
        this.metadataResponse = metadataResponse;
        this.storageLocation = storageLocation;
        this.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            // If construction throws, saveLoadMetadataAndLoad is skipped, so the load bundle id
            // and version code stay on the bundle that was loaded before.
            saveCurrentMetadataAndConstruct(metadataResponse);
            saveLoadMetadataAndLoad(metadataResponse);
            // The handler is called on the background thread, not through onPostExecute.
            handler.handleCompletion(null, null);
        } catch (final Exception e) {
            Utilities.printError("[ABS Exception] Error during bundle construction: " + e.getMessage(), e);
            handler.handleCompletion(e.getMessage(), "bundleConstruction");
        }
        return null;
    }

    private void saveCurrentMetadataAndConstruct(@NonNull final GetMetadataResponse metadataResponse) throws Exception {
        // The previous ids are read before lines 48-49 overwrite them, because the
        // stable-bundle save needs the old values.
        final String previousBundleId = sessionSharedPrefs.getCurrentBundleId();
        final String previousBuildVersion = sessionSharedPrefs.getCurrentBuildVersion();
        final String currentBundleId = metadataResponse.getBundleId();
        sessionSharedPrefs.setCurrentBundleId(currentBundleId);
        sessionSharedPrefs.setCurrentBuildVersion(metadataResponse.getBuildVersion());
        final String certBaseUrl = Utilities.getBaseUrl(metadataResponse.getCert());
        sessionSharedPrefs.setCertificateUrl(certBaseUrl);

        // previousBundleId is the current bundle id as it was before this response overwrote it.
        if (shouldSavePreviousStableBundleMetadata(metadataResponse, previousBundleId)) {  // previous bundle state exists
            sessionSharedPrefs.setPreviousStableBundleId(previousBundleId);
            // getBundleVersionCode still returns the old bundle's code here, because
            // saveLoadMetadataAndLoad has not yet written the new one.
            sessionSharedPrefs.setPreviousStableBundleVersionCode(sessionSharedPrefs.getBundleVersionCode());
            sessionSharedPrefs.setPreviousStableBuildVersion(previousBuildVersion);
        }
        // For a plain JS bundle, VerifierAndSaver has already set this flag to true, so no
        // transform runs.
        if (!sessionSharedPrefs.isBundleConstructionComplete()) {  // reattempt bundle construction
            try {
                // The base is the load bundle id, meaning the bundle actually in use, not the
                // previous current id.
                constructBundle(sessionSharedPrefs.getLoadBundleId(), currentBundleId);
                // The diff directory is deleted only after a successful transform; if the
                // transform fails, it is left in place.
                FileUtils.deleteFileOrFolder(new File(FileUtils.getBundleDiffDirectory(currentBundleId, storageLocation)));
            } catch (Exception e) {
                final String errorMessage = "Error during bundle construction: " + e.getMessage();
                Utilities.printError(errorMessage, e);
                // Only the message is kept in the rethrown exception; the original cause is not
                // chained.
                throw new Exception(errorMessage);
            }
        }
    }

    /**
     * Check if previous bundle metadata should be saved.
     */
    private boolean shouldSavePreviousStableBundleMetadata(@NonNull final GetMetadataResponse metadataResponse,
                                                           @NonNull final String previousBundleId) {
        // All four conditions must hold. Example: loaded bundle "B1" with code 3, and a stable
        // response for "B2" with version 4, where the stored current id is "B1", gives true. If
        // the stored current id is already "B2", as on a repeated construction, it gives false.
        return metadataResponse.isPreviousBundleStable()
                && !sessionSharedPrefs.getLoadBundleId().equalsIgnoreCase("DefaultBundle")   // previous loaded bundle exists
                && sessionSharedPrefs.getBundleVersionCode() < metadataResponse.getBundleVersion() // previous is less than current
                && !previousBundleId.equalsIgnoreCase(metadataResponse.getBundleId()); // construction ongoing
    }

    private void constructBundle(@NonNull final String previousBundleId,
                                 @NonNull final String currentBundleId) throws Exception {
        final File originalBundleDir;
        // "DefaultBundle" means no downloaded bundle is loaded, so the transform gets a null base
        // directory.
        if (previousBundleId.equalsIgnoreCase("DefaultBundle")) {
            originalBundleDir = null;
        } else {
            originalBundleDir = new File(FileUtils.getBundleDirectory(previousBundleId, storageLocation));
        }
        final File bundleToBeConstructedDir = new File(FileUtils.getBundleDirectory(currentBundleId, storageLocation));
        final File unzippedDiffDir = new File(FileUtils.getBundleDiffDirectory(currentBundleId, storageLocation));
        BundleTransformer.transform(originalBundleDir, bundleToBeConstructedDir, unzippedDiffDir);
    }

    private void saveLoadMetadataAndLoad(@NonNull final GetMetadataResponse metadataResponse) {
        // Sets the flag as well, so a later run for the same metadata skips constructBundle.
        sessionSharedPrefs.setBundleConstructionComplete(true);
        sessionSharedPrefs.setBundleVersionCode(metadataResponse.getBundleVersion());
        sessionSharedPrefs.setBucket(metadataResponse.getBucket());
        sessionSharedPrefs.setLastUpdateTimeStamp(System.currentTimeMillis());
        sessionSharedPrefs.setLoadBundleId(metadataResponse.getBundleId());
        sessionSharedPrefs.setLoadBuildVersion(metadataResponse.getBuildVersion());
        sessionSharedPrefs.setCurrentBuildVersion(metadataResponse.getBuildVersion());
        // Pruning runs only after the new load bundle id has been written.
        FileUtils.deleteUnusedBundleDirectories(storageLocation);
    }
}
