package com.amazon.amazonbundlestoreandroid.BundleTransformer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.amazonbundlestoreandroid.util.FileUtils;

import java.io.File;

/**
 * Builds a bundle directory from the previous bundle and an extracted diff. The diff holds the files
 * that are new or changed, at their places in the bundle tree; they are laid over a copy of the
 * previous bundle. With no previous bundle (DefaultBundle) the diff is the whole bundle.
 */
public final class BundleTransformer {

    private BundleTransformer() {
    }

    public static void transform(@Nullable final File originalBundleDir,
                                 @NonNull final File bundleToBeConstructedDir,
                                 @NonNull final File unzippedDiffDir) throws Exception {
        if (originalBundleDir != null
                && !originalBundleDir.getCanonicalPath().equals(bundleToBeConstructedDir.getCanonicalPath())) {
            FileUtils.copyFolderContents(originalBundleDir, bundleToBeConstructedDir.getAbsolutePath());
        }
        FileUtils.copyFolderContents(unzippedDiffDir, bundleToBeConstructedDir.getAbsolutePath());
    }
}
