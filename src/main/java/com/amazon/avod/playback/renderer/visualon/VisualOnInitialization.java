package com.amazon.avod.playback.renderer.visualon;

import android.content.Context;
import android.content.res.AssetManager;

import com.amazon.avod.media.framework.libraries.LibraryPathResolver;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class to extract libraries needed by VisualOn Renderer.
 */
public class VisualOnInitialization {
    /**
     * {@code Charset} used for all file reading and writing within this class.
     */
    private static final Charset UTF_8_CHARSET = Charset.forName("UTF8");

    /**
     * The architecture of the library to extract assets for.
     */
    private static final String LIB_ARCH_NAME = "armeabi-v7a";

    /**
     * The name of the top level directory to extract the libraries from.
     */
    private static final String LIB_DIRECTORY_NAME = "lib";

    /**
     * Name of the file that for extracted assets to mark the version of the libraries stored within the local
     * directory.
     */
    private static final String LIB_SENTINEL_FILE = "libInit.so";

    /**
     * Asset file name for a file that contains a plain text version identifier of the application.
     */
    private static final String RELEASE_NUMBER_FILE = "release_number";

    /**
     * Private constructor defined to prevent instantiation of this class.
     */
    private VisualOnInitialization() {
    }

    /**
     * Prepares the system for use by VisualOnApi.
     *
     * @param context Context used to access resources, database etc.
     * @return Returns {@code true} if the initialization was successful and {@code false} otherwise.
     */
    public static boolean initialize(@Nonnull final Context context) {
        // A null context fails here, before any path is resolved or any file is touched.
        Preconditions.checkNotNull(context, "context");

        // Find the location of the shared library
        final LibraryPathResolver pathResolver = LibraryPathResolver.createResolver(context);

        // The order of these paths matters. Both loops below walk them in this order, so an
        // earlier path is preferred for reuse and for fresh extraction.
        final String[] fullyQualifiedLibPaths = new String[] {
                pathResolver.getDataLibraryPath(),
                pathResolver.getCanonicalLibraryPath(),
                pathResolver.getNativeLibraryPath(),
                pathResolver.getPrivateLibraryPath()
        };

        // This is read once, so the check and the sentinel written below use the same value. If
        // the asset cannot be read, both sides are "unknown", and a sentinel holding "unknown"
        // then counts as up to date.
        final String versionId = getVersionId(context);
        for (int pathIndex = 0; pathIndex < fullyQualifiedLibPaths.length; ++pathIndex) {
            final String currentPath = fullyQualifiedLibPaths[pathIndex];

            // A null path is skipped. The first path whose sentinel already matches ends the call,
            // and no path is wiped or extracted.
            if (currentPath != null && !needsInitialization(versionId, currentPath)) {
                DLog.logf("No initialization needed for path %s", currentPath);
                return true;
            }
        }

        // Extraction is only tried once no path holds the current version. It stops at the first
        // path that fully succeeds, so later paths are left untouched.
        for (int pathIndex = 0; pathIndex < fullyQualifiedLibPaths.length; ++pathIndex) {
            if (initializePath(context, fullyQualifiedLibPaths[pathIndex], versionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Attempts to initialize the given fully qualified {@code libRoot} directory to be used with Visual On Api, by
     * copying the required libs there and removing the previous version of them.
     *
     * @param context Context used to access resources, database etc.
     * @param libRoot Absolute, preconfigured directory for storing native libs.
     * @param versionId Identifier for the version of the libs. Used for creating a sentinel file.
     * @return Returns {@code true} if the initialization was successful and {@code false} otherwise.
     */
    private static boolean initializePath(@Nonnull final Context context, @Nullable final String libRoot,
            @Nonnull final String versionId) {
        if (libRoot == null) {
            return false;
        }

        // This clears the directory's old contents before anything is copied. If a later step
        // fails, no sentinel exists, so the next call treats the path as needing initialization.
        if (!createNewDirectory(libRoot)) {
            return false;
        }

        // On Android this is "lib/armeabi-v7a", which matches the '/'-separated entry names inside
        // the APK.
        final String assetPath = LIB_DIRECTORY_NAME + File.separator + LIB_ARCH_NAME;

        if (!updateLibraries(context, libRoot, assetPath)) {
            return false;
        }

        // The sentinel is written last, so a partly extracted directory never looks complete.
        if (!createSentinelFile(libRoot, versionId)) {
            return false;
        }

        return true;
    }

    /**
     * Creates a directory at the specified absolute path.
     *
     * @param fullPath To create the directory at.
     * @return Returns {@code true} if creation was successful and {@code false} otherwise.
     */
    private static boolean createNewDirectory(@Nullable final String fullPath) {
        if (fullPath == null) {
            return false;
        }

        // Clear the contents of the libs folder and create it if it is missing
        final File libs = new File(fullPath);
        // Only the contents are removed (deleteSelf is false). A failed removal is just logged,
        // and any leftover files stay next to the newly extracted ones.
        if (!removeFile(libs, false)) {
            DLog.warnf("Failed to remove the directory %s", fullPath);
        }

        // The directory itself is kept by the removal above, so it is only created when it did not
        // exist before.
        if (!libs.exists()) {
            if (!libs.mkdirs()) {
                DLog.warnf("Failed to create a directory path %s", fullPath);
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the version identifier of the application from the assets of the application.
     *
     * @param context Application context to retrieve the assets.
     * @return Returns the version identifier if found or unknown.
     */
    @Nonnull
    private static String getVersionId(@Nonnull final Context context) {
        InputStreamReader inputReader = null;

        try {
            final AssetManager assetManager = context.getAssets();
            inputReader = new InputStreamReader(assetManager.open(RELEASE_NUMBER_FILE), UTF_8_CHARSET);

            // The whole asset is returned untrimmed, including any trailing newline. The sentinel
            // stores the same text, so the prefix check still matches.
            return CharStreams.toString(inputReader);

        } catch (final IOException ex) {
            DLog.errorf("Failed to read the version id from assets: %s", ex);
        } finally {
            Closeables.closeQuietly(inputReader);
        }

        // Fallback used when the release number asset cannot be opened or read.
        return "unknown";
    }

    /**
     * Attempts to create the sentinel file containing the given version id.
     *
     * @param libRoot Fully qualified path of the directory the sentinel file is created in.
     * @param versionId Version id to write into the file. This is what would be used when checking if the files need
     *            to be extracted again.
     * @return Returns {@code true} if the file was successfully created and {@code false} otherwise.
     */
    private static boolean createSentinelFile(@Nonnull final String libRoot, @Nonnull final String versionId) {
        final File sentinelFile = new File(libRoot, LIB_SENTINEL_FILE);

        try {
            // Any existing sentinel is overwritten. It uses the same charset that
            // needsInitialization reads it back with.
            Files.write(versionId.getBytes(UTF_8_CHARSET), sentinelFile);
        } catch (final IOException ex) {
            DLog.errorf("Failed to create the sentinel file with: %s", ex);
            return false;
        }

        return true;
    }

    /**
     * Copies un-extracted libs from the app's apks file and extracts them in the appropriate location.
     *
     * @param context Application context for the current application.
     * @param libRoot Absolute path to directory that libraries would be updated into. The libraries must be
     *            extracted into this path.
     * @param entryFilter Name of the top directory to extract libraries from.
     * @return Returns {@code true} if the libraries were successfully extracted and {@code false} otherwise.
     */
    private static boolean updateLibraries(@Nonnull final Context context, @Nonnull final String libRoot,
            @Nonnull final String entryFilter) {
        // The APK is read as a zip archive to reach the native libraries stored under its lib
        // directory.
        final String fullApkPath = context.getApplicationInfo().sourceDir;

        boolean result = true;
        ZipInputStream zipInAsset = null;
        try {
            zipInAsset = new ZipInputStream(new BufferedInputStream(new FileInputStream(fullApkPath)));

            ZipEntry entry;
            String currentEntry;
            while ((entry = zipInAsset.getNextEntry()) != null) {
                currentEntry = entry.getName();
                // Directory entries are skipped. For example, "lib/armeabi-v7a/libfoo.so" is
                // written to libRoot/libfoo.so.
                if (currentEntry.startsWith(entryFilter) && !entry.isDirectory()) {
                    // Only the file name is kept, so every library ends up directly inside libRoot
                    final File libraryFile = new File(libRoot + File.separator + getFileName(currentEntry));

                    // Because names are flattened, this parent is libRoot itself, which
                    // createNewDirectory normally creates beforehand.
                    final File fileDir = libraryFile.getParentFile();
                    if (!fileDir.exists()) {
                        if (!fileDir.mkdirs()) {
                            throw new IOException(
                                    String.format("Failed creating directory at %s", fileDir.getAbsolutePath()));
                        }
                    }

                    DLog.logf("Updating file %s", currentEntry);
                    BufferedOutputStream outputStream = null;
                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(libraryFile));
                        // This copies only the current entry. The zip stream reports end of data
                        // at the entry boundary and stays open for getNextEntry.
                        ByteStreams.copy(zipInAsset, outputStream);
                        outputStream.close();
                    } catch (final IOException ex) {
                        DLog.warnf("Failed copying library %s with %s", libraryFile, ex);
                        // A failed file does not stop the loop. The remaining entries are still
                        // copied, but the false result prevents the sentinel from being written.
                        result = false;
                    } finally {
                        Closeables.close(outputStream, true);
                    }
                }
            }
        } catch (final IOException ex) {
            // Failing to open or read the APK, or to create the directory, aborts the whole
            // extraction.
            DLog.errorf("Failed extracting libraries with %s", ex);
            return false;
        } finally {
            Closeables.closeQuietly(zipInAsset);
        }

        return result;
    }

    /**
     * Retrieves the last part of an absolute path, which is the name of the file specified.
     *
     * @param fullName Absolute path to the file to get the name for.
     * @return Extracted name of the file.
     */
    private static String getFileName(@Nonnull final String fullName) {
        final File file = new File(fullName);
        // This keeps the text after the last separator, so "lib/armeabi-v7a/libfoo.so" gives
        // "libfoo.so".
        return file.getName();
    }

    /**
     * Attempts to deleted recursively contained files and (optionally) the given file from the system.
     *
     * @param file File or directory to delete.
     * @param deleteSelf If this parameter indicates that the file itself should be removed. If set to {@code true},
     *            the {@code file} parameter will be deleted. Otherwise only the contained files will be removed.
     * @return Returns {@code true} if all the files have been correctly deleted and {@code false} if some files could
     *         not be deleted.
     */
    private static boolean removeFile(@Nonnull final File file, final boolean deleteSelf) {
        // Deletion goes on past failures, so as much as possible is removed. The result is false
        // if any single delete failed.
        boolean result = true;

        // A missing file counts as already removed and yields true.
        if (file.exists()) {
            if (file.isFile()) {
                if (!file.delete()) {
                    result = false;
                }
            } else {
                // A null listing is treated as nothing to remove, not as a failure.
                final File[] contents = file.listFiles();
                if (contents != null) {
                    for (final File currentFile : contents) {
                        // Children are always deleted themselves, including nested directories,
                        // whatever deleteSelf says.
                        if (!removeFile(currentFile, true)) {
                            result = false;
                        }
                    }
                }

                if (deleteSelf && !file.delete()) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Checks whether initialization needs to be done for the current library path (under the assumption the path is
     * with write permissions given).
     * <p/>
     * This check is not concerned with checking paths that are not writable or the validity of the path itself.
     *
     * @param versionId Identifier for the current version of the files. This will be saved into a sentinel file and
     *            compared with the previous entries, in order to find out if the current path contains the version
     *            we're looking for.
     * @param libRoot The full path to check for initialization.
     * @return Returns true if the current version needs initialization, and false otherwise.
     */
    private static boolean needsInitialization(@Nonnull final String versionId, @Nonnull final String libRoot) {
        // This stays true when there is no sentinel or it cannot be read, so either case forces
        // extraction.
        boolean needsInitialization = true;
        try {
            final File sentinel = new File(libRoot, LIB_SENTINEL_FILE);
            if (sentinel.exists()) {
                final String currentId = Files.toString(sentinel, UTF_8_CHARSET);
                // The match ignores case and is a prefix match. A stored "ABC-12" satisfies an
                // expected "abc".
                needsInitialization = currentId == null || !currentId.toLowerCase().startsWith(versionId.toLowerCase());
                if (needsInitialization) {
                    DLog.warnf("Found sentinel file: %s which contains version %s that's different from the "
                            + "expected version %s", sentinel.getAbsoluteFile(), currentId, versionId);
                }
            }
        } catch (final IOException ex) {
            DLog.errorf("Failed to read the sentinel file: %s", ex);
        }

        return needsInitialization;
    }
}
