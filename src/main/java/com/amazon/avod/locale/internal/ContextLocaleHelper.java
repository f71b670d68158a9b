package com.amazon.avod.locale.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * This class handles enforcing locales to android Activitylifecycle contexts. It takes into account
 * the version of the OS in order to set the locale accordingly.
 */
public class ContextLocaleHelper {
    /**
     * Android API level 17. Below it, Configuration.locale is set directly; from it on, setLocale
     * is used.
     */
    private static final int ANDROID_JELLY_BEAN_MR1_VERSION_CODE = 17;

    /*
     * Use static MethodWrapperFactory to find the best way to set locale on Configurations.
     */

    private static final ReflectionUtils.MethodWrapperFactory<Void> SET_LOCALE =
            new ReflectionUtils.MethodWrapperFactory<>(Build.VERSION.SDK_INT < ANDROID_JELLY_BEAN_MR1_VERSION_CODE,
                    Configuration.class, "setLocale", Locale.class);

    /**
     * Updates the given {@link Context}'s locale to {@code locale} if it's not already set to be {@code locale}.
     *
     * @param context The context to update.
     * @param locale The desired locale.
     */
    public static void updateContextLocale(@Nonnull final Context context, @Nonnull final Locale locale) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(locale, "locale");

        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();

        // Resources are only updated when the locale differs, so repeated calls with the same
        // locale do nothing. A null configuration.locale counts as different.
        if (!locale.equals(configuration.locale)) {
            if (Build.VERSION.SDK_INT < ANDROID_JELLY_BEAN_MR1_VERSION_CODE) {
                configuration.locale = locale;
            } else {
                SET_LOCALE.createForInstance(configuration).call(locale);
            }

            // Writing the field or calling setLocale alone does not apply the change.
            // updateConfiguration pushes the modified configuration back into the resources.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
