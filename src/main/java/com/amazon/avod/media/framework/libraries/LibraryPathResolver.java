package com.amazon.avod.media.framework.libraries;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The folders of the app where native libraries can be kept, so a library can be looked for or
 * put in each in turn.
 */
public final class LibraryPathResolver {
    private static final String LIB_DIRECTORY_NAME = "lib";

    private final Context mContext;

    private LibraryPathResolver(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Nonnull
    public static LibraryPathResolver createResolver(@Nonnull final Context context) {
        return new LibraryPathResolver(context);
    }

    /**
     * @return the "lib" folder in the app's data folder, or null without a data folder
     */
    @Nullable
    public String getDataLibraryPath() {
        final String dataDir = mContext.getApplicationInfo().dataDir;
        return dataDir == null ? null : new File(dataDir, LIB_DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * @return {@link #getDataLibraryPath()} with its links resolved, or null when that fails
     */
    @Nullable
    public String getCanonicalLibraryPath() {
        final String dataLibraryPath = getDataLibraryPath();
        if (dataLibraryPath == null) {
            return null;
        }
        try {
            return new File(dataLibraryPath).getCanonicalPath();
        } catch (final IOException e) {
            DLog.exceptionf(e, "Cannot resolve %s", dataLibraryPath);
            return null;
        }
    }

    /**
     * @return the folder the system installed the app's native libraries in, or null
     */
    @Nullable
    public String getNativeLibraryPath() {
        final ApplicationInfo info = mContext.getApplicationInfo();
        return info.nativeLibraryDir;
    }

    /**
     * @return the app's private "lib" folder (made if missing)
     */
    @Nullable
    public String getPrivateLibraryPath() {
        final File dir = mContext.getDir(LIB_DIRECTORY_NAME, Context.MODE_PRIVATE);
        return dir == null ? null : dir.getAbsolutePath();
    }
}
