package com.amazon.avod.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.avod.config.FrameworkDebugConfig;
import com.amazon.avod.core.Framework;
import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A series of Utilities for processing Intents passed between Activities.
 */
public class IntentUtils {
    private static final String DEEP_LINKING_INTENT_SCHEME = "intent";
    private static final String DEEP_LINKING_SCHEME = "http";
    /**
     * Compared with Uri.getAuthority by equality, so an authority with a port or user info does
     * not match.
     */
    private static final List<String> DEEPLINKING_HOSTNAMES = ImmutableList.of(
            "app.primevideo.com",
            "watch.amazon.com",
            "watch.amazon.co.uk",
            "watch.amazon.de",
            "watch.amazon.co.jp"
    );
    /**
     * The smaller set of hosts accepted when the scheme contains "intent" rather than "http".
     */
    private static final List<String> DEEPLINKING_HOSTNAMES_GOOGLEPLAY_INTENT = ImmutableList.of(
            "app.primevideo.com",
            "watch.amazon.co.jp"
    );
    /**
     * Matched against the whole path by equality, so "/detail" is accepted but "/detail/123" is
     * not.
     */
    private static final List<String> DEEPLINKING_PREFIXES = ImmutableList.of(
            "/list_watchlist",
            "/watchlist",
            "/detail",
            "/search",
            "/settings",
            "/browse",
            "/landing",
            "/home",
            "/downloads",
            "/library",
            "/watch",
            "/followingSelection"
    );

    /**
     * This is the flag indicating deep linking to the current intent.
     */
    public static final String DEEP_LINK_FLAG_EXTRA = "is_deep_link";

    /**
     * This is the extra key for the GTI.
     */
    public static final String GTI_EXTRA_KEY = "gti";

    private static final String ASIN_EXTRA_KEY = "asin";
    private static final String LCID_EXTRA_KEY = "lcid";
    private static final String DATA_ID = "did";

    /**
     * This is online only tag.
     */
    public static final String ONLINE_ONLY_TAG = "online";

    /**
     * Passing this parameter to the {@link #createIntentForActivity(Context, Class, String,
     * Bundle, int)} method
     * will result in not setting the intent's flags.
     */
    public static final int NO_FLAGS = -1;

    /**
     * This is the key for the callback intent.
     */
    public static final String CALLBACK_INTENT_EXTRA_KEY = "callback_intent";

    /**
     * Flags which, when set in an Intent, clear the existing task so the specified Activity starts as its root.
     */
    public static final int CLEAR_BACK_STACK_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private static boolean isDeepLinkHttpScheme(final String scheme) {
        // A substring test, so "https" and any other scheme containing "http" also match.
        return scheme != null && scheme.contains(DEEP_LINKING_SCHEME);
    }

    private static boolean isDeepLinkIntentScheme(final String scheme) {
        // Also a substring test: any scheme containing "intent" matches.
        return scheme != null && scheme.contains(DEEP_LINKING_INTENT_SCHEME);
    }

    /**
     * @param uri The uri to check
     * @return true if uri is a deeplink intent uri.
     */
    public static boolean isDeepLinkUri(final Uri uri) {
        if (uri == null) {
            return false;
        }
        // firstly, check if it's for supported route
        if (!DEEPLINKING_PREFIXES.contains(uri.getPath())) {
            return false;
        }

        // Check if it matches http scheme
        if (isDeepLinkHttpScheme(uri.getScheme()) && DEEPLINKING_HOSTNAMES.contains(uri.getAuthority())) {
            return true;
        }
        // Check if it matches intent scheme
        if (isDeepLinkIntentScheme(uri.getScheme()) && DEEPLINKING_HOSTNAMES_GOOGLEPLAY_INTENT.contains(uri.getAuthority())) {
            return true;
        }
        return false;
    }

    /**
     * This indicates whether the app was launched from
     * deep linking entry.
     * @param intent The intent to check
     * @return true if the current intent is a deep linking intent.
     */
    public static boolean isDeepLinkIntent(@Nullable final Intent intent) {
        if (intent == null) {
            return false;
        }
        // An explicit extra takes precedence over the data URI, including a stored false.
        if (intent.hasExtra(DEEP_LINK_FLAG_EXTRA)) {
            return intent.getBooleanExtra(DEEP_LINK_FLAG_EXTRA, false);
        }
        final Uri uri = intent.getData();
        return uri != null && isDeepLinkUri(uri);
    }

