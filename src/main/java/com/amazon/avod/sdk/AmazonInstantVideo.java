package com.amazon.avod.sdk;

import static com.amazon.avod.sdk.internal.ArgUtils.verifyNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.amazon.avod.sdk.internal.AivPackageDetector;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Build the Amazon Instant Video façades objects.
 */
public class AmazonInstantVideo {

    /** Permission used to access the service */
    private static final String SDK_PERMISSION = "com.amazon.avod.SDK_ACCESS";
    /** Version string of the SDK. */
    public static final String SDK_VERSION = "###";
    /** Our tracing tag. */
    public static final String TAG = "AmazonInstantVideoSDK";

    /**
     * Initialize the Amazon Instant Video Downloads façade.
     *
     * @param context to use to bind to the Amazon Instant Video app
     * @return the façade object for download operations
     */
    public static Downloads getDownloads(final Context context,
            final ConnectionListener connectionListener, final DownloadEventListener eventListener) {
        // Each factory checks its arguments before building the façade, so a null is reported
        // here, named by its argument.
        return new AivDownloads(verifyNotNull(context, "context"),
                                          verifyNotNull(connectionListener, "connectionListener"),
                                          verifyNotNull(eventListener, "eventListener"));
    }

    /**
     * Initialize the Amazon Instant Video Playback façade.
     *
     * @param context to use to bind to the Amazon Instant Video app
     * @return the façade object for playback operations
     */
    public static AivPlayback
    getPlayback(final Context context, final ConnectionListener connectionListener) {
        return new AivPlayback(verifyNotNull(context, "context"),
                                        verifyNotNull(connectionListener, "connectionListener"));
    }

    /**
     * Initialize the Amazon Instant Video Purchase façade.
     *
     * @param context to use to bind to the Amazon Instant Video app
     * @return the façade object for purchase operations
     */
    public static AivPurchasing
    getPurchasing(final Context context, final ConnectionListener connectionListener) {
        return new AivPurchasing(verifyNotNull(context, "context"),
                verifyNotNull(connectionListener, "connectionListener"));
    }

    /**
     * Get the available Amazon Instant Video buttons to display in the launcher screen.
     *
     * The buttons are read from the Amazon Instant Video app's SDK preferences; both are
     * enabled unless the preferences say otherwise.
     *
     * @param context requires a context to get the package manager
     * @return the list of available Amazon Instant Video buttons to display in a launcher screen
     */
    public static List<AivLauncherButton> getLauncherButtons(@Nonnull final Context context) {
        verifyNotNull(context, "context cannot be null");
        // Reading another package's preferences touches its files, so this must run off the main
        // thread. On the main looper it throws IllegalStateException.
        checkOffMainThread();

        List<AivLauncherButton> aivButtons = new ArrayList<AivLauncherButton>();

        // Get the package name for Amazon Instant Video on the device
        final AivPackageDetector aivPackage = new AivPackageDetector(context.getPackageManager());
        // This is null when the Amazon Instant Video app is not installed.
        final String packageName = aivPackage.getAIVPackageName();

        if (packageName == null) {
            // Let the SDK consumer know that it is not installed, but don't crash
            Log.e(AmazonInstantVideo.TAG, "AIV is not installed, returning an empty list");
            return aivButtons;
        }

        SharedPreferences sdkPrefs;
        try {
           // NameNotFoundException comes from this call, before any button is added.
           final Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
           // MODE_MULTI_PROCESS asks Android to reread the file if the other app's process has
           // written it since it was loaded.
           sdkPrefs = packageContext.getSharedPreferences("SDKPreferences", Context.MODE_MULTI_PROCESS);

            // A missing key counts as enabled. If both are enabled, LEFT always comes before
            // RIGHT.
            if (sdkPrefs.getBoolean("left_button_enabled", true)) {
                aivButtons.add(new AivLauncherButton(AivLauncherButtonPosition.LEFT));
            }

            if (sdkPrefs.getBoolean("right_button_enabled", true)) {
                aivButtons.add(new AivLauncherButton(AivLauncherButtonPosition.RIGHT));
            }

            return aivButtons;
        } catch (PackageManager.NameNotFoundException excp) {
            // Log the failure, but don't crash
            Log.e(AmazonInstantVideo.TAG, "Exception when attempting to get package context ", excp);
        }

        // This is reached only after NameNotFoundException, so the list is still empty.
        return aivButtons;
    }

    /**
     * Check that we are not running on the main thread.
     */
    private static void checkOffMainThread() {
        // A thread with no Looper has myLooper() null, so it passes this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't call on main thread");
        }
    }
}
