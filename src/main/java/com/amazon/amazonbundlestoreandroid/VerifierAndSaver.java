/*
 * Runs, off the main thread, the first stage of installing a downloaded bundle. It checks the
 * bundle bytes against the response signature using the downloaded public certificate, optionally
 * saves that certificate, and then writes the bundle. A plain JS bundle is saved as
 * index.android.bundle, while a zip is extracted into the bundle's diff directory. A failure
 * becomes a (message, type) pair that onPostExecute passes to the handler on the UI thread. On
 * success, onPostExecute starts BundleConstructor with the same metadata and handler.
 */
package com.amazon.amazonbundlestoreandroid;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.security.SecureContentValidator;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.io.File;
import java.util.Date;

class VerifierAndSaver extends AsyncTask<Void, Void, Pair<String, String>> {

    /**
     * saveAndExtractZipBundle throws with exactly this text, and doInBackground looks for it in
     * the message to classify the failure.
     */
    private final static String UNZIP_ERROR_TAG = "Error in unzipping bundle: ";  // do not change message

    private final GetMetadataResponse metadataResponse;
    private final SessionSharedPrefs sessionSharedPrefs;
    private final byte[] bundle;
    private final byte[] publicKeyCert;
    private final String storageLocation;
    private final UpdateCompletionHandler handler;

    VerifierAndSaver(@NonNull final GetMetadataResponse metadataResponse,
                     @NonNull final byte[] bundle,
                     @NonNull final byte[] publicKeyCert,
                     @NonNull final String storageLocation,
                     @NonNull final UpdateCompletionHandler handler) {
        this.metadataResponse = metadataResponse;
        this.bundle = bundle;
        this.publicKeyCert = publicKeyCert;
        this.storageLocation = storageLocation;
        this.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        this.handler = handler;
    }

    @Override
    protected Pair<String, String> doInBackground(final Void... voids) {
        try {
            // Both a false result and a thrown exception are reported as
            // "ioOperationSignVerification", and nothing is written to storage before this check
            // passes.
            if (!verifyBundle(bundle, publicKeyCert, metadataResponse.getSignature())) {
                throw new Exception("Bundle signature does not match the bundle content");
            }
        } catch (final Exception e) {
            Utilities.printError("[ABS Exception] Error during bundle verification: " + e.getMessage(), e);
            return getError(e.getMessage(), "ioOperationSignVerification");
        }
        try {
            // A failure to save the certificate is only logged and does not stop the bundle from
            // being saved.
            if (metadataResponse.shouldSaveCert()) {
                final String certStorageDirPath = FileUtils.joinPaths(storageLocation, "PublicCertificate");
                FileUtils.saveFile(publicKeyCert, certStorageDirPath, "publicCertificate.pem");
            }
        } catch (final Exception e) {
            Utilities.printError("[ABS Exception] Error during cert save: " + e.getMessage(), e);
        }
        try {
            saveBundleFile(bundle, metadataResponse.getBundleId());
        } catch (final Exception e) {
            String errorType;
            // Any message containing the unzip tag becomes "diffUnzip"; other failures, such as
            // writing a plain JS bundle, become "ioOperationBundle".
            if (e.getMessage().contains(UNZIP_ERROR_TAG)) {
                Utilities.printError("[ABS Exception] Error during bundle unzip: " + e.getMessage(), e);
                errorType = "diffUnzip";
            } else {
                Utilities.printError("[ABS Exception] Error during bundle save: " + e.getMessage(), e);
                errorType = "ioOperationBundle";
            }
            return getError(e.getMessage(), errorType);
        }
        // Returning null tells onPostExecute that every step succeeded.
        return null;
    }

    private Pair<String, String> getError(@NonNull final String errMsg, @NonNull final String errType) {
        return new Pair<>(errMsg, errType);
    }

    private boolean verifyBundle(@NonNull final byte[] jsBundle,
                                 @NonNull final byte[] publicKeyCert,
                                 @NonNull final String base64Signature) throws Exception {
        final SecureContentValidator validator = new SecureContentValidator();
        // The timing is used only for the debug log line and does not affect the result.
        final long start = new Date().getTime();
        final boolean eq = validator.validate(publicKeyCert, base64Signature, jsBundle);
        final long end = new Date().getTime();
        final long diff = end - start;
        Log.d("UIToolkitReactUpdater", "ReactUpdater: bundle successfully verified in "+ diff + " milliseconds");
        return eq;
    }

    /**
     * Check if bundle is zip file or js file.
     *
     * @param bundle       bundle
     * @param bundleId     bundle ID
     * @throws Exception exception
     */
    private void saveBundleFile(@NonNull final byte[] bundle,
                                @NonNull final String bundleId) throws Exception {
        // The choice between zip and plain JS is made from the bytes themselves, not from any
        // metadata field.
        if (FileUtils.isZipFile(bundle)) {  // file is a zip
            saveAndExtractZipBundle(bundle, bundleId);
        } else {  // file is a js
            FileUtils.saveFile(bundle, FileUtils.getBundleDirectory(bundleId, storageLocation), "index.android.bundle");
            // A plain JS bundle needs no diff applied, so construction is marked complete and
            // BundleConstructor will skip its transform.
            sessionSharedPrefs.setBundleConstructionComplete(true);
        }
    }

    /**
     * Saves the zipped bundle to storage and unzips creating a folder with the same name.
     *
     * @param zippedBundle zipped bundle
     * @param bundleId bundle id
     * @throws Exception exception
     */
    private void saveAndExtractZipBundle(@NonNull final byte[] zippedBundle,
                                         @NonNull final String bundleId) throws Exception {
        try {
            // The zip is saved under the diff directory with the bundle id as its file name,
            // extracted into that same directory, and then deleted. This leaves only the extracted
            // files, which constructBundle reads as the diff.
            final String zippedBundleParentDirPath = FileUtils.getBundleDiffDirectory(bundleId, storageLocation);
            FileUtils.saveFile(zippedBundle, zippedBundleParentDirPath, bundleId);
            final File zipfile = new File(FileUtils.joinPaths(zippedBundleParentDirPath, bundleId));
            FileUtils.unzipFile(zipfile, zippedBundleParentDirPath);
            FileUtils.deleteFileOrFolder(zipfile);
        } catch (final Exception e) {
            // Every failure in this method, including a failed save, is wrapped with the unzip tag
            // and so is reported as "diffUnzip".
            throw new Exception(UNZIP_ERROR_TAG, e);
        }
    }

    @Override
    protected void onPostExecute(final Pair<String, String> error) {
        // Called on the UI thread with the pair returned by doInBackground.
        if (error != null) {
            handler.handleCompletion(error.first, error.second);
        } else {
            // reads previous bundle and constructs current bundle
            final BundleConstructor bundleConstructor = new BundleConstructor(metadataResponse, storageLocation, handler);
            bundleConstructor.execute();
        }
    }
}