    /**
     * Add deep linking parameters - DEEP_LINK_FLAG and the URL parameters to Bundle Extras if
     * appropriate.
     * @param intent The intent to process
     * @return intent with deep linking information in the bundle extras section
     */
    public static Intent addParametersToExtrasIfDeepLinkIntent(@Nullable final Intent intent) {
        if (intent == null) {
            return intent;
        }
        if (!isDeepLinkIntent(intent)) {
            // Storing false means later isDeepLinkIntent calls read the extra instead of parsing
            // the URI again.
            intent.putExtra(IntentUtils.DEEP_LINK_FLAG_EXTRA, false);
            return intent;
        }
        intent.putExtra(IntentUtils.DEEP_LINK_FLAG_EXTRA, true);

        // An intent can be flagged as a deep link by its extra while carrying no data.
        Uri uri = intent.getData();
        if (uri == null) {
            return intent;
        }
        final Set<String> parameterNames = uri.getQueryParameterNames();
        for (final String name: parameterNames) {
            // Every query parameter becomes a String extra, replacing any extra of the same name.
            // For a repeated parameter only its first value is kept.
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        return intent;
    }

    /**
     * @param context The context the check from.
     * @param intent To look for an Activity available to perform.
     * @return True if there is an available activity on the device to perform intent.
     */
    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the ones
        // startActivity can resolve to.
        return resolveInfos.size() > 0;
    }

    /**
     * @param intent the intent which we will read extras and data from to find the title id in
     * @return the title id from the extras (gti, asin, lcid or did) or from the data uri.
     *  Note: will return null if no title id is supplied
     */
    @Nullable
    public static String extractTitleIdFromIntent(final Intent intent) {
        if (intent == null) {
            return null;
        }

        final Bundle extras = intent.getExtras();
        // Extras are checked in the order gti, asin, lcid, did; the first key present wins even if
        // its value is not a String.
        if (intent.hasExtra(GTI_EXTRA_KEY)) {
            return extras.getString(GTI_EXTRA_KEY);
        } else if (intent.hasExtra(ASIN_EXTRA_KEY)) {
            return extras.getString(ASIN_EXTRA_KEY);
        } else if (intent.hasExtra(LCID_EXTRA_KEY)) {
            return extras.getString(LCID_EXTRA_KEY);
        } else if (intent.hasExtra(DATA_ID)) {
            return extras.getString(DATA_ID);
        } else {
            final Uri data = intent.getData();
            if (data == null) {
                return null;
            }

            // Check if the ASIN is passed as a parameter
            final String asinFromUri = data.getQueryParameter(ASIN_EXTRA_KEY);
            // An asin query parameter takes precedence over the path.
            if (asinFromUri != null) {
                return asinFromUri;
            }

            // Otherwise the title id is the last path segment, or the one before the online only tag
            final String lastPathSegment = data.getLastPathSegment();
            // Example: "/detail/ABC/online" yields "ABC", while "/detail/ABC" yields "ABC"
            // directly.
            if (ONLINE_ONLY_TAG.equals(lastPathSegment)) {
                final List<String> segments = data.getPathSegments();
                return segments.get(segments.size() - 2);
            }
            return lastPathSegment;
        }
    }

    /**
     * Utility method for creating an Intent to launch an Android Activity.
     * @param parentContext the Activity context to use to launch the new activity.
     * @param newActivityClass the Class representing the new activity. Can't be null.
     * @param action The action string to set to the new intent. Can be null.
     * @param intentExtras The intent extras to eventually add to the new Intent. Can be null.
     * @param flags to add to the new Intent. Note that if passed NO_FLAGS they will not be set,
     * otherwise 0 can be passed.
     * @return the created Intent.
     */
    @Nonnull
    public static Intent createIntentForActivity(@Nonnull final Context parentContext,
            @Nonnull final Class<?> newActivityClass,
            @Nullable final String action, @Nullable final Bundle intentExtras, final int flags) {
        Preconditions.checkNotNull(parentContext, "context");
        Preconditions.checkNotNull(newActivityClass, "newActivityClass");

        final Intent intent = new Intent();
        intent.setClass(parentContext, newActivityClass);
        if (action != null) {
            intent.setAction(action);
        }

        // Set all the extras to the newly created intent
        if (intentExtras != null) {
            intent.putExtras(intentExtras);
        }

        // NO_FLAGS is a sentinel because -1 would set every flag bit. Any other value, including
        // 0, replaces the intent's flags rather than adding to them.
        if (flags != NO_FLAGS) {
            intent.setFlags(flags);
        }

        return intent;
    }

    /**
     * Logs an adb am start command for the provided intent if enabled.
     */
    public static void logActivityStartAdbCommandIfEnabled(@Nullable final Intent intent) {
        // The global debug check comes first, so release configurations never consult the
        // per-feature settings.
        if (!Framework.isDebugConfigurationEnabled()) {
            return;
        }

        if (FrameworkDebugConfig.getInstance().isAdbCommandLogEnabled() || QASettings.getInstance().isAdbCommandLogEnabled()) {
            DLog.logf(toActivityStartAdbCommand(intent));
        }
    }

