package com.amazon.avod.locale;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * Localization picks the app locale at start: with no locale shown before, the marketplace's
 * preferred language is matched to the closest locale the app supports, which becomes the default
 * locale and is remembered as shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalePickTest {

    @Test
    public void marketplaceLanguageIsMatchedToTheClosestSupportedLocale() {
        final Application app = RuntimeEnvironment.getApplication();
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(app);
        // The caches are not started, so the second (string bundle) stage of the start waits and
        // only the first stage's pick is seen.
        CacheComponent.resetInstance();
        LocalizationConfig.resetInstance();
        final LocalizationConfig config = LocalizationConfig.getInstance();
        config.initialize();
        // The preferred language the marketplace gave in an earlier session.
        config.setLastSeenPreferredLanguage(Optional.of(new Locale("de", "AT")));
        final Locale before = Locale.getDefault();
        try {
            Localization.resetInstance();
            Localization.getInstance().initialize(app, ActiveActivities.getInstance(),
                    () -> ImmutableList.of(Locale.US), config);

            assertEquals(Localization.Type.MARKETPLACE_BASED, Localization.getInstance().getLocalizationType());
            assertEquals(Locale.GERMANY, Localization.getInstance().getCurrentApplicationLocale());
            assertEquals(Locale.GERMANY, Locale.getDefault());
            assertEquals(Optional.of(Locale.GERMANY), config.getLastDisplayedLocale());
        } finally {
            Locale.setDefault(before);
            Localization.resetInstance();
            LocalizationConfig.resetInstance();
        }
    }
}