    /**
     * Returns a string representing an adb intent for the provided Intent.
     * <p>
     * e.g. "adb shell "am start -a 'action' -d 'data' -n 'name' -c 'category' --es 'extraS' 'VALUES'""
     * @param intent potentially null, intent
     * @return string representing adb command to run on device to fire this intent
     */
    @Nonnull
    public static String toActivityStartAdbCommand(@Nullable final Intent intent) {

        final StringBuilder intentStringBuilder = new StringBuilder("adb shell \"am start");
        if (intent == null) {
            intentStringBuilder.append("\"");
            return intentStringBuilder.toString();
        }

        if (intent.getAction() != null) {
            intentStringBuilder.append(" -a ").append(quoteForAdbCommand(intent.getAction()));
        }

        if (intent.getDataString() != null) {
            intentStringBuilder.append(" -d ").append(quoteForAdbCommand(intent.getDataString()));
        }

        if (intent.getComponent() != null) {
            intentStringBuilder.append(" -n ").append(quoteForAdbCommand(intent.getComponent().flattenToShortString()));
        }

        if (intent.getCategories() != null) {
            for (final String category : intent.getCategories()) {
                intentStringBuilder.append(" -c ").append(quoteForAdbCommand(category));
            }
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final List<String> comments = Lists.newArrayList();
            for (final String key : extras.keySet()) {
                /*
                 * If the extra turns out to be a comment we'll delay printing
                 * it until the end of the command.
                 */
                final String extraArgument = asExtraArgument(key, extras.get(key));
                // Extras with no adb type start with "#", which comments out the rest of the shell
                // command. Moving them to the end keeps every real argument ahead of them.
                if (extraArgument.startsWith("#")) {
                    comments.add(extraArgument);
                } else {
                    intentStringBuilder.append(" ").append(extraArgument);
                }
            }
            if (!comments.isEmpty()) {
                intentStringBuilder.append(" ").append(Joiner.on(" ").join(comments));
            }
        }

        intentStringBuilder.append("\"");
        return intentStringBuilder.toString();
    }

    /**
     * Marshals the key and value from an extra into its equivalent adb string
     * representation. Comments are also accepted.
     * <p>
     * e.g. key "value" -> "--es key value"
     * e.g. key null -> "--esn key"
     * e.g. key bundle -> "# --e? key bundle-particulars"
     * @param key the key for the extra
     * @param value the value for the extra
     * @return string representing adb equivalent of key, value pair as an extra,
     *         or a comment if there is no adb equivalent
     */
    @Nonnull
    private static String asExtraArgument(@Nonnull final String key, @Nullable final Object value) {
        Preconditions.checkNotNull(key, "key");
        if (value == null) {
            return "--esn " + quoteForAdbCommand(key);
        }
        // Each type maps to its am start flag. Example: Boolean true under key "x" gives "--ez x
        // true"; any other type gives a "# --e?" comment.
        final String typeFlag =
            value instanceof Long ? "--el" :
            value instanceof Integer ? "--ei" :
            value instanceof Float ? "--ef" :
            value instanceof Boolean ? "--ez" :
            value instanceof Uri ? "--eu" :
            value instanceof String ? "--es" :
            value instanceof long[] ? "--ela" :
            value instanceof int[] ? "--eia" :
            value instanceof float[] ? "--efa" :
            value instanceof String[] ? "--esa" :
            "# --e?";
        return typeFlag + " "
                    + quoteForAdbCommand(key) + " "
                    + quoteForAdbCommand(value.toString());
    }

    /**
     * Escapes quotes in the string for use in an adb shell command.
     * @param value value
     * @return quoted value, if it doesn't need to be quoted returns the value unchanged
     */
    @Nonnull
    private static String quoteForAdbCommand(@Nonnull final String value) {
        // A value made only of these characters is passed through unquoted, for example
        // "com.example/.Main".
        final String conservativeSafe = "^[a-zA-Z0-9_./-]+$";
        if (value.matches(conservativeSafe)) {
            // Doesn't need to be quoted!
            return value;
        }
        // Each single quote closes the quoting, is written inside double quotes, and reopens it.
        // The second replacement escapes those inserted double quotes as well, because the whole
        // command sits inside double quotes. Example: it's becomes 'it'\"'\"'s'.
        return "'" + value.replaceAll("'", "'\"'\"'")
                .replaceAll("\"", "\\\\\"") + "'";
    }
}
